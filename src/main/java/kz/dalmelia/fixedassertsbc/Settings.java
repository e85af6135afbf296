/*
 * Gives static, typed access to the app's default SharedPreferences and keeps an in-memory map of
 * one-shot string messages. init must run before any getter, because every getter reads
 * sharedPref, which stays null until then. Each public getter names one preference key and its
 * default. The private overloads read booleans and strings directly and parse integers from stored
 * strings.
 */
package kz.dalmelia.fixedassertsbc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import kz.dalmelia.databaseutils.comm.UrlDef;

public class Settings {

    static void sendMessage(String name, String value) {
        messages.put(name, value);
    }

    static boolean hasMessage(String name) {
        return messages.get(name) != null;
    }

    /**
     * Reading a message also removes it, so a second getMessage for the same name returns null;
     * hasMessage treats a stored null the same as no entry.
     */
    static String getMessage(String name) {
        String m = messages.get(name);
        messages.remove(name);
        return m;
    }

    static double interfaceDim()  {
        String dim = getPreference("interface_dim", "min");
        double factor = 1;
        // Only the exact values max and middle enlarge the interface; min, which is the default,
        // and any other value keep the factor at 1.
        if (dim.compareTo("max") == 0) {
            factor = 1.4;
        } else if (dim.compareTo("middle") == 0) {
            factor = 1.2;
        }
        return factor;
    }

    static boolean enable_auto_save() {
        return getPreference("enable_auto_save", false);
    }

    static String auth_key() {
        return getPreference("auth_key", "");
    }

    static UrlDef sync_service() {
        boolean bSp = getPreference("enable_service_params", false);

        // With service params enabled, host, protocol and port come from separate preferences,
        // with defaults sync.example, http and 80. Otherwise the sync_service string simply gets
        // /fainv appended, so sync.example becomes sync.example/fainv.
        if (bSp) {
            String sp = getPreference("sync_service", "sync.example");
            String protocol = getPreference("sync_service_protocol", "http");
            int port = getPreference("sync_service_port", 80);
            return new UrlDef(sp, "/fainv", protocol, port);
        }
        return new UrlDef(getPreference("sync_service", "sync.example") + "/fainv");
    }

    static ConnectType connect_type() {
        String ct = getPreference("connect_type", "web");
        if (ct.compareTo("usb") == 0) return ConnectType.USB;
        return ConnectType.WEB;
    }

    enum ConnectType {WEB, USB};

    static boolean enable_import_export() {
        return getPreference("enable_import_export", false);
    }

    static boolean use_docs() {
        return getPreference("enable_docs", false);
    }

    static boolean add_fa() {
        return getPreference("add_fa", false);
    }

    static boolean enabled_fa_link() { return getPreference("enable_fa_link", false);}

    private static boolean getPreference(String name, boolean def) {
        return sharedPref.getBoolean(name, def);
    }

    private static void setPreference(String name, boolean val) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(name, val);
        editor.apply();
    }

    private static String getPreference(String name, String def) {
        return sharedPref.getString(name, def);
    }

    private static int getPreference(String name, int def) {
        // Integer preferences are kept as strings, so the default is turned into a string and
        // parsed back: a default of 80 reads as "80" and then as 80. A non-numeric stored value
        // makes parseInt throw NumberFormatException.
        String val = sharedPref.getString(name, String.valueOf(def));
        return Integer.parseInt(val);
    }

    private static SharedPreferences sharedPref;
    static void init(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private final static HashMap<String, String> messages = new HashMap<>();
}
