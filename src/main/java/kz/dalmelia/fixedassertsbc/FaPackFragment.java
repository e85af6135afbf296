/*
 * Lists the fixed-asset lines of one scan pack or of one document, and adds lines as barcodes,
 * RFID tags or browser selections arrive. Other screens set the static current id and docMode flag
 * before navigating here. Together they choose between document lines filtered by doc and scan
 * lines filtered by pack. Scans, tags and selected ids all pass through fillRecord, which finds or
 * inserts the line for the asset and, for packs, may open the edit screen. The static modified
 * flag decides whether leaving goes straight back, saves first, or asks the user.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.hardware.RFIDService;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class FaPackFragment extends Fragment implements MainActivity.KeyListener,
        MainActivity.BottomMenuListener, ScanService.ScanListener, RFIDService.RFIDListener {

    /**
     * Id of the pack or document on screen, -1 until a caller sets it. Every filter, insert,
     * accept and clear below uses it, so it must be set before the view is created.
     */
    static long current = -1;

    private ViewCursorAdapter mAdapter;
    private RecyclerView rv;

    /**
     * True when the screen shows document lines, false for a scan pack. It is static, so it keeps
     * its value across fragment instances until setCurrent or setDocMode changes it.
     */
    private static boolean docMode;
    private DB.ScanPacks dsp;
    private DB.ScanLines dsl;
    private DB.DocLines dl;
    private TextView etRfidState;

    /**
     * Pack record loaded by readData, in pack mode only; the title reads its room field.
     */
    static Record currentRec;

    /**
     * Called before navigating here. MenuFragment passes 0 and true to open documents;
     * PackTitleFragment passes the saved pack id and false.
     */
    static void setCurrent(long current, boolean docMode){
        FaPackFragment.current = current;
        FaPackFragment.docMode = docMode;
    }

    static void setDocMode(boolean docMode){
        FaPackFragment.docMode = docMode;
    }

    /**
     * Read by back() and save() and cleared by doBack(); it is set outside this class.
     */
    static boolean modified;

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
        return inflater.inflate(R.layout.fragment_fa_pack, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.setKeyListener(this);
        // Document mode offers clear and sync. Pack mode offers info, plus SEARCH for RFID when
        // auto-save is on or SAVE when it is off, because with auto-save back() saves by itself.
        if(docMode){
            MainActivity.setMenuListener(this, MainActivity.BottomMenuItem.BACK,
                    MainActivity.BottomMenuItem.FIND, MainActivity.BottomMenuItem.CLEAR,
                    MainActivity.BottomMenuItem.SYNC);
        }else{
            if(Settings.enable_auto_save())
                MainActivity.setMenuListener(this, MainActivity.BottomMenuItem.BACK,
                        MainActivity.BottomMenuItem.FIND, MainActivity.BottomMenuItem.INFO,
                        MainActivity.BottomMenuItem.SEARCH);
            else
                MainActivity.setMenuListener(this, MainActivity.BottomMenuItem.BACK,
                        MainActivity.BottomMenuItem.SAVE, MainActivity.BottomMenuItem.FIND,
                        MainActivity.BottomMenuItem.INFO);
        }
        // The QR button is added only when the scanner needs an explicit start; its click calls
        // ScanService.startScan.
        if(ScanService.isStartRequired())
            MainActivity.showButton(MainActivity.BottomMenuItem.QR);
        rv = view.findViewById(R.id.rvFa);
        rv.setHasFixedSize(true);
        dsp = DB.getScanpacks();
        dsl = DB.getScanlines();
        dl = DB.getDoclines();
        // Both modes list lines ordered by asset code, and the filter takes the doc or pack id
        // from current.
        dl.setOrder("code");
        if(docMode)
            mAdapter = new ViewCursorAdapter(rv, dl.setFilter("doc = ?",
                new String[]{String.valueOf(current)}), R.layout.fa_list_item, false);
        else
            mAdapter = new ViewCursorAdapter(rv, dsl.setFilter("pack = ?",
                new String[]{String.valueOf(current)}), R.layout.fa_list_item, false);
        rv.setAdapter(mAdapter);
        mAdapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener() {
            @Override
            public void onItemClick(int position, View view) {
                // A scan line opens for editing by its row id; a document line opens its own
                // asset read-only, with the document's lines to step through.
                if (docMode) {
                    EditFaFragment.setCurrent(mAdapter.getItem(position).getLong("fa"), true);
                    EditFaFragment.setList(dl, "fa");
                    EditFaFragment.setMode(MainActivity.FragmentMode.VIEW);
                } else {
                    // Scan lines are edited by the line's own row id, taken from the bound view
                    // holder's item id.
                    EditFaFragment.setCurrent(rv.findViewHolderForAdapterPosition(position).getItemId(), false);
                    EditFaFragment.setMode(MainActivity.FragmentMode.EDIT);
                }
                NavHostFragment.findNavController(FaPackFragment.this)
                        .navigate(R.id.action_faPackFragment_to_editFaFragment);
            }

            @Override
            public void onItemLongClick(int position, View view) {

            }

            @Override
            public void onSwiped(int position) {

            }

            @Override
            public void onMove() {

            }
        });


        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        ScanService.setListener(this, getActivity());
        // readData must run before the title is set, because in pack mode the title reads the room
        // from currentRec.
        readData();
        if(docMode)
            getActivity().setTitle("Документ ОС");
        else
            getActivity().setTitle("Помещение: " + currentRec.getString("room"));

        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
        // The RFID state label belongs to the activity layout and starts hidden here; the RFID
        // callbacks below only change its text and colour.
        etRfidState = getActivity().findViewById(R.id.tv_RFID_state);
        etRfidState.setVisibility(View.GONE);
    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {

    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem button) {
        switch (button){
            case SAVE:
                save();
                break;
            case BACK:
                back();
                break;
            case FIND:
                findFa();
                break;
            case INFO:
                showInfo();
                break;
            case CLEAR:
                clearDoc();
                break;
            case SYNC:
                syncDoc();
                break;
            case SEARCH:
                startStopRFIDScan();
                break;
            case QR:
                ScanService.startScan();
                break;
        }
    }

    boolean rfidStarted = false;

    /**
     * Toggles the reader on each SEARCH press. rfidStarted is per instance and starts false. It
     * flips after the start or stop call, so the label shows the new state.
     */
    void startStopRFIDScan() {
        if(rfidStarted)
            RFIDService.stopScan();
        else {
            RFIDService.startScan();
        }
        rfidStarted = !rfidStarted;
        if (rfidStarted) {
            etRfidState.setText("RFID reading...");
        }else {
            etRfidState.setText("RFID disconnected");
        }
    }

    @Override
    public void onScan(String barcode) {
        doOnScan(barcode);
    }

    /**
     * Looks the barcode up among fixed assets. An unknown code shows a dialog posted to the UI
     * thread; when Settings.add_fa allows, its neutral button creates the asset and goes on in ADD
     * mode. A known asset goes to fillRecord with check true, which in pack mode opens the edit
     * screen.
     */
    void doOnScan(String barcode){
        Record rec = DB.getFa().findByBarcode(barcode);
        if(rec.isEmpty()) {
            MainActivity.getInstance().runOnUiThread(() -> {
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Штрихкод не найден!")
                        .setMessage("Основное средство с кодом " + barcode + " не найдено! ")
                        .setPositiveButton("ОК", null);
                if(Settings.add_fa()){
                    dlg.setNeutralButton("Добавить", (dialog, which) -> {
                        addFa(barcode, true, false);
                    });
                }
                dlg.show();
            });
        }else
            fillRecord(rec, MainActivity.FragmentMode.EDIT, true);

    }

    /**
     * Tags use the same code lookup as barcodes. An unknown tag is added as an asset without
     * asking. Both paths pass check false, so in pack mode the list refreshes instead of opening
     * the edit screen.
     */
    void doOnRFID(String rfid){
        Record rec = DB.getFa().findByBarcode(rfid);
        if(rec.isEmpty()) {
            addFa(rfid, false, true);
        }else{
            fillRecord(rec, MainActivity.FragmentMode.EDIT, false);
        }
    }

    @Override
    public void onScanError(String msg) {
        Toast.makeText(getContext(), "Ошибка при сканировании: " + msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume(){
        super.onResume();
        ScanService.startScanner();
        // This screen takes the RFID reader's tags; without a reader RFIDService does nothing.
        RFIDService.resume(this);
        // Takes results left by other screens, one per resume: a pending barcode message is
        // handled as a scan; a cancel message goes to cancelChanges; otherwise a non-negative id
        // chosen in the data browser is looked up.
        if(Settings.hasMessage("barcode")) {
            onScan(Settings.getMessage("barcode"));
        }else if (Settings.hasMessage("cancel")) {
            cancelChanges(Settings.getMessage("cancel"));
        } else {
            long id = ViewDataFragment.getSelectionResult();
            if(id >= 0)
                findFaById(id);
        }
    }

    void findFaById(long id){
        Record rec = DB.getFa().findRecord("f._id = ?",
                new String[]{String.valueOf(id)});
        fillRecord(rec, MainActivity.FragmentMode.EDIT, true);
    }

    /**
     * Finds the line linking the asset to the current doc or pack and inserts one if absent. In
     * document mode a new line only refreshes the list, while an existing line only records its id
     * for the edit screen. In pack mode the line id, new or found, is passed to EditFaFragment.
     * With check true the edit screen opens in the given mode; otherwise the list refreshes.
     * Example: an asset not yet in pack 5 gets a new line for pack 5, and that line opens.
     */
    void fillRecord(Record rec, MainActivity.FragmentMode mode, boolean check){
        if(docMode){
            Record line = dl.findRecord("dl.doc = ? and dl.fa = ?",
                    new String[]{String.valueOf(current), rec.getString("_id")});
            if(line.isEmpty()){
                dl.insert(current, rec);
                mAdapter.notifyDataSetChanged();
            } else
                EditFaFragment.setCurrent(line.getLong("_id"), false);
        }else {
            Record line = dsl.findRecord("l.pack = ? and l.fa = ?",
                    new String[]{String.valueOf(current), rec.getString("_id")});
            long line_id = -1;
            if (line.isEmpty()) {
                line_id = dsl.insert(current, rec);
                EditFaFragment.setCurrent(line_id, false);
            } else
                EditFaFragment.setCurrent(line.getLong("_id"), false);
            if(check) {
                EditFaFragment.setMode(mode);
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_faPackFragment_to_editFaFragment);
            }else
                mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the asset under the code, flagged as RFID when it came from the reader, then reads
     * it back by the same code to get the row that fillRecord needs.
     */
    void addFa(String barcode, boolean scan, boolean rfid){
        DB.getFa().addFa(barcode, rfid);
        Record rec = DB.getFa().findByBarcode(barcode);
        fillRecord(rec, MainActivity.FragmentMode.ADD, scan);
    }

    @Override
    public void onPause(){
        super.onPause();
        ScanService.stopScanner(this);
    }

    /**
     * With auto-save on, changes are saved on the way out. With it off, the user must confirm
     * discarding them. An unchanged screen leaves at once.
     */
    void back(){
        if(modified && Settings.enable_auto_save())
            save();
        else if(modified){
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Изменения не сохранены!")
                    .setMessage("Внесенные изменения не будут внесены в базу данных, продожить? ")
                    .setPositiveButton("Да", (dialog, which) -> doBack())
                    .setNegativeButton("Нет",null).show();
        }else
            doBack();
    }

    /**
     * Clears the shared modified flag before leaving so the next screen opened here starts clean,
     * and stops the scanner before navigating up.
     */
    void doBack(){
        modified = false;
        ScanService.stopScanner(this);
        NavHostFragment.findNavController(this).navigateUp();
    }

    /**
     * Accepts the document or the pack only when something changed, then leaves through doBack in
     * either case.
     */
    void save(){
        if(modified) {
            if (docMode)
                dl.acceptDoc(current);
            else {
                dsp.acceptPack(current);
            }
        }
        doBack();
    }

    /**
     * Opens the asset browser in SELECT mode; onResume picks up the chosen id through
     * ViewDataFragment.getSelectionResult.
     */
    void findFa(){
        ViewDataFragment.setDsName("fa", MainActivity.FragmentMode.SELECT,
                R.layout.fa_list_item, "Выбор ОС");
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_faPackFragment_to_viewDataFragment);
    }

    void readData(){
        if(!docMode)
            currentRec = dsp.findRecord("p._id = ?", new String[]{String.valueOf(current)});
    }

    /**
     * Applies only in pack mode, to the line whose editing was cancelled. The line is deleted only
     * if its inv_amount is still 0, so uncounted lines go and counted ones stay.
     */
    void cancelChanges(String id){
        if(!docMode) {
            Record rec = dsl.findRecord("l._id = ?", new String[]{id});
            if (!rec.isEmpty()) {
                if (rec.getInt("inv_amount") == 0)
                    dsl.delete("_id = ?", new String[]{id});
            }
        }
    }

    /**
     * Opens the group totals view. The filter is passed as raw condition text on sl.pack built
     * from current, not as a bound parameter.
     */
    void showInfo(){
        ViewDataFragment.setDsName("groups", MainActivity.FragmentMode.VIEW,
                R.layout.view_list_item, "Итог по группам ОС");
        ViewDataFragment.setFilter(" sl.pack = " + String.valueOf(current));
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_faPackFragment_to_viewDataFragment);
    }

    /**
     * Asks for confirmation; only the positive button runs doClearDoc, which clears this
     * document's lines and refreshes the list.
     */
    void clearDoc(){
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Подтвердите удаление!")
                .setMessage("Очистить данные документа? ")
                .setPositiveButton("Да", (dialog, which) -> doClearDoc())
                .setNegativeButton("Нет",null).show();
    }

    void doClearDoc(){
        dl.clearDoc(current);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uploads just this document's lines, using the syncdoclines dataset filtered by dl.doc.
     */
    void syncDoc(){
        Exchanger.getExchanger().startUpload(getContext(),new DataSet[]{
                DB.getInstance().getDataset("syncdoclines")
                        .setFilter("dl.doc = ?", new String[]{String.valueOf(current)})});
    }

    /**
     * Each tag is handled like a scan in doOnRFID, then the device vibrates.
     */
    @Override
    public void onRFIDData(String tag) {
        doOnRFID(tag);
        MainActivity.vibrate(MainActivity.VibrateType.VT_ERROR);
    }

    @Override
    public void onRFIDConnect() {
        etRfidState.setText("RFID connected");
        etRfidState.setTextColor(getResources().getColor(R.color.teal_200));
    }

    @Override
    public void onRFIDConnecting() {
        etRfidState.setText("RFID connecting");
        etRfidState.setTextColor(getResources().getColor(R.color.yellow));
    }

    /**
     * On disconnect the label turns red and a reconnect is requested at once.
     */
    @Override
    public void onRFIDDisconnect() {
        etRfidState.setText("RFID disconnected");
        etRfidState.setTextColor(getResources().getColor(R.color.red));
        RFIDService.connectService(this);
    }

    @Override
    public void onRFIDError(RFIDService.RFIDErrors rfidErrors) {
        etRfidState.setText("RFID connecting");
    }
}
