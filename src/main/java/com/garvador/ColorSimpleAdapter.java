/*
 * Builds each row through SimpleAdapter's own binding, then gives the view bound to the first
 * target id a round coloured dot on its left, taken from Constants.colors by row position.
 */
package com.garvador;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows start with a dot in the palette colour of their position.
 */
public class ColorSimpleAdapter extends SimpleAdapter {
    private int[] mTo;

    public ColorSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to) {
        super(context, data, resource, from, to);
        // Only the first target id is used later, to find the view that gets the dot; the caller's
        // array is held by reference here.
        mTo = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v.findViewById(mTo[0]);
        if (tv != null) {
            // The dot is 12 dp in pixels and serves both as its side and as the gap to the text;
            // at density 2.0 that is 24 px.
            int size = (int) (12 * tv.getResources().getDisplayMetrics().density);
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            // Position modulo palette length wraps the colours: with 20 entries, row 20 reuses the
            // colour of row 0.
            oval.getPaint().setColor(Constants.colors[position % Constants.colors.length]);
            oval.setBounds(0, 0, size, size);
            tv.setCompoundDrawables(oval, null, null, null);
            tv.setCompoundDrawablePadding(size);
        }
        return v;
    }
}
