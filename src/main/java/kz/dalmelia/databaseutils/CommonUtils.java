/*
 * Small UI helpers: a coarse screen class from the display's pixel height, a parser for
 * "key=value|key=value" strings, and text enlargement that walks the activity's whole view tree to
 * find every TextView leaf.
 */
package kz.dalmelia.databaseutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonUtils {
    public enum ScreenSize {MINI, NORMAL, LARGE}

    public static ScreenSize getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Only height counts: under 500 px is MINI and over 1000 px is LARGE, so 800 px falls to
        // NORMAL.
        if (height < 500)
            return ScreenSize.MINI;
        else
        if (height > 1000)
            return ScreenSize.LARGE;
        else
            return ScreenSize.NORMAL;
    }

    public static HashMap<String, String> stringToMap(String s) {
        HashMap<String, String> result = new HashMap<>();
        String[] items = s.split("\\|");
        for (String item : items) {
            // "a=1|b=2|c" yields {a=1, b=2}. An item with no '=', an empty value ("k=" splits to
            // one part) or two '=' is dropped, and a repeated key keeps its last value.
            String[] pair = item.split("=");
            if (pair.length == 2) {
                result.put(pair[0], pair[1]);
            }
        }
        return result;
    }

    @SuppressLint("ResourceType")
    public static void setInterfaceDim(Activity activity, double scale) {
        // Scales of 1 or less are ignored; each call multiplies the current pixel size, so two
        // calls at 1.2 give 1.44 times.
        if (scale > 1) {
            for (TextView view : getViews(activity)) {
                // Views without an id (NO_ID is -1) are left unchanged.
                if (view.getId() > 0)
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (view.getTextSize() * scale));
            }
        }
    }

    @SuppressLint("ResourceType")
    public static void setInterfaceDim(TextView[] views, double scale) {
        if (scale > 1) {
            for (TextView view : views) {
                if (view == null) continue;
                if (view.getId() > 0)
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (view.getTextSize() * scale));
            }
        }
    }

    private static ArrayList<TextView> getViews(Activity activity) {
        ArrayList<TextView> views = new ArrayList<>();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        findButtons(root, views);
        return views;
    }

    private static void findButtons(ViewGroup v, ArrayList<TextView> views) {
        int viewCount = v.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            View vChild = v.getChildAt(i);
            // Groups are checked first and searched recursively; only leaf TextViews, which
            // include buttons and edit fields, are collected.
            if (vChild instanceof ViewGroup) {
                findButtons((ViewGroup) vChild, views);
            } else if (vChild instanceof TextView) {
                views.add((TextView)vChild);
            }
        }
    }
}
