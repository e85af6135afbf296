/*
 * Drives a full exchange over the USB link against the stub PC peer. The app starts with
 * connect_type set to usb, and the test waits for the update check. It then registers the device,
 * makes one asset's description far larger, downloads all tables and checks the stored assets.
 * Next it builds and accepts a scan pack, uploads it, and checks the line the peer stored.
 * tearDown stops the activity before it closes the stub.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.dalmelia.databaseutils.comm.USBExchanger;

@RunWith(RobolectricTestRunner.class)
public class UsbExchangeTest {
    StubServer stub;

    @After
    public void tearDown() {
        TestApp.stop();
        stub.close();
    }

    @Test
    public void downloadAndUploadThroughThePcPeer() throws Exception {
        // The stub must exist before start, because the update check sent on start is the first
        // request it answers.
        stub = new StubServer("usb", false);
        TestApp.prefs().putString("connect_type", "usb").commit();
        TestApp.start();
        assertTrue(Exchanger.getExchanger() instanceof USBExchanger);
        // the update check on start is the first request over the link
        TestApp.waitFor(() -> stub.lines.contains("app_version  0"));
        DB.getInstance().registerDevice("KEY-1", "2.0");
        // a first pack far over 20 KB
        String descr = new String(new char[25000]).replace('\0', 'x');
        java.nio.file.Path assets = stub.dir.resolve("FIXED_ASSERTS.txt");
        // Puts the 25000-character text in place of a sample description in the stub's data before
        // the download, so the descr assertion can check it arrived whole.
        java.nio.file.Files.write(assets, new String(java.nio.file.Files.readAllBytes(assets), "UTF-8")
                .replace("Системный блок", descr).getBytes("UTF-8"));
        TestApp.click(R.id.btnExchange);
        ExchangeTest.downloadAll(stub);
        assertEquals("Петрова Анна", DB.getFa().findByBarcode("4600003").getString("bd_emp"));
        assertEquals(descr, DB.getFa().findByBarcode("4600002").getString("descr"));

        long pack = DB.getScanpacks().addPack("Каб. 12", "", System.currentTimeMillis());
        DB.getScanlines().saveChanges(DB.getScanlines().insert(pack, DB.getFa().findByBarcode("4600006")),
                DB.getFa().findByBarcode("4600006").getLong("_id"), 0, 0, 1, "у окна");
        DB.getScanpacks().acceptPack(pack);
        TestApp.click(R.id.btn_upload);
        TestApp.waitFor(() -> stub.lines.contains("up FIXED_ASSERTS 0"));
        assertTrue(stub.received("SCANPACK_LINES").contains("|Каб. 12|4600006|D03|E03|1|у окна|1006|ИН-006|Телефон|"));
    }
}
