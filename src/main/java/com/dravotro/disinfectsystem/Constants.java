/*
 * Holds shared application constants: web-service paths and call settings, JSON response keys,
 * display strings, date formats, gesture thresholds, operation type labels, device model strings
 * and permission module names. Everything is static, and the two date formatters are created once
 * and handed out by their getters.
 */
package com.dravotro.disinfectsystem;

import java.text.SimpleDateFormat;

public class Constants {

    public static final String BASE_REST_SERVICE_PATH = "/services/rest/serverInterface";
    public static final String WEBSERVICE_URL_PATH = "/services/serverInterface";
    public static final String WEBSERVICE_NAMESPACE = "http://service.webservice.disinfectsystem.dravotro.com/";
    public static final String WEBSERVICE_METHODNAME = "invoke";
    /**
     * 15000 ms is 15 seconds per web-service invoke.
     */
    public static final int WEBSERVICE_INVOKE_TIMEOUT_MS = 15000;  // ms
    public static final String JSON_KEY_SUCCESS = "success";
    /**
     * Name and value differ: JSON_KEY_MESSAGE holds the key error, while JSON_KEY_MESSAGE_NEW
     * holds message.
     */
    public static final String JSON_KEY_MESSAGE = "error";
    public static final String JSON_KEY_MESSAGE_NEW = "message";

    /**
     * Chinese literals for yes and no.
     */
    public static final String STR_YES = "是";
    public static final String STR_NO = "否";
    public static final int REQUEST_CODE_REFRESH_DATA = 1;
    public static final int REQUEST_CODE_PHOTO_GRAPH = 2;
    public static final String Key_All = "全部";

    public static final String OPERATION_INVOICE = "发货";
    public static final String OPERATION_SIGN = "签收";

    /**
     * Read from the JVM system property when the class loads, so it follows the running platform.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String DefaultDateFormatStr_minute = "yyyy-MM-dd HH:mm";
    public static final String DefaultDateFormatStr_second = "yyyy-MM-dd HH:mm:ss";
    /**
     * Both getters return the same shared SimpleDateFormat instances declared below rather than
     * new ones. The fields may appear after the getters because the getters only run once class
     * initialisation has finished.
     */
    public static SimpleDateFormat getDefaultDateFormat_minute(){
        return defaultDateFormat_minute;
    }
    public static SimpleDateFormat getDefaultDateFormat_second(){
        return defaultDateFormat_second;
    }
    public static final SimpleDateFormat defaultDateFormat_minute = new SimpleDateFormat(DefaultDateFormatStr_minute);
    public static final SimpleDateFormat defaultDateFormat_second = new SimpleDateFormat(DefaultDateFormatStr_second);

    public static final long BUTTON_DISABLE_TIME_MS = 1000;//ms
    /**
     * A horizontal fling needs a sideways distance of at least 150 while the vertical drift stays
     * within 50.
     */
    public static final int HORIZONTAL_FLING_MIN_HORIZONTAL_DISTANCE = 150;
    public static final int HORIZONTAL_FLING_MAX_VERTICAL_DISTANCE = 50;
    public static final String TYPE_OPERATION_RESERVATION = "手术预约发货";
    public static final String TYPE_OPERATION_RESERVATION_MERGE = "手术预约多单合并发货";
    public static final String TYPE_APPLICATION = "申领发货";
    public static final String TYPE_CUSTOM = "自定义发货";

    //These are used to integrate with other Android device
    public final static String DEVICE_MODE_BAYNEXUS_G = "BN-HH-G";
    public final static String DEVICE_MODE_NR510 = "Nr510";
    public final static String CDFLY_TERMINAL = "Android Handheld Terminal";
    public final static String DEVICE_MODE_UROVO = "SQ51";
    public final static String DEVICE_MODE_MC40 = "MC40N0";
    public final static String DEVICE_MODE_70E = "Dolphin 70e Black";
    public final static String DEVICE_MODE_S200 = "s200";
    public final static String AndroidDev_413630 = "AndroidDev_413630";
    public final static String NEUSOFT = "Camus";       //东软
    public final static String DEVICE_EMH_M_50 = "M-50";
    public final static String DEVICE_MODE_IDATA = "Android";


    /** 选择权限模块。*/
    public final static String[] checkPermissionModules = {"清洗消毒模块","灭菌管理模块","代理灭菌模块","外部器械包代理灭菌模块","发货管理模块","使用记录模块"};

}
