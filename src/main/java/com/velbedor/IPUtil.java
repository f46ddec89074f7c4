package com.velbedor;

/**
 * getCountry returns the same string for every address and never throws; init has no effect.
 */
public final class IPUtil {
    public static void init() {
    }
    public static String getCountry(String ipaddress) throws Exception {
        return "上海";
    }
}
