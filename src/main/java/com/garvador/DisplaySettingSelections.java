/*
 * onCreate picks the item list, title and stored index from the type extra, shows them as a
 * single-choice list with that index checked, and on a tap commits the tapped position and closes.
 * Any type other than the two colour ones, including none, uses the reminder-hour list.
 */
package com.garvador;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks one value of a display setting, given as the "type" extra: ACTIONBAR_ID (in
 * button_color_list), THEME_COLOR (in theme_background_color_list) or DAILY_REMINDER_TIME (in
 * mReminderTime). The picked index is stored under that name in MY_PORTFOLIO_TITLES.
 */
public class DisplaySettingSelections extends AppCompatActivity {

    /** Indexed by the hour of the daily reminder; 0 turns it off. */
    static String[] mReminderTime = new String[24];
    static {
        mReminderTime[0] = "Off";
        // Hours 1 to 23 read "01:00" to "23:00", so the stored index equals the hour.
        for (int hour = 1; hour < mReminderTime.length; hour++) {
            mReminderTime[hour] = String.format("%02d:00", hour);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);

        final String type = getIntent().getStringExtra("type");
        // The reminder hours are the list unless a colour type replaces them below.
        String[] items = mReminderTime;
        int selected = 0;
        final SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
        if ("ACTIONBAR_ID".equals(type)) {
            setTitle(R.string.action_bar_color);
            items = getResources().getString(R.string.button_color_list).split(",");
            // The action bar colour defaults to index 1; the other types default to 0.
            selected = mySettings.getInt(type, 1);
        } else if ("THEME_COLOR".equals(type)) {
            setTitle(R.string.theme_background_color);
            items = getResources().getString(R.string.theme_background_color_list).split(",");
            selected = mySettings.getInt(type, 0);
        } else {
            setTitle(R.string.daily_reminder_time);
            selected = mySettings.getInt(type, 0);
        }

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
        listView.setItemChecked(selected, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, so the value is stored before the screen closes.
                mySettings.edit().putInt(type, position).commit();
                finish();
            }
        });
    }
}
