/*
 * An exception that carries a numeric code next to its message, which callbacks read with getCode.
 */
package com.solvevia.kingidsdk;

public class KingIdException extends Exception {
    public final int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
