package com.velbedor;

import org.lionsoul.ip2region.DbConfig;
import org.lionsoul.ip2region.DbSearcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Looks an IP address up in the ip2region data (ip2region.db on the class path), whose regions read
 * country|area|province|city|ISP; init loads the data once.
 */
public final class IPUtil {
    private static DbSearcher searcher;

    public static synchronized void init() {
        if (searcher != null) {
            return;
        }
        try (InputStream in = IPUtil.class.getResourceAsStream("/ip2region.db")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                data.write(buffer, 0, len);
            }
            searcher = new DbSearcher(new DbConfig(), data.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String getCountry(String ipaddress) throws Exception {
        return searcher.memorySearch(ipaddress).getRegion().split("\\|")[0];
    }
}
