/*
 * Robolectric tests of debts, loans, fixed deposits and repeating payments. Each test writes rows
 * directly through ExpenseDbAdapter or drives an editor screen, then starts list screens with
 * Steps.start and checks row texts and totals, or checks stored rows with Steps.value. Setup opens
 * the database and saves the account names Cash and Savings before every test, and teardown closes
 * it. Several expected amounts follow from loan and interest arithmetic, worked out beside those
 * assertions.
 */
package com.garvador;

import static com.garvador.Steps.start;
import static com.garvador.Steps.text;
import static com.garvador.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebtLoanDepositTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        db = new ExpenseDbAdapter(context);
        db.open();
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,Savings");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts a Cash row marked "$Debt" with the given payee and tag, and returns its row id. For
     * a lend the tag holds a due date; for a payment it holds the id of the lend it settles, which
     * is how the two are linked here.
     */
    private long debt(String amount, String category, String tag, String payee) {
        long now = System.currentTimeMillis();
        return db.insert("expense_report", db.getContentValues("Cash", amount, category, "", "", "", "", payee, "", "", tag,
                "", "$Debt", "", "", now, now));
    }

    /**
     * Builds a date relative to now in the app's date format; negative months give a future date,
     * as the four-weekly loan test uses with -1.
     */
    private static String monthsAgo(int months, int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -months);
        date.add(Calendar.DAY_OF_YEAR, -days);
        return ExpenseUtil.covertDateLongToStr(date.getTimeInMillis(), ExpenseManager.dateFormat);
    }

    @Test
    public void debtShowsPaidAndRemainingAndAReceivedPaymentSettlesIt() {
        // A lend of 100 to Bob, due on the tagged date.
        long lend = debt("100", "Uncategorized", "2000-01-01", "Bob");
        // An Income row tagged with the lend's id counts as a payment received: paid 30, remaining
        // 100 − 30 = 70.
        debt("30", "Income", "" + lend, "Bob");
        DebtList list = start(DebtList.class, new Intent());
        ListView listView = list.findViewById(R.id.listview);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Paid: 30.00", text(row, R.id.text3));
        assertEquals("Remaining: 70.00", text(row, R.id.text4));
        assertEquals("70.00", text(list, R.id.debtTotal));

        listView.performItemClick(row, 0, 0);
        // Item 2 of the row's dialog opens the payment editor for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        DebtAddEdit payment = start(DebtAddEdit.class, shadowOf(list).getNextStartedActivityForResult().intent);
        // The payment editor is prefilled with the remaining 70.00.
        assertEquals("70.00", text(payment, R.id.debtAmount));
        payment.findViewById(R.id.debtSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // Handing RESULT_OK back to the list makes it reload, so the remaining amount and the
        // total drop to 0.00.
        shadowOf(list).receiveResult(new Intent(list, DebtAddEdit.class), Activity.RESULT_OK, null);
        assertEquals("Remaining: 0.00", text(listView.getAdapter().getView(0, null, listView), R.id.text4));
        assertEquals("0.00", text(list, R.id.debtTotal));
    }

    @Test
    public void debtSearchOpensTheListOfTheMatchingLends() {
        debt("100", "Uncategorized", "2030-01-01", "Bob");
        debt("50", "Income", "2030-01-01", "Bobby");
        debt("20", "Uncategorized", "2030-01-01", "Ann");
        DebtSearch search = start(DebtSearch.class, new Intent());
        ((EditText) search.findViewById(R.id.debtorInput)).setText("bob*");
        search.findViewById(R.id.rdLend).performClick();
        search.findViewById(R.id.search).performClick();
        DebtList list = start(DebtList.class, shadowOf(search).getNextStartedActivity());
        ListView listView = list.findViewById(R.id.listview);
        // Bobby matches the pattern but is an Income row, not a lend, and Ann does not match, so
        // one row remains.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Lend Bob", text(listView.getAdapter().getView(0, null, listView), R.id.text1));
    }

    @Test
    public void savedLoanPostsItsDuePaymentsAndShowsItsSchedule() {
        // A 1200 loan at 12% a year over 12 monthly payments. Period rate r = 0.01, so the payment
        // is 1200 × 0.01 / (1 − 1.01⁻¹²) ≈ 106.62.
        ExpenseRepeatingLoanTransaction editor = start(ExpenseRepeatingLoanTransaction.class,
                new Intent().putExtra("account", "Cash").putExtra("category", "Loan"));
        ((EditText) editor.findViewById(R.id.loanAmount)).setText("1200");
        ((EditText) editor.findViewById(R.id.interestRate)).setText("12");
        ((EditText) editor.findViewById(R.id.numberOfPayment)).setText("12");
        // A day more than three months ago, so that the four posted payments lie before today, at any hour.
        ((TextView) editor.findViewById(R.id.datePickerRepeat)).setText(monthsAgo(3, 1));
        ((EditText) editor.findViewById(R.id.expenseDescriptionRepeat)).setText("Car");
        editor.findViewById(R.id.expenseSave).performClick();
        // The loan's principal, rate and term are kept in property3 as "loan,1200,12", which
        // identifies its rule.
        assertEquals("1:106.62", value(db, "expense_repeating", "amount", "property3='loan,1200,12'"));

        // Opening the loan list posts the payments that are due.
        FragmentActivity loans = start(ExpenseRepeatingLoan.class, new Intent());
        // A start just over three months back gives payments in months 0, 1, 2 and 3, so four rows
        // are posted.
        assertEquals("4:106.62", value(db, "expense_report", "amount", "description='Repeating:Car' and account='Cash'"));
        // paid_cycle counts those four posted payments.
        assertEquals("1:4", value(db, "expense_repeating", "paid_cycle", "description='Car'"));
        View all = loans.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("1,200.00", text(all, R.id.loanTotal));
        // The loan row shows payments made over payments planned, 4 of 12.
        assertEquals("4/12", text(((ListView) all.findViewById(android.R.id.list)).getAdapter().getView(0, null, null), R.id.text6));
        ListView schedule = loans.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listview);
        // The schedule shows one row beyond the twelve payments.
        assertEquals(12 + 1, schedule.getAdapter().getCount());

        // Stop renames the posted rows of the loan's own account
        menu(all.findViewById(android.R.id.list), 2);
        // The dialog's neutral button confirms the stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The four posted rows remain, now carrying the " - Stopped" suffix on their description.
        assertEquals("4:106.62", value(db, "expense_report", "amount", "description='Repeating:Car - Stopped' and account='Cash'"));
    }

    /** Long-presses the list's first row and picks the given item of its menu. */
    private static void menu(ListView list, int item) {
        // Robolectric presents the context menu as an alert dialog, so the item is clicked on that
        // dialog's list view.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
    }

    @Test
    public void fourWeeklyLoanPaysThirteenTimesAYear28DaysApart() {
        ExpenseRepeatingLoanTransaction editor = start(ExpenseRepeatingLoanTransaction.class,
                new Intent().putExtra("account", "Cash").putExtra("category", "Loan"));
        ((EditText) editor.findViewById(R.id.loanAmount)).setText("1200");
        ((EditText) editor.findViewById(R.id.interestRate)).setText("12");
        ((EditText) editor.findViewById(R.id.numberOfPayment)).setText("12");
        ((TextView) editor.findViewById(R.id.datePickerRepeat)).setText(monthsAgo(-1, 0));
        ((Spinner) editor.findViewById(R.id.frequencySpinnerRepeat)).setSelection(4); // Every 4 weeks
        ((EditText) editor.findViewById(R.id.expenseDescriptionRepeat)).setText("Car");
        editor.findViewById(R.id.expenseSave).performClick();
        // Thirteen periods a year give r = 0.12 / 13 ≈ 0.0092308, and 1200 × r / (1 − (1 + r)⁻¹²)
        // ≈ 106.10.
        assertEquals("1:106.10", value(db, "expense_repeating", "amount", "property3='loan,1200,12'"));

        Calendar second = Calendar.getInstance();
        second.add(Calendar.MONTH, 1);
        second.add(Calendar.DAY_OF_YEAR, 28);
        // The second payment is expected 28 days after the first, which is itself one month from
        // today.
        String secondDate = ExpenseUtil.covertDateLongToStr(second.getTimeInMillis(), ExpenseManager.dateFormat);
        FragmentActivity loans = start(ExpenseRepeatingLoan.class, new Intent());
        ListView schedule = loans.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listview);
        // Item 0 of the loan row's menu opens the amortization screen.
        menu(loans.getSupportFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list), 0);
        ListView amortization = start(ExpenseRepeatingLoanAmortization.class, shadowOf(loans).getNextStartedActivity())
                .findViewById(R.id.listview);
        for (ListView list : new ListView[] {schedule, amortization}) {
            // The first period's interest is 1200 × 0.12 / 13 ≈ 11.077, shown as 11.07 on both
            // screens.
            assertEquals("11.07", text(list.getAdapter().getView(0, null, list), R.id.text3));
            assertEquals(secondDate, text(list.getAdapter().getView(1, null, list), R.id.text1));
        }
    }

    @Test
    public void fixedDepositTransferPostsTheDepositAndItsInterest() {
        FixedDepositAddEdit editor = start(FixedDepositAddEdit.class,
                new Intent().putExtra("account", "Cash").putExtra("category", "Account Transfer"));
        ((TextView) editor.findViewById(R.id.payeeRepeat)).setText("Savings");
        ((EditText) editor.findViewById(R.id.initialAmount)).setText("1000");
        ((EditText) editor.findViewById(R.id.interestRate)).setText("12");
        ((EditText) editor.findViewById(R.id.numberOfPayment)).setText("3");
        ((EditText) editor.findViewById(R.id.expenseDescriptionRepeat)).setText("Bond");
        editor.findViewById(R.id.expenseSave).performClick();
        // The deposit leaves Cash as one outgoing row for the full 1000.
        assertEquals("1:1000.00", value(db, "expense_report", "amount", "description='Transfer:Bond' and account='Cash'"));
        // The same transfer arrives in Savings as Income.
        assertEquals("1:Income", value(db, "expense_report", "category", "description='Transfer:Bond' and account='Savings'"));
        // Each of the three periods posts 1000 × 12% / 12 = 10.00 of interest to Savings.
        assertEquals("3:10.00", value(db, "expense_report", "amount", "description='Interest:Bond' and account='Savings'"));

        FragmentActivity deposits = start(FixedDeposit.class, new Intent());
        View all = deposits.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("1,000.00", text(all, R.id.depositTotal));
        // The interest total matches monthly compounding, 1000 × 1.01³ − 1000 ≈ 30.30, although
        // each posted interest row is 10.00.
        assertEquals("30.30", text(all, R.id.interestTotal));
    }

    @Test
    public void repeatingPaymentsArePostedOnceEachUpToTodayOrAllWhenFutureIsOn() {
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -2);
        // A day that every month has, so that three months on is the same day on any date the test runs.
        first.set(Calendar.DAY_OF_MONTH, Math.min(first.get(Calendar.DAY_OF_MONTH), 28));
        // Rules start at the beginning of that day, so the next-date comparison below can use the
        // same start-of-day value.
        long firstLong = Util.getStartOfDayLong(first);
        // Each rule gives a description, a frequency, a count of payments and the future flag.
        // Rent and Gym recur monthly with five payments, differing only in the flag; Fee uses "0d"
        // and a count of 0.
        String[][] rules = {{"Rent", "1m", "5", "NO"}, {"Gym", "1m", "5", "YES"}, {"Fee", "0d", "0", "NO"}};
        for (String[] rule : rules) {
            db.insert("expense_repeating", db.setRepeatingContentValues("Cash", rule[0], "10", rule[2], "Bills", "", "",
                    rule[1], "0,0", "0", 0, firstLong, firstLong, "Landlord", "", rule[3], ""));
        }
        // Running the check twice shows that a second pass posts nothing again.
        for (int run = 0; run < 2; run++) {
            ExpenseUtil.checkRepeatingPayment(context, db);
        }
        // Rent posts at two months ago, one month ago and this month: three rows, none in the
        // future.
        assertEquals("3:10", value(db, "expense_report", "amount", "description='Repeating:Rent' and category='Bills'"));
        // With the future flag on, Gym posts all five payments at once.
        assertEquals("5:10", value(db, "expense_report", "amount", "description='Repeating:Gym'"));
        // The "0d" rule posts exactly once.
        assertEquals("1:10", value(db, "expense_report", "amount", "description='Repeating:Fee'"));
        first.add(Calendar.MONTH, 3);
        // After three payments, the rule's next date is three months after the first, on the same
        // clamped day.
        assertEquals("1:3", value(db, "expense_repeating", "paid_cycle", "description='Rent' and next_payment_date=" + Util.getStartOfDayLong(first)));
    }

    @Test
    public void recurringTransferPostsThePairAndCreditsTheTargetAtTheRate() {
        // 86400000 ms is one day, so this is the start of yesterday.
        long yesterday = Util.getStartOfDayLong(Calendar.getInstance()) - 86400000L;
        // A daily transfer of 10 from Cash to Savings, limited to 2 payments, with a USDEUR rate
        // of 0.5 in its property.
        db.insert("expense_repeating", db.setRepeatingContentValues("Cash", "Move", "10", "2", "Account Transfer", "", "Card|USDEUR=0.5",
                "1d", "0,0", "0", 0, yesterday, yesterday, "Savings", "", "NO", ""));
        ExpenseUtil.checkRepeatingPayment(context, db);
        // Yesterday and today each post a Cash row of 10 whose property names the target account.
        assertEquals("2:Savings", value(db, "expense_report", "property", "description='Transfer:Move' and account='Cash' and amount='10'"));
        // The target side is credited 10 × 0.5 = 5 as Income, subcategory Account Transfer, with
        // Cash in its property.
        assertEquals("2:Cash", value(db, "expense_report", "property",
                "description='Transfer:Move' and account='Savings' and amount='5' and category='Income' and subcategory='Account Transfer'"));
    }
}
