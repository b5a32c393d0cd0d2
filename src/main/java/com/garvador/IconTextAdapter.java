/*
 * Adapts two parallel arrays to a ListView: the label array sets the row count and item values,
 * and getView puts the icon at the same index as a left drawable on the platform's one-line text
 * row, reusing recycled rows.
 */
package com.garvador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows made of an icon followed by a label. Rows past the end of the icon array show the
 * label alone.
 */
public class IconTextAdapter extends BaseAdapter {
    private Context myApp;
    private int[] iconResIds;
    private String[] labels;

    public IconTextAdapter(Context context, int[] iconResIds, String[] labels) {
        this.myApp = context;
        this.iconResIds = iconResIds;
        this.labels = labels;
    }

    public int getCount() {
        return labels.length;
    }

    public Object getItem(int position) {
        return labels[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(myApp).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText(labels[position]);
        // A null or short icon array gives 0, which clears the drawable; setting it on every call
        // keeps a recycled row from showing another row's icon.
        int icon = iconResIds != null && position < iconResIds.length ? iconResIds[position] : 0;
        tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // 16 dp in pixels: at density 2.0 that is 32.
        tv.setCompoundDrawablePadding((int) (16 * myApp.getResources().getDisplayMetrics().density));
        return v;
    }
}
