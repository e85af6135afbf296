/*
 * Abstract SQLiteOpenHelper that owns a set of named DataSet objects and builds, upgrades and
 * writes the database through them. Subclasses fill the data set map in createDatasets, which runs
 * from the constructor, and again from onCreate or onUpgrade if the map is still null. Those two
 * callbacks run each data set's create script or per-version update scripts. Implementing the
 * marker interfaces adds the __SYNC table or the __DEVICE_INFO parameter table, and the device
 * registration methods read and write the second one. Every read and write goes through getWriter,
 * and the *Commited and registration methods each wrap their writes in one transaction.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.CommonUtils;

/**
 * Universal Database object
 */
public abstract class Database extends SQLiteOpenHelper {

    /*
    Abstract methods
     */

    /**
     * Generate dataSets to use
     */
    abstract protected void createDatasets();

    /*
    Variables
     */
    Context ctx;
    public static final String COLUMN_ID = "_id";
    /**
     * Name-to-DataSet map filled by addDataSet. It has no initializer, so the map built while
     * createDatasets runs inside the constructor is kept rather than reset afterwards.
     */
    HashMap<String, DataSet> dataSets;

    /**
     * Returns the stored DEVICE_KEY, trimmed, or an empty string when none is stored or the
     * database does not implement IDeviceRegistration.
     */
    public String getDeviceKey(){
        return getDeviceData(DeviceData.DEVICE_KEY);
    }

    /**
     * Each constant is stored in __DEVICE_INFO under a param value equal to its own name, through
     * getParamByDataType.
     */
    public enum DeviceData { DEVICE_ID, DEVICE_NAME, VERSION, DEVICE_KEY, LOCAL_KEY, COMPANY, LICENSE }

    /**
     * Marker interfaces: implementing one makes onCreate and onUpgrade create the matching service
     * table, and IDeviceRegistration also turns on the device data queries.
     */
    public interface IDatabaseSyncronizable {}
    public interface IDeviceRegistration {}

    private static final String SYNC_TABLE = "__SYNC";
    private static final String DEVICE_TABLE = "__DEVICE_INFO";
    /**
     * The sync table holds a table name, a record id and two dates, with an index on the table
     * name and record id pair. Both statements use "if not exists", so onUpgrade can run them
     * again on an existing database.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String [] CREATE_SYNC_TABLE = {
        "create table if not exists "+SYNC_TABLE+" (_id integer primary key autoincrement,table_name text,record_id int,sync_date datetime,edit_date datetime)",
            //Index
            "create index if not exists idx_RECORD on "+SYNC_TABLE+"(table_name, record_id)"
    };

    private static final String [] CREATE_DEVICE_TABLE = {
            "create table if not exists "+DEVICE_TABLE+" (_id integer primary key autoincrement,param text,value text)"
    };

    /*
    Initialization
     */

    public Database(Context context, String name, int version) {
        super(context, name, null, version);
        this.ctx = context;
        // createDatasets runs here, inside the superclass constructor and before the subclass
        // constructor body and its field initializers, so it can rely only on state already set,
        // such as ctx.
        if (dataSets == null) createDatasets();
    }

    /*
    Key generation
     */
    private String getKey(String keyCode, String keyValue){
        // Three long accumulators are used. Each adjacent pair of keyCode characters adds its
        // product to slot i % 3. A keyCode shorter than two characters leaves every slot at zero,
        // and the multiplication below keeps zero as zero.
        int keyLen = 3;
        long[] key = new long[keyLen];

        //Prepare part
        for (int i = 0; i < keyLen; i++)
            key[i] = 0;

        //Compute part
        for (int i = 0; i < keyCode.length() - 1; i++)
            key[i % keyLen] = key[i % keyLen] + (keyCode.charAt(i) * keyCode.charAt(i+1));

        // keyValue characters, read from the end, multiply the slots in turn by their code plus
        // one. Products wrap on long overflow and may turn negative; Java's % then yields a
        // negative digit, which intoChr makes positive.
        for (int i = 0; i < keyValue.length(); i++)
            key[i % keyLen] *= (keyValue.charAt(keyValue.length()-i-1)+1);

        //Generation part
        StringBuilder result = new StringBuilder();
        // Each slot becomes four base-34 digits, least significant first, and higher digits are
        // dropped. For example, keyCode "ab" with an empty keyValue gives slot 0 = 97*98 = 9506,
        // whose digits are 20, 7, 8 and 0, so the result is "K780-0000-0000".
        for (int i = 0; i < keyLen; i++){
            long v = key[i];
            for (int j = 0; j < 4; j++){
                result.append(intoChr(v % 34));
                v = v / 34;
            }
            if (i < keyLen - 1)
                result.append('-');
        }

        return result.toString();
    }

