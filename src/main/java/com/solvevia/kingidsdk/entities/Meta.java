/*
 * The status part of a server answer: a signal number, a message and an error code, which
 * ResponseUserInfo.convertToObj fills from the meta object. errorCode has no setter, so it is set
 * through the public field.
 */
package com.solvevia.kingidsdk.entities;

public class Meta {
    public int signal;
    public String message;
    public int errorCode;

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
