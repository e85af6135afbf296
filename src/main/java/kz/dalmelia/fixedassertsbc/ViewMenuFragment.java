/*
 * Shows the inventory view menu, whose three buttons, or keys 1 to 3, open the departs, emps or fa
 * list in ViewDataFragment. Each open call first stores the dataset name, mode, row layout and
 * title in ViewDataFragment's static state and then navigates, because that fragment reads the
 * state when its view is created. The mode passed on is whatever setFragmentMode last stored. BACK
 * in the bottom menu, or key 0, returns to the previous screen.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

public class ViewMenuFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener {
    /**
     * Null until setFragmentMode is called; it is passed unchanged to ViewDataFragment.
     */
    private static MainActivity.FragmentMode faMode;

    static void setFragmentMode(MainActivity.FragmentMode mode) {
        faMode = mode;
    }
    void openDepartsList() {
        ViewDataFragment.setDsName("departs", faMode, R.layout.view_list_item, "Подразделения");
        NavHostFragment.findNavController(ViewMenuFragment.this)
                .navigate(R.id.action_viewMenuFragment_to_ViewDataFragment);
    }

    void openEmpList() {
        ViewDataFragment.setDsName("emps", faMode, R.layout.view_list_item, "Список МОЛ");
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_viewMenuFragment_to_ViewDataFragment);
    }

    void openFaList() {
        // The fa list uses its own row layout. In OPEN mode ViewDataFragment also gives it the
        // selection bar and opens rows in EditFaFragment.
        ViewDataFragment.setDsName("fa", faMode, R.layout.fa_list_item, "Основные средства");
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_viewMenuFragment_to_ViewDataFragment);
    }
    void back() {
        NavHostFragment.findNavController(this)
                .navigateUp();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only BACK is offered in the bottom menu here, and this fragment receives the key events.
        MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.BACK});
        MainActivity.setKeyListener(this);
        // The buttons are looked up through the activity's view hierarchy and each one leads to
        // its matching open method.
        Button btn = getActivity().findViewById(R.id.btnViewDeparts);
        btn.setOnClickListener((View v) -> {
            openDepartsList();
        });
        btn = getActivity().findViewById(R.id.btnViewEmp);
        btn.setOnClickListener((View v) -> {
            openEmpList();
        });
        btn = getActivity().findViewById(R.id.btnViewFA);
        btn.setOnClickListener((View v) -> {
            openFaList();
        });
        // Sets the title for this menu; ViewDataFragment replaces it with the list title it was
        // given.
        getActivity().setTitle("Инвентаризация ОС");
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {
        if (item==MainActivity.BottomMenuItem.BACK)
            back();
    }

    /**
     * Keys 1, 2 and 3 open the departs, emps and fa lists; key 0 goes back. Other keys are
     * ignored.
     */
    @Override
    public void onKeyUp(int keyCode, int keyIndex) {
        switch (keyIndex) {
            case 1:
                openDepartsList();
                break;
            case 2:
                openEmpList();
                break;
            case 3:
                openFaList();
                break;
            case 0:
                back();
                break;
        }
    }
}
