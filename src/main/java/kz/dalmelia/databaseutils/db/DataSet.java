/*
 * Wraps one SQLite table behind a cursor and moves its rows to and from text. Subclasses supply
 * the SQL, the column map and the web field formats, and refresh rebuilds the cursor from
 * selectSQL using the stored filter and order. The row getters read the current cursor row by
 * field name. Downloads arrive in packs: pack 0 builds the key-to-id map and field definitions
 * that later packs reuse, and each line is then replaced into the table. Uploads walk the current
 * cursor into pipe-delimited packs handed to a PackUploader, and export and import write and read
 * a whole table as pipe-delimited lines.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kz.dalmelia.databaseutils.comm.WebResponse;

public abstract class DataSet {

    private final char LINE_DELIMETER = '\n';
    private final char FIELD_DELIMETER = '|';
	/**
	 * Holds the result of the last refresh and is null until one runs, so the moveTo methods, the
	 * row getters and startUploadData need a prior refresh, setFilter, setOrder or getCount.
	 */
	protected Cursor cursor;

	/**
	 * An empty selection or order means refresh adds no where or order by clause.
	 */
	private String selection = "";
	private String[] selectionArgs;
	private String order = "";
	final Database database;
	/**
	 * Maps a column name to its cursor index. Getters that look a name up here throw a
	 * NullPointerException on unboxing if the name is absent.
	 */
	private final HashMap<String, Integer> fields;
	/**
	 * Built by prepareFieldDefs on pack 0 of a download and reused by loadWebLine for every later
	 * pack.
	 */
	HashMap<String, FieldParams> fieldDefs;
    /**
     * Keys are the key field values, each followed by '|', and values are row ids, so "7|Tea|"
     * maps to the id of the row with those values.
     */
    final HashMap<String, Long> idMap = new HashMap<String, Long>();

	protected abstract String[] createSQL();

	protected abstract String[] updateSQL(int version);

	protected abstract String selectSQL();

	protected abstract String getTableName();

	protected abstract HashMap<String, Integer> initFields();

	protected abstract String[] getWebLineLoadFormat();

	protected abstract String[] getWebLineLoadKeyFields();

	protected abstract String[] getWebLineUploadFormat();

    protected String getUploadFilter() {
        return "";
    }

    /**
     * initFields runs inside this constructor, before any subclass field initializers, so it must
     * not depend on subclass instance fields.
     */
    public DataSet(Database base) {
		database = base;
		fields = initFields();
	}

	public String getTitle() {
		return getTableName();
	}

	public String getName() {
		return getTableName();
	}

	/**
	 * Closes the old cursor and fills the placeholders. For example, selection "a=?" with order
	 * "name" turns %WHERE into " where a=?" and %ORDER into " order by name".
	 */
	public DataSet refresh() {
		if (cursor != null)
			cursor.close();
		// selectSQL() contains %WHERE and %ORDER placeholders
		String sql = selectSQL();
		sql = sql.replaceAll("\\%WHERE", selection.isEmpty() ? "" : " where "
				+ selection);
		sql = sql.replaceAll("\\%ORDER",
                order.isEmpty() ? "" : " order by " + order);
		cursor = database.rawQuery(sql, selectionArgs);

        return this;
	}

	/**
	 * The args bind to the '?' marks in selection, and the new filter takes effect at once through
	 * refresh.
	 */
	public DataSet setFilter(String selection, String[] selectionArgs) {
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		return refresh();
	}

	public DataSet setOrder(String order) {
		this.order = order;
		return refresh();
	}

	public Cursor getCursor() {
		return cursor;
	}

	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public int update(ContentValues values, String selection,
			String[] selectionArgs) {
        return database.updateCommited(getTableName(), values, selection, selectionArgs);
	}

	public long insert(ContentValues values) {
        return database.insertCommited(getTableName(), null, values);
	}

	public int delete(String selection, String[] selectionArgs) {
        return database.deleteCommited(getTableName(), selection, selectionArgs);
	}

	/**
	 * Counts every row of the table and ignores the filter, unlike getCount, which counts the
	 * filtered cursor.
	 */
	public int getTableSize() {
		String sql = "select count(*) from " + getTableName();

        Cursor c = database.rawQuery(sql, null);
        int r = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return r;
	}

	/**
	 * Re-runs the query, so the cursor is repositioned before its first row. Any exception yields
	 * 0.
	 */
	public int getCount() {
		try {
			refresh();
			return cursor.getCount();
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean hasField(String fieldName) {
		return fields.get(fieldName) != null;
	}

	public long getLong(int id) {
		return cursor.getLong(id);
	}

	public long getLong(String fieldName) {
		return cursor.getLong(fields.get(fieldName));
	}

	public int getInt(String fieldName) {
		return cursor.getInt(fields.get(fieldName));
	}

	/**
	 * The field holds epoch milliseconds, shown as day.month.year with a two-digit year, then
	 * hours and minutes.
	 */
	public String getDate(String fieldName) {
		return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US)
                .format(new Date(getLong(fieldName)));
	}

    /**
     * indexOf > 0 needs "date" after the first character: "start_date" is formatted as "yy:MM:dd
     * HH:mm", but "date_from" is read as a plain string.
     */
    public String getStringUpl(String fieldName) {
        if (fieldName.indexOf("date")>0) {
            return new SimpleDateFormat("yy:MM:dd HH:mm", Locale.US)
                    .format(new Date(getLong(fieldName)));
        }
        return cursor.getString(fields.get(fieldName));
    }

	/**
	 * Same date test as getStringUpl, but uses the display pattern of getDate.
	 */
	public String getString(String fieldName) {
		if (fieldName.indexOf("date")>0) {
		    return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US)
                    .format(new Date(getLong(fieldName)));
		}
		return cursor.getString(fields.get(fieldName));
	}

	public String getString(String fieldName, String aDefault) {
		if (!fields.containsKey(fieldName))
			return aDefault;
		else
			return getString(fieldName);
	}

	/**
	 * True only when the stored integer equals 1; any other value gives false.
	 */
	public Boolean getBoolean(String fieldName, Boolean aDefault) {
		if (!fields.containsKey(fieldName))
			return aDefault;
		else
			return cursor.getInt(fields.get(fieldName)) == 1;
	}

	HashMap<String, Integer> getFields() {
		return fields;
	}

	/**
	 * Builds its query the same way refresh does, but with its own filter and no ordering. The
	 * stored filter and the current cursor are left untouched.
	 */
	public Record findRecord(String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getReadableDatabase();
		String sql = selectSQL();
		sql = sql.replaceAll("\\%WHERE", selection.isEmpty() ? "" : " where "
				+ selection);
		sql = sql.replaceAll("\\%ORDER", "");
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		return new Record(this, cursor);
	}

	/**
	 * Maps the column 0 value of each row to its zero-based position. Duplicate values keep the
	 * last position, and the cursor is left past its last row.
	 */
	public HashMap<Long, Integer> getPositionsArray() {
		HashMap<Long, Integer> r = new HashMap<Long, Integer>();
		if (cursor.moveToFirst()) {
			int n = 0;
			do {
				r.put(cursor.getLong(0), n);
				n++;
			} while (cursor.moveToNext());
		}
		return r;
	}

	public Database getDataBase() {
		return database;
	}

	/**
	 * "_id, name" gives {_id=0, name=1}: names are trimmed, and a repeated name keeps its later
	 * index.
	 */
	public static HashMap<String, Integer> stringToMap(String names) {
		String[] flds = names.split(",");
		HashMap<String, Integer> r = new HashMap<String, Integer>();
		for (int i = 0; i < flds.length; i++) {
			r.put(flds[i].trim(), i);
		}
		return r;
	}

    // Maps the joined key field values of each existing row to its id
    private void prepareIdMap() {
        // Keys are built as loadWebLine builds them, each value followed by '|'. A null column is
        // appended as "null".
        idMap.clear();
        StringBuilder keyFields = new StringBuilder();
        for (String keyField:getWebLineLoadKeyFields()) {
            keyFields.append(",").append(keyField);
        }
        // With no key fields the map stays empty, so every downloaded line is inserted as a new
        // row.
        if (!keyFields.toString().isEmpty()) {
            // Column 0 is the id, and the key columns follow from index 1 in key field order.
            Cursor cursor = database.rawQuery("SELECT " + getIdColumn() + keyFields + " FROM "+getTableName(), null);
            if (cursor.moveToFirst()) {
                do {
                    StringBuilder k = new StringBuilder();
                    for (int i = 1; i<cursor.getColumnCount();i++) {
                        k.append(cursor.getString(i)).append(FIELD_DELIMETER);
                    }
                    idMap.put(k.toString(),cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void clear() {
        database.execSQL("DELETE FROM " + getTableName());
    }

    /**
     * A null or empty condition deletes all rows.
     */
    public void clear(String where) {
        if (where!=null && ! where.isEmpty())
            database.execSQL("DELETE FROM " + getTableName() + " WHERE "+where);
        else
            clear();
    }

	private boolean haveValue(String[] names, String name) {
		for (String n:names)
			if (name.compareToIgnoreCase(n)==0)
				return true;
		return false;
	}

    /**
     * Linked fields load their lookup maps here, so linked tables must already hold their rows
     * before this table's download begins.
     */
    protected void prepareFieldDefs() {
        String[] fieldNames = getWebLineLoadFormat();
        fieldDefs = new HashMap<String, FieldParams>();

        for (String fieldName:fieldNames) {
            fieldDefs.put(fieldName, new FieldParams(fieldName));
        }
    }

    private int downloadedCount;

    public int getDownloadedCount() {
        return downloadedCount;
    }

    /**
     * Only pack 0 resets the id map, field definitions and counter, so packs must arrive starting
     * at 0. The id map is built before the optional clear, so replaced rows reuse the ids of rows
     * just deleted. Each pack's lines share one transaction, which commits only if every line
     * loads without throwing.
     */
    public void loadWebData(WebResponse response, boolean clear) {
        if (response.getPack()==0) {
            prepareIdMap();
            prepareFieldDefs();
            downloadedCount = 0;
        }
        if (response.getPack()==0 && clear) {
            clear();
        }
        database.startTransaction();
        try {
            if (response.moveToFirst()) {
                do {
                    loadWebLine(response);
                    downloadedCount++;
                } while (response.moveToNext());
            }
            database.commitTransaction();
        } finally {
            database.endTransaction();
        }
        refresh();
    }

    /**
     * Each value is read from the response under fieldAKA, defaulting to "". A linked value
     * becomes the matching id in the linked table, or null when there is no match. The key string
     * joins key field values in load-format order, so key fields must be listed in the same order
     * as in the load format to match prepareIdMap's keys. With a known _id, replace overwrites
     * that row; otherwise it inserts a new one.
     */
    protected void loadWebLine(WebResponse webData) {
        String[] names = getWebLineLoadFormat();
        String[] keyFields = getWebLineLoadKeyFields();
        StringBuilder k = new StringBuilder();

        ContentValues recordValues = new ContentValues();
        for (String name:names) {
            FieldParams fd = fieldDefs.get(name);
            String v;
            if (fd.linked)
                v = fd.getLinkedValue(webData.getString(fd.fieldAKA, fd.defaultValue));
            else
                v = webData.getString(fd.fieldAKA, fd.defaultValue);
            recordValues.put(fd.fieldName,v);
            if (haveValue(keyFields, fd.fieldName)) {
                k.append(v).append(FIELD_DELIMETER);
            }
        }
        if (idMap.containsKey(k.toString())) {
            recordValues.put("_id", idMap.get(k.toString()));
        }
        database.replace(getTableName(), null,recordValues);
    }

    public String getWebTableParam() {
        return getTableName();
    }

    /**
     * Each definition records its position in the given upload format.
     */
    FieldDef[] getFieldDefs(String[] formatToWeb) {
        FieldDef[] r = new FieldDef[formatToWeb.length];
        for (int i =0 ;i<formatToWeb.length;i++) {
            r[i] = new FieldDef(formatToWeb[i]);
            r[i].index = i;
        }
        return r;
    }

    /**
     * Sends the rows of the current cursor in packs of packSize rows, and 0 means a single pack.
     * For example, 25 rows with packSize 10 give packCount 3: packs 0 and 1 go out full with last
     * false, and pack 2 holds 5 rows with last true. With 20 rows, pack 1 is sent inside the loop
     * with last true and nothing follows. Zero rows send nothing and return true.
     */
    public boolean startUploadData(PackUploader uploadWriter, int packSize) {
        StringBuilder sb = new StringBuilder();
        StringBuilder fl = new StringBuilder();
        FieldDef[] fields = getFieldDefs(getWebLineUploadFormat());
        for (FieldDef f:fields) {
            fl.append(f.alias).append(FIELD_DELIMETER);
        }
        fl.append(LINE_DELIMETER);
        if (packSize==0)
            packSize=99999999;
	    // Every pack starts with this header, for example "TABLE|goods|0|3|filter|", followed by
	    // the alias line.
	    String head = "TABLE|"+getTableName()+"|%NUMBER%|%COUNT%|"+getUploadFilter()+"|"+LINE_DELIMETER;
        int count = cursor.getCount();
        int c = 0;
        int number = 0;
        int packCount=count/packSize;
        if (count%packSize>0)
            packCount++;
        // False once the uploader refuses a pack; the other packs are still sent.
        boolean uploaded = true;
        if (moveToFirst()) {
	        do {
                if  (c==0) {
	                sb.append(head.replace("%NUMBER%",String.valueOf(number)).replace("%COUNT%",String.valueOf(packCount)));
                    sb.append(fl.toString());
                }
                for (FieldDef f : fields)
                    sb.append(getStringUpl(f.name)).append(FIELD_DELIMETER);
                sb.append(LINE_DELIMETER);
                c++;
                if (c==packSize) {
                    // A full pack is marked last only if it is pack packCount-1. This happens
                    // when the row count divides evenly.
                    uploaded &= uploadWriter.uploadPack(this, sb.toString(), number==packCount-1, number);
                    sb = new StringBuilder();
                    number++;
                    c=0;
                }
            } while (moveToNext());
        }
        if (c>0)
            uploaded &= uploadWriter.uploadPack(this,sb.toString(), true, number);
	    return uploaded;
    }

    protected String getIdColumn() {
        return "_id";
    }

    /**
     * "t.code as c" gives name "t.code", alias "c", and a link to field code of table t. A plain
     * "x" sets both name and alias to "x", and "" sets only isEmpty, leaving name null.
     */
    class FieldDef {
        String name;
        String alias;
        boolean linked;
        String linkedTable;
        String linkedField;
        boolean isEmpty;
	    final String defaultValue = "";
        // position of the field in the upload format
        int index;

        FieldDef(String def) {
            if (def.isEmpty())
                isEmpty = true;
            else {
                String[] pair = def.split(" as ");
                if (pair.length>1) {
                    alias = pair[1];
                    name = pair[0];
                    String[] lf = pair[0].split("\\.");
                    if (lf.length>1) {
                        linked = true;
                        linkedTable = lf[0];
                        linkedField = lf[1];
                    }
                } else {
                    linked = false;
                    alias = def;
                    name = def;
                }
            }
        }

        /**
         * Runs one query per call and returns "" when no row matches.
         */
        String getLinkedValue(String v) {
	        Log.d("DWNLD",v);
            Cursor curs = database.rawQuery("select _id from " + linkedTable + " where " + linkedField + " = ?", new String[]{v});
	        String r = curs.moveToFirst() ? curs.getString(0) : "";
	        curs.close();
            return r;
        }
    }

    /**
     * Unlike FieldDef, the part after " as " is the column name. For "t.code as c", the response
     * field is also "c", and its value is looked up in table t by code.
     */
    class FieldParams {
        String fieldName;
        String fieldAKA;
        boolean linked;
        String linkedTable;
        String linkedField;
        boolean isEmpty;
	    final String defaultValue = "";
	    HashMap<String, String> hashValues;

        FieldParams(String def) {
            if (def.isEmpty())
                isEmpty = true;
            else {
                String[] pair = def.split(" as ");
                if (pair.length>1) {
                    fieldName = pair[1];
                    String[] lf = pair[0].split("\\.");
                    if (lf.length>1) {
                        linked = true;
                        linkedTable = lf[0];
                        linkedField = lf[1];
                        fieldAKA = fieldName;
                        // The lookup map is filled once here, when the definition is built, and
                        // later changes to the linked table are not seen.
                        fillHashValues();
                    }
                    else
                        fieldAKA = pair[0];
                } else {
                    linked = false;
                    fieldName = def;
                    fieldAKA = def;
                }
            }
        }

	    /**
	     * Maps each linked field value to its _id. If two rows share a value, the last row read
	     * wins.
	     */
	    private void fillHashValues() {
		    hashValues = new HashMap<String, String>();
        	Cursor cursor = database.rawQuery("select _id , " + linkedField + " from "+linkedTable,null);
		    if (cursor.moveToFirst()) {
			    do {
				    hashValues.put(cursor.getString(1),cursor.getString(0));
			    } while (cursor.moveToNext());
		    }
		    cursor.close();
	    }

	    String getLinkedValue(String s) {
		    return hashValues.containsKey(s) ? hashValues.get(s) : null;
        }
    }

	/**
	 * Appends to the file. The header line is written only when the table has rows, so an empty
	 * table adds nothing. Each value is followed by '|', and SQL NULL is written as the word null.
	 * The scan call registers the finished file with the media scanner.
	 */
	public boolean exportData(Context context, File file) {
		try {
			FileOutputStream os = new FileOutputStream(file, true);
			OutputStreamWriter fos = new OutputStreamWriter(os);
			String query = "select * from "+getTableName();
			Cursor c = database.rawQuery(query, null);
			if (c.moveToFirst()) {
				for (int i = 0;i<c.getColumnCount();i++) {
					fos.write(c.getColumnName(i));
					fos.write('|');
				}
				fos.write('\n');
				do {
					for (int i = 0; i < c.getColumnCount(); i++) {
						if (c.getString(i)==null)
							fos.write("null");
						else fos.write(c.getString(i));
						fos.write('|');
					}
					fos.write('\n');
				} while (c.moveToNext());
			}
			fos.close();
			c.close();
			MediaScannerConnection.scanFile(context,new String[]{file.toString()},null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }  catch  (FileNotFoundException e)  {
			e.printStackTrace();
			return false;
		}  catch  (IOException e)  {
			e.printStackTrace();
			return  false;
		}
		return true;
	}

	/**
	 * The table is emptied before the file is opened, so a missing file returns false with the
	 * table already empty.
	 */
	public boolean importData(File file) {
		try {
			clear();
			BufferedReader fr = new BufferedReader(new FileReader(file));
			String line;
			int lineno = 0;
			String[] names = null;
			StringBuilder insert = new StringBuilder("INSERT INTO "+getTableName()+" (");
			while ((line = fr.readLine()) != null)  {
				if (lineno==0) {
					// first line holds the column names
					names = line.split("\\|");
					for (String n : names) {
						insert.append('"').append(n.replace("\"", "\"\"")).append("\",");
					}
					// Replaces the final comma with the closing parenthesis, giving INSERT INTO t
					// ("_id","name") VALUES (.
					insert.setCharAt(insert.length() - 1, ')');
					insert.append(" VALUES (");
				} else {
					// An empty field is an empty string, as exportData wrote it. The trailing '|' of
					// each line is cut off first, so split keeps every field, empty ones too.
					String[] values = line.substring(0, line.length() - 1).split("\\|", -1);
					StringBuilder ins = new StringBuilder(insert);
					for(String v : values) {
						// The bare word null becomes SQL NULL, so a text value that is literally
						// "null" is imported as NULL too.
						if (v.equals("null")) {
							ins.append(v).append(',');
                        } else {
							ins.append('"').append(v.replace("\"", "\"\"")).append("\",");
                        }
					}
					ins.setCharAt(ins.length()-1,')');
					database.execSQL(ins.toString());
				}
				lineno++;
			}
			fr.close();
        }  catch  (FileNotFoundException e)  {
            e.printStackTrace();
            return false;
        }  catch  (IOException e)  {
            e.printStackTrace();
            return  false;
        }
        return true;
	}

	/**
	 * Does nothing here, and subclasses may override it.
	 */
	public void afterUploadData() {
	}

    /**
     * Returns whether the pack was accepted. last marks the final pack, and number counts packs
     * from 0.
     */
    public interface PackUploader {
        public boolean uploadPack(DataSet dataSet, String s, boolean last, int number);
    }
}
