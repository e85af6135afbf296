/*
 * Screen for exchanging data with the ERP side, where on-screen buttons, digit keys and the bottom
 * BACK item lead to download, upload, clear and device-registration actions. onViewCreated
 * registers the fragment as the activity's key and menu listener and takes the shared ComExchanger
 * from Exchanger.getExchanger(). The exchange methods then use that exchanger, so they are meant
 * to run only after the view exists. Download and clear first ask for confirmation in a dialog and
 * do their work in downloadNow() and clearDataNow(), while upload starts at once.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import kz.dalmelia.databaseutils.comm.ComExchanger;
import kz.dalmelia.databaseutils.db.DataSet;

public class ExchangeFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener {


    /**
     * Null until onViewCreated assigns it; downloadNow, upload and registerDevice dereference it
     * directly, while registration() checks it first.
     */
    ComExchanger exchanger;

    void registration() {
        // An empty auth key only produces an error dialog; otherwise the key now stored in
        // Settings is pushed into the exchanger before registration starts, so a key changed after
        // getExchanger() is still used.
        if(Settings.auth_key().isEmpty())
            new AlertDialog.Builder(getContext())
                    .setTitle("Ошибка регистрации")
                    .setMessage("Не указан ключ обмена устройства!")
                    .setPositiveButton("OK", null).show();
        else {
            if (exchanger != null) {
                exchanger.setAuthKey(Settings.auth_key());
                exchanger.startRegister(getContext());
            }
        }
    }

    public void download() {
        new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Загрузка данных.")
                .setMessage("Загрузка удалит собранные данные в терминале, продолжить?")
                .setPositiveButton("Да", (dialog, which) -> downloadNow())
                .setNegativeButton("Нет", null).show();
    }

    public void downloadNow() {
        // The fixed-asset set is emptied before the download refills it, which discards results
        // collected on the terminal, as the confirmation dialog warns; employees and departments
        // are passed without being cleared here.
        DB.getFa().clear();
        exchanger.startDownload(getContext(), new DataSet[]{DB.getEmps(),DB.getDeparts(), DB.getFa()});
    }

    /**
     * The upload walks each data set's cursor, so the filters that the room screens leave on packs
     * and lines are cleared first.
     */
    public void upload() {
        exchanger.startUpload(getContext(), new DataSet[]{DB.getScanpacks().setFilter("", null),
                DB.getScanlines().setFilter("", null), DB.getResults()});
    }

    public void clearData() {
        new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Обнуление результата!")
                .setMessage("Очистить собранные данные в терминале?")
                .setPositiveButton("Да", (dialog, which) -> clearDataNow())
                .setNegativeButton("Нет", null).show();
    }

    private void clearDataNow() {
        // Packs and lines are cleared completely, but the fixed-asset set only has its results
        // reset, so the downloaded asset list stays in place.
        DB.getScanpacks().clear();
        DB.getScanlines().clear();
        DB.getFa().clearResult();
    }

    void back() {
        NavHostFragment.findNavController(this).navigateUp();
    }

    void registerDevice()
    {
        exchanger.startRegister(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_exchange, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.setKeyListener(this);
        MainActivity.setMenuListener(this,new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.BACK});
        exchanger = Exchanger.getExchanger();
        view.findViewById(R.id.btn_download).setOnClickListener((it)->download());
        view.findViewById(R.id.btn_upload).setOnClickListener((it)->upload());
        view.findViewById(R.id.btn_clear).setOnClickListener((it)->clearData());
        view.findViewById(R.id.btn_register).setOnClickListener((it)->registerDevice());
        // This check overrides the listener set just above: an unregistered device gets
        // registration() with its empty-key check, and a registered one has the button hidden.
        if(!DB.getInstance().deviceRegistered(Settings.auth_key()))
            view.findViewById(R.id.btn_register).setOnClickListener((it)->registration());
        else
            view.findViewById(R.id.btn_register).setVisibility(View.GONE);
        getActivity().setTitle("Обмен с ERP");
    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {
        // Digit keys: 0 back, 1 download, 2 upload, 4 clear, 7 register; other keys are ignored.
        // Key 7 skips the empty-key check done in registration().
        switch (keyIndex) {
            case 0:
                back();
                break;
            case 1:
                download();
                break;
            case 2:
                upload();
                break;
            case 4:
                clearData();
                break;
            case 7:
                registerDevice();
                break;
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {
        switch(item) {
            // BACK is the only item this screen passes to setMenuListener, so any other item falls
            // through without action.
            case BACK: back(); break;
        }
    }
}
