/*
 * Shows the user's repeating loan expenses as tabbed pages: a first "All" tab followed by one
 * amortization schedule per loan. onCreate opens the database adapter, and setupPage loads the
 * rows whose property3 starts with "loan", sorts them by date into the static myData list and
 * sizes the pager from it. Static fields shared with the nested adapter and fragment carry myData,
 * NUM_ITEMS and the database adapter, so setupPage must run before any page is built. Menu actions
 * open the loan editor or the account activity list for the current page. A successful editor
 * result finishes this activity and relaunches it on the edited loan. fillScheduleData turns
 * principal, annual rate, payment, count and frequency into dated schedule rows.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseRepeatingLoan extends AppCompatActivity {
    /**
     * These ids are both menu item ids and request codes for startActivityForResult, so
     * onActivityResult receives the same values.
     */
    private static final int EDIT_ID = 0;
    private static final int ACTIVITY_ID = 1;
    private static final int ADD_ID = 2;

    /**
     * Static so the static nested MyAdapter and ArrayListFragment can read them; they hold
     * whatever the most recent setupPage call loaded.
     */
    private static ExpenseDbAdapter mDbAdapter;
    private static ArrayList<String> accountNameList = new ArrayList<>();
    private Context myApp = this;
    private static MyAdapter mAdapter;
    private static ViewPager mPager;
    /**
     * Page count: one page per loan plus the All page, or zero when there are no loans.
     */
    private static int NUM_ITEMS;
    private static List<Map<String, String>> myData;
    private TabLayout tabs;

    /**
     * Updated from editor results in onActivityResult and passed to the add screen; it stays empty
     * until a result with extras arrives.
     */
    private String account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExpenseUtil2.setThemeActionBarTabPage(this);
        setTitle(R.string.loan);

        mDbAdapter = new ExpenseDbAdapter(this);

        setupPage();
    }

    private void setupPage() {
        // Runs before the loans are read, so the read below sees the database as this call leaves
        // it.
        ExpenseUtil.checkRepeatingPayment(this, mDbAdapter);
        ArrayList<Map<String, String>> data = new ArrayList<>();
        myData = new ArrayList<>();
        // Selects rows whose property3 begins with "loan". The same property3 also carries
        // comma-separated loan fields that ArrayListFragment reads: principal at index 1 and rate
        // at index 2.
        ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, "property3 LIKE 'loan%'",
                null, data);
        ExpenseUtil2.sortListByDate(data, myData, 0);

        setContentView(R.layout.fragment_pager_new);

        // For example, 3 loans give 4 pages: page 0 is All and pages 1 to 3 are the loans. A
        // loan's myData index is its page minus one.
        if (myData.size() > 0)
            NUM_ITEMS = myData.size() + 1;
        else
            NUM_ITEMS = 0;

        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // A relaunch from onActivityResult passes the edited loan's description. A match at myData
        // index 2 opens page 3; a missing or unmatched description leaves page 0.
        String description = this.getIntent().getStringExtra("description");
        int index = 0;
        if (description != null && !"".equals(description)) {
            for (int i = 0; i < myData.size(); i++) {
                if (description.equals(myData.get(i).get("description"))) {
                    index = i + 1;
                    break;
                }
            }
        }
        mPager.setCurrentItem(index);

        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);
        // With no loans, NUM_ITEMS is 0 and the tab strip is hidden, since there is nothing to
        // select.
        if (myData.size() == 0)
            tabs.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        AppBarLayout mAppBarLayout = findViewById(R.id.appbar);
        mAppBarLayout.setBackgroundColor(ExpenseUtil2.getAccentColor(this));

        // The action bar is non-null here because the toolbar was installed as the support action
        // bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String sqlEscape(String value) {
        // A null value passes through unchanged, and the string concatenation at the call sites
        // then writes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Items appear in the order they are added, and each one is always shown as an action.
        menu.add(0, ADD_ID, 0, R.string.add).setIcon(R.drawable.cat_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, EDIT_ID, 0, R.string.edit).setIcon(R.drawable.ic_action_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, ACTIVITY_ID, 0, R.string.view_account_activities)
                .setIcon(R.drawable.ic_action_view_as_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Converts the current page to a myData index. Page 0 (All) and page 1 both map to index 0
        // because negatives are clamped.
        int index = mPager.getCurrentItem() - 1;
        if (index < 0)
            index = 0;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case ADD_ID:
                Intent intent2 = new Intent();
                Bundle bundle2 = new Bundle();
                // Passes the account received from the last editor result, or an empty string
                // before any result.
                bundle2.putString("account", account);
                intent2.putExtras(bundle2);
                intent2.setClass(myApp, ExpenseRepeatingLoanTransaction.class);
                startActivityForResult(intent2, ADD_ID);
                break;

            case EDIT_ID:
                // With no loans, there is nothing to edit, so the event is consumed and nothing
                // happens.
                if (myData == null || myData.size() == 0)
                    return true;
                {
                    // On the All page, this edits the first loan, because index was clamped to 0.
                    Map<String, String> data = myData.get(index);

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(myApp, ExpenseRepeatingLoanTransaction.class);
                    bundle.putString("account", data.get("account"));
                    bundle.putString("rowId", data.get("rowId"));
                    bundle.putString("category", data.get("category"));
                    bundle.putString("fromWhere", "Edit");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, EDIT_ID);
                }
                break;

            case ACTIVITY_ID:
                if (myData == null || myData.size() == 0)
                    return true;
                // Copies the map so that writing "All" into the account entry below does not
                // change the entry held in myData.
                Map<String, String> data = new HashMap<>(myData.get(index));
                // The clause matches activity rows in the loan's account whose description is
                // "Repeating:" followed by the loan's description.
                String description = "Repeating:" + data.get("description");
                String whereClause = "account='" + sqlEscape(data.get("account")) + "' and description='"
                        + sqlEscape(description) + "'";

                // On the All page, the clause drops the account filter and ORs every loan's
                // description. For example, loans Car and House give description='Repeating:Car'
                // or description='Repeating:House'.
                if (mPager.getCurrentItem() == 0) {
                    data.put("account", "All");
                    description = this.getString(R.string.loan);
                    for (int i = 0; i < myData.size(); i++) {
                        String loanDescription = "Repeating:" + myData.get(i).get("description");
                        if (i == 0)
                            whereClause = "description='" + sqlEscape(loanDescription) + "'";
                        else
                            whereClause = whereClause + " or description='" + sqlEscape(loanDescription)
                                    + "'";
                    }
                }

                Bundle bundle = new Bundle();
                Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
                bundle.putString("title", description);
                bundle.putString("account", data.get("account"));
                bundle.putString("whereClause", whereClause);
                intent.putExtras(bundle);
                // Started without a request code, so returning from the activity list does not
                // trigger the relaunch in onActivityResult.
                startActivity(intent);

                break;
        }

        // Handled items also reach super, and its result is returned instead of true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Stays empty when no extras come back. bundle.getString can still set it to null when the
        // key is absent.
        String description = "";
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                description = bundle.getString("description");
                // The account is updated even when the result is not OK, and toAccount overrides
                // it when present.
                account = bundle.getString("account");
                if (bundle.getString("toAccount") != null)
                    account = bundle.getString("toAccount");
            }
        }

        // On success, replaces this activity with a new instance. Its setupPage rereads the loans
        // and opens the page of the returned description.
        if (RESULT_OK == resultCode) {
            try {
                finish();
                Intent intent2 = new Intent(myApp, ExpenseRepeatingLoan.class);
                bundle = new Bundle();
                bundle.putString("description", description);
                intent2.putExtras(bundle);
                startActivity(intent2);
            } catch (Exception e) {
                // Any failure while relaunching is only printed, and this activity stays finished.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the All fragment when loans exist. With no loans the count is 0, so no
            // page is requested.
            if (myData.size() > 0 && position == 0)
                return ExpenseRepeatingLoanAllFragment.newInstance(position);

            return ArrayListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (myData == null || myData.size() == 0)
                return "";
            if (myData.size() > 0 && position == 0)
                return "All";
            // Page n shows loan n-1. For example, page 1 is titled with myData[0]'s description.
            return myData.get(position - 1).get("description");
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every page has changed, so pages are
            // recreated rather than reused when the data set changes.
            return POSITION_NONE;
        }

    }

    @SuppressWarnings("deprecation")
    public static class ArrayListFragment extends Fragment {
        View view;
        int mNum;

        /**
         * Create a new instance of ArrayListFragment, providing "num" as an
         * argument.
         */
        static ArrayListFragment newInstance(int num) {
            ArrayListFragment f = new ArrayListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                    "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, it falls back to position 1, the first loan.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 @SuppressWarnings("UnusedParameters") Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.amortization_list_loan, container, false);

            // Needs myData to hold at least mNum entries, otherwise get throws.
            Map<?, ?> data = myData.get(mNum - 1);
            String principalStr = "0", interestRateStr = "0";
            String firstDateLongStr, numberOfPaymentStr, frequencyStr, paymentStr;

            // Example: a property3 of "loan,10000,5" gives principal "10000" and rate "5". Missing
            // fields keep "0".
            String loanInfo = (String) data.get("property3");
            if (loanInfo != null) {
                String[] tmpStr = loanInfo.split(",");
                if (tmpStr.length > 1)
                    principalStr = tmpStr[1];
                if (tmpStr.length > 2)
                    interestRateStr = tmpStr[2];
            }

            paymentStr = (String) data.get("amount");
            frequencyStr = (String) data.get("frequencyValue");
            numberOfPaymentStr = (String) data.get("numberOfPayment");
            int number = Util.convertStrToInt(numberOfPaymentStr);

            firstDateLongStr = (String) data.get("firstExpenseDateLong");

            ListView lv = view.findViewById(R.id.listview);
            double principal = Util.convertStrToDouble(principalStr);
            double interestRate = Util.convertStrToDouble(interestRateStr);
            double payment = Util.convertStrToDouble(paymentStr);

            Calendar calendar = Calendar.getInstance();
            // Long.valueOf throws NumberFormatException if firstExpenseDateLong is missing or not
            // a number, and that aborts the page view.
            long firstTransDate = Long.valueOf(firstDateLongStr);
            calendar.setTimeInMillis(firstTransDate);

            final List<Map<String, Object>> myListData = fillScheduleData(principal,
                    interestRate, payment, number, frequencyStr, firstTransDate);

            LayoutInflater inflater2 = LayoutInflater.from(getActivity());
            View footerView = inflater2.inflate(R.layout.amortization_list_row, null, false);
            // The footer is added only once per ListView and only when the schedule has rows.
            if (lv.getFooterViewsCount() == 0 && myListData != null && myListData.size() > 0)
                lv.addFooterView(footerView);

            SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            int tmp = settings.getInt("THEME_COLOR", 0);
            // A THEME_COLOR of 1 or above 3 gives the footer a translucent dark background; other
            // values keep the inflated background.
            if (tmp == 1 || tmp > 3)
                footerView.setBackgroundColor(0x99222222);

            TextView tv1 = footerView.findViewById(R.id.text1);
            TextView tv2 = footerView.findViewById(R.id.text2);
            TextView tv3 = footerView.findViewById(R.id.text3);
            TextView tv4 = footerView.findViewById(R.id.text4);
            TextView tv5 = footerView.findViewById(R.id.text5);

            tv1.setText(R.string.total);
            // Totals use the nominal payment times the count, not the schedule rows, which may cap
            // the last payment or stop early. Payment 500 over 24 payments on principal 10000
            // shows 12000, interest 2000, principal 10000 and balance 0.
            tv2.setText(Util.toCurrency(payment * number));
            tv3.setText(Util.toCurrency((payment * number) - principal));
            tv4.setText(Util.toCurrency(principal));
            tv5.setText(Util.toCurrency(0.0));

            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            tv2.setTypeface(Typeface.DEFAULT_BOLD);
            tv3.setTypeface(Typeface.DEFAULT_BOLD);
            tv4.setTypeface(Typeface.DEFAULT_BOLD);
            tv5.setTypeface(Typeface.DEFAULT_BOLD);

            // The columns show, in order, the payment date, payment, interest, principal and
            // remaining balance for each row.
            ColorAlternatvieAdapter listAdapter = new ColorAlternatvieAdapter(
                    getActivity(), myListData,
                    R.layout.amortization_list_row, new String[] {
                    "no", "amount", "interest", "principal", "balance" },
                    new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 });
            lv.setAdapter(listAdapter);

            lv.setAdapter(listAdapter);

            lv.setNestedScrollingEnabled(true);

            // Tapping a schedule row opens the recorded transaction of this loan on that row's
            // date, if one exists.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        @SuppressWarnings("UnusedParameters") AdapterView<?> parent, View viewClick, int position,
                        @SuppressWarnings("UnusedParameters") long id) {
                    try {
                        // The footer sits at position myListData.size(), so this check ignores
                        // taps on it.
                        if (myListData == null || position >= myListData.size())
                            return;

                        Map<?, ?> row = myListData.get(position);
                        // "no" holds the date formatted with ExpenseManager.dateFormat in
                        // fillScheduleData, so it is parsed back with the same format.
                        String dateStr = (String) row.get("no");
                        Calendar calendar = Calendar.getInstance();
                        if (dateStr != null)
                            calendar.setTimeInMillis(ExpenseUtil.covertDateStrTolong(
                                    dateStr, ExpenseManager.dateFormat, Locale.US));

                        long dateMinLong = Util.getStartOfDayLong(calendar);
                        long dateMaxLong = Util.getEndOfDayLong(calendar);

                        String description = (String) data.get("description");

                        String whereClause = "account='" + sqlEscape((String) data.get("account"))
                                + "' and description='" + sqlEscape("Repeating:" + description) + "' ";

                        // The window excludes its start and includes its end, covering the single
                        // day of the tapped row.
                        whereClause += " and expensed>" + dateMinLong + " and expensed<=" + dateMaxLong;
                        List<Map<String, Object>> data3 = new ArrayList<>();

                        ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, whereClause, data3, false, null);

                        // With no recorded transaction on that date, the tap does nothing.
                        if (data3.size() == 0)
                            return;

                        // When several transactions match, only the first returned one is opened
                        // for editing.
                        Map<?, ?> data4 = data3.get(0);
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(getActivity(),
                                ExpenseNewTransaction.class);
                        bundle.putLong("rowId", Long.valueOf((String)data4.get("rowId")));
                        bundle.putString("date", (String)data4.get("date"));
                        bundle.putString("category", (String)data4.get("category"));
                        bundle.putString("account", (String)data4.get("account"));
                        bundle.putString("amount", (String)data4.get("amount"));
                        bundle.putString("description", (String)data4.get("description"));
                        bundle.putString("paymentMethod", (String)data4.get("paymentMethod"));
                        bundle.putString("referenceNumber", (String)data4.get("referenceNumber"));
                        bundle.putString("property", (String)data4.get("property"));
                        bundle.putString("status", (String)data4.get("status"));
                        bundle.putString("property2", (String)data4.get("property2"));
                        bundle.putString("tag", (String)data4.get("tag"));
                        bundle.putString("fromWhere", "EditActivity");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            return view;
        }

    }

    /**
     * Returns one map per payment with the keys no, amount, interest, principal and balance, each
     * formatted as a string. An unrecognized frequency keeps the annual rate per period and never
     * advances the date.
     */
    public static List<Map<String, Object>> fillScheduleData(double loanAmount, double rate,
                                                             double amount, int number, String frequency, long baseDate) {
        Calendar expiredCalendar = Calendar.getInstance();
        expiredCalendar.setTimeInMillis(Long.valueOf(baseDate));
        // Converts the percentage to a fraction, so 6 becomes 0.06.
        double interestRate = rate / 100;
        double principal, balance = loanAmount, interest;

        // Convert the annual rate into the rate per payment period.
        if ("1d".equalsIgnoreCase(frequency)) {
            // Compounds the monthly rate r over 12/m months: the period rate is (1+r)^(12/m) - 1,
            // and the *m/m cancels out. At 6% yearly, "1m" gives 0.005 and "12m" gives 1.005^12 -
            // 1, about 0.0617.
            double r = interestRate / 12;
            double m = 365;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("7d".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 52;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("14d".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 26;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("1/2m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 24;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("28d".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 13;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("1m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 12;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("2m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 6;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("3m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 4;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("6m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 2;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        if ("12m".equalsIgnoreCase(frequency)) {
            double r = interestRate / 12;
            double m = 1;
            interestRate = (((Math.pow(r + 1, 12 / m)) - 1) * m) / m;
        }

        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        // Gives at most number rows. A number of zero or less returns an empty list.
        for (int j = 1; j <= number; j++) {
            map = new HashMap<>();
            // payment date
            String d = ExpenseUtil.covertDateLongToStr(expiredCalendar.getTimeInMillis(), ExpenseManager.dateFormat);
            map.put("no", "" + d);
            // the payment never exceeds what is still owed
            double totalAmount = ((1 + interestRate) * balance);
            if (amount > totalAmount)
                amount = totalAmount;

            map.put("amount", Util.toCurrency(amount));
            // interest
            interest = ((interestRate) * balance);
            map.put("interest", Util.toCurrency(interest));
            // principal
            principal = (amount - interest);
            map.put("principal", Util.toCurrency(principal));
            balance -= principal;
            // The last payment shows a zero balance even if some remains, and an overpaid negative
            // balance also shows as zero.
            if (j == number || balance <= 0)
                balance = 0;

            map.put("balance", Util.toCurrency(balance));
            list.add(map);

            // Stops once the balance rounds to zero, meaning below 0.5.
            if (Math.round(balance) <= 0)
                break;

            // The date advances only after the row is recorded, so the first row uses baseDate
            // itself.
            if ("1d".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.DAY_OF_YEAR, 1);
            if ("7d".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.DAY_OF_YEAR, 7);
            if ("14d".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.DAY_OF_YEAR, 14);
            if ("28d".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.DAY_OF_YEAR, 28);
            // Semi-monthly: from the 1st, move to the 16th; from any other day, move to the 1st of
            // next month. Jan 1 goes to Jan 16 and then Feb 1, while Jan 10 goes straight to Feb
            // 1.
            if ("1/2m".equalsIgnoreCase(frequency)) {
                if (expiredCalendar.get(Calendar.DAY_OF_MONTH) == 1)
                    expiredCalendar.add(Calendar.DAY_OF_YEAR, 15);
                else {
                    expiredCalendar.add(Calendar.MONTH, 1);
                    expiredCalendar.set(Calendar.DAY_OF_MONTH, 1);
                }
            }
            // Calendar month addition clamps the day. Jan 31 plus one month gives the end of
            // February, and later months keep that clamped day.
            if ("1m".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.MONTH, 1);
            if ("2m".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.MONTH, 2);
            if ("3m".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.MONTH, 3);
            if ("6m".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.MONTH, 6);
            if ("12m".equalsIgnoreCase(frequency))
                expiredCalendar.add(Calendar.MONTH, 12);
        }

        return list;
    }
}
