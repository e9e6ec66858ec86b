/*
 * Static helpers for digit-only checks, loading a file into memory, null-tolerant equality and
 * string conversion, a barcode length rule, and a Wi-Fi lock. The lock is kept in a static field,
 * so on and off calls from anywhere in the app share one lock.
 */
package com.dravotro.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    public static final String WIFI_LOCK_NAME = "DravotroSterileAppLock";

    /**
     * 验证是否为合法数字.
     */
    public static boolean isNumeric(final String inputStr) {

        boolean isNumericFlag = false;

        // 正则表达式，验证是否为合法数字.
        final String regexStr = "^[0-9]*$";

        // Only the characters 0 to 9 pass, so a sign, decimal point or space gives false. Null
        // gives false, and the * also accepts a string with no characters.
        if (inputStr != null && inputStr.matches(regexStr))
            isNumericFlag = true;

        return isNumericFlag;
    }

    /**
     * 根据文件生成二进制流.
     */
    public static byte[] convertFileToByteArray(final File inputFile) {

        // Stays null when opening or reading the file fails.
        byte[] byteArray = null;

        try {

            InputStream inputStream = new FileInputStream(inputFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[8 * 1024];
            int b = -1;

            try {
                while ((b = bufferedInputStream.read(bytes)) != -1) {
                    byteArrayOutputStream.write(bytes, 0, b);
                }

                byteArray = byteArrayOutputStream.toByteArray();

            } finally {
                bufferedInputStream.close();
                inputStream.close();
                byteArrayOutputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArray;

    }

    private static WifiManager.WifiLock wifiLock;

    /**
     * 保持WIFI网络连接不断开
     */
    public static void keepWiFiOn(final Context context, boolean isOn) {

        // The lock is created once. If no WifiManager is available, nothing happens and creation
        // is tried again on the next call.
        if (wifiLock == null) {

            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {

                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
                // Each acquire needs its own release, so the sequence on, on, off leaves the lock
                // held.
                wifiLock.setReferenceCounted(true);
            }

        }

        if (wifiLock != null) {

            if (isOn)
                wifiLock.acquire();
            else {

                // Skips the release when no acquire is outstanding.
                if (wifiLock.isHeld())
                    wifiLock.release();
            }

        }

    }

    /**
     * 对象的相等比较.
     */
    public static boolean ObjectEquals(final Object o1, final Object o2) {

        // Two nulls count as equal. With one null, the other object's equals method decides.
        return (o1 != null) ? o1.equals(o2) : o2 != null ? o2.equals(o1)
                : true;

    }

    /**
     * 是否为自主条码（长度大于等于9）.
     */
    public static boolean isSysBarcode(final String barcode) {

        // The length includes surrounding spaces. Eight digits give false and nine digits give
        // true.
        return (StringUtils.isNotBlank(barcode) && barcode.length() >= 9);
    }

    /**
     * 把对象转成字符串.
     */
    public static String toString(final Object obj) {

        return (obj == null) ? "" : obj.toString();
    }

}
