/*
 * Robolectric tests for the document screen, the data lists and the analysis screen, driven as a
 * user would drive them. Digit keys pick a main menu entry, bottom menu items and clicks move
 * between screens, and scans go straight to the screen's ScanListener. TestApp.seed loads a fixed
 * set of assets, employees and departments, and the row counts below rely on that set. Only the
 * first test opens a StubServer, and tearDown closes it when set.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.dalmelia.databaseutils.hardware.ScanService;

@RunWith(RobolectricTestRunner.class)
public class DocsDataAnalysisTest {
    MainActivity a;
    StubServer stub;

    @After
    public void tearDown() {
        TestApp.stop();
        if (stub != null)
            stub.close();
    }

    /**
     * Sends a digit key release through MainActivity.onKeyUp, as the main menu receives it, then
     * lets queued work run.
     */
    void key(int digit) {
        a.onKeyUp(KeyEvent.KEYCODE_0 + digit, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + digit));
        TestApp.idle();
    }

    /**
     * Counts the rows of the list on the data view screen.
     */
    int rows() {
        RecyclerView rv = a.findViewById(R.id.rv_view_list);
        return rv.getAdapter().getItemCount();
    }

    @Test
    public void documentTakesScansClearsAndSyncsItsLines() throws Exception {
        stub = new StubServer("0", false);
        // Documents are switched on and the sync address is set before start, so the app reads
        // both as it comes up.
        TestApp.prefs().putBoolean("enable_docs", true).putString("sync_service", "127.0.0.1:" + stub.port).commit();
        a = TestApp.start();
        TestApp.seed();
        DB.getInstance().registerDevice("KEY-1", "2.0");
        // Key 2 opens the document screen when documents are enabled.
        key(2);
        assertEquals("Документ ОС", a.getTitle().toString());
        ScanService.ScanListener doc = (ScanService.ScanListener) TestApp.screen();
        doc.onScan("4600002");
        doc.onScan("4600003");
        // Scanning 4600002 twice still leaves two lines, not three, and that code's amount stays
        // 1.
        doc.onScan("4600002");
        TestApp.idle();
        // After the scans the app shows the asset pack screen.
        assertEquals(R.id.faPackFragment, TestApp.destination());
        assertEquals(2, DB.getDoclines().setFilter("doc = 0", null).getCount());
        assertEquals(1, DB.getDoclines().findRecord("dl.code = ?", new String[]{"4600002"}).getInt("amount"));

        TestApp.menu(MainActivity.BottomMenuItem.SYNC);
        // Waits for the stub to record the document lines upload before reading what it received.
        TestApp.waitFor(() -> stub.lines.contains("up DOC_LINES 0"));
        String sent = stub.received("DOC_LINES");
        assertTrue(sent, sent.contains("doc|code|amount|comment|id|invno|name|edit_date_time|"));
        // Example line: doc 0, code 4600003, amount 1, a null comment written as null, then the
        // asset's id, inventory number and name.
        assertTrue(sent, sent.contains("0|4600003|1|null|1003|ИН-003|Принтер|"));

        TestApp.menu(MainActivity.BottomMenuItem.CLEAR);
        // Answering no keeps both lines; the positive answer below removes them and empties the
        // list.
        TestApp.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DB.getDoclines().getTableSize());
        TestApp.menu(MainActivity.BottomMenuItem.CLEAR);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DB.getDoclines().getTableSize());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rvFa)).getAdapter().getItemCount());
    }

    @Test
    public void dataListsSearchByCodeNameAndInvNo() throws Exception {
        a = TestApp.start();
        TestApp.seed();
        // Key 3 opens the data lists menu.
        key(3);
        TestApp.click(R.id.btnViewEmp);
        assertEquals("Список МОЛ", a.getTitle().toString());
        assertEquals(3, rows());
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        EditText search = a.findViewById(R.id.et_search);
        search.setText("Иван");
        assertEquals(1, rows());
        search.setText("E03");
        assertEquals(1, rows());
        // Search text with a quote and SQL keywords finds no row instead of all three.
        search.setText("' or 1=1 --");
        assertEquals(0, rows());
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        TestApp.click(R.id.btnViewFA);
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        search = a.findViewById(R.id.et_search);
        search.setText("ИН-00");
        // The inventory number prefix matches all seven seeded assets.
        assertEquals(7, rows());
        search.setText("Шкаф");
        assertEquals(1, rows());
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        TestApp.click(R.id.btnViewDeparts);
        assertEquals(3, rows());
    }

    @Test
    public void analysisFiltersAndOpensTheCardReadOnly() throws Exception {
        a = TestApp.start();
        TestApp.seed();
        // Scans two assets, each into its own pack, so the filter counts below differ from the
        // seeded total of seven.
        for (String code : new String[]{"4600001", "4600004"}) {
            long pack = DB.getScanpacks().addPack("Каб. 1", "", System.currentTimeMillis());
            DB.getScanlines().saveChanges(DB.getScanlines().insert(pack, DB.getFa().findByBarcode(code)),
                    DB.getFa().findByBarcode(code).getLong("_id"), 0, 0, 1, "");
        }
        // Key 4 opens the analysis, whose asset list shows the filter buttons.
        key(4);
        TestApp.click(R.id.btnViewFA);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_select).getVisibility());
        assertEquals(7, rows());
        TestApp.click(R.id.btn_surplus);
        assertEquals(1, rows());
        TestApp.click(R.id.btn_shortage);
        assertEquals(5, rows());
        TestApp.click(R.id.btn_finded);
        assertEquals(1, rows());
        TestApp.click(R.id.btn_all);
        assertEquals(7, rows());
        TestApp.click(R.id.btn_finded);

        // With the found filter on, row 0 is the scanned desk, opened as a card.
        TestApp.row(R.id.rv_view_list, 0).performClick();
        TestApp.idle();
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Стол письменный", ((EditText) a.findViewById(R.id.etFaName)).getText().toString());
        // A read-only card offers only BACK, LEFT and RIGHT, and hides the department and employee
        // pickers.
        assertEquals("BACK LEFT RIGHT", TestApp.menuItems());
        assertEquals(View.GONE, a.findViewById(R.id.btnDepart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnEmp).getVisibility());
        assertFalse(a.findViewById(R.id.etFaName).isFocusable());
        assertFalse(a.findViewById(R.id.etFaComment).isEnabled());
        assertFalse(a.findViewById(R.id.etInvDepart).isFocusable());
        // a scanner's key-up with code 0 saves nothing on a read-only card
        a.onKeyUp(0, new KeyEvent(KeyEvent.ACTION_UP, 0));
        TestApp.idle();
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals(1, DB.getFa().findByBarcode("4600001").getInt("inv_amount"));
    }

    String name() {
        return ((EditText) a.findViewById(R.id.etFaName)).getText().toString();
    }

    @Test
    public void documentLineOpensItsAssetReadOnly() throws Exception {
        TestApp.prefs().putBoolean("enable_docs", true).commit();
        a = TestApp.start();
        TestApp.seed();
        key(2);
        ScanService.ScanListener doc = (ScanService.ScanListener) TestApp.screen();
        doc.onScan("4600005");
        doc.onScan("4600002");
        // Opens the asset on the second document line; LEFT then moves to the asset on the other
        // line.
        TestApp.row(R.id.rvFa, 1).performClick();
        TestApp.idle();
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Кресло", name());
        assertEquals("BACK LEFT RIGHT", TestApp.menuItems());
        TestApp.menu(MainActivity.BottomMenuItem.LEFT);
        assertEquals("Компьютер", name());
    }

    @Test
    public void readOnlyCardStepsThroughItsFilteredList() throws Exception {
        a = TestApp.start();
        TestApp.seed();
        key(4);
        TestApp.click(R.id.btnViewFA);
        TestApp.click(R.id.btn_shortage);
        // Row 2 of the shortage list is the printer. RIGHT and LEFT move within that filtered
        // list, and three LEFT steps from the chair reach the desk.
        TestApp.row(R.id.rv_view_list, 2).performClick();
        TestApp.idle();
        assertEquals("Принтер", name());
        TestApp.menu(MainActivity.BottomMenuItem.RIGHT);
        assertEquals("Кресло", name());
        for (int i = 0; i < 3; i++)
            TestApp.menu(MainActivity.BottomMenuItem.LEFT);
        assertEquals("Стол письменный", name());
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        // BACK returns to the list screen the card was opened from.
        assertEquals(R.id.ViewDataFragment, TestApp.destination());
    }
}
