/*
 * Database that registers a sync_tasks data set when it is built and forwards task queueing,
 * upload-text collection and success marking to it.
 */
package kz.dalmelia.databaseutils.db;

import android.content.Context;

public abstract class SyncByTaskDatabase extends Database {
    public SyncByTaskDatabase(Context context, String dbName, int version) {
        super(context, dbName, version);
        addDataSet("sync_tasks", new SyncTasks(this));
    }

    public void addSyncTask(String tableName, String idField, String id, SyncCommands command){
        ((SyncTasks)dataSets.get("sync_tasks")).addSyncTask(tableName, idField, id, command);
    }


    public String getSyncData(){
        return ((SyncTasks)dataSets.get("sync_tasks")).getSyncData();
    }

    public void setSuccessSync(){
        ((SyncTasks)dataSets.get("sync_tasks")).setSuccessSync();
    }

    /**
     * Saved in the command column by ordinal, so reordering these values changes the meaning of
     * stored tasks.
     */
    public enum SyncCommands {
        ADD,
        CHANGE,
        DELETE
    }
}
