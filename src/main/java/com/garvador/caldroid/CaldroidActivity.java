/*
 * Shows a CalendarView for the account named in the "account" extra. Picking a day opens
 * ExpenseAccountActivities with a where clause on that day's expensed times, plus an account
 * filter unless the account is "All", titled with the date in ExpenseManager.dateFormat.
 */
package com.garvador.caldroid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;

import java.util.Calendar;

/**
 * The month calendar of the home page's account (extra "account"; "All" is every account). Picking
 * a day lists that day's transactions of the account.
 */
public class CaldroidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        final String account = getIntent().getStringExtra("account");
        setTitle(getString(R.string.calendar) + ": " + account);
        CalendarView calendar = new CalendarView(this);
        setContentView(calendar);
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                // clear() removes the current time of day, so the set below yields local midnight
                // of the picked day.
                day.clear();
                // The CalendarView reports the month zero-based, the same convention Calendar.set
                // expects.
                day.set(year, month, dayOfMonth);
                long start = day.getTimeInMillis();
                // The end bound is the next midnight and is exclusive. Adding a calendar day
                // instead of 86400000 ms keeps a 23- or 25-hour daylight-saving day whole.
                day.add(Calendar.DATE, 1);
                String where = "expensed>=" + start + " and expensed<" + day.getTimeInMillis();
                // The account is placed inside "in (...)" as processStr returns it, ahead of the
                // date range.
                if (!"All".equals(account)) {
                    where = "account in (" + ExpenseUtil2.processStr(account) + ") and " + where;
                }
                Intent intent = new Intent(CaldroidActivity.this, ExpenseAccountActivities.class);
                intent.putExtra("account", account);
                intent.putExtra("whereClause", where);
                intent.putExtra("title", ExpenseUtil.covertDateLongToStr(start, ExpenseManager.dateFormat));
                startActivity(intent);
            }
        });
    }
}
