/*
 * Runs AndroidWebServer's pages inside a Robolectric application without opening a socket: each
 * test seeds rows through ExpenseDbAdapter, calls get() with a page name and form fields, then
 * checks the returned HTML text and the stored rows. setUp fixes ExpenseManager's static date and
 * account settings and saves the Cash account before the server is built, so every page sees the
 * same calendar and account list. Stored values are read back with Steps.value. Its results are
 * checked as a leading number, a colon and the value, such as "1:Pay", or "0:null" when no row
 * matches.
 */
package com.garvador;

import static com.garvador.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvador.webserver.AndroidWebServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests go through the server's own serve() with a session that carries only the method and parameters. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ExpenseDbAdapter db;
    private AndroidWebServer server;
    /** Form field to temp file path, as NanoHTTPD's parseBody gives a POST's uploaded files; none makes a GET. */
    private final Map<String, String> uploads = new HashMap<String, String>();

    @Before
    public void setUp() {
        // These fields are static, so they stay set across tests; fixing them gives yyyy-MM-dd
        // dates, months starting on the 1st, weeks on Monday and years in January, which the date
        // selects and ranges below depend on.
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstDayOfWeek = Calendar.MONDAY;
        ExpenseManager.firstMonthOfYear = Calendar.JANUARY;
        ExpenseManager.myAccountNames = "Cash";
        db = new ExpenseDbAdapter(context);
        db.open();
        // The stored account list matches the static one, so every row the tests insert under
        // "Cash" belongs to a known account.
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash");
        // Port 0 is never bound, since start() is never called; the tests only call serve().
        server = new AndroidWebServer(0, context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * keyValues alternate name and value, so get("page", "add", "rowId", "5") sends {page=add,
     * rowId=5}; an odd count throws ArrayIndexOutOfBoundsException on the last pair.
     */
    private String get(String... keyValues) throws Exception {
        final Map<String, String> parms = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) parms.put(keyValues[i], keyValues[i + 1]);
        // The proxy answers only getMethod, getParms and parseBody; every other session method
        // returns null, so a page that reads headers or the URI would get null here.
        NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NanoHTTPD.IHTTPSession.class}, (proxy, method, args) -> {
                    // Copies the registered uploads into the map the server passes in, as
                    // NanoHTTPD puts temp file paths there.
                    if ("parseBody".equals(method.getName())) ((Map<String, String>) args[0]).putAll(uploads);
                    // The request is a POST only when a test has registered an upload, as the
                    // receipt import test does.
                    return "getMethod".equals(method.getName()) ? (uploads.isEmpty() ? NanoHTTPD.Method.GET : NanoHTTPD.Method.POST)
                            : "getParms".equals(method.getName()) ? parms : null;
                });
        // Reads the whole response stream and decodes it as UTF-8, so each page's full HTML
        // becomes one string.
        return new String(server.serve(session).getData().readAllBytes(), "UTF-8");
    }

    /**
     * Inserts one Cash row with the given amount, category and description, leaves the other text
     * fields empty, uses expensed for both time arguments and returns the new row id.
     */
    private long row(String amount, String category, String description, long expensed) {
        db.open();
        return db.insert("expense_report", db.getContentValues("Cash", amount, category, "", "", description, "", "", "",
                "", "", "", "", "", "", expensed, expensed));
    }

    @Test
    public void homePageShowsCurrentBalanceAndTodaysTotals() throws Exception {
        long now = System.currentTimeMillis();
        row("100", "Income", "Pay", now);
        row("30", "Food", "Lunch", now);
        Calendar twoYearsAgo = Calendar.getInstance();
        twoYearsAgo.add(Calendar.YEAR, -2);
        row("500", "Income", "Old pay", twoYearsAgo.getTimeInMillis());

        String page = get("page", "homepage");
        // 570.00 is the balance over all time: 100 + 500 - 30.
        assertTrue(page, page.contains(">570.00<"));
        // 70.00 is today's net: the income of 100 minus the expense of 30. The 500 from two years
        // ago is excluded.
        assertTrue(page.contains(">70.00<"));
        assertTrue(page.contains(">100.00<"));
        assertTrue(page.contains(">30.00<"));
        assertFalse(page.contains("homepage_data"));
    }

    @Test
    public void activityListFiltersExpensesAndBulkDeleteRemovesTheListedRows() throws Exception {
        long now = System.currentTimeMillis();
        long lunch = row("12.50", "Food", "Lunch", now);
        long taxi = row("20", "Car", "Taxi", now);
        row("200", "Income", "Pay", now);

        // With these filters only the two expenses are listed, and their total shows as -32.50,
        // which is -(12.50 + 20).
        String page = get("page", "activity", "account_select", "Cash", "type_select", "1", "date_range_select", "0");
        assertTrue(page.contains("Lunch") && page.contains("Taxi"));
        assertFalse(page.contains("Pay<"));
        assertTrue(page.contains("-32.50"));

        // rowId takes a comma-separated list of ids, and afterwards only the Pay row is left, so
        // the count is 1.
        page = get("page", "delete_activities", "rowId", lunch + "," + taxi, "account_select", "Cash");
        assertEquals("1:Pay", value(db, "expense_report", "description", null));
        assertFalse(page.contains("Lunch"));
    }

    @Test
    public void debtListsPaymentLinkOpensAFilledFormAndTheListsAndTitlesHaveNoDoubles() throws Exception {
        long now = System.currentTimeMillis();
        // A $Debt-tagged row of 100 with Bob in the payee field and 2000-01-01 in the date field.
        long lend = db.insert("expense_report", db.getContentValues("Cash", "100", "Uncategorized", "", "", "", "", "Bob", "",
                "", "2000-01-01", "", "$Debt", "", "", now, now));
        String debts = get("page", "debt");
        // The link passes the debt's row id and balance to submitDebtPaymentForm and posts an
        // empty rowId with the id as tag.
        assertTrue(debts.contains("submitDebtPaymentForm(" + lend + ",100.0)") && debts.contains("'page=debt_payment&rowId=&tag='"));
        String form = get("page", "debt_payment", "rowId", "", "tag", "" + lend, "balance", "100.0"); // as the link sends it
        // The form shows the 100.0 balance, and the text rowId_value or accountListStr must not
        // remain in it.
        assertTrue(form.contains("100.0") && !form.contains("rowId_value") && !form.contains("accountListStr"));

        assertTrue(get("page", "activity").contains(",Last year,All'"));
        assertTrue(get("page", "transfer").contains("<title>Transfer</title>"));
    }

    @Test
    public void receiptImportCreatesTheReceiptFolderOnAFreshInstall() throws Exception {
        // The three-byte temp file is registered under filename1, which makes the request a POST;
        // the filename1 parameter names the stored copy r1.jpg.
        File receipt = File.createTempFile("upload", ".tmp");
        Files.write(receipt.toPath(), new byte[] {1, 2, 3});
        uploads.put("filename1", receipt.getPath());
        assertFalse(new File(Constants.SDCARD_RECEIPT).getParentFile().exists());
        assertTrue(get("page", "backup_receipt_import", "filename1", "r1.jpg").contains("Upload done."));
        // The receipt folder is created by the import and receives an exact three-byte copy.
        assertEquals(3, new File(Constants.SDCARD_RECEIPT, "r1.jpg").length());
    }

    @Test
    public void savedTransactionIsStoredHighlightedAndEditable() throws Exception {
        Calendar today = Calendar.getInstance();
        // The amount is sent with a grouping comma and is stored as 1234.50.
        String[] form = {"account_select", "Cash", "amount", "1,234.50", "category_select", "Food", "subcategory_select", "Lunch",
                "payment_method_select", "Check", "description", "Sandwich", "ref_num", "R1", "payee_payer_select", "Deli",
                "status_select", "Cleared", "year_select", "" + today.get(Calendar.YEAR), "month_select", "" + (today.get(Calendar.MONTH) + 1),
                "day_select", "" + today.get(Calendar.DAY_OF_MONTH), "hour_select", "8", "minute_select", "05",
                "tags", "Business", "tax", "1.00", "quantity", "2", "unit_select", "kg"};
        // Shifts the form two places right to put page=save in front, so save[4] is "amount" and
        // save[5] is its value.
        String[] save = new String[form.length + 2];
        System.arraycopy(form, 0, save, 2, form.length);
        save[0] = "page";
        save[1] = "save";
        String page = get(save);

        assertEquals("1:1234.50", value(db, "expense_report", "amount", null));
        // The quantity and unit are stored together as "2 kg" in property4, the payee in property
        // and the tag in expense_tag.
        assertEquals("1:2 kg", value(db, "expense_report", "property4", "property='Deli' AND expense_tag='Business'"));
        // Builds today at 08:05:00.000 local time, which the year, month, day, hour and minute
        // selects describe; month_select was sent as MONTH + 1 because Calendar months count from
        // 0.
        today.set(Calendar.HOUR_OF_DAY, 8);
        today.set(Calendar.MINUTE, 5);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals("1:" + today.getTimeInMillis(), value(db, "expense_report", "expensed", null));
        // The page shown after saving lists the new row with the #DCDCDC highlight.
        assertTrue(page.contains("bgcolor=#DCDCDC") && page.contains("Sandwich"));

        // substring(2) drops the "1:" count prefix and leaves the row id.
        String rowId = value(db, "expense_report", "_id", null).substring(2);
        page = get("page", "add", "rowId", rowId);
        assertTrue(page.contains("value=\"1234.50\"") && page.contains("value=\"Sandwich\""));

        // Changes the amount to 99; appending rowId below makes the save edit that row, so the
        // table still holds one row.
        save[1] = "save";
        save[5] = "99";
        String[] edit = new String[save.length + 2];
        System.arraycopy(save, 0, edit, 0, save.length);
        edit[save.length] = "rowId";
        edit[save.length + 1] = rowId;
        get(edit);
        assertEquals("1:99", value(db, "expense_report", "amount", null));
    }

    @Test
    public void budgetIsSavedListedAndACustomPeriodNeedsBothDates() throws Exception {
        String page = get("page", "save_budget", "accounts", "Cash", "categories", "Food", "frequency_select", "2", "amount", "300",
                "alert_amount", "250", "description", "Groceries");
        assertEquals("1:300", value(db, "expense_budget", "amount", "category='Food' AND frequency='2' AND alert='250'"));
        assertTrue(page.contains("Groceries") && page.contains("submitEditForm("));

        get("page", "save_budget", "categories", "Car", "frequency_select", "4", "amount", "50", "fromDate", "2024-01-01");
        // A custom period (frequency 4) with only a fromDate is not saved, so no Car budget
        // exists.
        assertEquals("0:null", value(db, "expense_budget", "amount", "category='Car'"));

        // each custom-date budget shows its own spending and balance
        row("25", "Car", "", ExpenseUtil2.getStartDate("2024-06-01"));
        for (String[] budget : new String[][] {{"Car", "60"}, {"Gas", "40"}}) {
            page = get("page", "save_budget", "accounts", "Cash", "categories", budget[0], "frequency_select", "4",
                    "amount", budget[1], "fromDate", "2024-01-01", "toDate", "2024-12-31");
        }
        // The page from the last save lists both budgets: Car spent 25.00 of 60 and has 35.0 left,
        // and Gas spent 0.00 and keeps 40.0.
        assertTrue(page.contains(",25.00,35.0;") && page.contains(",0.00,40.0"));
    }

    @Test
    public void noteAndPickListAreSaved() throws Exception {
        String page = get("page", "save_note", "note_title", "Shopping", "note_content", "Milk & eggs");
        assertEquals("1:Milk & eggs", value(db, "expense_note", "note_content", "note_title='Shopping' AND status='0'"));
        // The & is stored raw and escaped as &amp; in the page.
        assertTrue(page.contains("Milk &amp; eggs"));

        // The save response is only the success message. The list is stored under PAYEE_LIST, and
        // with type=string it comes back as plain text.
        assertEquals(context.getString(R.string.save_success_msg), get("page", "save_settings_payee", "settings_save_parm", "Deli,Cafe"));
        assertEquals("Deli,Cafe", ExpenseUtil2.getValue(context, db, "PAYEE_LIST", ""));
        assertEquals("Deli,Cafe", get("page", "settings_payee", "type", "string"));
    }

    @Test
    public void pagesFillTheAccountListWhenAnAccountNameHasADollarSign() throws Exception {
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,US$ Card");
        // Each page is requested without other parameters and must show the "US$ Card" account
        // with no accountListStr text left.
        for (String page : new String[] {"homepage", "activity", "summary", "add", "add_multiple", "budget", "transfer", "debt",
                "chart", "customized_chart", "backup"}) {
            String html = get("page", page);
            assertTrue(page, html.contains("US$ Card") && !html.contains("accountListStr"));
        }
    }

    @Test
    public void summaryDailyAverageOfAPastMonthUsesThatMonthsDays() throws Exception {
        Calendar jan = Calendar.getInstance();
        // clear() zeroes every field, so the row is dated exactly 2020-01-15 12:00 local time.
        jan.clear();
        jan.set(2020, Calendar.JANUARY, 15, 12, 0);
        row("310", "Food", "Jan", jan.getTimeInMillis());
        row("5", "Food", "Today", System.currentTimeMillis());
        String page = get("page", "summary", "date_type_select", "2", "date_range_select", "2020-01-01 - 2020-01-31",
                "fromDate", "2020-01-01", "toDate", "2020-01-31");
        // 310 spread over January's 31 days is 10.00 per day; today's 5 falls outside the range.
        assertTrue(page, page.contains(">10.00<"));
    }

    @Test
    public void editFormKeepsADescriptionWithAQuote() throws Exception {
        long rowId = row("5", "Food", "Lunch 12\" sub", System.currentTimeMillis());
        // The quote must be escaped as &quot; so the value attribute is not cut short.
        assertTrue(get("page", "add", "rowId", "" + rowId).contains("value=\"Lunch 12&quot; sub\""));
    }

    @Test
    public void searchFindsAKeywordWithADash() throws Exception {
        row("5", "Food", "Coffee - large", System.currentTimeMillis());
        assertTrue(get("page", "search", "keyword", "Coffee - large").contains("Coffee - large"));
    }
}
