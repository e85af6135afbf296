/*
 * Robolectric tests for the exchange screen against a local StubServer. They cover a full download
 * over several packs, a failed pack, service parameters, upload and clear, registration, and the
 * checks made before any request. start points the sync_service preference at the stub and can
 * register the device first. Results are read from toasts and from the lines the stub records,
 * with waitFor because the exchange finishes after the click returns.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import kz.dalmelia.databaseutils.comm.UrlDef;
import kz.dalmelia.databaseutils.comm.WebExchanger;
import kz.dalmelia.databaseutils.comm.WebResponse;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    StubServer stub;
    MainActivity a;

    @After
    public void tearDown() {
        TestApp.stop();
        // Every test here sets stub, so it is closed without a null check.
        stub.close();
    }

    void start(boolean registered) throws Exception {
        stub = new StubServer("0", false);
        // Written before start, so the app reaches the stub through this address.
        TestApp.prefs().putString("sync_service", "127.0.0.1:" + stub.port).commit();
        a = TestApp.start();
        if (registered)
            DB.getInstance().registerDevice("KEY-1", "2.0");
    }

    /**
     * Shared with AboutSettingsUpdateTest and matched exactly, trailing newline included.
     */
    static final String REFUSAL = "Отказ: сервер лицензий не регистрирует это устройство\n";

    /**
     * String.valueOf turns a missing toast into "null", so assertEquals reports it as text.
     */
    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Download confirmed on the exchange screen, until all three tables are in.
     */
    static void downloadAll(StubServer stub) throws InterruptedException {
        TestApp.click(R.id.btn_download);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        // Waits first for the closing request at the stub, then for the summary toast; both arrive
        // after the click returns.
        TestApp.waitFor(() -> stub.lines.contains("finish_sync  0"));
        TestApp.waitFor(() -> ShadowToast.showedToast("Обмен завершен: Данные обновлены: Справочник ОС: 7/7"));
        // Pack 2 of the assets was fetched, so the assets came in at least three packs.
        assertTrue(stub.lines.contains("down FIXED_ASSERTS 2"));
    }

    @Test
    public void downloadFillsTheTablesOverSeveralPacks() throws Exception {
        start(true);
        TestApp.click(R.id.btnExchange);
        downloadAll(stub);
        assertEquals(3, DB.getEmps().getTableSize());
        assertEquals(3, DB.getDeparts().getTableSize());
        assertEquals(7, DB.getFa().getTableSize());
        // The downloaded asset carries its department and employee names and amount 1.
        kz.dalmelia.databaseutils.db.Record fa = DB.getFa().findByBarcode("4600003");
        assertEquals("Склад", fa.getString("bd_depart"));
        assertEquals("Петрова Анна", fa.getString("bd_emp"));
        assertEquals(1, fa.getInt("amount"));
    }

    /** A pack the server fails is reported and the later ones still load; a table without rows loads empty. */
    @Test
    public void aFailedPackIsReportedAndAnEmptyTableLoadsEmpty() throws Exception {
        start(true);
        TestApp.seed();
        // A header with no rows makes the employees table load empty.
        java.nio.file.Files.write(stub.dir.resolve("EMPLOYEE.txt"), "code|name|\n".getBytes());
        // The anonymous subclass fails only the request for pack 1 of FIXED_ASSERTS and passes
        // every other request to the real postQuery.
        Exchanger.setExchanger(new WebExchanger(a, stub.address(), Settings.sync_service(), Settings.auth_key(), DB.getInstance(), false) {
            @Override
            protected WebResponse postQuery(UrlDef url, String method, Map<String, Object> params) {
                // Integer.valueOf(1).equals matches only a pack stored as an Integer, not as a
                // Long or a String.
                if ("FIXED_ASSERTS".equals(params.get("table")) && Integer.valueOf(1).equals(params.get("pack")))
                    return new WebResponse("ERROR: пакет 1 потерян\n");
                return super.postQuery(url, method, params);
            }
        });
        TestApp.click(R.id.btnExchange);
        TestApp.click(R.id.btn_download);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> stub.lines.contains("finish_sync  0"));
        TestApp.waitFor(() -> ShadowToast.showedToast("Ошибка при обмене: ERROR: пакет 1 потерян\n"));
        TestApp.waitFor(() -> ShadowToast.showedToast("Обмен завершен: Данные обновлены: Справочник МОЛ: 0/0"));
        // Only four assets load, because pack 1 is lost while the later packs still arrive, and no
        // 4/4 summary is shown for assets.
        assertEquals(4, DB.getFa().getTableSize());
        assertFalse(ShadowToast.showedToast("Обмен завершен: Данные обновлены: Справочник ОС: 4/4"));
        assertEquals(0, DB.getEmps().getTableSize());
    }

    @Test
    public void serviceParamsReachTheServerAndItsErrorLineIsShown() throws Exception {
        stub = new StubServer("0", false);
        // Without the assets file the stub answers that table with an error line, while
        // departments still load.
        java.nio.file.Files.delete(stub.dir.resolve("FIXED_ASSERTS.txt"));
        // Host, protocol and port come from separate settings when service parameters are enabled.
        TestApp.prefs().putBoolean("enable_service_params", true).putString("sync_service", "127.0.0.1")
                .putString("sync_service_protocol", "http").putString("sync_service_port", String.valueOf(stub.port)).commit();
        a = TestApp.start();
        DB.getInstance().registerDevice("KEY-1", "2.0");
        TestApp.click(R.id.btnExchange);
        TestApp.click(R.id.btn_download);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> ShadowToast.showedToast("Ошибка при обмене: ERROR: нет таблицы FIXED_ASSERTS\n"));
        assertEquals(3, DB.getDeparts().getTableSize());
    }

    @Test
    public void uploadSendsAllPacksAndClearEmptiesThem() throws Exception {
        start(true);
        TestApp.seed();
        for (String code : new String[]{"4600001", "4600004"}) {
            long pack = DB.getScanpacks().addPack("Каб. " + code, "", System.currentTimeMillis());
            long line = DB.getScanlines().insert(pack, DB.getFa().findByBarcode(code));
            DB.getScanlines().saveChanges(line, DB.getFa().findByBarcode(code).getLong("_id"), 0, 0, 1, "");
            DB.getScanpacks().acceptPack(pack);
        }
        TestApp.click(R.id.btnExchange);
        TestApp.click(R.id.btn_upload);
        // Waits for the results upload, then checks the scan lines, packs and results that the
        // stub received.
        TestApp.waitFor(() -> stub.lines.contains("up FIXED_ASSERTS 0"));
        String lines = stub.received("SCANPACK_LINES");
        assertTrue(lines, lines.contains("|4600001|") && lines.contains("|4600004|"));
        String packs = stub.received("SCANPACKS");
        assertTrue(packs, packs.contains("Каб. 4600001") && packs.contains("Каб. 4600004"));
        String results = stub.received("FIXED_ASSERTS");
        // The desk's result row carries the scan's amount 1.
        assertTrue(results, results.contains("1001|4600001|Стол письменный|D01|E01|D01|E01|1|"));

        TestApp.click(R.id.btn_clear);
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DB.getScanpacks().getTableSize());
        assertEquals(0, DB.getScanlines().getTableSize());
        assertEquals(0, DB.getResults().getCount());
    }

    @Test
    public void registerNeedsAKeyAndTheLicenceServerRefuses() throws Exception {
        start(false);
        Exchanger.setExchanger(new WebExchanger(a, stub.address(), Settings.sync_service(), Settings.auth_key(), DB.getInstance(), false));
        TestApp.click(R.id.btnExchange);
        TestApp.click(R.id.btn_register);
        // With no auth_key set, registration stops at a dialog before any request is sent.
        assertEquals("Не указан ключ обмена устройства!",
                ((TextView) TestApp.dialog().findViewById(android.R.id.message)).getText().toString());
        // Once a key is set, the request reaches the stub, which refuses it.
        TestApp.prefs().putString("auth_key", "AUTH-1").commit();
        TestApp.click(R.id.btn_register);
        TestApp.waitFor(() -> ShadowToast.showedToast("Ошибка при обмене: " + REFUSAL));
        assertTrue(stub.lines.contains("register  0"));
    }

    @Test
    public void anUnregisteredDeviceOrNoConnectionIsReported() throws Exception {
        start(false);
        TestApp.click(R.id.btnExchange);
        TestApp.click(R.id.btn_upload);
        assertEquals("Ошибка при обмене: Устройство не зарегистрировано!", toast());
        DB.getInstance().registerDevice("KEY-1", "2.0");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes isConnected false, so the upload stops with the
        // no-connection message.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.click(R.id.btn_upload);
        assertEquals("Ошибка при обмене: Отсутствует соединение с интернетом", toast());
    }
}
