/*
 * Shows a single-choice list of colour names, each drawn in its colour from primary_colors, with
 * the index from the arguments marked at the start. The list keeps track of the user's mark by
 * itself. Only OK reads the mark and passes it to the listener set through setOnDismissListener,
 * and Cancel closes without any call.
 */
package com.sellerex.alarm.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellerex.alarm.R;

/**
 * Lists the colours, each name in its colour, with the given one marked; OK hands the marked
 * index to the listener.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    private static final String KEY_STYLE_RES_ID = "styleResId";
    private static final String KEY_SELECTED_INDEX = "selectedIndex";
    private OnDismissListener listener;

    /**
     * Style and starting index go into the arguments bundle, so they survive the fragment being
     * recreated. The listener is a plain field and is not kept that way.
     */
    public static ColorPickerDialogFragment newInstance(int styleResId, int selectedIndex) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_STYLE_RES_ID, styleResId);
        args.putInt(KEY_SELECTED_INDEX, selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] colors = getResources().getIntArray(R.array.primary_colors);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.color_names)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Indexes the colour array by row, so primary_colors needs at least as many
                // entries as color_names, in the same order.
                row.setTextColor(colors[position]);
                return row;
            }
        };

        return new AlertDialog.Builder(getContext(), getArguments().getInt(KEY_STYLE_RES_ID))
                .setSingleChoiceItems(adapter, getArguments().getInt(KEY_SELECTED_INDEX), null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list items have no listener, so this is the only place the choice is
                        // read. It is -1 when no row is checked, for example when the starting
                        // index was out of range.
                        int selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Without a listener, OK just closes the dialog.
                        if (listener != null) listener.onOk(selectedIndex);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface OnDismissListener {
        void onOk(int selectedIndex);
    }
}
