/*
 * Exercises the tools menu and the tax, VAT and GST calculator screens through Robolectric. Tests
 * press keypad buttons by id and read results from views and from the row maps in the list
 * adapter. The calculator, its settings screen and its history screen share the
 * MY_PORTFOLIO_TITLES preferences: settings write their presets there when paused, the grand total
 * saves into the history set, and the history screen reads and deletes entries from it.
 * Robolectric gives each test a fresh application, so each test starts from default presets and an
 * empty history unless it writes them first.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
    }

    private static void press(Activity activity, int... keys) {
        for (int key : keys) activity.findViewById(key).performClick();
    }

    /**
     * Each list row is a map, and position 0 shows the most recent calculation.
     */
    private static Object row(Activity activity, int position, String key) {
        ListView list = activity.findViewById(R.id.listview);
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
    }

    /**
     * Idling afterwards lets the work posted by the click, such as saving or starting a screen,
     * finish before the test checks it.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachToolRowOpensItsCalculatorWithTheDefaultAccountForAll() {
        // For the All account the tools send the default account name instead, and menu positions
        // 0 to 7 open the eight screens in the order listed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseTools.class).putExtra("account", "All");
        Activity tools = Robolectric.buildActivity(ExpenseTools.class, intent).setup().get();
        ListView menu = tools.findViewById(R.id.listview);
        Class<?>[] screens = {CalculatorActivity.class, CurrencyConverter.class, DiscountCalculator.class,
                TipCalculator.class, CreditCardPayOffCalculator.class, InterestCalculator.class,
                LoanCalculator.class, TaxVatGstCalculator.class};
        for (int position = 0; position < screens.length; position++) {
            menu.performItemClick(null, position, position);
            Intent started = shadowOf(tools).getNextStartedActivity();
            assertEquals(screens[position].getName(), started.getComponent().getClassName());
            assertEquals("tools", started.getStringExtra("fromWhere"));
            assertEquals("Personal Expense", started.getStringExtra("account"));
        }
    }

    @Test
    public void tipGivesTheTipAndTotalAndOkOpensATransactionWithTheTotal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseTools.class).putExtra("account", "Cash");
        Activity tools = Robolectric.buildActivity(ExpenseTools.class, intent).setup().get();
        ((ListView) tools.findViewById(R.id.listview)).performItemClick(null, 3, 3);
        // Position 3 opens the tip calculator, and the intent it sent is used to build that
        // activity.
        Activity tip = Robolectric.buildActivity(TipCalculator.class, shadowOf(tools).getNextStartedActivity()).setup().get();
        ((TextView) tip.findViewById(R.id.billInput)).setText("1200");
        ((TextView) tip.findViewById(R.id.tipInput)).setText("15");
        // Setting both texts is enough for the results to appear without a button press: 15% of
        // 1200 is 180, and the total of 1380 is shown with a group separator, while the
        // transaction extra carries it without one.
        assertEquals("Tip: 180.00", text(tip, R.id.tipResult));
        assertEquals("1,380.00", text(tip, R.id.totalResult));
        tip.findViewById(R.id.ok).performClick();
        Intent transaction = shadowOf(tip).getNextStartedActivity();
        assertEquals(ExpenseNewTransaction.class.getName(), transaction.getComponent().getClassName());
        assertEquals("1380.00 Cash", transaction.getStringExtra("amount") + " " + transaction.getStringExtra("account"));
    }

    @Test
    public void presetsAddOrTakeOutTheTaxAndTheGrandTotalIsSavedToHistory() {
        Activity calculator = Robolectric.buildActivity(TaxVatGstCalculator.class).setup().get();
        // The digits build 200, then the plus2 preset adds its 5%: 200 × 5% = 10, which gives 210.
        press(calculator, R.id.digit2, R.id.digit0, R.id.digit0, R.id.plus2);
        assertEquals(" = 210", row(calculator, 0, "resultWithEqual"));
        assertEquals("200+5 (+5%)", row(calculator, 0, "taxExpression"));
        // minus3 takes out a tax already included: 112 / 1.12 = 100, so its default rate is 12%.
        press(calculator, R.id.clearAll, R.id.digit1, R.id.digit1, R.id.digit2, R.id.minus3);
        assertEquals("100", text(calculator, R.id.input));
        press(calculator, R.id.clearAll, R.id.digit1, R.id.digit0, R.id.mul, R.id.digit3, R.id.equal);
        assertEquals(" = 30", row(calculator, 0, "resultWithEqual"));

        // The positive button of the grand-total dialog stores the last calculation in the history
        // set as its expression and result, followed by a semicolon and further text.
        press(calculator, R.id.grandTotal);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getStringSet("tax_vat_gst_history", null).iterator().next().startsWith("10×3 = 30;"));
    }

    @Test
    public void gstMinusTakesTheTaxOutOfAnExpressionAndAnOperatorAtTheStartIsInserted() {
        Activity calculator = Robolectric.buildActivity(TaxVatGstCalculator.class).setup().get();
        // On an expression, minus3 treats 100 + 12 = 112 as the total, so it shows 100 with a tax
        // of 12.
        press(calculator, R.id.digit1, R.id.digit0, R.id.digit0, R.id.plus, R.id.digit1, R.id.digit2, R.id.minus3);
        assertEquals("100", text(calculator, R.id.input));
        assertEquals("12", row(calculator, 0, "tax"));
        assertEquals("112", row(calculator, 0, "total"));

        // With the cursor at the start, the minus key is inserted there, before 100, as a true
        // minus sign rather than after the trailing plus.
        press(calculator, R.id.plus);
        ((EditText) calculator.findViewById(R.id.input)).setSelection(0);
        press(calculator, R.id.min);
        assertEquals("−100+", text(calculator, R.id.input));
    }

    @Test
    public void settingsAreSavedAndShownOnTheKeypad() {
        ActivityController<TaxVatGstSettings> controller = Robolectric.buildActivity(TaxVatGstSettings.class).setup();
        TaxVatGstSettings settings = controller.get();
        ((TextView) settings.findViewById(R.id.plus1)).setText("7");
        settings.findViewById(R.id.rdPercentOff).performClick();
        // Pausing is what saves the settings, so the preferences are read only after it.
        controller.pause();
        assertEquals("+7", prefs().getString("plus1", null));
        assertEquals("PERCENT", prefs().getString("MINUS_PERCENT_MODE", null));

        Activity calculator = Robolectric.buildActivity(TaxVatGstCalculator.class).setup().get();
        assertEquals("+7%", text(calculator, R.id.plus1));
        press(calculator, R.id.digit1, R.id.digit0, R.id.digit0, R.id.minus1);
        // In percent-off mode minus1 takes a share off: 97 is 100 less 3%.
        assertEquals(" = 97", row(calculator, 0, "resultWithEqual"));
    }

    @Test
    public void historyListsASavedCalculationDisplaysAndDeletesIt() {
        prefs().edit().putStringSet("tax_vat_gst_history",
                new java.util.HashSet<>(java.util.Arrays.asList("200+5% = 210;2024-01-02 Tue 10:00"))).commit();
        Activity history = Robolectric.buildActivity(TaxVatGstHistory.class).setup().get();
        assertEquals("200+5% = 210", row(history, 0, "text1"));
        ListView list = history.findViewById(R.id.listview);

        // Tapping an entry opens a dialog: its positive button shows the expression in the
        // calculator, and its negative button deletes the entry.
        list.performItemClick(null, 0, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent display = shadowOf(history).getNextStartedActivity();
        Activity calculator = Robolectric.buildActivity(TaxVatGstCalculator.class, display).setup().get();
        // The input receives the expression alone, with a trailing space and no result.
        assertEquals("200+5% ", text(calculator, R.id.input));

        list.performItemClick(null, 0, 0);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getStringSet("tax_vat_gst_history", null).isEmpty());
        assertEquals(0, ((ListView) history.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
