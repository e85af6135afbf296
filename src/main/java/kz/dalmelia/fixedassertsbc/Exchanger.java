/*
 * Builds and holds the single ComExchanger the app uses and reports its progress to the user.
 * getExchanger() creates a USB or web exchanger on first call, chosen by Settings.connect_type().
 * On every call it also attaches a fresh Exchanger as the listener and reapplies the current auth
 * key. The start, log, finish and error callbacks each show a toast and post a notification, gated
 * by two static switches shared by all instances. Every notification uses id 1, so each replaces
 * the one before and only the latest exchange state remains visible.
 */
package kz.dalmelia.fixedassertsbc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import kz.dalmelia.databaseutils.comm.ComExchanger;
import kz.dalmelia.databaseutils.comm.ExchangeListener;
import kz.dalmelia.databaseutils.comm.USBExchanger;
import kz.dalmelia.databaseutils.comm.WebExchanger;

public class Exchanger implements ExchangeListener {

    /**
     * Last Exchanger constructed; since getExchanger() builds a new one on each call, this is the
     * listener attached most recently.
     */
    static private Exchanger instance;

    static Exchanger getInstance() { return instance; }

    public Exchanger() {
        instance = this;
    }

    static private ComExchanger exchanger;


    /**
     * Creation is lazy and happens once: a later change of connect type or sync service has no
     * effect until setExchanger() replaces the cached object, for example with null so the next
     * call rebuilds it.
     */
    static ComExchanger getExchanger() {
        if(exchanger == null) {
            switch(Settings.connect_type()) {
                case USB:
                    exchanger = new USBExchanger(MainActivity.getInstance(),
                            "exchange.example/fainv",
                            Settings.sync_service(),
                            Settings.auth_key(),
                            DB.getInstance(),
                            false);
                    break;
                case WEB:
                    exchanger = new WebExchanger(MainActivity.getInstance(),
                            "exchange.example/fainv",
                            Settings.sync_service(),
                            Settings.auth_key(),
                            DB.getInstance(),
                            false);
                    break;
            }
        }
        // Runs on every call, not only at creation, so the listener is replaced and the auth key
        // follows Settings each time the exchange screen opens.
        exchanger.setListener(new Exchanger());
        exchanger.setAuthKey(Settings.auth_key());

        return exchanger;
    }

    static void setExchanger(ComExchanger value) {
        exchanger = value;
    }

    /**
     * Static, so the instance setters change the behaviour of every Exchanger, including listeners
     * created later by getExchanger().
     */
    private static boolean showToasts = true;
    private static boolean showNotifications = true;
    static final String CHANNEL_ID = "3";

    public void setShowToasts(boolean value) {showToasts = value;}
    public void setShowNotifications(boolean value) {showNotifications = value;}

    @Override
    public void onExchangeLogMessage(String message) {
        if(showToasts) {
            Toast.makeText(MainActivity.getInstance(), "Обмен: " + message, Toast.LENGTH_SHORT).show();
        }
        if(showNotifications) {
            Notification notification = new NotificationCompat.Builder(MainActivity.getInstance(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle("Обмен данными")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
            // FLAG_INSISTENT makes the notification sound repeat until the notification is
            // cancelled or the notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager)MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is shared by all four callbacks, so this message replaces whatever exchange
            // notification was showing.
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public void onExchangeFinish(String message) {
        if(showToasts) {
            // Finish and error toasts use LENGTH_LONG, so the outcome stays on screen longer than
            // the short start and log toasts.
            Toast.makeText(MainActivity.getInstance(),"Обмен завершен: " + message, Toast.LENGTH_LONG).show();
        }
        if(showNotifications) {
            Notification notification = new NotificationCompat.Builder(MainActivity.getInstance(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle("Обмен данными")
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager)MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public void onExchangeStart() {
        if(showToasts) {
            Toast.makeText(MainActivity.getInstance(), "Обмен запущен", Toast.LENGTH_SHORT).show();
        }
        if(showNotifications) {
            Notification notification = new NotificationCompat.Builder(MainActivity.getInstance(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle("Обмен данными")
                    .setContentText("Процесс обмена данными...")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager)MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public void onExchangeError(String msg) {
        if(showToasts) {
            Toast.makeText(MainActivity.getInstance(),"Ошибка при обмене: " + msg, Toast.LENGTH_LONG).show();
        }
        if(showNotifications) {
            // Error notifications differ from the others only in icon and title; the text is the
            // message passed in by the exchanger.
            Notification notification = new NotificationCompat.Builder(MainActivity.getInstance(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.alert_dark_frame)
                    .setContentTitle("Обмен данными: ошибка")
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager)MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }
}
