/*
 * Shows every repeating transaction whose property3 starts with "loan" in a list, with loan, paid
 * and balance totals underneath, and lets the user open, copy, amortize, list the transactions of,
 * delete or stop a loan, or add it to a calendar. The fragment's views exist only after
 * onCreateView, and onActivityCreated then creates the database adapter and calls createList.
 * createList fills myData, which the context-menu handlers index by list position, so the menu
 * always acts on the rows loaded by the last createList call. Delete and stop go through a
 * confirmation dialog whose handlers change expense_repeating and expense_report and then restart
 * the ExpenseRepeatingLoan screen.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseRepeatingLoanAllFragment extends Fragment {
    /**
     * Created in onActivityCreated; every database step in this fragment goes through it.
     */
    private ExpenseDbAdapter mDbAdapter;
    /**
     * Sorted rows shown in the list; context-menu handlers read the entry at the menu's adapter
     * position.
     */
    private List<Map<String, String>> myData;
    private static final int ACTIVITY_REPEATING = 0;
    /**
     * Overwritten by the delete menu item with the selected row's account, single quotes doubled,
     * before the delete dialog handlers read it.
     */
    private String account = "Personal Expense";
    View view;
    int mNum;
    ColorAlternatvieAdapter mAdapter;

    /** Create a new instance of this fragment, providing "num" as an argument. */
    static ExpenseRepeatingLoanAllFragment newInstance(int num) {
        // Factory that passes num through the arguments bundle, so the value is restored with the
        // fragment when the system recreates it.
        ExpenseRepeatingLoanAllFragment f = new ExpenseRepeatingLoanAllFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes one fixed entry, so the saved bundle is never empty, before the superclass adds
        // its own state.
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    /** When creating, retrieve this instance's number from its arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1 when the fragment was created without arguments.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    /** Inflates the loan list layout. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because createList looks up the list and total views in
        // it after this method returns.
        view = inflater.inflate(R.layout.expense_repeating_loan_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter needs the activity as context, so it is built here and not in onCreate.
        mDbAdapter = new ExpenseDbAdapter(getActivity());
        this.createList();
    }

    private void createList() {
        // Runs before the loan rows are read, so the list below reflects whatever this call
        // changes in the database.
        ExpenseUtil.checkRepeatingPayment(getActivity(), mDbAdapter);

        ListView lv = view.findViewById(android.R.id.list);
        lv.setItemsCanFocus(true);

        List<Map<String, String>> postData = new ArrayList<Map<String, String>>();
        this.myData = new ArrayList<Map<String, String>>();
        // Selects only repeating rows whose property3 begins with "loan".
        String whereClause = "property3 LIKE 'loan%'";
        String selectedCategory = null;
        // Fills postData with one map per loan; a null category applies no category filter.
        ExpenseUtil.retrieveRepeatingExpense(getActivity(), mDbAdapter, whereClause, selectedCategory, postData);

        int sortBy = 0;
        // Sorts postData by date into myData with sort mode 0; only myData is used after this.
        ExpenseUtil2.sortListByDate(postData, this.myData, sortBy);

        // The ten keys bind in order to text1..text10 of the row layout, so adding a field means
        // extending both arrays at the same position.
        mAdapter = new ColorAlternatvieAdapter(getActivity(), myData, R.layout.expense_repeating_loan_row,
                new String[] { "description", "frequency", "expenseAmount", "incomeAmount", "property",
                        "paidCycleText", "category", "nextPaymentDateStr", "totalPaidBalance", "account"},
                new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7,
                        R.id.text8, R.id.text9, R.id.text10}, null);
        lv.setAdapter(mAdapter);
        lv.setNestedScrollingEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Each adapter item is the row's map, so its rowId, account and category can be
                // passed on to the edit screen.
                Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);

                Bundle bundle = new Bundle();
                Intent mIntent = new Intent(getActivity(), ExpenseRepeatingLoanTransaction.class);
                bundle.putString("account", map.get("account"));
                bundle.putString("rowId", map.get("rowId"));
                bundle.putString("category", map.get("category"));
                bundle.putString("fromWhere", "Edit");
                mIntent.putExtras(bundle);
                // Opens the loan transaction screen in "Edit" mode with request code
                // ACTIVITY_REPEATING.
                startActivityForResult(mIntent, ACTIVITY_REPEATING);
            }
        });
        // Enables long-press menus on the list; onCreateContextMenu builds them.
        registerForContextMenu(lv);

        String property3;
        // Running totals over all rows, in currency units as returned by Util.convertStrToDouble.
        double sumLoans = 0;
        double sumPaid = 0, sumBalanceRaw = 0;
        for (int i = 0; i < myData.size(); i++) {
            Map<String, String> map = myData.get(i);
            property3 = map.get("property3");
            // The loan amount is the second comma-separated field of property3, e.g.
            // "loan,5000,..." adds 5000; a row with no comma adds nothing.
            if (property3.startsWith("loan")) {
                String[] loan= property3.split(",");
                if (loan.length > 1)
                    sumLoans = sumLoans + Util.convertStrToDouble(loan[1]);
            }
            // Paid principal comes from each row's paidPrincipal value, added even when the row
            // contributes no loan amount.
            sumPaid = sumPaid + Util.convertStrToDouble( map.get("paidPrincipal") );
            // Recomputed after every row, so after the loop it equals total loans minus total
            // paid; with an empty list it stays 0.
            sumBalanceRaw = sumLoans - sumPaid;
        }
        TextView sumLoansText = (TextView) this.view.findViewById(R.id.loanTotal);
        TextView sumPaidText = (TextView) this.view.findViewById(R.id.paidTotal);
        TextView sumBalanceText = (TextView) this.view.findViewById(R.id.balanceTotal);
        // Formats the three totals with Util.toCurrency into the summary views.
        sumLoansText.setText( Util.toCurrency(sumLoans));
        sumPaidText.setText( Util.toCurrency(sumPaid));
        sumBalanceText.setText( Util.toCurrency(sumBalanceRaw));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the loan list gets this menu; other views keep the superclass menu.
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu position indexes myData directly, which relies on the adapter showing
            // myData in the same order.
            Map<String, String> map = myData.get(info.position);
            menu.setHeaderTitle( map.get("description") );

            // Item ids 0 to 4 are the values onContextItemSelected tests for.
            menu.add(0, 0, 0, R.string.amortization);
            menu.add(0, 1, 0, R.string.repeating_transaction);
            menu.add(0, 2, 0, R.string.delete);
            menu.add(0, 3, 0, R.string.saveas); //save as
            menu.add(0, 4, 0, getString(R.string.add) + ": Google Calendar"); //add google calendar
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each id is checked by its own if block, and the method always finishes with the
        // superclass result.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Map<String, String> map = myData.get(info.position);

        //Amortization
        if (item.getItemId()==0) {
            // Sends property3 as "loan", numberOfPayment as "period" and frequencyValue as
            // "frequency"; the amortization screen splits "loan" by commas to get balance and
            // rate.
            Bundle bundle = new Bundle();
            Intent mIntent = new Intent(getActivity(), ExpenseRepeatingLoanAmortization.class);
            bundle.putString("account", map.get("account"));
            bundle.putString("rowId", map.get("rowId"));
            bundle.putString("loan", map.get("property3") );
            String numberOfPayment = map.get("numberOfPayment");
            bundle.putString("period", numberOfPayment );
            bundle.putString("frequency", map.get("frequencyValue") );

            String amount = map.get("amount");
            bundle.putString("amount", amount );
            bundle.putString("firstExpenseDateLong", map.get("firstExpenseDateLong"));
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        }

        //menu transaction
        if (item.getItemId()==1) {
            // Generated report entries carry the description prefixed with "Repeating:", so this
            // selects every entry made for this loan.
            String desc = "Repeating:"+ map.get("description");
            // Single quotes are doubled so account and description can sit inside SQL string
            // literals.
            String whereClause = "account='"+ String.valueOf(map.get("account")).replace("'", "''")
                    + "' and description='" + desc.replace("'", "''") + "'";;

            Bundle bundle = new Bundle();
            Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
            bundle.putString("title", desc);
            bundle.putString("account", map.get("account"));
            bundle.putString("whereClause", whereClause);
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        }

        //delete
        if (item.getItemId()==2) {
            String desc = map.get("description") ;
            int _id;
            String rowId = map.get("rowId");
            // A missing rowId leaves _id at 0.
            if (rowId!=null && !"".endsWith(rowId)) {
                _id = Integer.valueOf(rowId);
            } else
                _id = 0;
            // Stores the row's account in the field that the delete dialog handlers use in their
            // SQL.
            account = String.valueOf(map.get("account")).replace("'", "''");
            delete(_id, desc);
        }

        //menu copy
        if (item.getItemId()==3) {
            Bundle bundle = new Bundle();
            // Same screen as a list tap, but "Copy" mode.
            Intent mIntent = new Intent(getActivity(), ExpenseRepeatingLoanTransaction.class);
            bundle.putString("account", map.get("account"));
            bundle.putString("rowId", map.get("rowId"));
            bundle.putString("category", map.get("category"));
            bundle.putString("fromWhere", "Copy");
            mIntent.putExtras(bundle);
            startActivityForResult(mIntent, ACTIVITY_REPEATING);
        }

        //add google calendar
        if (item.getItemId()==4) {
            String firstExpenseDate = map.get("firstExpenseDate" );
            // The start date is parsed from the row's date string with the app date format and a
            // US locale, giving the event start time in milliseconds.
            long firstExpenseDateLong = ExpenseUtil.covertDateStrTolong(firstExpenseDate, ExpenseManager.dateFormat, Locale.US);

            // Template rule whose "10" is replaced by the payment count and whose FREQ part is
            // rewritten by frequency name; an unknown name keeps a daily rule.
            String RRULE="FREQ=DAILY;COUNT=10";
            String numberOfPayment = map.get("numberOfPayment");
            // Done before the frequency rewrites, e.g. 24 payments every 2 weeks gives
            // "FREQ=WEEKLY;INTERVAL=2;COUNT=24".
            RRULE = RRULE.replace("10", numberOfPayment);
            if ("Daily".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("DAILY", "DAILY");
            if ("Weekly".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("DAILY", "WEEKLY");
            if ("Every 2 weeks".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=2");
            // Twice a month is written as a daily rule with an interval of 15 days.
            if ("Twice a month".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=DAILY;INTERVAL=15");
            if ("Every 4 weeks".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=4");
            if ("Monthly".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("DAILY", "MONTHLY");
            if ("Every 2 month".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=2");
            if ("Quarterly".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=3");
            if ("Every 6 month".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=6");
            if ("Yearly".equalsIgnoreCase( map.get("frequency") ))
                RRULE=RRULE.replace("DAILY", "YEARLY");

            // Hands the event to the calendar app's insert screen as an all-day, free-time event
            // repeating by the rule above.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, firstExpenseDateLong)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                    .putExtra(CalendarContract.Events.TITLE, map.get("description"))
                    .putExtra(CalendarContract.Events.DESCRIPTION,  map.get("desc"))
                    .putExtra("rrule", RRULE)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

            startActivity(intent);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation with Delete, Stop and Cancel; Delete removes the loan and all its
     * generated report entries, Stop removes the loan but keeps past entries.
     */
    private void  delete(final int _id, final String description ) {
        // description quoted for use inside SQL string literals
        final String descriptionSql = String.valueOf(description).replace("'", "''");
        // Stop handler: opens the database only if it is closed, then removes the repeating row.
        DialogInterface.OnClickListener dialogAlertHandler2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //stop
                if (! mDbAdapter.isDbOpen())
                    mDbAdapter.open();

                boolean isDeleted=mDbAdapter.delete("expense_repeating", _id);

                // Matches on the account of the loan's row (set by the menu before delete).
                String whereClause = "account='"+ account.replace("'", "''") + "' and description='Repeating:"+ descriptionSql + "' and expensed>=" + (new Date()).getTime();
                // Removes only "Repeating:" entries dated now or later, so past payments survive.
                String sql = "DELETE from expense_report where "+ whereClause;
                mDbAdapter.execSQL(sql);

                // Must run after the future delete, because this rename changes the description
                // that the delete's where clause matches.
                whereClause = "account='"+ account.replace("'", "''") + "' and description='Repeating:"+ descriptionSql + "'";
                String col = "description";
                String desc = "Repeating:"+ description + " - Stopped";
                // Marks the remaining past entries by appending " - Stopped" to their description.
                mDbAdapter.update("expense_report", whereClause, col, desc);

                // Closed before any screen is started, whichever branch follows.
                mDbAdapter.close();

                // Only the expense_repeating delete result decides success; the report changes
                // above are made in both cases.
                if (isDeleted) {
                    ExpenseUtil2.updateSyncFlag(getActivity(), isDeleted);
                    startActivity(new Intent(getActivity(), ExpenseRepeatingLoan.class));
                } else {
                    String msg = getResources().getString(R.string.alert_delete_fail_msg);
                    String title = getResources().getString(R.string.alert);
                    int icon = android.R.drawable.ic_dialog_alert;
                    DialogInterface.OnClickListener yesHandler = null;
                    DialogInterface.OnClickListener noHandler = null;
                    String btn1 = getResources().getString(R.string.ok);
                    Dialog dialog2;
                    dialog2 = Util.createFileOpenDialog(getActivity(), null, title, icon, msg, btn1, yesHandler, null, noHandler);
                    dialog2.show();
                }
            }
        };
        // Delete handler: like Stop but removes every generated report entry for this loan, past
        // and future.
        DialogInterface.OnClickListener dialogAlertHandler3 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Delete
                mDbAdapter.open();

                // Opens the database without first checking whether it is already open.
                boolean isDeleted=mDbAdapter.delete("expense_repeating", _id);

                // No date limit here, unlike the Stop handler.
                String whereClause = "account='"+ account.replace("'", "''") + "' and description='Repeating:"+ descriptionSql + "'";
                String sql = "DELETE from expense_report where "+ whereClause;
                mDbAdapter.execSQL(sql);

                mDbAdapter.close();

                if (isDeleted) {
                    ExpenseUtil2.updateSyncFlag(getActivity(), isDeleted);
                    startActivity(new Intent(getActivity(), ExpenseRepeatingLoan.class));
                } else {
                    String msg = getResources().getString(R.string.alert_delete_fail_msg);
                    String title = getResources().getString(R.string.alert);
                    int icon = android.R.drawable.ic_dialog_alert;
                    DialogInterface.OnClickListener yesHandler = null;
                    DialogInterface.OnClickListener noHandler = null;
                    String btn1 = getResources().getString(R.string.ok);
                    Dialog dialog2;
                    dialog2 = Util.createFileOpenDialog(getActivity(), null, title, icon, msg, btn1, yesHandler, null, noHandler);
                    dialog2.show();
                }
            }
        };


        // Not cancelable by tapping outside, so the user must pick one of the three buttons;
        // Cancel does nothing.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(getResources().getString(R.string.delete_confirmation) )
                .setMessage(getResources().getString(R.string.delete_repeating_msg) ).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.delete), dialogAlertHandler3)
                .setNeutralButton(getResources().getString(R.string.stop), dialogAlertHandler2)
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        alertbox.show();
    }

}
