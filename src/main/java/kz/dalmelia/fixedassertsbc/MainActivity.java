/*
 * A single activity sets up the app-wide services at creation and gives screens static access to
 * itself, the bottom button bar and the soft keyboard. Screens register a KeyListener and a
 * BottomMenuListener in static fields. onKeyUp and the bar's buttons forward to these listeners,
 * and onBackPressed turns the device Back key into the BACK item when the bar shows one. Every
 * static helper goes through instance, so onCreate must have run before any of them is called.
 */
package kz.dalmelia.fixedassertsbc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import kz.dalmelia.databaseutils.ApkUpdater;
import kz.dalmelia.databaseutils.hardware.RFIDService;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Hosts the screens (fragments of the navigation graph) above a bottom menu. The screen in front
 * registers itself as the key and bottom menu listener.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only one listener is held at a time; each call to setKeyListener replaces the previous one.
     */
    public interface KeyListener {
        void onKeyUp(int keyCode, int keyIndex);
    }

    public interface BottomMenuListener {
        void onMenuClick(BottomMenuItem item);
    }

    /**
     * Declaration order matters: showButton uses ordinal() to pick the label from the bottom_menu
     * string array, so adding or moving an item needs the array changed to match.
     */
    public enum BottomMenuItem {BACK, SAVE, CANCEL, FIND, INFO, SEARCH, CLEAR, SYNC, QR, LEFT, RIGHT}

    public enum FragmentMode {VIEW, OPEN, SELECT, ADD, EDIT}

    public enum VibrateType {VT_ERROR}

    /**
     * Set in onCreate; the static helpers below dereference it, so calling them before onCreate
     * throws NullPointerException.
     */
    private static MainActivity instance;
    private static KeyListener keyListener;
    private static BottomMenuListener menuListener;

    static MainActivity getInstance() {
        return instance;
    }

    static void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    /**
     * The bottom menu then shows just these items, in this order.
     */
    static void setMenuListener(BottomMenuListener listener, BottomMenuItem... items) {
        menuListener = listener;
        // Clearing first keeps a screen from inheriting items from the screen before it. Each
        // button's click reads menuListener at click time, so buttons added later through
        // showButton also reach the latest listener.
        instance.<LinearLayout>findViewById(R.id.bottom_menu).removeAllViews();
        for (BottomMenuItem item : items)
            showButton(item);
    }

    static void showButton(BottomMenuItem item) {
        LinearLayout menu = instance.findViewById(R.id.bottom_menu);
        Button b = new Button(instance);
        // Example: SAVE has ordinal 1, so its label is the second entry of bottom_menu.
        b.setText(instance.getResources().getStringArray(R.array.bottom_menu)[item.ordinal()]);
        // The tag lets setBottomMenuItemPosition and onBackPressed find the button by its item.
        b.setTag(item);
        b.setOnClickListener(v -> menuListener.onMenuClick(item));
        // Width 0 with weight 1 gives every visible button an equal share of the bar's width.
        menu.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    static void setBottomMenuItemPosition(BottomMenuItem item, int position, boolean visible) {
        LinearLayout menu = instance.findViewById(R.id.bottom_menu);
        // The item must already be on the bar, added by setMenuListener or showButton.
        View b = menu.findViewWithTag(item);
        menu.removeView(b);
        // The position is clamped to the child count after removal, so a large position puts the
        // button last. Example: with 3 buttons, removing one leaves 2, and position 5 becomes
        // index 2.
        menu.addView(b, Math.min(position, menu.getChildCount()));
        // GONE takes the button out of the layout, so the remaining buttons share its width.
        b.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void hideSoftInput() {
        // With nothing focused there is no window token to hide against, so nothing is done.
        View v = instance.getCurrentFocus();
        if (v != null)
            ((InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    static void showSoftInput(EditText e) {
        ((InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
    }

    static void vibrate(VibrateType type) {
        ((Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static helpers work from the start of onCreate.
        instance = this;
        Settings.init(this);
        new DB(this);
        ScanService.init(this, this);
        RFIDService.init(this);
        // Notification channels exist only from Android 8 (API 26) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(Exchanger.CHANNEL_ID, "Обмен данными", NotificationManager.IMPORTANCE_DEFAULT));
        }
        setContentView(R.layout.activity_main);
        // Started last, after the layout is set, with the exchanger that Exchanger.getExchanger
        // returns.
        new ApkUpdater(this, Exchanger.getExchanger(), Constraints.APK_VERSION, Constraints.APK_NAME,
                Constraints.DOWNLOAD_URL, getCacheDir()).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The next getExchanger() builds the connection from the settings changed there.
            Exchanger.setExchanger(null);
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A digit key gives its digit as keyIndex, any other key -1.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            // Example: KEYCODE_7 gives keyIndex 7; a letter or any other key gives -1.
            boolean digit = keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9;
            keyListener.onKeyUp(keyCode, digit ? keyCode - KeyEvent.KEYCODE_0 : -1);
        }
        // The event still goes to the default handling, so a listener does not consume it.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The device Back key does what the screen's BACK item does; without one (the main menu),
     * Android's default.
     */
    @Override
    public void onBackPressed() {
        // Checks the bar for a BACK button by its tag, not just for a listener, because a screen
        // may register without offering BACK.
        if (menuListener != null && findViewById(R.id.bottom_menu).findViewWithTag(BottomMenuItem.BACK) != null)
            menuListener.onMenuClick(BottomMenuItem.BACK);
        else
            super.onBackPressed();
    }
}
