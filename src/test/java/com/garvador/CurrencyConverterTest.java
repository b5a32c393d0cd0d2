/*
 * Robolectric tests of currency conversion: the rate lookup when no rate source can be reached,
 * the converter screen's arithmetic and its hand-off to the transaction editor, bookmarks, and
 * rates from the currency settings screen. The rate applies to the all-accounts total at the next
 * start. A rate typed while a fetch is still running must survive that fetch. Setup replaces the
 * JVM-wide proxy selector and runs async tasks inline. Teardown puts the selector back and clears
 * ExpenseManager's static rate cache, so no test sees another's state.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {
    /**
     * The proxy selector is process-wide, so the one in force before each test is kept here for
     * restore to reinstate; otherwise later test classes in the same JVM would inherit the
     * redirect.
     */
    private ProxySelector saved;

    /** No network: every rate source is sent to a closed port on this machine. */
    @Before
    public void noNetwork() {
        saved = ProxySelector.getDefault();
        // ProxySelector.of returns the same proxy for every URI, so any connection that consults
        // the default selector is sent to loopback port 1 instead of a live rate source, and
        // fetches fail every time.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
        // Running each AsyncTask body on the calling thread means background work has finished
        // before the next statement, so assertions made right after setup or a click see its
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restore() {
        ProxySelector.setDefault(saved);
        // This field is static, so a rate cached by one test would otherwise be read by the next.
        ExpenseManager.allRetrieveCurrencyRate = null;
    }

    @Test
    public void rateFallsBackToParityWithoutNetwork() {
        // With every request failing, the lookup yields "1", a one-to-one rate, rather than an
        // empty value or an exception.
        assertEquals("1", CurrencyUtil.getExchRate("USDEUR"));
    }

    @Test
    public void typedRateConvertsAndOkOpensTheEditor() {
        // The account extra is expected back unchanged on the intent that OK starts.
        Intent in = new Intent().putExtra("fromWhere", "tools").putExtra("account", "Cash");
        CurrencyConverter activity = Robolectric.buildActivity(CurrencyConverter.class, in).setup().get();
        ((EditText) activity.findViewById(R.id.amountInput)).setText("1,000");
        ((EditText) activity.findViewById(R.id.exchRateInput)).setText("0.5");
        TextView result = activity.findViewById(R.id.converterResult);
        // "1,000" is read with its grouping comma as 1000, and 1000 × 0.5 = 500. The trailing
        // space keeps a result such as "= 5000" from passing, and the failure message is the shown
        // text itself.
        assertTrue(result.getText().toString(), result.getText().toString().contains("= 500 "));

        activity.findViewById(R.id.okButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpenseNewTransaction.class.getName(), next.getComponent().getClassName());
        // The converted amount is passed on as the bare string "500", with no grouping or
        // decimals.
        assertEquals("500", next.getStringExtra("amount"));
        assertEquals("Cash", next.getStringExtra("account"));

        // A first run has no bookmark; one saved stays one label after the swap's rebuild, and a tap applies it.
        LinearLayout bookmarks = activity.findViewById(R.id.bookmarkLayout);
        assertEquals(0, bookmarks.getChildCount());
        activity.findViewById(R.id.bookmarkButton).performClick();
        // Swapping the currencies rebuilds the bookmark row; a count of one afterwards shows that
        // the rebuild does not add the saved label twice.
        activity.findViewById(R.id.switcher).performClick();
        assertEquals(1, bookmarks.getChildCount());
        bookmarks.getChildAt(0).performClick();
        // The saved pair's from-currency is expected at spinner position 0 once the bookmark is
        // applied.
        assertEquals(0, ((android.widget.Spinner) activity.findViewById(R.id.fromCurrencySpinner)).getSelectedItemPosition());
    }

    @Test
    public void settingsCurrencyRateConvertsTheAllTabAtTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        db.open();
        // Home uses currency index 0 and Trip index 1, and selectAllFirstTab makes the first tab
        // show all accounts together.
        String[][] settings = {{"MY_ACCOUNT_NAMES", "Home,Trip"}, {"Home_CURRENCY", "0"}, {"Trip_CURRENCY", "1"},
                {"selectAllFirstTab", "YES"}};
        for (String[] setting : settings) ExpenseUtil2.saveRecord(app, db, "expense_preference", setting[0], setting[1]);
        long now = System.currentTimeMillis();
        for (String[] row : new String[][] {{"Home", "10"}, {"Trip", "5"}}) {
            db.insert("expense_report", db.getContentValues(row[0], row[1], "Food", "", "", "", "", "", "", "", "", "", "", "", "", now, now));
        }
        db.close();

        Settings menu = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = menu.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        // Item 7 of the settings menu is the one that opens CurrencySettings; its started intent
        // builds the next screen.
        shadowOf(list).performItemClick(7);
        CurrencySettings currency = Robolectric.buildActivity(CurrencySettings.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        LinearLayout rows = currency.findViewById(R.id.currencyRows);
        // Rows alternate label and input, so child 2 is the second account's label and child 3 its
        // rate field.
        assertEquals("EUR: Trip", ((TextView) rows.getChildAt(2)).getText().toString());
        EditText rate = (EditText) rows.getChildAt(3);
        // With the network cut, the rate field is prefilled with the parity value "1".
        assertEquals("1", rate.getText().toString());
        rate.setText("2");
        currency.findViewById(R.id.save).performClick();

        // Clearing the cache again makes ExpenseManager load the rate just saved instead of one
        // read earlier in this test.
        ExpenseManager.allRetrieveCurrencyRate = null;
        Intent home = shadowOf(Robolectric.buildActivity(ExpenseManager.class).setup().get()).getNextStartedActivity();
        MainActivity main = Steps.start(MainActivity.class, home);
        // Home's 10 plus Trip's 5 converted at the saved rate of 2 gives 10 + 10 = 20.00.
        assertEquals("20.00", Steps.text(main, R.id.todayExpense));
    }

    @Test
    public void rateTypedWhileLoadingIsSavedWhenTheFetchEndsLater() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        for (String[] setting : new String[][] {{"MY_ACCOUNT_NAMES", "Home,Trip"}, {"Home_CURRENCY", "0"}, {"Trip_CURRENCY", "1"}}) {
            ExpenseUtil2.saveRecord(app, db, "expense_preference", setting[0], setting[1]);
        }
        List<Runnable> fetches = new ArrayList<Runnable>();
        // Fetches are queued instead of run, so the screen opens while its rate loading is still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        CurrencySettings currency = Robolectric.buildActivity(CurrencySettings.class).setup().get();
        EditText rate = (EditText) ((LinearLayout) currency.findViewById(R.id.currencyRows)).getChildAt(3);
        // Until the fetch ends, the rate field shows the loading text.
        assertEquals(currency.getString(R.string.loading), rate.getText().toString());
        rate.setText("2");
        // The fetch runs only after the user typed; under the cut network it ends without a rate.
        fetches.forEach(Runnable::run);
        // Idling the main looper delivers the fetch's completion to the UI, which must not
        // overwrite the typed "2".
        shadowOf(Looper.getMainLooper()).idle();
        currency.findViewById(R.id.save).performClick();
        // Trip's rate is stored under the EURUSD pair key, and the value saved is the typed 2, not
        // the fetch's result.
        assertEquals("2", ExpenseUtil2.getValue(app, db, "CURRENCY_RATE_EURUSD", null));
    }
}
