package com.solvevia.kingidsdk;

/**
 * Native KingID authentication calls.
 */
public class KingIdAuthentication {

    // ---------------------------------------------------------------------
    // NATIVE METHOD DECLARATIONS
    // ---------------------------------------------------------------------

    /**
     * Import/export cookie
     */
    public static native byte[] importCookie(String arg1, byte[] arg2);
    public static native byte[] exportCookie(String arg1, byte[] arg2);

    public static native String login(String deviceID, boolean returnUrl, String categories,
                         boolean remember, String serviceUrl, String infoUrl, String userName,
                         String infoUrl2, String tokenLoc, String extra, String option);

    public static native String logout(boolean clearData);

    public static native String getToken(String userBundle, String tokenLocation, String userName,
                                 String deviceId, String tokenEndpoint, String clientSecret, String tokenData,
                                 String categories, String extra, String option, boolean flag);

    public static native String saveDeviceLogin(String deviceName, String deviceToken,
                                       String userName, String appName, String deviceId,
                                       String userInfo, String language, String accessToken);

    public static native String getDeviceLogin(String deviceId, String appName, String userName);

    public static native String quickLogin(String first, String second, String third, String fourth, String fifth, boolean flag);

    public static native String getUserInfo(String service, boolean refresh);

    /**
     * Get encrypted device ID
     */
    public static native byte[] encryptDeviceID(String deviceID);
}
