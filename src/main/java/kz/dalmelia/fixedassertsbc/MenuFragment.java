/*
 * Main menu screen: each button and number keys 1 to 5 navigate to inventory packs, documents,
 * data views, analysis or exchange. When Settings.use_docs is off, the documents button is hidden
 * and its key is ignored. The fragment registers itself as the activity's key listener and as
 * bottom-menu listener with no buttons passed.
 */
package kz.dalmelia.fixedassertsbc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

public class MenuFragment extends Fragment implements MainActivity.KeyListener,
        MainActivity.BottomMenuListener {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_menu, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button b = getActivity().findViewById(R.id.btnInventory);
        b.setOnClickListener(v -> openPacks());
        // The single variable b is reused for every button. The documents button is hidden under
        // the same setting that guards key 2 in onKeyUp.
        b = getActivity().findViewById(R.id.btnDosc);
        b.setOnClickListener(v -> openDocs());
        if(!Settings.use_docs())
            b.setVisibility(View.GONE);
        b = getActivity().findViewById(R.id.btnViewdata);
        b.setOnClickListener(v -> openViewMenu());
        b = getActivity().findViewById(R.id.btnAnalyse);
        b.setOnClickListener(v -> openAnalysis());
        b = getActivity().findViewById(R.id.btnExchange);
        b.setOnClickListener(v -> openExchange());
        MainActivity.setMenuListener(this);
        MainActivity.setKeyListener(this);
    }

    void openPacks(){
        NavHostFragment.findNavController(MenuFragment.this)
                .navigate(R.id.action_MenuFragment_to_scanPacksFragment);
    }

    /**
     * Opens FaPackFragment in document mode, with 0 passed as the current id.
     */
    void openDocs(){
        FaPackFragment.setCurrent(0, true);
        NavHostFragment.findNavController(MenuFragment.this)
                .navigate(R.id.action_MenuFragment_to_faPackFragment);
    }

    /**
     * ViewMenuFragment serves both data viewing and analysis; only the mode set before navigating
     * differs, VIEW here and OPEN in openAnalysis.
     */
    void openViewMenu(){
        ViewMenuFragment.setFragmentMode(MainActivity.FragmentMode.VIEW);
        NavHostFragment.findNavController(MenuFragment.this)
                .navigate(R.id.action_MenuFragment_to_viewMenuFragment);
    }

    void openAnalysis(){
        ViewMenuFragment.setFragmentMode(MainActivity.FragmentMode.OPEN);
        NavHostFragment.findNavController(MenuFragment.this)
                .navigate(R.id.action_MenuFragment_to_viewMenuFragment);
    }

    void openExchange(){
        NavHostFragment.findNavController(MenuFragment.this)
                .navigate(R.id.action_MenuFragment_to_exchangeFragment);
    }

    /**
     * Keys are matched by keyIndex, not keyCode. Indexes 1 to 5 follow the button order, and other
     * values do nothing.
     */
    @Override
    public void onKeyUp(int keyCode, int keyIndex) {
        switch (keyIndex){
            case 1:
                openPacks();
                break;
            case 2:
                if(Settings.use_docs())
                    openDocs();
                break;
            case 3:
                openViewMenu();
                break;
            case 4:
                openAnalysis();
                break;
            case 5:
                openExchange();
                break;
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem button) {

    }
}
