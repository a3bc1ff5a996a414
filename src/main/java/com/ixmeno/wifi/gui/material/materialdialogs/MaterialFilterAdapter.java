/*
 * Backs a single-choice list of labels whose checked row is held in nSelected rather than in the
 * ListView. Tapping a row moves the check, redraws the list, and then passes the position to the
 * listener, which may be null.
 */
package com.ixmeno.wifi.gui.material.materialdialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * The rows of the filter dialog: one label per row, the selected one checked. A tap reports the
 * row's position to the listener.
 */
public class MaterialFilterAdapter extends BaseAdapter {

    public interface ActionListener {
        void onClick(int position);
    }

    private final Context oContext;
    private final String[] aLabels;
    private int nSelected;
    private final ActionListener oListener;

    public MaterialFilterAdapter(Context context, String[] labels, int selected, ActionListener listener) {
        oContext = context;
        aLabels = labels;
        nSelected = selected;
        oListener = listener;
    }

    @Override
    public int getCount() {
        return aLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return aLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and the text, check and click listener are set again each time so a
        // reused row reports its new position.
        CheckedTextView oRow = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(oContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        oRow.setText(aLabels[position]);
        // An nSelected outside the array, such as -1, leaves every row unchecked.
        oRow.setChecked(position == nSelected);
        oRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nSelected = position;
                // The check is redrawn before the listener runs, so the old row clears even if the
                // listener closes the dialog.
                notifyDataSetChanged();
                if (oListener != null) {
                    oListener.onClick(position);
                }
            }
        });
        return oRow;
    }
}
