package kz.dalmelia.fixedassertsbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kz.dalmelia.databaseutils.comm.WebResponse;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.hardware.RFIDService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does and drives it as a user would. */
class TestApp {
    static ActivityController<MainActivity> controller;

    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static MainActivity start() {
        Exchanger.setExchanger(null);
        // a new process: no room left modified and no RFID driver from an earlier test
        FaPackFragment.modified = false;
        ReflectionHelpers.setStaticField(RFIDService.class, "service", null);
        ReflectionHelpers.setStaticField(RFIDService.class, "driver", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Ends the activity, so that the screen in front pauses its scanner. */
    static void stop() {
        controller.pause().stop().destroy();
    }

    /** Fills departments, employees and assets from the stub server's sample data, as a download does. */
    static void seed() throws IOException {
        load(DB.getEmps(), "EMPLOYEE");
        load(DB.getDeparts(), "DEPARTS");
        load(DB.getFa(), "FIXED_ASSERTS");
    }

    private static void load(DataSet ds, String table) throws IOException {
        String rows = new String(Files.readAllBytes(Paths.get("stubs/exchange/data", table + ".txt")),
                StandardCharsets.UTF_8);
        ds.loadWebData(new WebResponse("OK\nTABLE|" + table + "|0|1|\n" + rows), true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the work of a background thread to reach the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static void click(int id) {
        controller.get().findViewById(id).performClick();
        idle();
    }

    /** The row view at position of a list, laid out as the screen shows it. */
    static View row(int listId, int position) {
        androidx.recyclerview.widget.RecyclerView rv = controller.get().findViewById(listId);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void menu(MainActivity.BottomMenuItem item) {
        LinearLayout bar = controller.get().findViewById(R.id.bottom_menu);
        bar.findViewWithTag(item).performClick();
        idle();
    }

    static String menuItems() {
        LinearLayout bar = controller.get().findViewById(R.id.bottom_menu);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE)
                sb.append(bar.getChildAt(i).getTag()).append(' ');
        return sb.toString().trim();
    }

    static Fragment screen() {
        NavHostFragment host = (NavHostFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static int destination() {
        return NavHostFragment.findNavController(screen()).getCurrentDestination().getId();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen. */
    static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }
}
