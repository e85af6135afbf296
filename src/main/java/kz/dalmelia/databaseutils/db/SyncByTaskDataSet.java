/*
 * Base for data sets whose rows are queued for upload as sync tasks. Inserts record an ADD task,
 * and getSyncData turns the rows named by tasks into pipe-separated text. Every queue call casts
 * the owning database to SyncByTaskDatabase, so it must be one.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class SyncByTaskDataSet extends DataSet {
    public SyncByTaskDataSet(Database database) {
        super(database);
    }

    protected void addSyncTask(String id, SyncByTaskDatabase.SyncCommands command){
        ((SyncByTaskDatabase)database).addSyncTask(getTableName(), getIdField(), id, command);
    }

    protected void addSyncTask(Long id, SyncByTaskDatabase.SyncCommands command){
        ((SyncByTaskDatabase)database).addSyncTask(getTableName(), getIdField(), String.valueOf(id), command);
    }

    /**
     * Built on the first getSyncData call and reused afterwards, so later changes to the upload
     * field list are not picked up.
     */
    private String selectSQL;
    private void genSelectSQL(FieldDef[] fields){
        selectSQL = "SELECT ";
        for (FieldDef field: fields) {
            selectSQL += field.name + ",";
        }
        selectSQL = selectSQL.substring(0, selectSQL.length() - 1);
        selectSQL += " FROM " + getTableName();
    }

    String getSyncData(String filter, String[] params){
        FieldDef[] fieldDefs = getFieldDefs(getWebLineUploadFormat());
        if (selectSQL == null) genSelectSQL(fieldDefs);
        Cursor c = database.rawQuery(selectSQL + " WHERE " + filter, params);
        StringBuilder syncData = new StringBuilder();
        // Example with fields aliased a and b holding 1 and 2: the output is "ADD_RECORDS|T|a|b|"
        // then "RECORD|1|2|", each followed by a newline; no matching rows gives an empty string.
        if (c.moveToFirst()) {
            syncData.append("ADD_RECORDS|" + getWebTableName() + "|");
            for (int i = 0; i < fieldDefs.length; i++) {
                syncData.append(fieldDefs[i].alias + "|");
            }
            syncData.append('\n');
            do {
                syncData.append("RECORD|");
                for (FieldDef f: fieldDefs) {
                    syncData.append(c.getString(f.index) + "|");
                }
                syncData.append('\n');
            } while (c.moveToNext());
        }
        c.close();
        return syncData.toString();
    }

    protected abstract String getWebTableName();

    @Override
    public long insert(ContentValues values) {
        long result = super.insert(values);
        ((SyncByTaskDatabase) database).addSyncTask(getTableName(), getIdField(), String.valueOf(result), SyncByTaskDatabase.SyncCommands.ADD);
        return result;
    }

    protected String getIdField() {
        return getIdColumn();
    }
}
