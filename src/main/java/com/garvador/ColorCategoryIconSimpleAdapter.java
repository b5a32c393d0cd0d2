/*
 * Extends SimpleAdapter: the parent binds the row texts, then getView adds a coloured circle. The
 * circle holds a category icon when CATEGORY_ICON maps the row's category to a drawable, and its
 * first letter otherwise. The icon map is read once in the constructor; the theme is read again
 * for every row.
 */
package com.garvador;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds rows like a SimpleAdapter and starts each row with its category's icon, or the first
 * letter of its name, on a circle in the row's colour. The category is the part of "name" before
 * ':' and its icon comes from the CATEGORY_ICON setting.
 */
public class ColorCategoryIconSimpleAdapter extends SimpleAdapter {
    private Context myApp;
    /**
     * Kept to read each row's "name" by position in getView.
     */
    private List<? extends Map<String, ?>> myData;
    private HashMap<String, String> iconMap;
    SharedPreferences mySettings;

    public ColorCategoryIconSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                          int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        myApp = context;
        myData = data;
        mySettings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        // Built once here, so icon changes made while the adapter lives do not show until a new
        // adapter is made.
        iconMap = ExpenseUtil2.strToMap(ExpenseUtil2.getValue(context, new ExpenseDbAdapter(context), "CATEGORY_ICON", ""));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int themeColor = mySettings.getInt("THEME_COLOR", 0);
        // Theme 1 and themes above 3 are dark.
        view.setBackgroundColor(themeColor == 1 || themeColor > 3 ? Color.TRANSPARENT : Color.WHITE);

        // "Food:Lunch" gives "Food"; a name without ':' is used whole, and an empty name gives "".
        String group = Util.strUtil(myData.get(position).get("name")).split(":")[0];
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        // The colour cycles by position, so rows that are colors.length apart share a colour.
        oval.getPaint().setColor(Constants.colors[position % Constants.colors.length]);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView letter = (TextView) view.findViewById(R.id.letter);
        // getIdentifier returns 0 when no drawable has that name, which falls back to the letter.
        int iconId = iconMap.get(group) == null ? 0
                : myApp.getResources().getIdentifier(iconMap.get(group), "drawable", myApp.getPackageName());
        if (iconId != 0) {
            icon.setImageResource(iconId);
            icon.setColorFilter(Color.WHITE);
            icon.setBackground(oval);
        } else {
            letter.setText(group.length() > 0 ? group.substring(0, 1) : "");
            letter.setBackground(oval);
        }
        // Both visibilities are set on every call because rows are reused through convertView; a
        // reused row must not keep the other state.
        icon.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
        letter.setVisibility(iconId != 0 ? View.GONE : View.VISIBLE);
        return view;
    }
}
