/*
 * Robolectric tests for the About screen, the settings screen and the update check, run against a
 * local StubServer. The About test and the update test replace the app's exchanger with a
 * WebExchanger aimed at the stub; the settings test only starts the app. tearDown stops the app
 * and closes the stub if a test opened one.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kz.dalmelia.databaseutils.ApkUpdater;
import kz.dalmelia.databaseutils.comm.WebExchanger;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsUpdateTest {
    StubServer stub;
    MainActivity a;

    @After
    public void tearDown() {
        TestApp.stop();
        if (stub != null)
            stub.close();
    }

    /**
     * The exchanger is replaced after the app starts, so requests go to the stub's address
     * whatever the stored settings hold.
     */
    void start(boolean withVersion) throws Exception {
        stub = new StubServer("0", withVersion);
        a = TestApp.start();
        Exchanger.setExchanger(new WebExchanger(a, stub.address(), Settings.sync_service(), Settings.auth_key(), DB.getInstance(), false));
    }

    @Test
    public void aboutShowsTheDeviceAndItsRequestsShowTheLicenceServersRefusal() throws Exception {
        start(false);
        // Registers with version 2.0, which the About screen then shows and which must still hold
        // after the refused update at the end.
        DB.getInstance().registerDevice("KEY-1", "2.0");
        shadowOf(a).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(a).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(Constraints.APK_VERSION, ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("2.0", ((TextView) about.findViewById(R.id.exch_version)).getText().toString());

        about.findViewById(R.id.btnReset).performClick();
        // Lets the confirmation dialog appear before it is answered.
        TestApp.idle();
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        // the refusal reaches the About screen itself, not the app's exchange listener
        TestApp.waitFor(() -> ShadowToast.showedToast(ExchangeTest.REFUSAL));
        // The stub records each request it served; this line shows the reset request reached it.
        assertTrue(stub.lines.contains("unreg  0"));
        ShadowToast.reset();
        about.findViewById(R.id.btnUpdate).performClick();
        TestApp.waitFor(() -> ShadowToast.showedToast(ExchangeTest.REFUSAL));
        assertTrue(stub.lines.contains("info  0"));
        // The refused update leaves the stored exchange version unchanged.
        assertEquals("2.0", DB.getInstance().getDeviceData(kz.dalmelia.databaseutils.db.Database.DeviceData.VERSION));
    }

    @Test
    public void settingsScreenWritesWhatSettingsReads() {
        TestApp.start();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceActivity screen = c.get();
        // Each key that Settings reads must exist on the preference screen, so a renamed key fails
        // here.
        for (String key : new String[]{"connect_type", "sync_service", "enable_service_params", "sync_service_protocol",
                "sync_service_port", "auth_key", "enable_auto_save", "enable_docs", "add_fa", "enable_fa_link", "interface_dim"})
            assertTrue(key, screen.findPreference(key) != null);
        CheckBoxPreference docs = (CheckBoxPreference) screen.findPreference("enable_docs");
        // Checking the box writes the preference at once, and Settings.use_docs reads it back
        // without a restart.
        docs.setChecked(true);
        assertTrue(Settings.use_docs());
        // Runs the activity through the rest of its lifecycle after the checks.
        c.pause().stop().destroy();
    }

    /**
     * Points the download at the stub rather than Constraints.DOWNLOAD_URL, so the package comes
     * from stub.dir.
     */
    ApkUpdater update() {
        ApkUpdater updater = new ApkUpdater(a, Exchanger.getExchanger(), Constraints.APK_VERSION, Constraints.APK_NAME,
                "http://" + stub.address() + "/" + Constraints.APK_NAME, a.getCacheDir());
        updater.execute();
        return updater;
    }

    /** A major version 10 is newer than 3; the stub sends the package without a length. */
    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        start(true);
        // The version file makes the stub report a newer version; the package is removed next, so
        // only the download can fail.
        Files.write(stub.dir.resolve("app_version.txt"), "v.10.O50101".getBytes());
        // a package that cannot be fetched is not offered
        Files.delete(stub.dir.resolve(Constraints.APK_NAME));
        // With the version newer but no package to fetch, the task finishes and no dialog appears.
        ApkUpdater failed = update();
        TestApp.waitFor(() -> failed.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(null, TestApp.dialog());

        // Puts a real package back from the test data, so the second check can download it.
        Files.copy(java.nio.file.Paths.get("stubs/exchange/data", Constraints.APK_NAME), stub.dir.resolve(Constraints.APK_NAME));
        update();
        TestApp.waitFor(() -> TestApp.dialog() != null && TestApp.dialog().isShowing());
        // The dialog title joins the fixed text with the version string the stub reported.
        assertEquals("Получено обновление ПО.v.10.O50101", ((TextView) TestApp.dialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TestApp.answer(DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the app's file provider rather than a plain file path.
        assertEquals("kz.dalmelia.fixedassertsbc.provider", install.getData().getAuthority());
        // The cached file must hold the same content the stub served.
        assertEquals(new String(Files.readAllBytes(stub.dir.resolve(Constraints.APK_NAME))),
                new String(Files.readAllBytes(new File(a.getCacheDir(), Constraints.APK_NAME).toPath())));
    }
}
