/*
 * Lists the file names under assets/translations as single-choice rows and keeps the tapped one as
 * the marked file, which getFile returns. Tapping a row only moves the mark inside this adapter;
 * nothing is stored until someone reads getFile and saves it.
 */
package com.sellerex.alarm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sellerex.alarm.data.DataAccess;

import java.io.IOException;

/**
 * One row per shipped translation file, named after the language; the chosen file is marked.
 */
public class CustomTranslationAdapter extends BaseAdapter {

    private final Context context;
    private final String[] files;
    private final int primaryColor;
    private String file;

    public CustomTranslationAdapter(Context context, String file, int primaryColor) {
        this.context = context;
        this.file = file;
        this.primaryColor = primaryColor;
        try {
            // Read once. If the assets folder cannot be listed, construction stops with
            // IllegalStateException.
            files = context.getAssets().list(DataAccess.TRANSLATIONS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the marked file.
     */
    public String getFile() {
        return file;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the row view the list hands back when there is one. The layout's root is a
        // CheckedTextView, which the cast relies on.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        // A file such as en_English.txt shows as English.
        row.setText(files[position].substring(3, files[position].lastIndexOf('.')));
        // Compared by name with the marked file. The marked row also takes the primary colour, and
        // every other row is dark grey.
        boolean marked = files[position].equals(file);
        row.setChecked(marked);
        row.setTextColor(marked ? primaryColor : Color.DKGRAY);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws every row, so the old mark clears and the new one shows.
                file = files[position];
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
