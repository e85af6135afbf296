/*
 * Holds build constants: the package file name, version label, RFID switch and server path, from
 * which the download address is built.
 */
package kz.dalmelia.fixedassertsbc;

public class Constraints {
    final static String APK_NAME = "FixedAssertsBC.apk";
    final static String APK_VERSION = "v.3.O40416";
    final static boolean RFID = false;
    final static String GLOBAL_SERVER = "assets-vendor.example/fainv";
    /**
     * Composed once from the server path and file name, so changing either one also changes this
     * address.
     */
    final static String DOWNLOAD_URL = "https://"+GLOBAL_SERVER+"/"+APK_NAME;
    static String getFuncVersion() {
        return "";
    }
}
