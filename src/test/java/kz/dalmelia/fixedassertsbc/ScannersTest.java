/*
 * Robolectric tests of each scan input: the camera through QRActivity, five scanner SDK hooks
 * chosen by device brand and model, barcode restrictions, and an RFID reader. Each test starts
 * TestApp and reaches a screen that listens for codes. It pushes a code through the matching
 * deliver hook and checks the screen, the latest toast or the database. Restrictions are set
 * through a static call, so the teardown resets them before stopping the app.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import kz.dalmelia.databaseutils.hardware.RFIDService;
import kz.dalmelia.databaseutils.hardware.ScanService;
import kz.dalmelia.databaseutils.hardware.qr.CaptureActivityPortrait;
import kz.dalmelia.databaseutils.hardware.qr.QRActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    /**
     * Activity of the running test, reset on every start.
     */
    MainActivity a;

    @After
    public void tearDown() {
        ScanService.setRestrictions(false, 0, false);
        TestApp.stop();
    }

    /**
     * Same route as the room tests, with a fixed room and no checks; it leaves the pack screen
     * showing.
     */
    void openNewRoom() throws Exception {
        a = TestApp.start();
        TestApp.seed();
        TestApp.click(R.id.btnInventory);
        TestApp.menu(MainActivity.BottomMenuItem.FIND);
        ((EditText) a.findViewById(R.id.etRoom)).setText("Каб. 3");
        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
    }

    /** Runs the camera scan as a device does: the app stops behind the capture screen and comes back. */
    void camera(int result, Intent data) {
        // QR must start QRActivity. The main activity pauses, QRActivity is built from that
        // intent, and the main activity then saves state and stops, as when the capture screen
        // covers it. The capture result is handed to QRActivity before the main activity restarts
        // and resumes, so the code has to reach the pack screen after a return from the
        // background.
        TestApp.menu(MainActivity.BottomMenuItem.QR);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(QRActivity.class.getName(), started.getComponent().getClassName());
        TestApp.controller.pause();
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, started).setup().get();
        TestApp.controller.saveInstanceState(new Bundle()).stop();
        ShadowActivity.IntentForResult capture = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), capture.intent.getComponent().getClassName());
        // the capture screen answers as zxing's does
        shadowOf(qr).receiveResult(capture.intent, result, data);
        TestApp.controller.restart().resume();
        TestApp.idle();
    }

    @Test
    public void cameraScanReachesTheRoom() throws Exception {
        openNewRoom();
        // Grants the camera permission before the QR press.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "4600002"));
        assertEquals(R.id.editFaFragment, TestApp.destination());
        assertEquals("Компьютер", ((EditText) a.findViewById(R.id.etFaName)).getText().toString());

        TestApp.menu(MainActivity.BottomMenuItem.SAVE);
        // A cancelled capture ends in an error toast carrying "Scan cancelled", and no card opens.
        camera(Activity.RESULT_CANCELED, new Intent());
        assertEquals("Ошибка при сканировании: Scan cancelled", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One hook per scanner SDK that pushes a code in as that device would.
     */
    interface Device {
        void read(String code) throws Exception;
    }

    @Test
    public void eachHardwareScannerHandsItsCodeToTheScreen() throws Exception {
        // Brand/model pairs line up by index with the hooks in reads; the pair set on Build and
        // the hook at the same index must meet.
        String[][] devices = {{"Honeywell", "EDA51"}, {"PointMobile", "PM85"}, {"Urovo", "DT50"},
                {"Hyatta", "HT1"}, {"Zebra", "TC21"}};
        Device[] reads = {
                com.honeywell.aidc.BarcodeReader::deliver,
                code -> device.sdk.ScanManager.deliver(a, code),
                code -> android.device.ScanManager.deliver(a, code),
                code -> ((com.hyatta.hdms.scanner.ScanManager) com.hyatta.hdms.HDMSManager.getInstance()
                        .getModuleManager(com.hyatta.hdms.HDMSManager.MODULE_TYPE.SCANNER)).deliver(code),
                com.symbol.emdk.barcode.Scanner::deliver};
        // The app restarts for each pair so the new Build values take effect; the first pass has
        // nothing to stop. Pass i expects "ROOM-i" in the room field, e.g. "ROOM-2" for the third
        // pair, with the brand as the failure message.
        for (int i = 0; i < devices.length; i++) {
            if (i > 0)
                TestApp.stop();
            ShadowBuild.setBrand(devices[i][0]);
            ShadowBuild.setModel(devices[i][1]);
            a = TestApp.start();
            TestApp.click(R.id.btnInventory);
            TestApp.menu(MainActivity.BottomMenuItem.FIND);
            reads[i].read("ROOM-" + i);
            TestApp.idle();
            assertEquals(devices[i][0], "ROOM-" + i, ((EditText) a.findViewById(R.id.etRoom)).getText().toString());
        }
    }

    @Test
    public void restrictionsReportLengthSymbolsAndReadFailures() throws Exception {
        ShadowBuild.setBrand("Zebra");
        openNewRoom();
        // With these restrictions, "46000010" (8 characters) is rejected for length and "46A" for
        // its letter, each with its own toast.
        ScanService.setRestrictions(true, 7, true);
        com.symbol.emdk.barcode.Scanner.deliver("46000010");
        assertEquals("Ошибка при сканировании: Недопустимая длина штрихкода", ShadowToast.getTextOfLatestToast());
        com.symbol.emdk.barcode.Scanner.deliver("46A");
        assertEquals("Ошибка при сканировании: Недопустимые символы в штрихкоде", ShadowToast.getTextOfLatestToast());
        ScanService.setRestrictions(false, 0, false);
        // With restrictions off, "READ_FAIL" arrives as a read failure: an error toast shows and
        // the screen stays.
        com.symbol.emdk.barcode.Scanner.deliver("READ_FAIL");
        assertEquals("Ошибка при сканировании: READ_FAIL", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.faPackFragment, TestApp.destination());
        ScanService.setRestrictions(true, 7, true);
        // With restrictions back on, the seven-digit "4600001" passes and opens its card.
        com.symbol.emdk.barcode.Scanner.deliver("4600001");
        TestApp.idle();
        assertEquals(R.id.editFaFragment, TestApp.destination());
    }

    @Test
    public void rfidTagsAddOrFindAssetsInTheRoom() throws Exception {
        ShadowBuild.setBrand("Urovo");
        TestApp.prefs().putBoolean("enable_auto_save", true).commit();
        openNewRoom();
        // With this brand and auto-save, the pack menu has SEARCH but no QR.
        assertEquals("BACK FIND INFO SEARCH", TestApp.menuItems());
        // SEARCH starts reading. Tag 4600005 matches a barcode, E2000017 finds 4600007 through the
        // rfidcode set just before, and the unknown E2009999 is added as an asset named "not
        // found". Each tag becomes a line, making 3, and the second SEARCH reports the reader as
        // disconnected.
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        assertEquals("RFID reading...", ((TextView) a.findViewById(R.id.tv_RFID_state)).getText().toString());
        DB.getFa().setRFIDCode(DB.getFa().findByBarcode("4600007").getLong("_id"), "E2000017");
        com.rfid.RFIDReaderHelper reader = com.rfid.RFIDReaderHelper.getDefaultHelper();
        reader.deliver("4600005");
        reader.deliver("E2000017");
        reader.deliver("E2009999");
        TestApp.idle();
        assertEquals(R.id.faPackFragment, TestApp.destination());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvFa)).getAdapter().getItemCount());
        assertEquals("Сейф", DB.getScanlines().findRecord("l.code = ?", new String[]{"4600007"}).getString("name"));
        assertEquals("not found", DB.getFa().findByBarcode("E2009999").getString("name"));
        TestApp.menu(MainActivity.BottomMenuItem.SEARCH);
        assertEquals("RFID disconnected", ((TextView) a.findViewById(R.id.tv_RFID_state)).getText().toString());

        // a disconnected reader hands no more tags on
        RFIDService.disconnectService();
        reader.deliver("4600006");
        TestApp.idle();
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvFa)).getAdapter().getItemCount());
    }
}
