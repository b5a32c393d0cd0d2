/*
 * Robolectric tests that drive several screens end to end through their views, menus and dialogs:
 * the more-features list, the SMS sender list and its template form, the offline deals screen, the
 * cheque drawing, the SMS message list, and the notes list, editor and search. Inputs are faked at
 * the platform edge. SMS come from RoboCursor results registered on the inbox URI, the network is
 * cut by a proxy setting, and rows are seeded through ExpenseDbAdapter and ExpenseUtil2. Screens
 * are chained by building the next activity from the intent the previous one started. Work posted
 * to the main looper is run by idling it before results are checked.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.garvador.bestdeals.BestDeals;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    /**
     * The Robolectric application context; every screen built in the same test reads the SMS inbox
     * from the cursors registered on its content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What the home page's drawer item starts. */
    private Intent drawer(int item) {
        // Each call builds and sets up a new MainActivity, so the drawer starts from its initial
        // state; the intent returned is null if the item started nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Callers build the next screen from this intent, so it gets whatever extras the drawer
        // action put on it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void moreOpensItsScreensAndSmsListsTheSendersAndSavesATemplate() {
        MoreFeatures more = Robolectric.buildActivity(MoreFeatures.class, drawer(R.id.more)).setup().get();
        // Child 0 of the content frame is the layout that holds the entries, in the same order as
        // the screens array below.
        LinearLayout entries = (LinearLayout) ((android.view.ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        Class<?>[] screens = {com.garvador.webserver.WebserverActivity.class, BestDeals.class, ExpenseRepeatingLoan.class,
                FixedDeposit.class, SMSMain.class};
        Intent started = null;
        // Each click must start the screen at the same index; started is left holding the last
        // intent, SMSMain's, which opens the SMS screen below.
        for (int i = 0; i < screens.length; i++) {
            entries.getChildAt(i).performClick();
            started = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // The cursor has three inbox rows with only the address column, and BANK appears twice;
        // setCursor makes any query on the inbox URI return this cursor.
        RoboCursor senders = new RoboCursor();
        senders.setColumnNames(Arrays.asList("address"));
        senders.setResults(new Object[][] {{"BANK"}, {"SHOP"}, {"BANK"}});
        shadowOf(context.getContentResolver()).setCursor(Telephony.Sms.Inbox.CONTENT_URI, senders);
        SMSMain sms = Steps.start(SMSMain.class, started);
        // The screen asks for READ_SMS first; the test grants it and then reports the grant back
        // directly, 0 being PackageManager.PERMISSION_GRANTED.
        String[] asked = shadowOf(sms).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.READ_SMS, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        sms.onRequestPermissionsResult(0, asked, new int[] {0});
        ListView list = sms.findViewById(R.id.listview);
        // Three messages from two senders give two rows, so a repeated address is listed once.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Row 0 is BANK, the first address seen, and a tap opens its messages with that address in
        // the "sender_no" extra.
        assertEquals("BANK", shadowOf(sms).getNextStartedActivity().getStringExtra("sender_no"));

        // The inbox now holds one message with a date and a body, and the template form offers
        // that message as the body to edit.
        inbox(1700000000000L, "Card 12: spent USD 9.99 at Cafe. Balance 90.00");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        android.app.AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form is an alert dialog whose view is a LinearLayout of fields: child 0 is the
        // account and child 5 the body, prefilled with the message.
        LinearLayout fields = (LinearLayout) shadowOf(form).getView();
        assertEquals("Card 12: spent USD 9.99 at Cafe. Balance 90.00", ((EditText) fields.getChildAt(5)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("Cash");
        ((EditText) fields.getChildAt(5)).setText("Card 12: spent {amount} at {payee}. Balance 90.00");
        // The body now marks the amount and the payee with {amount} and {payee}; OK saves the
        // template, and idling the main looper runs what the save posted before the template is
        // read back.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved template is read back by sender, as a map that holds at least "account" and
        // "body".
        Map<String, String> template = SMSMain.retrieveSMSTemplate(context, new ExpenseDbAdapter(context), "BANK");
        assertEquals("Cash", template.get("account"));
        // Matching a new message against the body takes the text that stands at {amount}, here
        // "9.99"; the trailing balance differs from the template's, and the amount is still found.
        assertEquals("9.99", SMSMain.findKeyValuesNew(template.get("body"), "Card 12: spent 9.99 at Cafe. Balance 1", context).get("amount"));
    }

    @Test
    public void dealsShowTheirDepartmentTabsAndAnEmptyListOffline() throws Exception {
        // The default ProxySelector is shared by the whole JVM, so it is saved here and put back
        // in finally, whatever the test outcome.
        ProxySelector saved = ProxySelector.getDefault();
        // No network: every fetch goes to a closed port on this machine.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
        try {
            BestDeals deals = Robolectric.buildActivity(BestDeals.class).setup().get();
            TabLayout tabs = deals.findViewById(R.id.tabs);
            // Five tabs, with tab 1 titled "Promo Code", are there even though no data loads.
            assertEquals(5, tabs.getTabCount());
            assertEquals("Promo Code", tabs.getTabAt(1).getText());
            RecyclerView list = deals.findViewById(R.id.my_recycler_view);
            // The adapter is set only once the failed fetch comes back. The loop polls up to 200
            // times every 25 ms, about five seconds, and idles the main looper so the posted
            // result is applied.
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Offline, the list gets an adapter with no items rather than no adapter at all, and
            // the progress bar is gone.
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.GONE, deals.findViewById(R.id.progressBar).getVisibility());
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void chequeIsDrawnFromItsSettingsAndSavedAsAnImage() throws Exception {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        // Cheque settings are stored per account under "<account>_CHECK_SETTINGS" as one
        // pipe-separated string; as the checks below show, field 3 is the routing number and field
        // 6 is the bank name.
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "Cash_CHECK_SETTINGS",
                "Jane Roe|123456|021000021|1 Main St|Springfield|First Bank|4");
        // The cheque takes the account, amount, payee and reference number from string extras.
        Intent intent = new Intent(context, CheckDisplay.class).putExtra("account", "Cash").putExtra("amount", "1234.5")
                .putExtra("payee", "Acme").putExtra("referenceNumber", "501");
        CheckDisplay cheque = Robolectric.buildActivity(CheckDisplay.class, intent).setup().get();
        // The amount "1234.5" is spelled out in words, and its single decimal digit is shown as
        // cents, 50/100.
        assertEquals("one thousand two hundred thirty-four and 50/100", text(cheque, R.id.dollarStr));
        // The routing number is printed between A marks and is turned into the fraction form that
        // the test pins as 2/210.
        assertEquals("A021000021A", text(cheque, R.id.routingNumber));
        assertEquals("2/210", text(cheque, R.id.fraction_form));
        assertEquals("First Bank", text(cheque, R.id.bankName));

        // Menu item 4 saves the cheque as an image: it starts a create-document request whose
        // suggested title begins with "cheque-".
        shadowOf(cheque).clickMenuItem(4);
        Intent create = shadowOf(cheque).getNextStartedActivityForResult().intent;
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("cheque-"));
        File saved = new File(context.getCacheDir(), "cheque.jpg");
        // Answering the request with RESULT_OK and a file URI makes the screen write the image
        // there; only a non-empty file is checked.
        shadowOf(cheque).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertTrue(saved.length() > 0);

        // OK on the dialog that shows a saved signature keeps it
        File signature = new File(context.getExternalCacheDir(), "signature.jpg");
        try (FileOutputStream out = new FileOutputStream(signature)) {
            // Writing a 4x4 bitmap as PNG gives the signature file real image data to show.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        // Menu item 3 opens the dialog that shows the saved signature.
        shadowOf(cheque).clickMenuItem(3);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must leave the signature file in place.
        assertTrue(signature.exists());
    }

    /**
     * Each call registers a new one-row cursor with date and body columns on the inbox URI and
     * replaces the one set before, so later queries see only this message.
     */
    private void inbox(long date, String body) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("date", "body"));
        cursor.setResults(new Object[][] {{date, body}});
        shadowOf(context.getContentResolver()).setCursor(Telephony.Sms.Inbox.CONTENT_URI, cursor);
    }

    @Test
    public void smsListReadsAmountAndPayeeByTheSendersTemplateAndSavesEachMessageOnce() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        // The template for sender BANK is written straight into the preference table in brace
        // form, with an account, a category and a body that marks {amount} and {payee}.
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "SMS_TEMPLATE_BANK",
                "{account:'Cash', category:'Food', body:'Card 12: spent {amount} at {payee}. Balance 90.00'}");
        String message = "Card 12: spent USD 1,250.50 at Acme Store. Balance 75.10";
        inbox(1700000000000L, message);
        // SMSList opens for sender BANK and lists the inbox message.
        SMSList list = Robolectric.buildActivity(SMSList.class, new Intent().putExtra("sender_no", "BANK")).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // Building row 0's view and clicking it starts the expense editor for result, with the
        // values that the template picked out.
        rows.getAdapter().getView(0, null, rows).performClick();
        Intent editor = shadowOf(list).getNextStartedActivityForResult().intent;
        // From "USD 1,250.50" the amount comes out as "1250.50", with the currency code and the
        // thousands comma dropped, and the payee keeps both words up to the period.
        assertEquals("1250.50", editor.getStringExtra("amount"));
        assertEquals("Acme Store", editor.getStringExtra("payee"));

        // The same message is selected and saved twice, each time by resetting the inbox, choosing
        // select-all and pressing OK; the single saved row below shows that the second save skips
        // a message already stored.
        for (int i = 0; i < 2; i++) {
            inbox(1700000000000L, message);
            shadowOf(list).clickMenuItem(R.id.selectAll);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        db.open();
        // The payee is stored in the property column.
        Cursor saved = db.fetch("expense_report", new String[] {"amount", "property"}, "account='Cash'", null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertEquals("Acme Store", saved.getString(1));
        saved.close();
        db.close();
    }

    @Test
    public void notesFromTheDrawerListTheNotesEditOneOnATapAndAddOne() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        // One note titled "Shopping" with the body "milk, bread" is seeded, and the adapter is
        // closed before the screen opens.
        db.insert("expense_note", db.setNoteContentValues("Shopping", "milk, bread", "1", "", "", "", "0", "", 0));
        db.close();
        // NoteList opens as it would from the drawer's note item, and each row's text1 shows the
        // note title.
        NoteList notes = Robolectric.buildActivity(NoteList.class, drawer(R.id.note)).setup().get();
        ListView list = notes.findViewById(R.id.listview);
        assertEquals("Shopping", text(list.getAdapter().getView(0, null, list), R.id.text1));
        // A tap starts NoteAdd for that note, which shows the note's body in the content field.
        list.performItemClick(null, 0, 0);
        NoteAdd editor = Robolectric.buildActivity(NoteAdd.class, shadowOf(notes).getNextStartedActivity()).setup().get();
        assertEquals("milk, bread", text(editor, R.id.noteContent));

        // Menu.FIRST + 1 is the add action; it starts NoteAdd for result.
        shadowOf(notes).clickMenuItem(android.view.Menu.FIRST + 1);
        Intent add = shadowOf(notes).getNextStartedActivityForResult().intent;
        NoteAdd adder = Robolectric.buildActivity(NoteAdd.class, add).setup().get();
        ((EditText) adder.findViewById(R.id.noteTitle)).setText("Car");
        // OK in the editor saves the new note titled "Car".
        adder.findViewById(R.id.okButton).performClick();
        // Sending RESULT_OK back to the list makes it reload, so the new note becomes the second
        // row.
        shadowOf(notes).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void noteSearchFindsANoteByKeywordEditsAndDeletesIt() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        // Two notes are seeded, and unlike the test above the adapter stays open to the end, so
        // rows can be counted after the delete.
        db.insert("expense_note", db.setNoteContentValues("Shopping", "milk, bread", "1", "", "", "", "0", "", 0));
        db.insert("expense_note", db.setNoteContentValues("Car", "oil change", "2", "", "", "", "0", "", 0));
        NoteList notes = Robolectric.buildActivity(NoteList.class).setup().get();
        // Menu.FIRST is the search action; a RoboMenuItem that carries only that id is enough for
        // onOptionsItemSelected.
        notes.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        NoteSearch search = Robolectric.buildActivity(NoteSearch.class, shadowOf(notes).getNextStartedActivity()).setup().get();
        ((SearchView) search.findViewById(R.id.search)).setQuery("MILK", true);
        ListView list = search.findViewById(R.id.listview);
        // Idling the main looper lets the search results reach the list before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // A tap on the hit opens the note in NoteAdd for result.
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(search).getNextStartedActivityForResult().intent;
        NoteAdd editor = Robolectric.buildActivity(NoteAdd.class, edit).setup().get();
        assertEquals("milk, bread", text(editor, R.id.noteContent));
        ((EditText) editor.findViewById(R.id.noteTitle)).setText("Groceries");
        editor.findViewById(R.id.okButton).performClick();
        // RESULT_OK makes the search list run again, so row 0 now shows the new title.
        shadowOf(search).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Groceries", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        // A long press opens the row's context menu, shown as an alert dialog list; entry 1 asks,
        // by the note's title, whether to delete it.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        assertEquals("Delete Groceries?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the edited note is deleted: one of the two notes stays in the table, and the search
        // list, which matched only that note, is empty.
        assertEquals(1, db.fetch("expense_note", null, null, null).getCount());
        assertEquals(0, list.getAdapter().getCount());
        db.close();
    }
}
