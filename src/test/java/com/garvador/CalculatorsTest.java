package com.garvador;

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
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("fromWhere", "tools").putExtra("account", "Cash").putExtra("title", "Tool");
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String row(Activity table, int position, String key) {
        ListView list = table.findViewById(R.id.listview);
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
    }

    @Test
    public void creditCardPayoffGivesTheMonthsAndSavesTheRepeatingPayment() {
        Activity calculator = start(CreditCardPayOffCalculator.class, null);
        type(calculator, R.id.balanceInput, "1000");
        type(calculator, R.id.interestInput, "12");
        type(calculator, R.id.paymentInput, "100");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_month).replace("xx", "10.59"),
                text(calculator, R.id.result));

        Activity form = start(ExpenseRepeatingTransaction.class, click(calculator, R.id.payBalance));
        type(form, R.id.expenseDescriptionRepeat, "Visa");
        click(form, R.id.expenseSave);
        assertTrue(form.isFinishing());
        ExpenseDbAdapter db = new ExpenseDbAdapter(form);
        db.open();
        Cursor saved = db.fetch("expense_repeating",
                new String[]{"account", "description", "amount", "number_of_payment", "frequency"}, null, null);
        assertTrue(saved.moveToFirst());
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
        click(calculator, R.id.calc);
        assertEquals(View.GONE, calculator.findViewById(R.id.results).getVisibility());
        type(calculator, R.id.paymentInput, "10");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_error), text(calculator, R.id.result));
        type(calculator, R.id.paymentInput, "");
        type(calculator, R.id.desiredMonthInput, "12");
        click(calculator, R.id.calc);
        assertEquals(calculator.getString(R.string.payoff_result_payment).replace("xx", "88.85"),
                text(calculator, R.id.result));
    }

    @Test
    public void zeroRateSplitsTheBalanceEvenly() {
        assertEquals(100, CreditCardPayOffCalculator.calcLoan(1200, 0, 12), 0);
        assertEquals(10, CreditCardPayOffCalculator.calcPayoff(1000, 0, 100), 0);
        assertEquals(333.33, LoanCalculator.calcLoan(1000, 0, 3), 0);
    }

    @Test
    public void loanGivesThePaymentItsScheduleAndTheRepeatingPayment() {
        Activity calculator = start(LoanCalculator.class, null);
        type(calculator, R.id.loanAmount, "100000");
        type(calculator, R.id.interestRate, "6");
        type(calculator, R.id.loanYear, "30");
        click(calculator, R.id.calc);
        assertEquals("599.55", text(calculator, R.id.monthlyPayment));
        assertEquals("215,838.00", text(calculator, R.id.totalPayment));

        Activity schedule = start(AmortizationSchedule.class, click(calculator, R.id.amortization));
        assertEquals("360", row(schedule, 360, "no"));
        assertEquals("0.00", row(schedule, 360, "balance"));

        Intent repeating = click(calculator, R.id.okButton);
        assertEquals(ExpenseRepeatingTransaction.class.getName(), repeating.getComponent().getClassName());
        assertEquals("599.55 360", repeating.getStringExtra("monthlyPayment") + " " + repeating.getStringExtra("month"));
    }

    @Test
    public void extraPaymentShortensTheLoanAndItsSchedule() {
        Activity calculator = start(LoanCalculator.class, null);
        type(calculator, R.id.loanAmount, "100000");
        type(calculator, R.id.interestRate, "6");
        type(calculator, R.id.loanYear, "30");
        type(calculator, R.id.extraPerMonth, "100");
        click(calculator, R.id.calc);
        assertEquals("108", text(calculator, R.id.earlierBy));
        Activity schedule = start(AmortizationSchedule.class, click(calculator, R.id.amortization));
        assertEquals("252", row(schedule, 252, "no"));
        assertEquals("0.00", row(schedule, 252, "balance"));
    }
}
