/*
 * Wraps a cursor and reads columns by name, turning each name into a column index through
 * dataSet.getFields().
 */
package kz.dalmelia.databaseutils.db;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Record {

    private final Cursor cursor;
    private final DataSet dataSet;
    private boolean isEmpty;

    Record(DataSet dataSet, Cursor cursor){
        this.dataSet = dataSet;
        this.cursor = cursor;
        // isEmpty is true when the cursor has no rows. Every getter reads the first row, since
        // nothing here moves the cursor further.
        isEmpty = !cursor.moveToFirst();
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public int getInt(String param){
        return cursor.getInt(dataSet.getFields().get(param));
    }

    public long getLong(String param){
        return cursor.getLong(dataSet.getFields().get(param));
    }

    public String getString(String param){
        return cursor.getString(dataSet.getFields().get(param));
    }

    public String getDate(String param){
        // Treats the long as milliseconds since the epoch and formats it in the default time zone;
        // 0 in UTC gives "01:01:70 00:00".
        return new SimpleDateFormat("dd:MM:yy HH:mm",Locale.US).format(new Date((getLong(param))));
    }

    public boolean getBoolean(String param){
        // Only 1 counts as true; 0, 2 or -1 give false.
        return cursor.getInt(dataSet.getFields().get(param)) == 1;
    }

    public void close(){
        cursor.close();
        // Also marks the record empty, so isEmpty reports true after closing.
        isEmpty = true;
    }

    public boolean isClosed(){
        return cursor.isClosed();
    }
}
