/*
 * Drives the calculator screens under Robolectric: it types into their fields, presses their
 * buttons, and checks both the shown results and the Intents they start. Each test starts a screen
 * through start, feeds it with type and click, and reads results through Steps.text or, for list
 * screens, row. A screen that another one launches is started from the Intent that click captured,
 * so it sees exactly the extras its caller set. One test follows the launched repeating-payment
 * form through to the row it saves in the database.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /** Starts a screen as ExpenseTools does, or with the Intent another screen started. */
    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // Without a caller's Intent, the extras mimic a launch from the tools menu; the account
        // "Cash" set here is the account the payoff test later finds in its saved row.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("fromWhere", "tools").putExtra("account", "Cash").putExtra("title", "Tool");
        }
        // setup() runs create, start, resume and makes the activity visible, so views exist and
        // listeners are attached before a test types into them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the next Intent the activity started and removes it from the shadow's queue, so each
     * call yields at most one launch, or null if the click launched nothing.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String row(Activity table, int position, String key) {
        ListView list = table.findViewById(R.id.listview);
        // Each adapter item is a map from column key to value, read through toString, so a key the
        // item lacks throws NullPointerException.
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
    }

    @Test
    public void discountEvaluatesTheKeypadPriceAndGivesThePaidAmount() {
        Activity calculator = start(DiscountCalculator.class, null);
        // Worked case: the keypad gives 5 0 × 2 = 100; 20% off leaves 80; adding 8% tax to that
        // gives 86.40, the expected paid amount.
        type(calculator, R.id.taxInput, "8");
        type(calculator, R.id.percentOffInput, "20");
        // The keypad presses below are meant for the price field, so it takes focus before them.
        calculator.findViewById(R.id.priceInput).requestFocus();
        for (int key : new int[]{R.id.digit5, R.id.digit0, R.id.mul, R.id.digit2, R.id.equal}) {
            click(calculator, key);
        }
        assertEquals("100.00", text(calculator, R.id.priceInput));
        assertEquals("86.40", text(calculator, R.id.youPaidResult));
        // OK hands the paid amount, not the price, to a new transaction as its amount extra.
        Intent transaction = click(calculator, R.id.ok);
        assertEquals(ExpenseNewTransaction.class.getName(), transaction.getComponent().getClassName());
        assertEquals("86.40", transaction.getStringExtra("amount"));
    }

    @Test
    public void discountCapsAtAHundredPercentAndTheBadgeTurnsItIntoAMarkup() {
        Activity calculator = start(DiscountCalculator.class, null);
        type(calculator, R.id.priceInput, "100");
        // 150% off is expected to clamp at 100%, so nothing is left to pay.
        type(calculator, R.id.percentOffInput, "150");
        assertEquals("0.00", text(calculator, R.id.youPaidResult));
        type(calculator, R.id.percentOffInput, "20");
        // Tapping the percent layout turns the discount into a markup: 100 plus 20% gives 120.00,
        // and the badge gains a plus sign.
        click(calculator, R.id.percentOffLayout);
        assertEquals("120.00", text(calculator, R.id.youPaidResult));
        assertEquals("+20%", text(calculator, R.id.percentOffResult));
    }

    @Test
    public void interestGivesTheTotalItsTableAndTheIncome() {
        Activity calculator = start(InterestCalculator.class, null);
        // Inputs are 1000 of principal, 100 deposited a month, and 12 months at 12%; with the
        // payment spinner at position 3, the total is expected to be 2,405.62.
        type(calculator, R.id.principleInput, "1000");
        type(calculator, R.id.monthlyDepositInput, "100");
        type(calculator, R.id.periodInput, "12");
        type(calculator, R.id.interestRateInput, "12");
        ((android.widget.Spinner) calculator.findViewById(R.id.paymentSpinner)).setSelection(3);
        click(calculator, R.id.calc);
        String total = text(calculator, R.id.totalResult);
        assertEquals("2,405.62", total);

        // The table is started from the Intent that the table button launched, and its row at
        // position 12 must end on the same balance as the total.
        Activity table = start(InterestTable.class, click(calculator, R.id.interestTable));
        assertEquals(total, row(table, 12, "balance"));
        // Income is the total less everything paid in: 2405.62 − 1000 − 12 × 100 = 205.62, filed
        // under the Income category.
        Intent income = click(calculator, R.id.addInterest);
        assertEquals(ExpenseNewTransaction.class.getName(), income.getComponent().getClassName());
        assertEquals("205.62 Income", income.getStringExtra("amount") + " " + income.getStringExtra("category"));
    }

    @Test
    public void interestWithAHalfMonthCountsOnlyWholeDeposits() {
        Activity calculator = start(InterestCalculator.class, null);
        type(calculator, R.id.principleInput, "1000");
        type(calculator, R.id.monthlyDepositInput, "100");
        // At a 0% rate, 7.5 months yields 7 whole deposits: 1000 + 7 × 100 = 1700, all of it
        // principal and none of it interest.
        type(calculator, R.id.periodInput, "7.5");
        type(calculator, R.id.interestRateInput, "0");
        ((android.widget.Spinner) calculator.findViewById(R.id.paymentSpinner)).setSelection(2);
        click(calculator, R.id.calc);
        assertEquals("1,700.00", text(calculator, R.id.totalResult));
        assertEquals("0.00", text(calculator, R.id.interestAmountResult));
        assertEquals("1,700.00", text(calculator, R.id.totalPrincipalResult));
    }

    @Test
    public void creditCardPayoffGivesTheMonthsAndSavesTheRepeatingPayment() {
        Activity calculator = start(CreditCardPayOffCalculator.class, null);
        // 1000 at 12% with 100 paid a month takes 10.59 months, a number that replaces the xx
        // placeholder in the result string.
        type(calculator, R.id.balanceInput, "1000");
        type(calculator, R.id.interestInput, "12");
        type(calculator, R.id.paymentInput, "100");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_month).replace("xx", "10.59"),
                text(calculator, R.id.result));

        // The pay-balance button opens the repeating-payment form; saving it with a description
        // must finish the form and store one row.
        Activity form = start(ExpenseRepeatingTransaction.class, click(calculator, R.id.payBalance));
        type(form, R.id.expenseDescriptionRepeat, "Visa");
        click(form, R.id.expenseSave);
        assertTrue(form.isFinishing());
        ExpenseDbAdapter db = new ExpenseDbAdapter(form);
        db.open();
        Cursor saved = db.fetch("expense_repeating",
                new String[]{"account", "description", "amount", "number_of_payment", "frequency"}, null, null);
        assertTrue(saved.moveToFirst());
        // The saved row holds the starting account Cash, the typed description, a payment of 100,
        // 11 payments (10.59 months rounded up) and the monthly frequency 1m.
        assertEquals("Cash Visa 100 11 1m", saved.getString(0) + " " + saved.getString(1) + " "
                + saved.getString(2) + " " + saved.getString(3) + " " + saved.getString(4));
        saved.close();
        db.close();
    }

    @Test
    public void payoffWaitsForItsInputsAndReportsAPaymentBelowTheInterest() {
        Activity calculator = start(CreditCardPayOffCalculator.class, null);
        type(calculator, R.id.balanceInput, "1000");
        type(calculator, R.id.interestInput, "12");
        // With neither a payment nor a desired month count, calculating keeps the results hidden.
        click(calculator, R.id.calc);
        assertEquals(View.GONE, calculator.findViewById(R.id.results).getVisibility());
        // 12% a year on 1000 is 10 a month, so a payment of 10 never lowers the balance and the
        // error text is shown.
        type(calculator, R.id.paymentInput, "10");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_error), text(calculator, R.id.result));
        // Clearing the payment and asking for 12 months switches the calculation to solving for
        // the payment, which comes out at 88.85.
        type(calculator, R.id.paymentInput, "");
        type(calculator, R.id.desiredMonthInput, "12");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_payment).replace("xx", "88.85"),
                text(calculator, R.id.result));
    }

    @Test
    public void zeroRateSplitsTheBalanceEvenly() {
        // A zero rate splits the balance evenly: 1200/12 = 100, 1000/100 = 10 months, and 1000/3
        // must equal 333.33 with zero tolerance, so the loan result is rounded to cents.
        assertEquals(100, CreditCardPayOffCalculator.calcLoan(1200, 0, 12), 0);
        assertEquals(10, CreditCardPayOffCalculator.calcPayoff(1000, 0, 100), 0);
        assertEquals(333.33, LoanCalculator.calcLoan(1000, 0, 3), 0);
    }

    @Test
    public void loanGivesThePaymentItsScheduleAndTheRepeatingPayment() {
        Activity calculator = start(LoanCalculator.class, null);
        // 100000 at 6% over 30 years costs 599.55 a month, and 599.55 × 360 = 215,838.00 in total.
        type(calculator, R.id.loanAmount, "100000");
        type(calculator, R.id.interestRate, "6");
        type(calculator, R.id.loanYear, "30");
        click(calculator, R.id.calc);
        assertEquals("599.55", text(calculator, R.id.monthlyPayment));
        assertEquals("215,838.00", text(calculator, R.id.totalPayment));

        Activity schedule = start(AmortizationSchedule.class, click(calculator, R.id.amortization));
        // Position 360 holds payment number 360, the last one, with the balance down to 0.00.
        assertEquals("360", row(schedule, 360, "no"));
        assertEquals("0.00", row(schedule, 360, "balance"));

        // OK passes the monthly payment and the 360-month count to the repeating-transaction form.
        Intent repeating = click(calculator, R.id.okButton);
        assertEquals(ExpenseRepeatingTransaction.class.getName(), repeating.getComponent().getClassName());
        assertEquals("599.55 360", repeating.getStringExtra("monthlyPayment") + " " + repeating.getStringExtra("month"));
    }

    @Test
    public void extraPaymentShortensTheLoan() {
        Activity calculator = start(LoanCalculator.class, null);
        type(calculator, R.id.loanAmount, "100000");
        type(calculator, R.id.interestRate, "6");
        type(calculator, R.id.loanYear, "30");
        // An extra 100 a month on the same loan is expected to show 108 in the earlier-by field.
        type(calculator, R.id.extraPerMonth, "100");
        click(calculator, R.id.calc);
        assertEquals("108", text(calculator, R.id.earlierBy));
    }
}
