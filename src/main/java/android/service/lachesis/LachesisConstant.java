/*
 * Holds the service names, broadcast action and extra keys shared by the lachesis hardware
 * services, plus a build variant string. A static initializer fills that string once, at class
 * load, from /system/etc/version.properties.
 */
package android.service.lachesis;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class LachesisConstant{
    public static final String LACHESIS_HARDWARE_BARCODE_SERVICE = "lachesis_hardware_barcode_service";
    public static final String LACHESIS_HARDWARE_RFID_SERVICE = "lachesis_hardware_rfid_service";
    public static final String LACHESIS_HARDWARE_FINGER_SERVICE = "lachesis_hardware_finger_service";
    public static final String LACHESIS_HARDWARE_COMMON_SERVICE = "lachesis_hardware_common_service";
    
    public static final String LACHESIS_BARCODE_VALUE_NOTICE_BROADCAST_ACTION = "lachesis_barcode_value_notice_broadcast";
    public static final String LACHESIS_BARCODE_VALUE_NOTICE_BROADCAST_DATA_STRING = "lachesis_barcode_value_notice_broadcast_data_string";
    public static final String LACHESIS_BARCODE_VALUE_NOTICE_BROADCAST_DATA_BUFFER = "lachesis_barcode_value_notice_broadcast_data_buffer";
    
    public static String NORMAL_VERSION = "normal";
    public static String NEUSOFT_VERSION = "neusoft";
    public static String AYHOSPL_VERSION = "ayhospl";
    /**
     * Starts as "normal" and is replaced at class load only if the properties file opens; a
     * missing file or a file without a version key leaves this default.
     */
    public static String version="normal";
    static{
        //获取版本信息
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/system/etc/version.properties");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // fis stays null when the file is missing, and then both the load and the close are
        // skipped.
        if(fis!=null){
            try {
                prop.load(fis);
            }catch (IOException e) {
                e.printStackTrace();
            }finally{
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The current value is passed as the fallback, so a load that threw IOException before
            // any version key was read still keeps the default.
            version = prop.getProperty("version", version);
        }
    }
}
