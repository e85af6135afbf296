/*
 * Robolectric tests of the main menu. Each test starts MainActivity through TestApp and drives it
 * with button clicks, digit keys or app-bar items. It then checks the navigation destination and
 * the bottom-menu items that TestApp reports. The teardown stops the activity so every test begins
 * from a new one. One test restarts partway through so that a preference it commits is read by the
 * next activity.
 */
package kz.dalmelia.fixedassertsbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Stops whatever activity the test left running, including the second one started in the
     * digit-key test.
     */
    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** Prints what the main screen shows (the README's start command). */
    @Test
    public void startsOnMenuAndOpensByButton() {
        MainActivity a = TestApp.start();
        // The menu buttons share one LinearLayout parent, so reaching it through the inventory
        // button lets the loop walk every button.
        LinearLayout menu = (LinearLayout) a.findViewById(R.id.btnInventory).getParent();
        StringBuilder shown = new StringBuilder();
        // Only visible children are listed, so a button hidden by a setting drops out and the
        // expected text holds four lines.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.append(((Button) menu.getChildAt(i)).getText()).append('\n');
        System.out.print(a.getTitle() + "\n" + shown);
        assertEquals("Инвентаризация\nПросмотр данных\nАнализ\nОбмен\n", shown.toString());

        TestApp.click(R.id.btnExchange);
        // The exchange screen offers only BACK in its bottom menu, and BACK leads back to the menu
        // fragment.
        assertEquals(R.id.exchangeFragment, TestApp.destination());
        assertEquals("BACK", TestApp.menuItems());
        TestApp.menu(MainActivity.BottomMenuItem.BACK);
        assertEquals(R.id.MenuFragment, TestApp.destination());
    }

    @Test
    public void digitKeysOpenScreensAndDocumentsNeedTheirSetting() {
        MainActivity a = TestApp.start();
        // With documents off, key 2 leaves the menu in place while key 3 opens the view menu. Each
        // key is followed by idle so the queued navigation has run before the destination is read.
        a.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        TestApp.idle();
        assertEquals(R.id.MenuFragment, TestApp.destination());
        a.onKeyUp(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        TestApp.idle();
        assertEquals(R.id.viewMenuFragment, TestApp.destination());
        // Stopping here lets the activity built next read the enable_docs value committed below.
        TestApp.stop();

        TestApp.prefs().putBoolean("enable_docs", true).commit();
        a = TestApp.start();
        // With enable_docs on, the documents button shows and key 2 opens the documents pack
        // screen, whose bottom menu has five items.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDosc).getVisibility());
        a.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        TestApp.idle();
        assertEquals(R.id.faPackFragment, TestApp.destination());
        assertEquals("BACK FIND CLEAR SYNC QR", TestApp.menuItems());
    }

    @Test
    public void appBarOpensSettingsAndAbout() {
        MainActivity a = TestApp.start();
        // Robolectric records started intents, so each app-bar click is checked by popping the
        // next started intent.
        Shadows.shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Shadows.shadowOf(a).clickMenuItem(R.id.action_about);
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName()
                .endsWith("AboutActivity"));
    }
}
