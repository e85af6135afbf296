/*
 * Shows one dataset from DB as a searchable RecyclerView list, either for browsing or for picking
 * a row. Callers set it up through static state before navigating here: setDsName picks the
 * dataset, mode, row layout and title and clears the global filter, and setFilter may then add a
 * condition. The dataset's SQL filter is built from three parts: the global filter, the condition
 * of the ALL/SURPLUS/SHORTAGE/FINDED buttons, and the search text. In SELECT mode a tapped row's
 * id is kept in a static field for getSelectionResult. In OPEN mode on the "fa" dataset a tap
 * opens EditFaFragment instead.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class ViewDataFragment extends Fragment implements MainActivity.BottomMenuListener, ScanService.ScanListener, MainActivity.KeyListener {

    private RecyclerView rv;
    /**
     * Id of the row picked in SELECT mode, with -1 meaning none. It is static so it outlives this
     * fragment after navigateUp.
     */
    private static long selectionResult = -1;
    LinearLayoutManager llm;
    static String title = "Просмотр";
    private static String dsName;
    private static MainActivity.FragmentMode faMode;
    private static int listId;
    private boolean searchOn=true;
    EditText edSearch;
    ViewCursorAdapter mAdapter;
    DataSet dataset;
    ImageButton btnSearch;
    /**
     * Condition from the selection buttons; it is empty for ALL.
     */
    String selectionFilter = "";
    /**
     * Caller-supplied condition placed before the selection filter. setDsName resets it to empty,
     * so setFilter must be called after setDsName.
     */
    static String globalFilter;

    public static void setDsName(String ds, MainActivity.FragmentMode mode, int _listId, String _title) {
        dsName = ds;
        faMode = mode;
        listId = _listId;
        title = _title;
        globalFilter = "";
    }

    /**
     * Returns the stored id once and resets it to -1, so a second call with no new pick returns
     * -1.
     */
    static long getSelectionResult() {
        long result = selectionResult;
        selectionResult = -1;
        return result;
    }

    /**
     * Either shows the search field and its button and hides the selection bar, or does the
     * reverse. It needs edSearch and btnSearch from onViewCreated, and through llVisibility the
     * four selection buttons as well.
     */
    public void setSearchOn(boolean on) {
        searchOn = on;
        if (searchOn) {
            llVisibility(false);
            btnSearch.setVisibility(View.VISIBLE);
            edSearch.setVisibility(View.VISIBLE);
            edSearch.requestFocus();
            edSearch.selectAll();
            MainActivity.showSoftInput(edSearch);
        } else {
            edSearch.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
            llVisibility(true);
        }
    }

    /**
     * Called on every keystroke and from the search button. Empty text restores the list filter
     * alone, with no bound parameters.
     */
    void doSearch(String searchText) {
        // join the search condition to the list's filter and an active selection filter
        String filter = listFilter();
        // With no list filter the search condition stands alone. Otherwise it is appended with "
        // and ", e.g. "inv_amount = 0 and amount > 0 and " followed by the LIKE clause.
        String prefix = filter.isEmpty() ? "" : filter + " and ";
        // The search text is bound as parameters, never pasted into the SQL. For example, "12"
        // binds "%12%" to each column: three for DB.FixedAssers, the group name for the totals,
        // two otherwise.
        if (searchText.isEmpty())
            dataset.setFilter(filter,null);
        else if (dataset instanceof DB.FixedAssers)
            dataset.setFilter(prefix + " (f.code like ? or f.name like ? or f.invno like ?)", new String[]{"%"+searchText+"%","%"+searchText+"%","%"+searchText+"%"});
        else if (dataset instanceof DB.GroupReport)
            dataset.setFilter(prefix + " fa.fa_group like ?", new String[]{"%"+searchText+"%"});
        else
            dataset.setFilter(prefix + " (f.code like ? or f.name like ?) ",new String[]{"%"+searchText+"%","%"+searchText+"%"});
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears any pick, so a caller reading getSelectionResult after going back gets -1.
     */
    void back() {
        selectionResult = -1;
        NavHostFragment.findNavController(this)
                .navigateUp();
    }

    /**
     * Takes effect at the next onViewCreated, which sets the activity title.
     */
    public static void setTitle(String _title) {
        title = _title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dsName is read from static state, not from fragment arguments, so setDsName must run
        // before this fragment is shown.
        dataset = DB.getInstance().getDataset(dsName);
        MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.SEARCH, MainActivity.BottomMenuItem.BACK});
        MainActivity.setKeyListener(this);
        rv = view.findViewById(R.id.rv_view_list);
        llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        ScanService.setListener(this, MainActivity.getInstance());
        // Starts from an unfiltered dataset; setSelectionFilter below then applies the global
        // filter.
        dataset.setFilter("",null);

        // The adapter must exist before setSelectionFilter is called, because that method notifies
        // the adapter.
        mAdapter = new ViewCursorAdapter(rv, dataset, listId, false);

        rv.setAdapter(mAdapter);
        setSelectionFilter("");

        mAdapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener() {
            @Override
            public void onMove() {

            }

            @Override
            public void onItemClick(int position, View itemView) {
                // In SELECT mode the row id is stored, the scanner stopped and the keyboard hidden
                // before returning to the previous screen.
                if (faMode == MainActivity.FragmentMode.SELECT) {
                    Settings.sendMessage("list_selection",dsName);
                    selectionResult = rv.findViewHolderForAdapterPosition(position).getItemId();
                    ScanService.stopScanner(ViewDataFragment.this);
                    MainActivity.hideSoftInput();
                    NavHostFragment.findNavController(ViewDataFragment.this)
                            .navigateUp();
                } else if (faMode == MainActivity.FragmentMode.OPEN && dsName.compareTo("fa") == 0) {
                    // In OPEN mode on the fa list, the tapped row opens in EditFaFragment in VIEW
                    // mode, with this dataset and the "_id" column handed over through setList.
                    EditFaFragment.setMode(MainActivity.FragmentMode.VIEW);
                    EditFaFragment.setCurrent(rv.findViewHolderForAdapterPosition(position).getItemId(), true);
                    EditFaFragment.setList(dataset, "_id");
                    NavHostFragment.findNavController(ViewDataFragment.this).navigate(R.id.action_ViewDataFragment_to_editFaFragment);
                }

            }

            @Override
            public void onItemLongClick(int position, View itemView) {

            }
            @Override
            public void onSwiped(int position){

            }
        });
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        edSearch = getView().findViewById(R.id.et_search);
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit refilters the list at once.
                doSearch(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btnSearch = getView().findViewById(R.id.btn_search);
        // Applies the typed text, closes the search bar and hides the keyboard.
        btnSearch.setOnClickListener((View v) -> {
            doSearch(edSearch.getText().toString());
            setSearchOn(false);
            MainActivity.hideSoftInput();
        });
        // The selection buttons must be looked up before llVisibility and setSearchOn, which
        // change their visibility.
        setSelectButtons();
        llVisibility(true);
        // The search bar starts open only in SELECT mode; setSearchOn stores the result in the
        // field.
        boolean searchOn = false;
        if (faMode == MainActivity.FragmentMode.SELECT) {
            searchOn = true;
        }
        setSearchOn(searchOn);
        selectionResult = -1;
        getActivity().setTitle(title);
        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
    }

    Button btnAll, btnSurplus, btnShortage, btnFinded;
    enum Selection {ALL,SURPLUS,SHORTAGE,FINDED};
    Selection selection;

    void setSelectButtons() {
        btnAll = getView().findViewById(R.id.btn_all);
        btnAll.setOnClickListener(v -> {
            setSelection(Selection.ALL);
        });
        btnSurplus = getView().findViewById(R.id.btn_surplus);
        btnSurplus.setOnClickListener(v -> {
            setSelection(Selection.SURPLUS);
        });
        btnShortage = getView().findViewById(R.id.btn_shortage);
        btnShortage.setOnClickListener(v -> {
            setSelection(Selection.SHORTAGE);
        });
        btnFinded = getView().findViewById(R.id.btn_finded);
        btnFinded.setOnClickListener(v -> {
            setSelection(Selection.FINDED);
        });
    }
    public static void setFilter(String filter) {
        globalFilter = filter;
    }
    /**
     * Joins the two conditions with " and " only when both are non-empty. Otherwise plain
     * concatenation gives whichever one is set, or "" when neither is. For example, global "a = 1"
     * and selection "" give "a = 1".
     */
    private String listFilter() {
        if (!selectionFilter.isEmpty() && !globalFilter.isEmpty()) {
            return globalFilter + " and " + selectionFilter;
        } else {
            return globalFilter + selectionFilter;
        }
    }

    /**
     * Replaces the button condition and reapplies the list filter with no parameters, so any typed
     * search text is dropped from the query.
     */
    private void setSelectionFilter(String filter) {
        selectionFilter = filter;
        dataset.setFilter(listFilter(),null);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Resets all four buttons to the theme's colorPrimary, then marks the chosen one with
     * colorControlActivated and applies its condition on inv_amount and amount.
     */
    void setSelection(Selection sel) {
        TypedValue buttonNoSelected = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, buttonNoSelected, true);
        btnAll.setBackgroundColor(buttonNoSelected.data);
        btnFinded.setBackgroundColor(buttonNoSelected.data);
        btnShortage.setBackgroundColor(buttonNoSelected.data);
        btnSurplus.setBackgroundColor(buttonNoSelected.data);
        TypedValue buttonSelected = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorControlActivated, buttonSelected, true);

        selection = sel;
        switch (sel) {
            case ALL:
                setSelectionFilter("");
                btnAll.setBackgroundColor(buttonSelected.data);
                break;
            case FINDED:
                setSelectionFilter("inv_amount > 0 and amount > 0");
                btnFinded.setBackgroundColor(buttonSelected.data);
                break;
            case SURPLUS:
                setSelectionFilter("inv_amount > 0 and amount = 0");
                btnSurplus.setBackgroundColor(buttonSelected.data);
                break;
            case SHORTAGE:
                setSelectionFilter("inv_amount = 0 and amount > 0");
                btnShortage.setBackgroundColor(buttonSelected.data);
                break;
        }
    }

    /**
     * The bar appears only for the fa dataset in OPEN mode. In every other case INVISIBLE hides it
     * but keeps its space in the layout.
     */
    void llVisibility(boolean vis) {
        LinearLayout ll = getView().findViewById(R.id.ll_select);
        if (dsName.compareTo("fa") == 0 && faMode == MainActivity.FragmentMode.OPEN && vis) {
            ll.setVisibility(View.VISIBLE);
            btnAll.setVisibility(View.VISIBLE);
            btnSurplus.setVisibility(View.VISIBLE);
            btnShortage.setVisibility(View.VISIBLE);
            btnFinded.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.INVISIBLE);
            btnAll.setVisibility(View.INVISIBLE);
            btnSurplus.setVisibility(View.INVISIBLE);
            btnShortage.setVisibility(View.INVISIBLE);
            btnFinded.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The scanner runs only while the fragment is resumed.
        ScanService.startScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        ScanService.stopScanner(this);

    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {
        switch (item) {
            case BACK:
                // Stops the scanner before leaving, as a row pick does.
                ScanService.stopScanner(this);
                back();
                break;
            case SEARCH:
                // Opens the search bar with its text selected; hideSoftInput then hides the
                // keyboard that setSearchOn showed.
                setSearchOn(true);
                edSearch.requestFocus();
                edSearch.selectAll();
                MainActivity.hideSoftInput();
                break;
        }
    }

    /**
     * Scans reach this fragment but are ignored here, as are scan errors and key presses.
     */
    @Override
    public void onScan(String barcode) {

    }

    @Override
    public void onScanError(String error) {

    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {

    }

}
