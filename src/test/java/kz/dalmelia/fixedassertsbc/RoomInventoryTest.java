/*
 * Robolectric tests of room inventory. Each test opens a new room pack through the title screen
 * and feeds barcodes to the current screen as if scanned. It edits the asset card and checks both
 * the screens and the rows that DB shows in the scan lines, assets and packs tables. The helpers
 * share the field a, which openNewRoom sets, so openNewRoom must run before text or any view
 * lookup. Preferences committed before openNewRoom switch on auto-save, adding unknown assets or
 * linking, and they change which bottom-menu items appear.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.hardware.RFIDService;
import kz.dalmelia.databaseutils.hardware.ScanService;

@RunWith(RobolectricTestRunner.class)
public class RoomInventoryTest {
    /**
     * Activity of the running test; set by openNewRoom and read by text and the view lookups.
     */
    MainActivity a;

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /**
     * Starts the app and seeds the database, then takes the path inventory, packs list, then FIND
     * to reach the title screen. It fills the room and a fixed comment, and SAVE creates the pack
     * and lands on its asset list, whose title names the room. The upgrade test later expects that
     * comment to survive.
     */
    void openNewRoom(String room) throws Exception {
        a = TestApp.start();
        TestApp.seed();
        TestApp.click(R.id.btnInventory);
        assertEquals(R.id.scanPacksFragment, TestApp.destination());
        TestApp.menu(MainActivity.BottomMenuItem.FIND);
        assertEquals(R.id.packTitleFragment, TestApp.destination());
        ((EditText) a.findViewById(R.id.etRoom)).setText(room);
        ((EditText) a.findViewById(R.id.etComment)).setText("первый этаж");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        assertEquals(R.id.faPackFragment, TestApp.destination());
        assertEquals("Помещение: " + room, a.getTitle().toString());
    }

    /**
     * Hands the code straight to the screen on display, which must implement
     * ScanService.ScanListener, then idles so any navigation it queued has run.
     */
    void scan(String code) {
        ((ScanService.ScanListener) TestApp.screen()).onScan(code);
        TestApp.idle();
    }

    /**
     * Clicks the row at an adapter position in the given RecyclerView and idles so the pick's
     * navigation completes.
     */
    void pickRow(int rvId, int position) {
        TestApp.row(rvId, position).performClick();
        TestApp.idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scanEditAndAcceptRoom() throws Exception {
        openNewRoom("Каб. 101");
        // A scan of the seeded code 4600001 opens its card already filled with name, department, a
        // two-line description and count 1.
        scan("4600001");
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Стол письменный", text(R.id.etFaName));
        assertEquals("Бухгалтерия", text(R.id.etInvDepart));
        assertEquals("Дуб\n120 см", text(R.id.etFaDescr));
        assertEquals("1", text(R.id.etInvCnt));

        // The department button opens a list where row 1 replaces the department; the employee
        // button then works the same way with row 2.
        TestApp.click(R.id.btnDepart);
        assertEquals(R.id.ViewDataFragment, TestApp.destination());
        pickRow(R.id.rv_view_list, 1);
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Склад", text(R.id.etInvDepart));
        TestApp.click(R.id.btnEmp);
        pickRow(R.id.rv_view_list, 2);
        assertEquals("Сидоров Пётр", text(R.id.etInvEmp));
        // The count field is disabled here, so the count changes only through scans: the repeat
        // scan below shows 2.
        assertFalse(a.findViewById(R.id.etInvCnt).isEnabled());
        ((EditText) a.findViewById(R.id.etFaComment)).setText("царапина");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        assertEquals(R.id.faPackFragment, TestApp.destination());

        // SAVE writes both the scan line and the asset row: the line keeps amount 1 with the
        // picked department, employee and comment, and the asset gets inv_amount 1 and the new
        // department.
        Record line = DB.getScanlines().findRecord("l.code = ?", new String[]{"4600001"});
        assertEquals(1, line.getInt("amount"));
        assertEquals("Склад", line.getString("depart"));
        assertEquals("Сидоров Пётр", line.getString("emp"));
        assertEquals("царапина", line.getString("comment"));
        Record fa = DB.getFa().findByBarcode("4600001");
        assertEquals(1, fa.getInt("inv_amount"));
        assertEquals("Склад", fa.getString("depart"));

        // the same asset again reuses its line
        scan("4600001");
        // Rescanning 4600001 reopens its line with count 2 instead of adding one, so after 4600002
        // the table holds 2 lines, not 3.
        assertEquals("2", text(R.id.etInvCnt));
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        scan("4600002");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        assertEquals(2, DB.getScanlines().setFilter("", null).getCount());

        // SAVE on the pack screen accepts the pack and returns to the list. The pack's amount is 2
        // for two lines, even though 4600001 was counted twice. The untouched 4600002 keeps its
        // seeded department and employee with inv_amount 1, and the first list row's checkbox
        // shows the acceptance.
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        assertEquals(R.id.scanPacksFragment, TestApp.destination());
        fa = DB.getFa().findByBarcode("4600002");
        assertEquals(1, fa.getInt("inv_amount"));
        assertEquals("Бухгалтерия", fa.getString("depart"));
        assertEquals("Петрова Анна", fa.getString("emp"));
        Record pack = DB.getScanpacks().findRecord("p.room = ?", new String[]{"Каб. 101"});
        assertEquals(1, pack.getInt("accepted"));
        assertEquals(2, pack.getInt("amount"));
        assertTrue(((CheckBox) TestApp.row(R.id.rvPacks, 0).findViewById(R.id.tvPackId)).isChecked());
    }

    /**
     * Number of scan lines returned with an empty filter.
     */
    int lines() {
        return DB.getScanlines().setFilter("", null).getCount();
    }

    @Test
    public void unknownCodeIsAddedAndLinked() throws Exception {
        // add_fa makes the unknown-code dialog offer an add button, and enable_fa_link lets FIND
        // on a card link it to another asset.
        TestApp.prefs().putBoolean("add_fa", true).putBoolean("enable_fa_link", true).commit();
        openNewRoom("Склад 2");
        scan("999");
        // An unknown code raises a dialog instead of opening a card; its neutral button carries
        // the add label.
        AlertDialog dialog = (AlertDialog) TestApp.dialog();
        assertEquals("Добавить", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        TestApp.answer(DialogInterface.BUTTON_NEUTRAL);
        // The add card starts with an empty description and an editable name, and its menu is SAVE
        // BACK FIND.
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("", text(R.id.etFaDescr));
        assertTrue(a.findViewById(R.id.etFaName).isFocusable());
        assertEquals("SAVE BACK FIND", TestApp.menuItems());
        ((EditText) a.findViewById(R.id.etFaName)).setText("Стул");
        ((EditText) a.findViewById(R.id.etInvno)).setText("ИН-100");
        // SAVE stores the new asset under the scanned barcode 999 and copies its name into the
        // scan line as well.
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        Record fa = DB.getFa().findByBarcode("999");
        assertEquals("Стул", fa.getString("name"));
        assertEquals("ИН-100", fa.getString("invno"));
        assertEquals("Стул", DB.getScanlines().findRecord("l.code = ?", new String[]{"999"}).getString("name"));

        // the added asset's card links its line to a known asset
        scan("999");
        // FIND on the reopened card, followed by row 2, links the line to seeded asset 4600003:
        // the line takes that asset's name, and the asset gets 999 as its rfidcode.
        TestApp.menu(MainActivity.BottomMenuItem.FIND);
        assertEquals(R.id.ViewDataFragment, TestApp.destination());
        pickRow(R.id.rv_view_list, 2);
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Принтер", text(R.id.etFaName));
        Record line = DB.getScanlines().findRecord("l.code = ?", new String[]{"999"});
        assertEquals("Принтер", line.getString("name"));
        assertEquals("999", DB.getFa().findByBarcode("4600003").getString("rfidcode"));

        // without add_fa the dialog only tells
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        // After SAVE, with add_fa off, the next unknown code still raises the dialog, but its
        // neutral button is gone.
        TestApp.prefs().putBoolean("add_fa", false).commit();
        scan("998");
        assertEquals(android.view.View.GONE, ((AlertDialog) TestApp.dialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void findAddsLikeAScanAndInfoTotalsByGroup() throws Exception {
        openNewRoom("Каб. 5");
        // Picking row 3 from FIND opens that asset's card just as a scan would, so with two more
        // scans the room ends with three lines.
        TestApp.menu(MainActivity.BottomMenuItem.FIND);
        pickRow(R.id.rv_view_list, 3);
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Шкаф", text(R.id.etFaName));
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        scan("4600002");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        scan("4600003");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);

        // INFO switches the list to totals per group, with the group in tvName and its count in
        // tvCode. The three lines split 1 and 2 between the two groups.
        TestApp.menu(MainActivity.BottomMenuItem.INFO);
        assertEquals("Итог по группам ОС", a.getTitle().toString());
        RecyclerView rv = a.findViewById(R.id.rv_view_list);
        StringBuilder totals = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            android.view.View row = TestApp.row(R.id.rv_view_list, i);
            totals.append(((TextView) row.findViewById(R.id.tvName)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.tvCode)).getText()).append(' ');
        }
        assertEquals("Мебель=1 Техника=2 ", totals.toString());
    }

    @Test
    public void autoSaveBackAcceptsAndCancelDropsAFirstScan() throws Exception {
        // Auto-save adds SEARCH to the pack menu and cuts a card opened by a scan down to BACK and
        // CANCEL.
        TestApp.prefs().putBoolean("enable_auto_save", true).commit();
        openNewRoom("Каб. 7");
        assertEquals("BACK FIND INFO SEARCH QR", TestApp.menuItems());
        scan("4600005");
        assertEquals("BACK CANCEL", TestApp.menuItems());
        // BACK saves the 4600005 line; CANCEL, once confirmed, drops the first scan of 4600006,
        // leaving one line.
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        assertEquals(R.id.faPackFragment, TestApp.destination());
        scan("4600006");
        TestApp.menu(MainActivity.BottomMenuItem.CANCEL);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lines());

        // Leaving the pack accepts it. The asset gets inv_amount 1 and its room column, which is
        // read with raw SQL on FIXED_ASSERTS, is set to the pack's room.
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        assertEquals(R.id.scanPacksFragment, TestApp.destination());
        assertEquals(1, DB.getFa().findByBarcode("4600005").getInt("inv_amount"));
        android.database.Cursor c = DB.getInstance().rawQuery("select room from FIXED_ASSERTS where code = ?", new String[]{"4600005"});
        c.moveToFirst();
        assertEquals("Каб. 7", c.getString(0));
        assertEquals(1, DB.getScanpacks().findRecord("p.room = ?", new String[]{"Каб. 7"}).getInt("accepted"));
    }

    @Test
    public void backAsksAndARoomLeftWithoutLinesIsLeft() throws Exception {
        openNewRoom("Каб. 9");
        // a first scan left unsaved is dropped
        scan("4600007");
        // Without auto-save, BACK on an unsaved first scan asks first, and confirming deletes its
        // line.
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lines());
        // SAVE on the now empty pack returns to the list but leaves accepted at 0.
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        assertEquals(R.id.scanPacksFragment, TestApp.destination());
        assertEquals(0, DB.getScanpacks().findRecord("p.room = ?", new String[]{"Каб. 9"}).getInt("accepted"));

        // a long press on a pack is no tap
        android.view.View row = TestApp.row(R.id.rvPacks, 0);
        // The down and up events are 1000 ms apart, and idleFor advances the looper by a second
        // between them, so the touch becomes a long press. The check after them shows it does not
        // open the pack.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.idle();
        assertEquals(R.id.scanPacksFragment, TestApp.destination());

        // A tap does open the pack. After a saved scan, BACK shows the unsaved-changes dialog, and
        // the negative answer stays on the pack screen.
        TestApp.row(R.id.rvPacks, 0).performClick();
        TestApp.idle();
        scan("4600007");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        assertEquals("Изменения не сохранены!", ((TextView) TestApp.dialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TestApp.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.faPackFragment, TestApp.destination());

        // a pack accepted without lines counts none
        long empty = DB.getScanpacks().addPack("Каб. 10", "", System.currentTimeMillis());
        DB.getScanpacks().acceptPack(empty);
        Record pack = DB.getScanpacks().findRecord("p._id = ?", new String[]{String.valueOf(empty)});
        assertEquals(1, pack.getInt("accepted"));
        assertEquals(0, pack.getInt("amount"));
    }

    /**
     * On a database upgraded from version 7, the title screen of a stored pack shows its room and
     * comment, and SAVE keeps them.
     */
    @Test
    public void titleOfAStoredPackKeepsItsRoomAfterAnUpgrade() throws Exception {
        // Builds and seeds the database, closes every handle, then opens the file directly to
        // strip what later versions add and mark it as version 7.
        TestApp.start();
        TestApp.seed();
        TestApp.stop();
        DB.getInstance().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("fixed_asserts_bc").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // what versions 8 to 16 add
        for (String column : new String[]{"FIXED_ASSERTS room", "FIXED_ASSERTS inv_amount", "FIXED_ASSERTS add_state",
                "FIXED_ASSERTS rfidcode", "FIXED_ASSERTS descr", "SCANPACK_LINES edit_date", "SCANPACKS edit_date_time"})
            db.execSQL("alter table " + column.replace(" ", " drop column "));
        db.execSQL("drop table DOC_LINES");
        db.setVersion(7);
        db.close();

        // On the downgraded file a new room is created and left with BACK. The title screen is
        // then reopened through the list's navigation action, and it must show the stored room.
        // SAVE then keeps the room and comment of the pack held in PackTitleFragment.current.
        openNewRoom("Каб. 14");
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        androidx.navigation.fragment.NavHostFragment.findNavController(TestApp.screen())
                .navigate(R.id.action_scanPacksFragment_to_packTitleFragment);
        TestApp.idle();
        assertEquals("Каб. 14", text(R.id.etRoom));
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        Record pack = DB.getScanpacks().findRecord("p._id = ?", new String[]{String.valueOf(PackTitleFragment.current)});
        assertEquals("Каб. 14", pack.getString("room"));
        assertEquals("первый этаж", pack.getString("comment"));
    }

    @Test
    public void searchWithoutAnRfidReaderDoesNothing() throws Exception {
        TestApp.prefs().putBoolean("enable_auto_save", true).commit();
        openNewRoom("Каб. 12");
        // Pressing SEARCH twice with no RFID reader leaves the pack screen in place.
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        assertEquals(R.id.faPackFragment, TestApp.destination());
        // nor does connecting
        RFIDService.resume((RFIDService.RFIDListener) TestApp.screen());
        assertEquals(R.id.faPackFragment, TestApp.destination());
    }

    @Test
    public void totalsSearchByGroupInTheRoom() throws Exception {
        openNewRoom("Каб. 13");
        // A second pack gets 4600001 directly through DB, so the totals must count only this
        // room's line. Searching the furniture group then finds nothing, a prefix of the other
        // group finds one, and an empty search shows this room's single group.
        long other = DB.getScanpacks().addPack("Каб. 2", "", System.currentTimeMillis());
        DB.getScanlines().insert(other, DB.getFa().findByBarcode("4600001"));
        scan("4600002");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        TestApp.menu(MainActivity.BottomMenuItem.INFO);
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        EditText search = a.findViewById(R.id.et_search);
        search.setText("Мебель");
        RecyclerView rv = a.findViewById(R.id.rv_view_list);
        assertEquals(0, rv.getAdapter().getItemCount());
        search.setText("Тех");
        assertEquals(1, rv.getAdapter().getItemCount());
        search.setText("");
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void deviceBackDoesWhatTheScreensBackDoes() throws Exception {
        // Device back on a card with a picked department raises the same confirmation as the
        // screen's back. Confirming drops the first scan and the pick, so 4600002 then shows its
        // seeded department.
        openNewRoom("Каб. 11");
        scan("4600001");
        TestApp.click(R.id.btnDepart);
        pickRow(R.id.rv_view_list, 1);
        a.onBackPressed();
        TestApp.idle();
        assertEquals("Изменения не сохранятся, продолжить?", ((TextView) TestApp.dialog()
                .findViewById(android.R.id.message)).getText().toString());
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.faPackFragment, TestApp.destination());
        assertEquals(0, lines());
        scan("4600002");
        assertEquals("Бухгалтерия", text(R.id.etInvDepart));

        // back to the packs and the main menu, where Android's default ends the app
        a.onBackPressed();
        TestApp.idle();
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        a.onBackPressed();
        TestApp.idle();
        a.onBackPressed();
        TestApp.idle();
        assertEquals(R.id.MenuFragment, TestApp.destination());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