    /*
    Checking for registration
     */
    public boolean deviceRegistered(String key){
        // Without IDeviceRegistration every device counts as registered. Otherwise a LICENSE value
        // that is empty after trimming means not registered.
        if (this instanceof IDeviceRegistration) {
            return !(getDeviceData(DeviceData.LICENSE) == null || getDeviceData(DeviceData.LICENSE).isEmpty());
        } else
            return true;
    }

    /*
    Low level methods
     */

    //Database
    private SQLiteDatabase getWriter() {
        SQLiteDatabase result =  super.getWritableDatabase();
        result.execSQL("PRAGMA read_uncommitted = true;");
        return result;
    }

    /**
     * Calls must be paired: startTransaction, the work, commitTransaction, then endTransaction in
     * a finally block. endTransaction without a prior commitTransaction rolls the work back. A
     * *Commited method called while a transaction is open nests inside it, so an outer rollback
     * discards its work too.
     */
    public void startTransaction(){
        getWriter().beginTransactionNonExclusive();
    }

    public void commitTransaction(){
        getWriter().setTransactionSuccessful();
    }

    public void endTransaction(){
        getWriter().endTransaction();
    }

    //DataSets
    public void addDataSet(String dataSetName, DataSet dataSet){
        // Creates the map lazily so that calls from createDatasets during construction work.
        // Adding an existing name replaces the earlier set.
        if (dataSets == null)
            dataSets = new HashMap<>();
        dataSets.put(dataSetName, dataSet);
    }

    /**
     * Get DataSet
     */
    public DataSet getDataset(String name) {
        // Refreshes the data set before returning it. A name that was never added makes this line
        // throw NullPointerException.
        dataSets.get(name).refresh();
        return dataSets.get(name);
    }

