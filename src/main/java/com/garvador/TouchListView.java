package com.garvador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the split editor. Rows are reordered with the editor's own sort button, so it
 * behaves as a plain ListView.
 */
public class TouchListView extends ListView {

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
