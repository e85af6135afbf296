/*
 * Screen that shows version, device, license and key data, and lets the user unbind the device or
 * refresh its data through the shared exchanger. For either operation the activity makes itself
 * the exchanger's listener, so progress and errors show as toasts. When the exchange reports that
 * it has finished, it redraws the fields and puts the earlier listener back.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kz.dalmelia.databaseutils.comm.ComExchanger;
import kz.dalmelia.databaseutils.comm.ExchangeListener;
import kz.dalmelia.databaseutils.db.Database;

public class AboutActivity extends AppCompatActivity implements ExchangeListener {
    /**
     * The exchanger's listener from before this activity took over; onExchangeFinish restores it.
     */
    ExchangeListener previousListener;

    void reset() {
        // The unbinding runs only after the user confirms; "Нет" just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Удалить регистрацию.")
                .setMessage("Подтвердите отвязку устройства от лицензии.")
                .setPositiveButton("Да", (dialog, which) -> {
                    doReset();
                })
                .setNegativeButton("Нет", null)
                .show();
    }

    void doReset() {
        // The check stops a second click from storing this activity as the previous listener.
        // Without it, onExchangeFinish would leave this activity registered. One getExchanger()
        // call, since each call installs a fresh listener.
        ComExchanger exchanger = Exchanger.getExchanger();
        if (exchanger.getListener() != this) {
            previousListener = exchanger.getListener();
        }
        exchanger.setListener(this);
        exchanger.startReset(this);
    }

    /**
     * Uses the same listener hand-off as doReset, but asks the exchanger for info instead of a
     * reset.
     */
    void update() {
        ComExchanger exchanger = Exchanger.getExchanger();
        if (exchanger.getListener() != this) {
            previousListener = exchanger.getListener();
        }
        exchanger.setListener(this);
        exchanger.getInfo(this);
    }

    void updateView() {
        // Every field is read fresh from DB and Settings, so calling this again after an exchange
        // shows the new values.
        TextView tw = findViewById(R.id.version);
        tw.setText(Constraints.APK_VERSION + Constraints.getFuncVersion());
        tw = findViewById(R.id.exch_version);
        tw.setText(DB.getInstance().getDeviceData(Database.DeviceData.VERSION));
        tw = findViewById(R.id.device_name);
        tw.setText(DB.getInstance().getDeviceData(Database.DeviceData.DEVICE_NAME));
        tw = findViewById(R.id.deviceid);
        tw.setText(DB.getInstance().getDeviceData(Database.DeviceData.DEVICE_ID));
        tw = findViewById(R.id.license);
        tw.setText(DB.getInstance().getDeviceData(Database.DeviceData.LICENSE));
        tw = findViewById(R.id.company);
        tw.setText(DB.getInstance().getDeviceData(Database.DeviceData.COMPANY));
        tw = findViewById(R.id.key);
        tw.setText(Settings.auth_key());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Filled before the buttons are wired, so the screen opens with the stored data.
        updateView();
        Button okbtn = findViewById(R.id.btnOk);
        okbtn.setOnClickListener((View view) -> { finish(); });
        Button resetbtn = findViewById(R.id.btnReset);
        resetbtn.setOnClickListener((View view) -> { reset(); });
        Button updatebtn = findViewById(R.id.btnUpdate);
        updatebtn.setOnClickListener((View view) -> { update(); });
    }

    @Override
    public void onExchangeLogMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExchangeFinish(String message) {
        // The fields are redrawn first, then the listener is handed back, so later exchange events
        // stop reaching this screen.
        updateView();
        Exchanger.getExchanger().setListener(previousListener);
    }

    @Override
    public void onExchangeStart() {
        Toast.makeText(this, "Операция запущена", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExchangeError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
