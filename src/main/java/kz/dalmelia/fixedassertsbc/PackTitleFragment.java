/*
 * Edits the header of a scan pack (room and comment) and creates or updates the pack on save. A
 * current of -1 means a new pack and prefills the date field; any other value loads that pack's
 * room and comment. A scanned barcode fills the room. Saving stores the pack, sets result true and
 * opens FaPackFragment for it. Going back sets result false and returns to the packs list.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class PackTitleFragment extends Fragment implements MainActivity.BottomMenuListener,
        ScanService.ScanListener, MainActivity.KeyListener{

    /**
     * -1 marks a new pack. createPack replaces it with the id from addPack, and the field is
     * static, so a later save keeps updating that pack until a caller resets it.
     */
    static long current = -1;
    /**
     * True after a save and false after back; other screens read it through getResult.
     */
    private static boolean result;

    static void setCurrent(long current){
        PackTitleFragment.current = current;
    }

    static boolean getResult(){
        return result;
    }

    EditText etRoom;
    EditText etComment;
    EditText etDate;
    Record record;
    DB.ScanPacks ds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pack_title, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.setMenuListener(this, MainActivity.BottomMenuItem.BACK,
                MainActivity.BottomMenuItem.SAVE);
        MainActivity.setKeyListener(this);
        ScanService.setListener(this, getActivity());
        etRoom = getActivity().findViewById(R.id.etRoom);
        etComment = getActivity().findViewById(R.id.etComment);
        etDate = getActivity().findViewById(R.id.etDatetime);
        ds = DB.getScanpacks();
        if(current == -1){
            Date currentTime = Calendar.getInstance().getTime();
            // Day/month hour:minute text for display only; the stored time is
            // System.currentTimeMillis taken at save, not this field.
            SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM HH:mm");
            etDate.setText(sdf.format(currentTime));
        }else
            readCurrentData();

    }

    /**
     * Insert and update both stamp the current time, and the date field is not saved.
     * FaPackFragment gets the pack id in pack mode, and the scanner is stopped before navigating.
     */
    void createPack(){
        MainActivity.hideSoftInput();
        if(current == -1)
            current = ds.addPack(etRoom.getText().toString(), etComment.getText().toString(),
                    System.currentTimeMillis());
        else
            ds.updatePack(current, etRoom.getText().toString(), etComment.getText().toString(),
                    System.currentTimeMillis());
        result = true;
        FaPackFragment.setCurrent(current, false);
        ScanService.stopScanner(this);
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_packTitleFragment_to_faPackFragment);
    }

    /**
     * The keyboard is hidden only when an EditText has focus.
     */
    void back(){
        if(getActivity().getCurrentFocus() instanceof EditText)
            MainActivity.hideSoftInput();
        result = false;
        ScanService.stopScanner(this);
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_packTitleFragment_to_scanPacksFragment);
    }

    void readCurrentData(){
        record = ds.findRecord("p._id = ?", new String[]{String.valueOf(current)});
        etRoom.setText(record.getString("room"));
        etComment.setText(record.getString("comment"));
    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {
        // Enter saves, like the SAVE button; other keys are ignored.
        switch(keyCode){
            case android.view.KeyEvent.KEYCODE_ENTER:
                createPack();
                break;
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem button) {
        switch (button){
            case SAVE:
                createPack();
                break;
            case BACK:
                back();
                break;
        }
    }

    @Override
    public void onScan(String barcode) {
        // A scanned code replaces the room text rather than being appended.
        etRoom.setText(barcode);
    }

    @Override
    public void onScanError(String msg) {

    }

    @Override
    public void onResume(){
        super.onResume();
        // The scanner starts on resume and onPause stops it, so it runs while this screen is in
        // the foreground.
        ScanService.startScanner();
    }

    @Override
    public void onPause(){
        super.onPause();
        ScanService.stopScanner(this);
    }
}