    /**
     * Wraps a single insert in its own transaction and returns the row id from
     * SQLiteDatabase.insert, which is -1 on failure.
     */
    public long insertCommited(String tableName, String nullColumnHack, ContentValues values) {
        long result;
        startTransaction();
        try {
            result = getWriter().insert(tableName, nullColumnHack, values);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    /**
     * Runs inside whatever transaction the caller has open, or autocommits when none is open.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        return getWriter().insert(tableName, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return getWriter().replace(table, nullColumnHack, initialValues);
    }

    /**
     * Returns the number of affected rows. If the update throws, the finally block still ends the
     * transaction without committing, which rolls it back.
     */
    public int updateCommited(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        int result;

        startTransaction();
        try {
            result = getWriter().update(tableName, values, whereClause, whereArgs);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    public int deleteCommited(String tableName, String whereClause, String[] whereArgs) {
        int result;

        startTransaction();
        try {
            result = getWriter().delete(tableName, whereClause, whereArgs);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getWriter().rawQuery(sql, selectionArgs);
    }

    /**
     * All statements commit together. A failing statement throws before commitTransaction, so none
     * of them is kept.
     */
    public void execSQLCommited(String[] sql) {
        startTransaction();
        try {
            for (String s : sql)
                getWriter().execSQL(s);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void execSQLCommited(String sql) {
        startTransaction();
        try {
            getWriter().execSQL(sql);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    /**
     * Has no transaction of its own, so each statement commits separately unless the caller has
     * opened one.
     */
    public void execSQL(String[] sql) {
        for (String s : sql)
            getWriter().execSQL(s);
    }

    public void execSQL(String sql) {
        getWriter().execSQL(sql);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        if (dataSets == null) createDatasets();

        // Data sets run in HashMap iteration order, which is unspecified.
        for (Map.Entry<String, DataSet> dataSet : dataSets.entrySet()) {
            String [] sql = dataSet.getValue().createSQL();
            // A null script means the data set creates nothing, as ReportDataSet does.
            if (sql != null)
                for (String s: sql) {
                    db.execSQL(s);
                }
        }

        if (this instanceof IDatabaseSyncronizable)
            for (String s: CREATE_SYNC_TABLE) {
                db.execSQL(s);
            }

        if (this instanceof IDeviceRegistration)
            for (String s: CREATE_DEVICE_TABLE) {
                db.execSQL(s);
            }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String [] sql;

        if (dataSets == null) createDatasets();

        // Steps through every version after the old one up to the new one and asks each data set
        // for that version's script. Upgrading from 2 to 4 runs updateSQL(3) for all sets, then
        // updateSQL(4).
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            for (Map.Entry<String, DataSet> dataSet : dataSets.entrySet()) {
                sql = dataSet.getValue().updateSQL(i);
                if (sql != null)
                    for (String s: sql) {
                        db.execSQL(s);
                    }
            }
        }

        // The service tables are created only if absent. A database that gains a marker interface
        // gets its table on upgrade, and existing tables are left as they are.
        if (this instanceof IDatabaseSyncronizable)
            for (String s: CREATE_SYNC_TABLE) {
                db.execSQL(s);
            }

        if (this instanceof IDeviceRegistration)
            for (String s: CREATE_DEVICE_TABLE) {
                db.execSQL(s);
            }

    }

    /*
    Device registration
     */

    private String getParamByDataType(DeviceData param){
        // Returns the constant's own name, which is the param key stored in __DEVICE_INFO.
        switch (param){
            case COMPANY: return "COMPANY";
            case DEVICE_ID: return "DEVICE_ID";
            case DEVICE_NAME: return "DEVICE_NAME";
            case VERSION: return "VERSION";
            case DEVICE_KEY: return "DEVICE_KEY";
            case LOCAL_KEY: return "LOCAL_KEY";
            case LICENSE: return "LICENSE";
        }
        return null;
    }

    /**
     * Upserts by param: inserts a param and value row when hasDeviceData reports none, otherwise
     * updates the value. It opens no transaction itself, and a null value is stored as NULL.
     */
    private void writeDeviceData(Database.DeviceData param, String value){
        ContentValues data = new ContentValues();
        data.put("value", value);
        SQLiteDatabase writer = getWriter();
        if (!hasDeviceData(param)) {
            data.put("param", getParamByDataType(param));
            writer.insert(DEVICE_TABLE, null, data);
        }
        else
            writer.update(DEVICE_TABLE, data, "param = ?", new String[]{getParamByDataType(param)});
    }

    public String getDeviceData(DeviceData param){
        String result = "";

        if (this instanceof IDeviceRegistration) {
            // Reads only the first matching row. A missing row, a NULL value or a database without
            // IDeviceRegistration all give "", and stored values come back trimmed.
            Cursor state = getWriter().rawQuery("select value from " + DEVICE_TABLE + " where param = ?",
                    new String[]{getParamByDataType(param)});
            if (state.moveToNext())
                result = state.getString(0);
            state.close();
        }
        if (result != null)
            result = result.trim();
        else
            result = "";
        return result;
    }

    protected boolean hasDeviceData(DeviceData param){
        int cnt = 0;
        if (this instanceof IDeviceRegistration) {
            // count(value) skips NULL values, so a param whose stored value is NULL reports false
            // here.
            Cursor state = getWriter().rawQuery("select count(value) from " + DEVICE_TABLE + " where param = ?",
                    new String[]{getParamByDataType(param)});
            if (state.moveToNext())
                cnt = state.getInt(0);
            state.close();
        }
        return cnt > 0;
    }

    /**
     * Stores device name and device ID
     */
    public void beforeRegister(){
        // The device name and id are written together in one transaction.
        startTransaction();
        try {
            writeDeviceData(DeviceData.DEVICE_NAME, Build.MODEL);
            writeDeviceData(DeviceData.DEVICE_ID, getSerial());
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    // Build serial, or ANDROID_ID when the serial is unavailable on API 26+
    String getSerial() {
        String result;
        // && binds tighter than ||. The serial is used when it is known and non-empty, or on any
        // API level below 26 whatever its value.
        if (Build.SERIAL.compareTo(Build.UNKNOWN) != 0 && !Build.SERIAL.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            result = Build.SERIAL;
        else {
            result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return result;
    }

    /**
     * Stores the same key as both DEVICE_KEY and LOCAL_KEY. registerDeviceGlobal and
     * registerDeviceLocal each store only one of them, and all three also store the server
     * version.
     */
    public void registerDevice(String deviceKey, String serverVersion){
        startTransaction();
        try {
            writeDeviceData(DeviceData.DEVICE_KEY, deviceKey);
            writeDeviceData(DeviceData.LOCAL_KEY, deviceKey);
            writeDeviceData(DeviceData.VERSION, serverVersion);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void registerDeviceGlobal(String deviceKey, String serverVersion){
        startTransaction();
        try {
            writeDeviceData(DeviceData.DEVICE_KEY, deviceKey);
            writeDeviceData(DeviceData.VERSION, serverVersion);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void registerDeviceLocal(String deviceKey, String serverVersion){
        startTransaction();
        try {
            writeDeviceData(DeviceData.LOCAL_KEY, deviceKey);
            writeDeviceData(DeviceData.VERSION, serverVersion);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void updateDeviceInfo(String deviceInfo){
        // Only the five keys checked below are written, each as a separate write outside any
        // transaction. EXCH_VERSION is stored as VERSION, and other keys are ignored.
        HashMap<String,String> info = CommonUtils.stringToMap(deviceInfo);

        if (info.containsKey("COMPANY"))
            writeDeviceData(DeviceData.COMPANY, info.get("COMPANY"));

        if (info.containsKey("DEVICE_ID"))
            writeDeviceData(DeviceData.DEVICE_ID, info.get("DEVICE_ID"));

        if (info.containsKey("DEVICE_NAME"))
            writeDeviceData(DeviceData.DEVICE_NAME, info.get("DEVICE_NAME"));

        if (info.containsKey("LICENSE"))
            writeDeviceData(DeviceData.LICENSE, info.get("LICENSE"));

        if (info.containsKey("EXCH_VERSION"))
            writeDeviceData(DeviceData.VERSION, info.get("EXCH_VERSION"));
    }

    public void unregisterDevice(){
        startTransaction();
        try {
            // Placeholders come back trimmed from getDeviceData, so " == EMPTY == " reads as "==
            // EMPTY ==". LICENSE becomes NULL, which reads as "", so deviceRegistered then returns
            // false. DEVICE_KEY is left unchanged.
            writeDeviceData(DeviceData.LOCAL_KEY, " == EMPTY ==");
            writeDeviceData(DeviceData.VERSION, " == EMPTY ==");
            writeDeviceData(DeviceData.LICENSE, null);
            writeDeviceData(DeviceData.COMPANY, " == EMPTY == ");
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    /**********************
     Private section
     **********************/

    private char intoChr(long i) {
        // Maps 0–33 to '0'–'9' and then 'A'–'X'; for example, 20 becomes 'K'. Negative input is
        // negated first.
        if (i < 0) i = -i;
        if (i < 10)
            return (char) ('0' + i);
        else
            return (char) ('A' + i - 10);
    }

}
