/*
 * Keeps the sync task queue. addSyncTask stores a pending row with status 0, and getSyncData
 * stamps the pending tasks with a new packet number and gathers each task's record text.
 * setSuccessSync then sets status 1 on that packet's tasks. The packet passes between those two
 * calls through a static field, so setSuccessSync must follow getSyncData.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.HashMap;

public class SyncTasks extends DataSet {
    public SyncTasks(Database database) {
        super(database);
    }

    /**
     * Shared by all instances; it holds the packet from the last getSyncData, or zero before any
     * call.
     */
    static long packNo;

    // Collects the records of all pending tasks and marks those tasks with a new packet number
    public String getSyncData(){
        // Example: new tasks are saved with packet 1, so before any earlier send the maximum is 1
        // and this batch gets 2.
        packNo = getMaxPackNo() + 1;
        StringBuilder syncData = new StringBuilder();
        ContentValues task = new ContentValues();
        task.put("packet", packNo);
        setFilter("status = 0", null);
        if (moveToFirst()) {
            do {
                // The stored table name is the key into database.dataSets, and the data set found
                // there must be a SyncByTaskDataSet.
                SyncByTaskDataSet ds = (SyncByTaskDataSet) database.dataSets.get(getString("dataset", ""));
                String data = ds.getSyncData(getString("id_field") + "=?", new String[]{getString("data_id")});
                update(task, "_id = ?", new String[]{String.valueOf(getLong("_id"))});
                syncData.append(data);
            } while (moveToNext());
        }
        return syncData.toString();
    }

    public void setSuccessSync(){
        // Only tasks with the latest packet are marked; tasks queued after getSyncData still carry
        // packet 1 and stay pending.
        setFilter("packet = " + String.valueOf(packNo), null);
        if (moveToFirst()) {
            ContentValues task = new ContentValues();
            task.put("status", 1);
            do {
                update(task, "_id = ?", new String[]{String.valueOf(getLong("_id"))});
            } while (moveToNext());
        }
    }

    long getMaxPackNo(){
        Cursor c = database.rawQuery("SELECT MAX(packet) from " + getTableName(), null);
        long max = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return max;
    }

    long getCurrentPacket(){
        return 1;
    }

    void addSyncTask(String tableName, String idField, String id, SyncByTaskDatabase.SyncCommands command){
        ContentValues task = new ContentValues();
        task.put("dataset", tableName);
        task.put("id_field", idField);
        task.put("data_id", id);
        // The command is stored as its enum ordinal, and the task time as Date text.
        task.put("command", command.ordinal());
        task.put("status", 0);
        task.put("packet", getCurrentPacket());
        task.put("task_time", Calendar.getInstance().getTime().toString());
        insert(task);
    }

    @Override
    protected String[] createSQL() {
        // The (status, packet) index matches the filters used by getSyncData and setSuccessSync.
        return new String[]{
                "CREATE TABLE IF NOT EXISTS " + getTableName() +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "dataset text," +
                        "data_id text," +
                        "id_field text," +
                        "command integer, " +
                        "status integer, " +
                        "task_time datetime, " +
                        "sync_time datetime, " +
                        "packet INTEGER)"
                ,
                " CREATE INDEX IF NOT EXISTS Sync_packet on " + getTableName() + " (status, packet)"};
    }

    @Override
    protected String[] updateSQL(int oldVersion) {
        return new String[0];
    }

    @Override
    protected String selectSQL() {
        // %WHERE and %ORDER are placeholders in this text, and limit 1000 caps the rows returned.
        return "SELECT _id,  dataset, id_field, data_id, command, status, packet, task_time, sync_time FROM " +
                getTableName() + " as s " +
                " %WHERE  %ORDER " +
                "limit 1000";
    }

    @Override
    protected HashMap<String, Integer> initFields() {
        return stringToMap("_id, dataset, id_field, data_id, status, packet");
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[0];
    }

    @Override
    protected String getTableName() {
        return "sync_tasks";
    }
}
