/*
 * Opens an HTTP connection to the URL, applies at most one caller-given header and an optional
 * request method, writes the given text as a UTF-8 body and returns the response body decoded as
 * UTF-8. Exceptions are printed and swallowed, so callers get an empty string, or the lines read
 * before the failure, rather than an error.
 */
package com.velbedor;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPHelper {
    public static String getHttpResult(String url, String postContent,
                                       String postMethod, Pair<String, String> header) {
        // Starts empty so a failure before reading returns ""; a null postContent also ends here
        // through the caught exception.
        String result = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (header != null) {
                connection.setRequestProperty(header.first, header.second);
            }
            // With null the method is left to the connection; because output is enabled below,
            // Android's HttpURLConnection then sends POST rather than GET.
            if (postMethod != null) {
                connection.setRequestMethod(postMethod);
            }
            // 设置是否从httpConnection读入
            connection.setDoInput(true);
            // 设置是否应允许URL连接的输出
            connection.setDoOutput(true);
            // 设置是否使用缓存
            connection.setUseCaches(false);
            // 设置是否禁止http重定向
            connection.setInstanceFollowRedirects(false);
            // 设置接受的字符集
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            // 开始发送数据
            byte[] sendBytes = postContent.getBytes("UTF-8");
            // 准备发送数据
            OutputStream outputStream = connection.getOutputStream();
            // 将数据发送到服务器
            outputStream.write(sendBytes);
            outputStream.flush();
            outputStream.close();
            // 接受数据
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
            String line = null;
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stays null when the URL cannot be parsed or opened, so there is nothing to
            // disconnect.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }
}
