/*
 * Walks the home page and the screens it opens: today's transaction and its list footer, the
 * drawer's Tools, About and Pro items, adding, renaming and deleting accounts with the preference
 * rows keyed by them, the default account, the start screen's switch back to the home page, and
 * bar text contrast on each configured bar colour. The account tests share editAccount and
 * deleteAccount, which go from MainActivity's Account item through ExpenseAccountList to the
 * ExpenseNewAccount editor. Preferences go into expense_preference and the MY_PORTFOLIO_TITLES
 * shared preferences before the activity under test is built.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.MenuItemCompat;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void theHomePageShowsTodaysTransactionAndTheDrawerOpensTheTools() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        db.open();
        long now = System.currentTimeMillis();
        // The row is dated now so it counts as today, and the list item shows "Cafe" under its
        // "property" key.
        db.insert("expense_report", db.getContentValues("Personal Expense", "12.50", "Food", "", "Cash", "", "",
                "Cafe", "", "", "", "", "", "", "", now, now));
        db.close();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ExpenseManager.class.getName(), launch.getComponent().getClassName());
        // The launcher activity ExpenseManager forwards to the home page, and MainActivity is
        // built from the intent it started.
        Intent home = shadowOf(Robolectric.buildActivity(ExpenseManager.class, launch).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Runs the main looper's pending work so the today totals and the list are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.50", text(main, R.id.todayExpense));
        ListView recent = main.findViewById(R.id.listviewMainPage);
        assertEquals("Cafe", ((Map<?, ?>) recent.getAdapter().getItem(0)).get("property"));
        // A tap on the edge of the list's footer reaches its "More" text, not the row handler.
        View footer = recent.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap at x = 1 just inside the
        // footer's top.
        recent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, footer.getTop() + 1, 0));
        recent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, footer.getTop() + 1, 0));
        // Advances the looper by a second so the tap's click, which arrives later, is delivered
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ExpenseAccountActivities.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.tools, 0);
        Intent tools = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpenseTools.class.getName(), tools.getComponent().getClassName());
        // Tools is started with the home page's current account.
        assertEquals("Personal Expense", tools.getStringExtra("account"));
    }

    /** Fills the account editor that the list started and saves it. */
    private static void saveAccount(ExpenseAccountList list, String name, int currency, int autoAccount) {
        // Runs the editor that the list has just started.
        ExpenseNewAccount editor = Steps.start(ExpenseNewAccount.class, shadowOf(list).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.accountName)).setText(name);
        ((Spinner) editor.findViewById(R.id.accountCurrency)).setSelection(currency);
        ((Spinner) editor.findViewById(R.id.autoAccount)).setSelection(autoAccount);
        editor.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the list an OK result for its editor request, as a real return would.
        shadowOf(list).receiveResult(new Intent(list, ExpenseNewAccount.class), Activity.RESULT_OK, null);
    }

    @Test
    public void theAccountItemAddsRenamesAndDeletesAccounts() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        MainActivity main = Steps.start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.account);
        Intent toList = shadowOf(main).getNextStartedActivity();
        ExpenseAccountList list = Steps.start(ExpenseAccountList.class, toList);
        // The Menu.FIRST item starts an editor for a new account.
        list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        saveAccount(list, "Trip", 2, 2);
        db.open();
        long now = System.currentTimeMillis();
        db.insert("expense_report", db.getContentValues("Trip", "8", "Fuel", "", "", "", "", "", "", "", "", "", "", "", "", now, now));
        ListView accounts = list.findViewById(R.id.listview);
        // Position 1 is the Trip account just saved, so saving Car below renames it.
        shadowOf(accounts).performItemClick(1);
        saveAccount(list, "Car", 2, 2);
        // After the rename only Car remains beside Personal Expense.
        assertEquals("Personal Expense,Car", ExpenseUtil2.getValue(app, db, "MY_ACCOUNT_NAMES", null));
        // Currency position 2 is stored as "1 km", auto account position 2 stores nothing, and no
        // Trip_CURRENCY key is left.
        assertEquals("1 km null", ExpenseUtil2.getValue(app, db, "Car_CURRENCY", null) + " "
                + ExpenseUtil2.getValue(app, db, "Car_AUTO_ACCOUNT", null) + " " + ExpenseUtil2.getValue(app, db, "Trip_CURRENCY", null));
        // The Fuel row entered under Trip now belongs to Car.
        assertEquals(1, Steps.count(db, "account='Car'"));

        // The home page rebuilds its tabs: the new account's page offers mileage.
        shadowOf(main).receiveResult(toList, Activity.RESULT_OK, null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Handing the home page the list's OK result makes it rebuild its tabs from the new
        // account list.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_mileage).getVisibility());

        // Car is still at position 1 of the list view captured earlier.
        shadowOf(accounts).performItemClick(1);
        ExpenseNewAccount editor = Steps.start(ExpenseNewAccount.class, shadowOf(list).getNextStartedActivity());
        editor.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first, and only the positive button removes the account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the account removes it from the names and removes its report rows too.
        assertEquals("Personal Expense", ExpenseUtil2.getValue(app, db, "MY_ACCOUNT_NAMES", null));
        assertEquals(0, Steps.count(db, "account='Car'"));
    }

    /** Opens the account manager from the home page's Account item and the editor on the account at position. */
    private static ExpenseNewAccount editAccount(int position) {
        MainActivity main = Steps.start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.account);
        ExpenseAccountList list = Steps.start(ExpenseAccountList.class, shadowOf(main).getNextStartedActivity());
        // The position counts rows in the account list, with Personal Expense at 0.
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(position);
        return Steps.start(ExpenseNewAccount.class, shadowOf(list).getNextStartedActivity());
    }

    /** Deletes the account at position through its editor's Delete and the confirmation's OK. */
    private static void deleteAccount(int position) {
        editAccount(position).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posts, so the deletion is finished when the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home page's view for account's tab. */
    private static View page(MainActivity home, String account) {
        return home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> account.equals(f.getArguments().getString("account"))).findFirst().get().getView();
    }

    /** The expense and income that the home page's date range section shows on account's tab. */
    private static String dateRangeSection(MainActivity home, String account) {
        View page = page(home, account);
        return text(page, R.id.dateRangeExpense) + " / " + text(page, R.id.dateRangeIncome);
    }

    @Test
    public void renamingAnAccountMovesItsChequeCardAndDateRangeRowsAndDeletingDropsThem() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        // Cash is an account, the credit card account, and the prefix of two more keys, all of
        // which the rename must move.
        ExpenseUtil2.saveRecord(app, db, "expense_preference", "MY_ACCOUNT_NAMES", "Personal Expense,Cash");
        ExpenseUtil2.saveRecord(app, db, "expense_preference", "CREDIT_CARD_ACCOUNT", "Cash");
        for (String key : new String[] {"Cash_CHECK_SETTINGS", "Cash_CREDIT_CARD_ACCOUNT"}) {
            ExpenseUtil2.saveRecord(app, db, "expense_preference", key, "x");
        }
        // Cash's and the All tab's home pages show their saved "All up to today" ranges.
        db.open();
        long now = System.currentTimeMillis();
        for (String[] row : new String[][] {{"Cash", "30", "Food"}, {"Cash", "200", "Income"}, {"Personal Expense", "5", "Food"}}) {
            db.insert("expense_report", db.getContentValues(row[0], row[1], row[2], "", "", "", "", "", "", "", "", "", "", "", "", now, now));
        }
        for (String account : new String[] {"Cash", "All"}) {
            ExpenseCustomDateRange range = Steps.start(ExpenseCustomDateRange.class,
                    new Intent().putExtra("account", account).putExtra("fromWhere", "homepage"));
            ((Spinner) range.findViewById(R.id.dateRangeSpinner)).setSelection(8);
            range.findViewById(R.id.okButton).performClick();
        }
        // Turns on the home page's date range section, which is off until this flag is set.
        app.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit().putBoolean("HOME_DATE_RANGE_SECTION", true).commit();
        // The All tab's range sums every account.
        assertEquals("35.00 / 200.00", dateRangeSection(Steps.start(MainActivity.class, new Intent().putExtra("account", "All")), "All"));

        // Position 1 is Cash.
        ExpenseNewAccount editor = editAccount(1);
        ((EditText) editor.findViewById(R.id.accountName)).setText("Wallet");
        editor.findViewById(R.id.save).performClick();
        // Both Cash_ keys now exist under Wallet_ and still hold "x".
        assertEquals("2:x", Steps.value(db, "expense_preference", "value", "name in ('Wallet_CHECK_SETTINGS', 'Wallet_CREDIT_CARD_ACCOUNT')"));
        assertEquals("Wallet", ExpenseUtil2.getValue(app, db, "CREDIT_CARD_ACCOUNT", null));
        // No preference row names Cash any longer.
        assertEquals("0:null", Steps.value(db, "expense_preference", "value", "name like '%Cash%'"));
        // Wallet's home page shows the moved range over the renamed rows, and its editor names Wallet.
        MainActivity home = Steps.start(MainActivity.class, new Intent().putExtra("account", "Wallet"));
        // Personal Expense's 5 is left out, because the moved range covers Wallet's rows only.
        assertEquals("30.00 / 200.00", dateRangeSection(home, "Wallet"));
        page(home, "Wallet").findViewById(R.id.dateRangeTitle).performClick();
        assertEquals("Wallet", text(Steps.start(ExpenseCustomDateRange.class, shadowOf(home).getNextStartedActivity()), R.id.expenseAccount));

        // Deleting Wallet also removes every preference row that names it.
        deleteAccount(1);
        assertEquals("0:null", Steps.value(db, "expense_preference", "value", "name like '%Wallet%'"));
    }

    @Test
    public void theAccountMadeTheDefaultOpensTheHomePageAndStaysItWhenAnAccountBeforeItGoes() {
        Context app = RuntimeEnvironment.getApplication();
        ExpenseDbAdapter db = new ExpenseDbAdapter(app);
        ExpenseUtil2.saveRecord(app, db, "expense_preference", "MY_ACCOUNT_NAMES", "Personal Expense,Cash,Card");
        ExpenseNewAccount editor = editAccount(2);
        ((CheckBox) editor.findViewById(R.id.accountDefault)).setChecked(true);
        editor.findViewById(R.id.save).performClick();
        // Card sits at index 2 of the account list, and that index is what gets stored.
        assertEquals("2", ExpenseUtil2.getValue(app, db, "Default_Account_Index", null));
        TabLayout tabs = Steps.start(MainActivity.class, new Intent()).findViewById(R.id.tabs);
        // A home page opened without an account starts on the default account's tab.
        assertEquals("Card", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

        deleteAccount(1);
        // Removing Cash moves Card to index 1, yet the default still resolves to Card.
        assertEquals("Card", ExpenseUtil.retrieveDefaultAccount(app, db));
    }

    private static Intent tap(MainActivity main, int drawerItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Returns the intent that the drawer item started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndProSaysItIsNotBoughtAndOffersTheStorePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutUs about = Robolectric.buildActivity(AboutUs.class, tap(main, R.id.about)).setup().get();
        assertEquals("Expense Manager 1.0", text(about, R.id.aboutText));
        ProEdition pro = Robolectric.buildActivity(ProEdition.class, tap(main, R.id.pro)).setup().get();
        assertEquals(pro.getString(R.string.pro_not_bought), text(pro, R.id.proText));
        pro.findViewById(R.id.storeButton).performClick();
        // The store button opens the Pro package's market page.
        assertEquals("market://details?id=com.garvador.pro", shadowOf(pro).getNextStartedActivity().getDataString());
    }

    @Test
    public void withTheOldHomePageChosenTheStartSwitchesBackToTheHomePage() {
        Context app = RuntimeEnvironment.getApplication();
        // With HOMEPAGE false, the start screen stays up instead of forwarding to the home page.
        app.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit().putBoolean("HOMEPAGE", false).commit();
        ExpenseManager start = Robolectric.buildActivity(ExpenseManager.class).setup().get();
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        assertTrue(start.findViewById(R.id.homePageButton).isShown());
        // The button both opens the home page and sets HOMEPAGE back to true.
        start.findViewById(R.id.homePageButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, app.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getBoolean("HOMEPAGE", false));
    }

    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barTextsAreReadableOnEveryBarColourAndShortcutLabelsKeepTheirWords() {
        Context app = RuntimeEnvironment.getApplication();
        // Each colour in the comma-separated resource list is selected by its index through
        // ACTIONBAR_ID.
        String[] colours = app.getString(R.string.button_color_list).split(",");
        MainActivity main = null;
        for (int c = 0; c < colours.length; c++) {
            app.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit().putInt("ACTIONBAR_ID", c).commit();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Toolbar bar = main.findViewById(R.id.toolbar);
            TextView title = null;
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Keeps the last TextView child of the toolbar, which the test takes as the title.
                if (bar.getChildAt(i) instanceof TextView) title = (TextView) bar.getChildAt(i);
            }
            int[] texts = {title.getCurrentTextColor(), ((TextView) main.findViewById(R.id.search)).getCurrentTextColor(),
                    MenuItemCompat.getIconTintList(bar.getMenu().findItem(R.id.account)).getDefaultColor(),
                    ((TabLayout) main.findViewById(R.id.tabs)).getTabTextColors().getDefaultColor()};
            for (int text : texts) {
                // 4.5 is the WCAG contrast minimum for normal text; each failure message names the
                // bar colour that failed.
                assertTrue(colours[c], ColorUtils.calculateContrast(text, Color.parseColor(colours[c])) >= 4.5);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the last home page built in the loop and checks that each shortcut label fits on
        // one line.
        for (int id : new int[] {R.id.summary, R.id.repeating, R.id.budget, R.id.transfer, R.id.calendar, R.id.more}) {
            assertEquals(1, ((TextView) main.findViewById(id)).getLineCount());
        }
    }
}
