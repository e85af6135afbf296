/*
 * Shows the rows of DB.getScanpacks() as a list and routes the user to other screens. When the
 * view is created, it registers itself with MainActivity for key and bottom-menu events and drops
 * zero-amount rows from the data set. It then wires a PacksCursorAdapter whose item clicks open
 * FaPackFragment. The bottom menu offers BACK, which leads to the menu screen, and FIND, which
 * leads to the pack title screen.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.db.DataSet;

public class ScanPacksFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener {

    private RecyclerView rv;
    private LinearLayoutManager llm;

    DataSet dsp;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scan_packs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.setKeyListener(this);
        // Only these two items are offered, and onMenuClick handles exactly these two; any other
        // item would fall through the switch and do nothing.
        MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[] {MainActivity.BottomMenuItem.BACK, MainActivity.BottomMenuItem.FIND});

        rv = view.findViewById(R.id.rvPacks);

        rv.setHasFixedSize(true);

        dsp = DB.getScanpacks();
        dsp.setFilter("", null);
        // Rows whose amount is 0 are deleted from the data set before the adapter is built, so
        // they never reach the list.
        dsp.delete("amount = 0", null);

        PacksCursorAdapter adapter = new PacksCursorAdapter(rv, dsp, R.layout.fa_scanpack_item, false);

        rv.setAdapter(adapter);
        adapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The item id is taken from the view holder currently shown at the clicked
                // position and is handed to FaPackFragment.setCurrent before navigating to that
                // screen.
                FaPackFragment.setCurrent(rv.findViewHolderForAdapterPosition(position).getItemId(), false);
                NavHostFragment.findNavController(ScanPacksFragment.this)
                        .navigate(R.id.action_scanPacksFragment_to_faPackFragment);
            }

            @Override
            public void onItemLongClick(int position, View v) {

            }

            @Override
            public void onSwiped(int position) {

            }

            @Override
            public void onMove() {

            }

        });
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        getActivity().setTitle("Помещения ОС");
        // Settings.interfaceDim returns 1, 1.2 or 1.4 depending on the interface_dim preference,
        // and that factor is applied to the activity here.
        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());

    }

    @Override
    public void onKeyUp(int keyCode, int keyIndex) {

    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem menuItem) {
        switch (menuItem) {
            case BACK:
                back();
                break;
            case FIND:
                addPack();
                break;
        }
    }

    void addPack() {
        // -1L is stored as the current id in PackTitleFragment before navigating, in the same way
        // that an item click passes a real id to FaPackFragment.
        PackTitleFragment.setCurrent(-1L);
        NavHostFragment.findNavController(ScanPacksFragment.this)
                .navigate(R.id.action_scanPacksFragment_to_packTitleFragment);
    }
    void back() {
        NavHostFragment.findNavController(ScanPacksFragment.this)
                .navigate(R.id.action_scanPacksFragment_to_MenuFragment);
    }

}
