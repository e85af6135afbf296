/*
 * Edits or views one fixed-asset card, taken from either the scan-line table or the asset table.
 * Callers set the card id, source, mode and browsing list through the static setters before
 * navigating here. The static fields keep that state and the picked department and employee ids
 * while the view is rebuilt, for example on return from the picker list. readData fills the form,
 * the pickers in ViewDataFragment report back through a "list_selection" message that onResume
 * handles, and saveAndClose writes through the scan-line dataset and navigates up. A scan saves an
 * editable card or closes a read-only one.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class EditFaFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener, ScanService.ScanListener {

    /**
     * Id of the shown record, in whichever table useFaDs selects.
     */
    static long current = -1;
    /**
     * Picked employee and department ids; -1 means none yet. doBack resets both, so the next card
     * starts from its stored values.
     */
    static long inv_emp = -1;
    static long inv_depart = -1;
    private static MainActivity.FragmentMode mode;
    /**
     * Static, so the unsaved state survives the view being rebuilt; setCurrent clears it for a new
     * card.
     */
    static boolean modified;
    static boolean useFaDs;
    private static DataSet list;
    private static String listField;

    EditText etName, etInvno, eMt;
    private Record record;
    private DB.ScanLines ds;
    private DB.FixedAssers dsfa;

    /**
     * The fa flag chooses which table readData looks up, and with it which columns supply the
     * department and employee.
     */
    static void setCurrent(long current_, boolean fa) {
        current = current_;
        useFaDs = fa;
        modified = false;
    }

    static void setMode(MainActivity.FragmentMode _mode) {
        mode = _mode;
    }

    /**
     * The list a read-only card is opened from, and its column that holds the asset id: LEFT and
     * RIGHT step through it.
     */
    static void setList(DataSet list_, String listField_) {
        list = list_;
        listField = listField_;
    }

    void setModified(boolean modified_) {
        modified = modified_;
        // The star after the title marks unsaved changes.
        if (modified) {
            MainActivity.getInstance().setTitle("Карточка ОС*");
        } else {
            MainActivity.getInstance().setTitle("Карточка ОС");
        }
    }

    static boolean getModified() {
        return modified;
    }

    void cancel() {
        // The confirmation is asked only when something changed; otherwise the card closes at
        // once.
        if (modified) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Подтвердите сброс!")
                    .setMessage("Закрыть без сохранения изменений?")
                    .setPositiveButton("Да", (dialog, which) -> {
                        doBack(true);
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        } else {
            doBack(false);
        }
    }

    void back() {
        // With auto-save on, backing out of a changed card saves it. Without auto-save the user
        // must confirm the loss, and an unchanged card just closes.
        if (modified && Settings.enable_auto_save()) {
            saveAndClose();
        } else if (modified) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Подтвердите сброс!")
                    .setMessage("Изменения не сохранятся, продолжить?")
                    .setPositiveButton("Да", (dialog, which) -> {
                        doBack(true);
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        } else {
            doBack(false);
        }
    }
    void doBack(boolean cancelled) {
        // Cleared before navigating away so the next card doesn't inherit this card's choices.
        inv_depart = -1;
        inv_emp = -1;
        MainActivity.hideSoftInput();
        // The cancel message carries the record id and is posted only when changes are actually
        // dropped.
        if (cancelled && modified) {
            Settings.sendMessage("cancel", record.getString("_id"));
        }
        NavHostFragment.findNavController(EditFaFragment.this).navigateUp();
    }

    void saveAndClose() {
        // Name and inventory number are editable only in ADD mode, so they are written to both the
        // asset and the scan line only then.
        if (mode == MainActivity.FragmentMode.ADD) {
            DB.getFa().changeFa(record.getLong("fa"), etName.getText().toString(), etInvno.getText().toString());
            ds.changeFa(record.getLong("_id"), etName.getText().toString(), etInvno.getText().toString());
        }
        // Stores amount+1, the same count readData shows in edit modes. For example, a stored
        // amount of 2 shows as 3 and is saved as 3.
        ds.saveChanges(record.getLong("_id"), record.getLong("fa"), inv_depart, inv_emp, record.getInt("amount")+1, getEV(R.id.etFaComment));
        // Tells the pack list that its data changed.
        FaPackFragment.modified = true;
        doBack(false);
    }

    String getEV(int id) {
        return ((EditText) getActivity().findViewById(id)).getText().toString();
    }

    void changeDepart(long departId) {
        // A negative id means nothing was chosen, so the current choice stays, but the fields are
        // redrawn either way.
        if (departId >= 0) {
            inv_depart = departId;
        }
        updateDepartEmp();
    }

    void changeFa(long faId) {
        // Links the current scan line to the chosen asset by the record's code, then reloads so
        // the form shows the linked asset's data.
        if (faId >= 0) {
            ds.linkFa(current, faId, record.getString("code"));
            readData();
        }
    }

    void changeEmp(long empId) {
        if (empId >= 0) {
            inv_emp = empId;
        }
        updateDepartEmp();
    }
    protected void updateGUI() {
        ImageButton tw = getActivity().findViewById(R.id.btnDepart);
        // In VIEW the department and employee pickers are hidden; otherwise they are shown and
        // wired up.
        if (mode == MainActivity.FragmentMode.VIEW) {
            tw.setVisibility(View.GONE);
        } else {
            tw.setVisibility(View.VISIBLE);
            tw.setOnClickListener((View view) -> {selectDepart();});
        }
        tw = getActivity().findViewById(R.id.btnEmp);
        if (mode == MainActivity.FragmentMode.VIEW) {
            tw.setVisibility(View.GONE);
        } else {
            tw.setVisibility(View.VISIBLE);
            tw.setOnClickListener((View view) -> {selectEmp();});
        }
    }
    void updateDepartEmp() {
        // An id of -1, or one that matches no row, gives an empty record and the "-- пусто --"
        // text.
        Record r = DB.getEmps().findRecord("f._id = ?", new String[]{String.valueOf(inv_emp)});
        EditText tw = getActivity().findViewById(R.id.etInvEmp);
        if (!r.isEmpty()) {
            tw.setText(r.getString("name"));
        } else {
            tw.setText("-- пусто --");
        }
        setEditEnabled(tw, mode != MainActivity.FragmentMode.VIEW);
        r = DB.getDeparts().findRecord("f._id = ?", new String[]{String.valueOf(inv_depart)});
        tw = getActivity().findViewById(R.id.etInvDepart);
        if (!r.isEmpty()) {
            tw.setText(r.getString("name"));
        } else {
            tw.setText("-- пусто --");
        }
        setEditEnabled(tw, mode != MainActivity.FragmentMode.VIEW);
    }
    void setEditEnabled(EditText e, boolean enabled) {
        // Only focus and clicks are changed, so the field stays readable but can't be typed into.
        e.setFocusable(enabled);
        e.setClickable(enabled);
        e.setFocusableInTouchMode(enabled);
    }
    protected void showDescription() {
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Данные ОС")
                .setMessage(addNextStr(record.getString("descr")))
                .setPositiveButton("Ок", null)
                .show();
    }

    protected void readData() {

        // The two queries use different alias prefixes, f for the asset table and l for scan
        // lines.
        if (useFaDs) {
            record = dsfa.findRecord("f._id = ?", new String[]{String.valueOf(current)});
        } else {
            record = ds.findRecord("l._id = ?", new String[]{String.valueOf(current)});
        }

        etName = getActivity().findViewById(R.id.etFaName);
        etName.setText(record.getString("name"));
        setEditEnabled(etName, mode == MainActivity.FragmentMode.ADD);

        etInvno = getActivity().findViewById(R.id.etInvno);
        etInvno.setText(record.getString("invno"));
        setEditEnabled(etInvno, mode == MainActivity.FragmentMode.ADD);

        eMt = getActivity().findViewById(R.id.etFaComment);
        // setText runs before this call's watcher is added, so the first fill of a new card
        // doesn't mark it modified.
        eMt.setText(record.getString("comment"));
        eMt.setEnabled(mode != MainActivity.FragmentMode.VIEW);
        eMt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setModified(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                setModified(true);
            }
        });

        EditText tw = getActivity().findViewById(R.id.etBdDepart);
        tw.setText(record.getString("bd_depart"));
        tw = getActivity().findViewById(R.id.etBdEmp);
        tw.setText(record.getString("bd_emp"));
        if (!useFaDs) {
            // Scan-line cards keep a department or employee already picked, because the view is
            // rebuilt on return from the picker and readData runs again. Asset-table cards always
            // take the stored values.
            if (inv_depart == -1) {
                inv_depart = record.getLong("depart_id");
            }
            if (inv_emp == -1) {
                inv_emp = record.getLong("emp_id");
            }
        } else {
            inv_depart = record.getLong("inv_depart_id");
            inv_emp = record.getLong("inv_emp_id");
        }
        updateDepartEmp();
        tw = getActivity().findViewById(R.id.etInvDate);
        tw.setText(record.getDate("edit_date"));
        tw = getActivity().findViewById(R.id.etInvCnt);
        // Edit modes show the count this save would store. A first scan, with amount 0, shows 1
        // and marks the card modified at once, so leaving it saves or asks first.
        if (mode != MainActivity.FragmentMode.VIEW) {
            tw.setText(String.valueOf(record.getInt("amount")+1));
            if (record.getInt("amount") == 0) setModified(true);
        } else {
            tw.setText(String.valueOf(record.getInt("amount")));
        }
        TextView descr = getActivity().findViewById(R.id.etFaDescr);
        descr.setClickable(true);
        descr.setOnClickListener((View view) -> { showDescription(); });
        descr.setText(addNextStr(record.getString("descr")));
        getActivity().setTitle("Карточка ОС");
    }

    String addNextStr(String inp) {
        // Line breaks in descr are stored as the %STR% marker. An asset added on the device has
        // no descr.
        if (inp == null) return "";
        return inp.replaceAll("%STR%", "\n");
    }

    public void selectDepart() {
        // ViewDataFragment is configured through static state before navigation; the dataset name
        // given here is the value onResume matches in the list_selection message.
        ViewDataFragment.setDsName(
                "departs",
                MainActivity.FragmentMode.SELECT,
                R.layout.view_list_item,
                "Выбор подразделения"
        );
        NavHostFragment.findNavController(EditFaFragment.this).navigate(R.id.action_editFaFragment_to_ViewDataFragment);
    }

    public void selectEmp() {
        ViewDataFragment.setDsName(
                "emps",
                MainActivity.FragmentMode.SELECT,
                R.layout.view_list_item,
                "Выбор МОЛ"
        );
        NavHostFragment.findNavController(EditFaFragment.this).navigate(R.id.action_editFaFragment_to_ViewDataFragment);
    }

    public void linkFa() {
        ViewDataFragment.setDsName(
                "fa",
                MainActivity.FragmentMode.SELECT,
                R.layout.view_list_item,
                "Выбор ОС"
        );
        NavHostFragment.findNavController(EditFaFragment.this).navigate(R.id.action_editFaFragment_to_ViewDataFragment);
    }

    @Override
    public void onScan(String data) {
        // The scanned code is posted as a barcode message. An editable card is then saved and a
        // read-only one closed, so a scan always leaves the card.
        Settings.sendMessage("barcode", data);
        if (mode !=  MainActivity.FragmentMode.VIEW) {
            saveAndClose();
        } else {
            doBack(false);
        }
    }

    @Override
    public void onScanError(String message) {
        Toast.makeText(getContext(), "Ошибка при сканировании: "+message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any selection result marks the card modified, even when nothing was picked. The scanner
        // is started after the result is handled.
        if (Settings.hasMessage("list_selection")) {
            String msg = Settings.getMessage("list_selection");
            if (msg.compareTo("emps") == 0) {
                changeEmp(ViewDataFragment.getSelectionResult());
            } else if (msg.compareTo("departs") == 0) {
                changeDepart(ViewDataFragment.getSelectionResult());
            } else if (msg.compareTo("fa") == 0) {
                changeFa(ViewDataFragment.getSelectionResult());
            }
            setModified(true);
        }
        ScanService.startScanner();
    }

    @Override
    public void onPause() {
        // The scanner is stopped before the fragment pauses, so scans no longer reach this card.
        ScanService.stopScanner(this);
        super.onPause();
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
        return inflater.inflate(R.layout.fragment_edit_fa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.setKeyListener(EditFaFragment.this);
        // VIEW gets back and list stepping. Edit modes get BACK and CANCEL when auto-save makes
        // BACK a save, and SAVE and BACK otherwise.
        if (mode == MainActivity.FragmentMode.VIEW) {
            MainActivity.setMenuListener(
                    EditFaFragment.this,
                    new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.BACK, MainActivity.BottomMenuItem.LEFT, MainActivity.BottomMenuItem.RIGHT}
            );
        } else {
            if (Settings.enable_auto_save()) {
                MainActivity.setMenuListener(
                        EditFaFragment.this,
                        new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.BACK, MainActivity.BottomMenuItem.CANCEL}
                );
            } else {
                MainActivity.setMenuListener(
                        EditFaFragment.this,
                        new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.SAVE, MainActivity.BottomMenuItem.BACK}
                );
            }
        }
        // Both datasets must be set before readData, which reads from one of them.
        ds = DB.getScanlines();
        dsfa = DB.getFa();
        readData();
        // FIND is offered only when linking is enabled and the loaded record has no linked asset;
        // it opens the asset picker.
        if (Settings.enabled_fa_link() && DB.faIsNotLinked(record)) {
            MainActivity.showButton(MainActivity.BottomMenuItem.FIND);
            MainActivity.setBottomMenuItemPosition(MainActivity.BottomMenuItem.FIND, 4, true);
        }
        updateGUI();
        // Registered after the form is filled, so a scan always finds a loaded record to save.
        ScanService.setListener(EditFaFragment.this, MainActivity.getInstance());
        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {
        // A key-up with code 0 saves and closes an editable card, the same as SAVE.
        if (keyCode == 0 && mode != MainActivity.FragmentMode.VIEW) {
            saveAndClose();
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {
        switch (item) {
            case BACK:
                back();
                break;
            case SAVE:
                saveAndClose();
                break;
            case CANCEL:
                cancel();
                break;
            case FIND:
                linkFa();
                break;
            case LEFT:
                goLeft();
                break;
            case RIGHT:
                goRight();
                break;
            default:
                break;
        }
    }

    void goLeft() {
        go(-1);
    }

    void goRight() {
        go(1);
    }

    /**
     * Shows the asset step rows away in the list; at either end the card stays.
     */
    void go(int step) {
        // Searches the list from the first row for the current id. If the id isn't in the list,
        // the loop ends and nothing changes.
        for (boolean found = list.moveToFirst(); found; found = list.moveToNext()) {
            if (list.getLong(listField) == current) {
                // moveToPosition fails past either end. For example, at row 0 with step -1 the
                // target is -1, so the card stays and the method returns.
                if (list.moveToPosition(list.getCursor().getPosition() + step)) {
                    current = list.getLong(listField);
                    readData();
                    // Filling the comment field again is no edit.
                    setModified(false);
                }
                return;
            }
        }
    }
}
