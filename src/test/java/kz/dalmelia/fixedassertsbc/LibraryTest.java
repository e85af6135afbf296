/*
 * Robolectric tests of the databaseutils library through its public calls: exporting and importing
 * a table, the queue of changes SyncByTaskDatabase sends, and MarkBarcode parsing. A small Items
 * dataset and its ItemsDb define a single table, so the sync queue can be checked apart from the
 * app's tables. dump renders a table's rows as text, so two states can be compared whole.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import kz.dalmelia.databaseutils.MarkBarcode;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.SyncByTaskDataSet;
import kz.dalmelia.databaseutils.db.SyncByTaskDatabase;

/** The library's public calls, made as a caller of kz.dalmelia.databaseutils makes them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Each value is quoted and SQL NULL is written as NULL, so null and empty strings stay
     * distinct. Example: a row (1, '', null) gives '1','',NULL,.
     */
    static String dump(String table) {
        Cursor c = DB.getInstance().rawQuery("select * from " + table + " order by _id", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(c.isNull(i) ? "NULL" : "'" + c.getString(i) + "'").append(',');
            sb.append('\n');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void exportedTableImportsBackWithItsValuesAndNulls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the app database directly, without starting the activity.
        new DB(context);
        TestApp.seed();
        DB.getScanlines().saveChanges(DB.getScanlines().insert(1, DB.getFa().findByBarcode("4600002")),
                DB.getFa().findByBarcode("4600002").getLong("_id"), 0, 0, 3, "на месте");
        String before = dump("FIXED_ASSERTS");
        // The table must hold both NULL and empty text, so the round trip below shows the two stay
        // apart.
        assertTrue(before, before.contains("NULL") && before.contains("''"));
        File file = new File(context.getCacheDir(), "fa.txt");
        assertTrue(DB.getFa().exportData(context, file));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("_id|erp_id|code|rfidcode|"));
        // A NULL rfidcode is written as the word null between the separators.
        assertTrue(text, text.contains("|4600003|null|ИН-003|Принтер|"));

        // clearResult changes the table, and the import must bring every value back to what dump
        // showed before.
        DB.getFa().clearResult();
        assertTrue(DB.getFa().importData(file));
        assertEquals(before, dump("FIXED_ASSERTS"));
    }

    static class Items extends SyncByTaskDataSet {
        Items(SyncByTaskDatabase db) {
            super(db);
        }

        @Override
        protected String[] createSQL() {
            // Only the create statement is given, and version 1 needs no update steps.
            return new String[]{"create table ITEMS (_id integer primary key autoincrement, code text, name text)"};
        }

        @Override
        protected String[] updateSQL(int version) {
            return new String[0];
        }

        @Override
        protected String selectSQL() {
            return "select _id, code, name from ITEMS %WHERE %ORDER";
        }

        @Override
        protected String getTableName() {
            return "ITEMS";
        }

        @Override
        protected HashMap<String, Integer> initFields() {
            return DataSet.stringToMap("_id, code, name");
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
            // The upload sends name under the header title, then code; the expected packets below
            // follow this order.
            return new String[]{"name as title", "code"};
        }

        @Override
        protected String getWebTableName() {
            return "items";
        }
    }

    static class ItemsDb extends SyncByTaskDatabase {
        ItemsDb(Context context) {
            super(context, "items", 1);
        }

        @Override
        protected void createDatasets() {
            addDataSet("ITEMS", new Items(this));
        }
    }

    static ContentValues item(String code, String name) {
        ContentValues cv = new ContentValues();
        cv.put("code", code);
        cv.put("name", name);
        return cv;
    }

    @Test
    public void syncByTaskSendsWhatIsQueuedUntilItIsConfirmed() {
        ItemsDb db = new ItemsDb(RuntimeEnvironment.getApplication());
        DataSet items = db.getDataset("ITEMS");
        items.insert(item("A1", "Стол"));
        items.insert(item("A2", null));
        // Each insert gets its own ADD_RECORDS header and RECORD line, and a null name goes out as
        // null.
        assertEquals("ADD_RECORDS|items|title|code|\nRECORD|Стол|A1|\n"
                + "ADD_RECORDS|items|title|code|\nRECORD|null|A2|\n", db.getSyncData());
        // Confirming empties the queue; the second confirmation, with nothing queued, is also
        // accepted before the next insert.
        db.setSuccessSync();
        assertEquals("", db.getSyncData());
        db.setSuccessSync();

        items.insert(item("A3", "Шкаф"));
        String packet = "ADD_RECORDS|items|title|code|\nRECORD|Шкаф|A3|\n";
        assertEquals(packet, db.getSyncData());
        // not confirmed: the next packet carries it again
        assertEquals(packet, db.getSyncData());
        db.setSuccessSync();
        assertEquals("", db.getSyncData());
    }

    @Test
    public void markBarcodeSplitsGs1Fields() {
        MarkBarcode plain = new MarkBarcode("4600001000012");
        assertTrue(plain.isSimple());
        assertEquals("4600001000012", plain.getBarcode());
        assertEquals("", plain.getSerialNo());
        // Text that does not start with a GS1 field stays a simple barcode as a whole.
        MarkBarcode internal = new MarkBarcode("INV-2024-000000017");
        assertTrue(internal.isSimple());
        assertEquals("INV-2024-000000017", internal.getBarcode());

        // GS1 fields: 01 with a 14-digit code, 21 serial up to the GS separator, 17 expiry and 11
        // production date as YYMMDD, then 10 lot to the end. Example: 251231 gives 2025-12-31.
        String gs1 = "0104600000000017" + "21ABC123\u001D" + "17251231" + "11240115" + "10LOT42";
        MarkBarcode mark = new MarkBarcode(gs1);
        assertFalse(mark.isSimple());
        assertEquals(gs1, mark.getFullBarcode());
        assertEquals("04600000000017", mark.getBarcode());
        assertEquals("ABC123", mark.getSerialNo());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2025-12-31", day.format(mark.getExpDate()));
        assertEquals("2024-01-15", day.format(mark.getProductDate()));
        assertEquals("LOT42", mark.getLot());

        // With no separator after it, the serial runs to the end; the absent dates give null and
        // the lot an empty string.
        MarkBarcode noDates = new MarkBarcode("0104600000000017" + "211234567890123");
        assertEquals("1234567890123", noDates.getSerialNo());
        assertNull(noDates.getExpDate());
        assertEquals("", noDates.getLot());
    }
}
