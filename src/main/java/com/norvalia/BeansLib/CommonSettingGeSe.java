package com.norvalia.BeansLib;

/**
 * App-wide settings: the web service base URL and the folder name used for downloaded icons.
 */
public class CommonSettingGeSe {
    private static final String URL = "https://www.rechargeapp.example/mRechargeWSA/";
    private static final String APP_NAME = "Oblebex";

    public static String getURL() {
        return URL;
    }

    public static String getAppName() {
        return APP_NAME;
    }
}
