/*
 * Shows an account's income and expense totals month by month, split into swipeable tabs. The
 * first tab covers all dates, and each later tab covers one date range built from the begin and
 * end dates that ExpenseAccountSummary reads from the database. The activity builds the range list
 * and the pager. Each page fragment reads its position, builds a SQL where clause from the static
 * account and dateList, loads monthly rows through
 * ExpenseAccountActivities.retrieveMonthlyActivities, and attaches a bold total row. Tapping a
 * month opens ExpenseAccountActivities filtered to that month, and the account selector dialog
 * rewrites the shared static account and reloads the page. Because account, dateList and
 * mDbAdapter are static, every fragment page reads the same values, so an account change made on
 * one page also shapes pages built afterwards.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseAccountActivitiesMonthly extends AppCompatActivity {


    /**
     * One map per date-range tab, each holding "fromDate" and "toDate"; pager position p reads
     * entry p - 1 because position 0 is the "All" tab.
     */
    static ArrayList<HashMap<String,String>> dateList = new ArrayList<HashMap<String,String>>();
    static String excludeTransferFlag = "NO";
    /**
     * Set by the selector dialog: true when more than one account name is checked, false
     * otherwise.
     */
    static boolean isMultipleAccounts = false;
    private final static int ACCOUNT_ID = 0;
    private static ViewPager mPager;
    private static ExpenseDbAdapter mDbAdapter;
    private static MyAdapter mAdapter;
    /**
     * One page per date range plus the leading "All" page, so three ranges give four tabs;
     * getCount returns this value.
     */
    private static int NUM_ITEMS;
    /**
     * Shared by all fragments: a comma-joined list of names, "All" or empty; set from the
     * launching intent, from onActivityResult and from the selector dialog.
     */
    private static String account = "";
    private Context myApp = this;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExpenseUtil2.setThemeActionBarTabPage(this);
        setTitle(R.string.monthly_activities);

        // Kept static so the static nested fragment class can query the database through it.
        mDbAdapter = new ExpenseDbAdapter(this);

        setupPage();
    }

    private void setupPage() {
        setContentView(R.layout.fragment_pager_new);

        // The account filter comes from the launching intent's "account" extra.
        account = this.getIntent().getStringExtra("account");

        // The list is static and outlives earlier instances of this activity, so it is cleared
        // first; otherwise each launch would append the ranges again and add extra tabs.
        if (dateList != null)
            dateList.clear();

        HashMap<String, String> datesAry = new HashMap<>();

        // Fills datesAry with the begin and end dates; getYearList then appends the derived ranges
        // to dateList, and the reverse flips them before the tabs are built.
        ExpenseAccountSummary.retrieveBeginEndDate(mDbAdapter, datesAry);

        ExpenseAccountSummary.getYearList(datesAry, dateList);
        Collections.reverse(dateList);
        // Must be set before the adapter is attached, because the pager asks getCount for the page
        // count as soon as setAdapter runs.
        NUM_ITEMS = dateList.size() + 1;

        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        tabs = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from MyAdapter.getPageTitle: "All" first, then one "from - to" label per
        // range.
        tabs.setupWithViewPager(mPager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        appbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));

        // The up arrow arrives as android.R.id.home and is handled as a back press in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

            int currentItem = mPager.getCurrentItem();

            switch (item.getItemId()) {
                // Up navigation simply returns to the previous screen.
                case android.R.id.home:
                    onBackPressed();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }


        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String description = "";

        // Reads the account and description from the returned extras; a non-null "toAccount"
        // replaces the account, so after a transfer the target account is the one kept.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                account = bundle.getString("account");
                description = bundle.getString("description");
                if (bundle.getString("toAccount") != null) {
                    account = bundle.getString("toAccount");
                }
            }
        }

        // On success the activity finishes and starts a fresh copy of itself with the description
        // extra, so every page is rebuilt from the database instead of keeping stale totals.
        if (RESULT_OK == resultCode) {
            try {
                // finish comes before startActivity, so the current instance is replaced rather
                // than left below the new one on the back stack.
                this.finish();
                Bundle bundle = new Bundle();
                Intent intent = new Intent(this.myApp, ExpenseAccountActivitiesMonthly.class);
                bundle.putString("description", description);
                intent.putExtras(bundle);
                this.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Supplies the pages: position 0 is the all-dates page, and each later position is one date
     * range from dateList.
     */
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
            return ArrayListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "All";
            }
            // For example, position 2 reads dateList index 1 and shows its fromDate and toDate
            // joined by " - ", passed through Util.strUtil.
            return Util.strUtil(dateList.get(position - 1).get("fromDate")
                    + " - " + dateList.get(position - 1).get("toDate"));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed whenever the
            // adapter is notified, so pages are recreated rather than reused.
            return POSITION_NONE;
        }
    }

    /**
     * One pager page: mNum is its position, where 0 means all dates and n means the range at
     * dateList index n - 1.
     */
    public static class ArrayListFragment extends Fragment {
        int mNum;
        View view;
        /**
         * Rows keyed "date", "income", "expense" and "subTotal"; getMonthlyData refills this same
         * list in place, so the list adapter built over it sees the new rows after
         * notifyDataSetChanged.
         */
        List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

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
            // A fixed key and value are written before super runs, so the saved state bundle
            // always holds at least one entry.
            final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
            final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

            outState.putString(WORKAROUND_FOR_BUG_19917_KEY,
                    WORKAROUND_FOR_BUG_19917_VALUE);

            super.onSaveInstanceState(outState);
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page falls back to 1, which selects the first date range.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * The Fragment's UI is a list of monthly income and expense totals
         * with an account selector.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.expense_activities_monthly_fragment,
                    container, false);
            final ListView listview = (ListView) view
                    .findViewById(R.id.listview);

            // Fills myData and attaches the total row to the list before the adapter is set, so
            // the adapter wraps the list together with that header or footer.
            getMonthlyData(listview);
            final ColorAlternatvieAdapter mAdapter = new ColorAlternatvieAdapter(getActivity(), myData,
                    R.layout.expense_activities_monthly, new String[]{"date", "income", "expense", "subTotal"},
                    new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4});

            listview.setAdapter(mAdapter);
            listview.setNestedScrollingEnabled(true);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {

                    try {

                        @SuppressWarnings("unchecked")
                        Map<String, Object> data = (Map<String, Object>) parent.getItemAtPosition(position);
                        // The row's "date" is parsed as year and month; appending "-01" turns
                        // "yyyy-MM" into a full "yyyy-MM-dd" value for the parser.
                        String year_month = (String) data.get("date") + "-01";

                        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        Date beginDate = dtf.parse(year_month);
                        Calendar calBeginDate = Calendar.getInstance();
                        calBeginDate.setTime(beginDate);
                        // The window starts on ExpenseManager.firstDayOfMonth of the tapped month;
                        // with a value of 15, the period starts on the 15th.
                        calBeginDate.set(Calendar.DATE, ExpenseManager.firstDayOfMonth); // when set from first day of month
                        long startDate = calBeginDate.getTimeInMillis();

                        // The end is one day before the same start day of the next month, at
                        // 23:59:59.999; with a start day of 15, the period runs to the 14th of the
                        // following month.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(beginDate);
                        cal.add(Calendar.MONTH, 1);
                        cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth); // when set from first day of month
                        cal.add(Calendar.DATE, -1); //subtract a day
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        cal.set(Calendar.MILLISECOND, 999);

                        long endDate = cal.getTimeInMillis();
                        String where = "expensed>=" + startDate + " and expensed<" + endDate
                                + " and account in (" + ExpenseUtil2.processStr(account) + ")";
                        // "All" or an empty account means the query covers every name in
                        // ExpenseManager.myAccountNames instead of the current selection.
                        if ("All".equals(account) || "".equals(account))
                            where = "expensed>=" + startDate + " and expensed<" + endDate
                                    + " and account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";

                        String excludeTransfer = ExpenseUtil2.getValue(getActivity(), mDbAdapter, "excludeTransfer", "NO");
                        // Transfer rows are left out when the excludeTransfer setting is YES, and
                        // always when all accounts are shown.
                        if ("YES".equalsIgnoreCase(excludeTransfer)
                                || "All".equalsIgnoreCase(account) || "".equals(account))
                            where += " AND (category!='Account Transfer' AND subcategory!='Account Transfer')";

                        // The detail screen gets the finished where clause plus the account and a
                        // title made from the account and the month's first day.
                        Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        bundle.putString("whereClause", where);
                        bundle.putString("title", account + ": " + year_month);
                        intent.putExtras(bundle);

                        startActivity(intent);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Closes the shared database adapter once this page's rows have been loaded.
            mDbAdapter.close();
            final TextView mAccountDisplay = (TextView) view.findViewById(R.id.expenseAccount);
            mAccountDisplay.setText(account);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.accountLayout);

            // Comma-separated list of the user's account names, with "Personal Expense" as the
            // default; when the account is "All", the label shows the whole list.
            String myAccountNames = ExpenseUtil2.getValue(getActivity(), mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
            if ("All".equals(account))
                mAccountDisplay.setText(myAccountNames);

            layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The names are split when the label is tapped, and their order fixes the
                    // order of the dialog's checkboxes.
                    String[] accountArr = myAccountNames.split(",");
                    select(accountArr, mAccountDisplay, mAdapter, listview);
                }
            });
            return view;
        }

        /**
         * Builds the where clause from the shared account and this page's range, reloads myData,
         * and rebuilds the total row.
         */
        private void getMonthlyData(final ListView listview) {
                String where = "account in (" + ExpenseUtil2.processStr(account) + ")";
                if ("All".equals(account) || "".equals(account))
                    where = "account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";

                String excludeTransfer = ExpenseUtil2.getValue(getActivity(), mDbAdapter, "excludeTransfer", "NO");
                if ("YES".equalsIgnoreCase(excludeTransfer) || "All".equalsIgnoreCase(account) || "".equals(account))
                    where += " AND category!='Account Transfer' AND subcategory!='Account Transfer'";

                if (mNum > 0) {
                    // mNum - 1 skips the "All" page; the range's limits are converted by
                    // ExpenseUtil2 and compared with expensed, inclusive at both ends.
                    HashMap<String, String> tempMap = dateList.get(mNum - 1);
                    String fromDate = tempMap.get("fromDate");
                    String toDate = tempMap.get("toDate");

                    String subWhere = "expensed>=" + ExpenseUtil2.getStartDate(fromDate);
                    subWhere += " AND expensed<=" + ExpenseUtil2.getEndDate(toDate);

                    where += " AND " + subWhere;
                }
                // Cleared in place rather than replaced, so the list adapter keeps pointing at the
                // same list.
                myData.clear();

                // Rows arrive newest first; range pages flip them to oldest first, while the "All"
                // page keeps newest first.
                ExpenseAccountActivities.retrieveMonthlyActivities(mDbAdapter, where, myData, "expensed DESC");

                if (mNum > 0) {
                    Collections.reverse(myData); // reverse for each range of month view
                }

                getTotal(listview, myData, mNum);

        }

        /**
         * Sums every row's income and expense into a bold total row and attaches it to the list,
         * replacing any earlier total row.
         */
        private void getTotal(ListView listview, List<Map<String, Object>> myData, int item) {
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expense_activities_monthly, null);
            TextView dateName = (TextView) convertView.findViewById(R.id.text1);

            TextView income = (TextView) convertView.findViewById(R.id.text2);
            TextView expense = (TextView) convertView.findViewById(R.id.text3);
            TextView balance = (TextView) convertView.findViewById(R.id.text4);

            dateName.setTypeface(null, Typeface.BOLD);
            income.setTypeface(null, Typeface.BOLD);
            expense.setTypeface(null, Typeface.BOLD);
            balance.setTypeface(null, Typeface.BOLD);

            double totalDebit = 0;
            double totalCredit = 0;

            for (int index = 0; index < myData.size(); index++) {
                Map<String, Object> data = (Map<String, Object>) myData.get(index);
                //get data
                String String_INCOME = (String) data.get("income");
                String String_EXPENSE = (String) data.get("expense");

                double debit = Util.convertStrToDouble(String_INCOME);
                double credit = Util.convertStrToDouble(String_EXPENSE);
                // The names are swapped: totalCredit collects income and totalDebit collects
                // expense, so the balance is income minus expense. For example, income 500 and
                // expense 320 show a balance of 180 in green.
                totalCredit += debit;
                totalDebit += credit;
            }

            dateName.setText(R.string.total);
            expense.setText(ExpenseUtil.convertToCurrencyWithMinus(totalDebit));
            income.setText(ExpenseUtil.convertToCurrencyWithMinus(totalCredit));
            double b = totalCredit - totalDebit;
            balance.setText(ExpenseUtil.convertToCurrencyWithMinus(b));

            if (b > 0)
                balance.setTextColor(Constants.GREEN);

            // A zero balance keeps the layout's default text color.
            if (b < 0)
                balance.setTextColor(Constants.RED);

            int themeColor = getActivity().getSharedPreferences(
                    "MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).getInt(
                    "THEME_COLOR", 0);

            // Theme values 1 and above 3 get a dark gray background; 0, 2 and 3 get a light gray
            // one.
            if (themeColor == 1 || themeColor > 3)
                convertView.setBackgroundColor(0xFF393939);
            else
                convertView.setBackgroundColor(0xFFF0F0F0);
            // The tag lets a later call find this row and remove it before adding a new one, so
            // reloading does not stack total rows.
            convertView.setTag("header");

            // The "All" page shows its total as a header at the top, while range pages show it as
            // a footer at the bottom.
            if (item == 0) {
                if (listview.getHeaderViewsCount() > 0) {
                    View view1 = listview.findViewWithTag("header");
                    if (view1 != null)
                        listview.removeHeaderView(view1);
                }
                listview.addHeaderView(convertView);
            } else {
                if (listview.getFooterViewsCount() > 0) {
                    View view1 = listview.findViewWithTag("header");
                    if (view1 != null)
                        listview.removeFooterView(view1);
                }
                listview.addFooterView(convertView);
            }
        }

        /**
         * Opens a multi-choice dialog of account names; the choice rewrites the shared account and
         * reloads this page's data.
         */
        private void select(final String[] names, final TextView tv, final ColorAlternatvieAdapter mAdapter, final ListView listview) {
            // Shared by the checkbox listener and the OK handler, so the OK handler reads the
            // final state of every box.
            final boolean[] checkedItems = new boolean[names.length];

            String selectedItems = tv.getText().toString();

            // Names already shown in the label start checked; a label entry that is not in names
            // gives -1 from indexOf and is skipped.
            if (selectedItems != null && !"".equals(selectedItems)) {
                List<String> wordList = new ArrayList<String>(Arrays.asList(names));
                String[] split = selectedItems.split(",");

                for (int i = 0; i < split.length; i++) {
                    int indexOf = wordList.indexOf(split[i]);

                    if (indexOf < checkedItems.length && indexOf != -1)
                        checkedItems[indexOf] = true;
                }
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.please_select)
                    .setMultiChoiceItems(names, checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;
                                }
                            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Joins the checked names in dialog order with commas, with no leading
                            // comma; checking nothing leaves an empty string.
                            String selected = "";
                            for (int i = 0; i < checkedItems.length; i++) {
                                if (checkedItems[i]) {
                                    if ("".equals(selected)) {
                                        selected = names[i];
                                    } else {
                                        selected += "," + names[i];
                                    }
                                }
                            }
                            tv.setText(selected);
                            account = selected;
                            // When every name is checked, the account becomes "All"; for example,
                            // with three names all checked, the split length is 3.
                            if (selected != null
                                    && selected.split(",").length == names.length)
                                account = "All";

                            if (selected != null
                                    && selected.split(",").length > 1)
                                isMultipleAccounts = true;
                            else
                                isMultipleAccounts = false;

                            // The same myData list was refilled, so notifying the adapter is
                            // enough to redraw the rows.
                            getMonthlyData(listview);
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel leaves the label, the account and the loaded data as they were.
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    })
                    .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The displayed text lists every name and account becomes "All" before
                            // getMonthlyData runs.
                            if (names.length > 0) {
                                tv.setText(Util.arrayToString(names, ","));
                                account = "All";
                            }

                            // With an empty names array, the label and account keep their values,
                            // but the data is still reloaded.
                            getMonthlyData(listview);
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .show();
        }

    }
}
