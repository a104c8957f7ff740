/*
 * Collects the settings for the color picker dialog through chained setters, then shows it with
 * show(). show() builds a ColorPickerDialogFragment from the style and selected index, attaches
 * the optional target fragment and the dismiss listener, and displays it under a fixed tag.
 * setFragmentManager must be called before show().
 */
package com.sellerex.alarm.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

/**
 * Dialog定義用のクラス
 */
public class ColorPickerBuilder {
    private FragmentManager fm;
    private Fragment targetFragment;
    private int selectedIndex;
    private int styleResId;

    /**
     * Fixed tag used both to show the dialog and to find an earlier copy to replace.
     */
    private static String KEY_FRAGMENT_COLOR_PICKER =
            "com.sellerex.alarm.view.ColorPickerBuilder_ColorPickerDialogFragment";
    private ColorPickerDialogFragment.OnDismissListener listener;

    public ColorPickerBuilder setFragmentManager(FragmentManager fm) {
        this.fm = fm;
        return this;
    }

    public ColorPickerBuilder setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
        return this;
    }

    public ColorPickerBuilder setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }

    public ColorPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public ColorPickerBuilder setOnDismissListener(ColorPickerDialogFragment.OnDismissListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Without a fragment manager nothing is shown; the call only logs an error.
        if (fm == null) {
            Log.e("ColorPickerBuilder", "setFragmentManager() must be called.");
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            // Any dialog already under this tag is removed in the same transaction, so only one
            // picker is open at a time.
            Fragment prev = fm.findFragmentByTag(KEY_FRAGMENT_COLOR_PICKER);
            if (prev != null) {
                ft.remove(prev);
            }
            // Added to the back stack so pressing back pops this transaction.
            ft.addToBackStack(null);

            ColorPickerDialogFragment fragment =
                    ColorPickerDialogFragment.newInstance(styleResId, selectedIndex);

            // Targetの指定があればTargetを設定する
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, 0);
            }
            // The listener is passed through even when null.
            fragment.setOnDismissListener(listener);
            fragment.show(ft, KEY_FRAGMENT_COLOR_PICKER);
        }
    }
}
