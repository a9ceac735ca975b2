/*
 * The signed-in user's id, full name and email as strings; ResponseUserInfo sets absent fields to
 * empty strings.
 */
package com.solvevia.kingidsdk.entities;

public class UserInfo {
    public String id;
    public String fullName;
    public String email;

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
