/*
 * Builds a plain dialog whose only content is a list view. The builder uses the filter adapter
 * when one is set. Otherwise it falls back to one text row per item, and once an adapter is given
 * the items array is ignored.
 */
package com.ixmeno.wifi.gui.material.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A dialog with a title and a list: the adapter's rows, or the plain items when no adapter is set.
 */
public class MaterialFilterListDialog extends Dialog {

    /**
     * Private, so dialogs come only from the builder, which always passes a non-null adapter.
     */
    private MaterialFilterListDialog(Context context, String title, ListAdapter adapter) {
        super(context);
        setTitle(title);
        ListView oList = new ListView(context);
        oList.setAdapter(adapter);
        setContentView(oList);
    }

    public static class Builder {
        private final Context oContext;
        private final String sTitle;
        private final String[] aItems;
        private ListAdapter oAdapter;

        public Builder(Context context, String title, String[] items) {
            oContext = context;
            sTitle = title;
            aItems = items;
        }

        public Builder setAdapter(MaterialFilterAdapter adapter) {
            oAdapter = adapter;
            return this;
        }

        public MaterialFilterListDialog build() {
            // Example: with no adapter and items {"All", "Free"}, the dialog shows two plain rows.
            ListAdapter oRows = oAdapter != null ? oAdapter
                    : new ArrayAdapter<String>(oContext, android.R.layout.simple_list_item_1, aItems);
            return new MaterialFilterListDialog(oContext, sTitle, oRows);
        }
    }
}
