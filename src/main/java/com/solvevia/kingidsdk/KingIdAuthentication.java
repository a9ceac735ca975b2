/*
 * Declares the native entry points of the KingID authentication flow: cookie import and export,
 * login, logout, token exchange, device-login storage and lookup, quick login, user info and
 * device-ID encryption. Every method is static and native, so its body comes from a loaded native
 * library, and calling one before that library is loaded throws UnsatisfiedLinkError.
 */
package com.solvevia.kingidsdk;

/**
 * Native KingID authentication calls.
 */
public class KingIdAuthentication {

    /**
     * Import/export cookie
     */
    public static native byte[] importCookie(String arg1, byte[] arg2);
    public static native byte[] exportCookie(String arg1, byte[] arg2);

    /**
     * Like the other String-returning methods, the result is passed back as native code produced
     * it; this class does no parsing or checking.
     */
    public static native String login(String clientId, boolean disableAuthViaPhone, String appInfo,
                         boolean debug, String language, String deviceInfo, String version,
                         String timestamp, String clientSecret, String packageName, String key);

    public static native String logout(boolean debug);

    public static native String getToken(String clientId, String clientSecret, String baseUrl,
                                 String packageSignature, String deviceModel, String androidTag, String deviceId,
                                 String code, String state, String externalId, boolean debug);

    public static native String saveDeviceLogin(String packageSignature, String accessToken,
                                       String clientId, String app, String time,
                                       String version, String keyVersion, String signature);

    public static native String getDeviceLogin(String deviceId, String clientId, String key);

    public static native String quickLogin(String deviceId, String clientId, String accountId, String code, String timestamp, boolean debug);

    public static native String getUserInfo(String accessToken, boolean debug);

    /**
     * Get encrypted device ID
     */
    public static native byte[] encryptDeviceID(String deviceID);
}
