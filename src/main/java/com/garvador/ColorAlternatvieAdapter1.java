/*
 * Stripes list rows like ColorAlternatvieAdapter and also colours numeric text by sign: positive
 * values GREEN, negative RED, zero left unchanged. Each row's map supplies subTotal for text3,
 * balanceTotal for text6, and incomeChange, expenseChange and subTotalChange for text7, text8 and
 * text9. Percent signs are stripped before parsing, and text7 to text9 are only coloured when the
 * layout contains them.
 */
package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ColorAlternatvieAdapter1 extends SimpleAdapter {
SharedPreferences mySettings;
/**
 * Same list given to the parent, kept so getView can read raw values for the row at each position.
 */
List<Map<String, Object>> myData;
    public ColorAlternatvieAdapter1(Context context,
                                   List<Map<String, Object>> data,
                                   int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mySettings = context.getSharedPreferences( "MY_PORTFOLIO_TITLES", 0 );
        myData = data;
    }

    /**
     * Swapped for transparent and dark grey on the first getView that sees THEME_COLOR 1 or above
     * 3.
     */
    private int[] colors = new int[] { Color.WHITE, 0x1848ADFF };

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int colorPosition = position % colors.length;
        int themeColor = mySettings.getInt("THEME_COLOR", 0);
        if(themeColor == 1 || themeColor > 3) {
        	colors = new int[] { Color.TRANSPARENT, 0x99393939 };
        }
        view.setBackgroundColor(colors[colorPosition]);
        // Values are read from the row map rather than from the bound TextViews, so they are cast
        // to String before parsing.
        Map<String, Object> mapData = myData.get(position);
        String subTotal = (String) mapData.get("subTotal");
        String balanceTotal = (String) mapData.get("balanceTotal");
        String subTotalChange = (String) mapData.get("subTotalChange");
        // A value such as "-3.5%" becomes "-3.5", which parses as negative and colours text9 RED.
        if(null != subTotalChange) {
        	subTotalChange = subTotalChange.replace("%", "");
        }
        TextView text3 = (TextView)view.findViewById(R.id.text3);
        TextView text6 = (TextView)view.findViewById(R.id.text6);
        
        TextView text7 = (TextView)view.findViewById(R.id.text7);
        TextView text8 = (TextView)view.findViewById(R.id.text8);
        TextView text9 = (TextView)view.findViewById(R.id.text9);
		
        if(Util.convertStrToDouble(subTotal) > 0) {
        	text3.setTextColor(Constants.GREEN);
        }
        if(Util.convertStrToDouble(subTotal) < 0) {
        	text3.setTextColor(Constants.RED);
        }
        if(Util.convertStrToDouble(balanceTotal) > 0) {
        	text6.setTextColor(Constants.GREEN);
        }
        if(Util.convertStrToDouble(balanceTotal) < 0) {
        	text6.setTextColor(Constants.RED);
        }
        // text7, text8 and text9 may be absent from the row layout, so each is null-checked before
        // use.
        if(null != text7) {
        	String incomeChange = (String) mapData.get("incomeChange");
        	if(null != incomeChange) {
        		incomeChange = incomeChange.replace("%", "");
        	}
        	if(Util.convertStrToDouble(incomeChange) > 0) {
        		text7.setTextColor(Constants.GREEN);
            }
            if(Util.convertStrToDouble(incomeChange) < 0) {
            	text7.setTextColor(Constants.RED);
            }
        }
        if(null != text8) {
        	String expenseChange = (String) mapData.get("expenseChange");
        	if(null != expenseChange) {
        		expenseChange = expenseChange.replace("%", "");
        	}
        	if(Util.convertStrToDouble(expenseChange) > 0) {
        		text8.setTextColor(Constants.GREEN);
            }
            if(Util.convertStrToDouble(expenseChange) < 0) {
            	text8.setTextColor(Constants.RED);
            }
        }
        if(text9 != null) {
        	if(Util.convertStrToDouble(subTotalChange) > 0) {
        		text9.setTextColor(Constants.GREEN);
            }
            if(Util.convertStrToDouble(subTotalChange) < 0) {
            	text9.setTextColor(Constants.RED);
            }
        }
        return view;
    }
}
