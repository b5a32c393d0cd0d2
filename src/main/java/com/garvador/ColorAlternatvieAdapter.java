/*
 * Extends SimpleAdapter to stripe list rows: each row view from the parent gets a background
 * colour picked by position parity. When the THEME_COLOR preference is 1 or above 3, the palette
 * switches to transparent and dark grey.
 */
package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ColorAlternatvieAdapter extends SimpleAdapter {
SharedPreferences mySettings;
    public ColorAlternatvieAdapter(Context context,
                                   List<Map<String, Object>> data,
                                   int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mySettings = context.getSharedPreferences( "MY_PORTFOLIO_TITLES", 0 );
    }

    /**
     * Accepts String-valued row maps; the trailing String parameter only selects this overload.
     */
    public ColorAlternatvieAdapter(Context context,
            List<Map<String, String>>  data,
			 int resource, String[] from, int[] to, String s) {
		super(context, data, resource, from, to);
		mySettings = context.getSharedPreferences( "MY_PORTFOLIO_TITLES", 0 );
	}
    
    
    /**
     * Replaced on the first getView call that sees the dark-theme setting, and stays replaced for
     * this adapter.
     */
    private int[] colors = new int[] { Color.WHITE, 0x1848ADFF };

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Both palettes have two entries, so position 5 gives 5 % 2 = 1, the second colour.
        int colorPosition = position % colors.length;
        int themeColor = mySettings.getInt("THEME_COLOR", 0);
        if(themeColor == 1 || themeColor > 3) {
        	colors = new int[] { Color.TRANSPARENT, 0x99393939 };
        }
        view.setBackgroundColor(colors[colorPosition]);
        return view;
    }
}
