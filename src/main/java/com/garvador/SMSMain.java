package com.garvador;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The senders of the SMS inbox (More): a tap lists that sender's messages (SMSList), a long press
 * edits the sender's template. Its statics read a sender's messages and turn them into
 * transactions by the sender's template: expense_preference SMS_TEMPLATE_&lt;sender&gt; holds a JSON object with account,
 * category ("category" or "category:subcategory"), paymentMethod, status, referenceNumber and body,
 * a sample message with {amount} and {payee} written where those stand.
 */
public class SMSMain extends AppCompatActivity {
    private static final int READ_SMS_ID = 0;
    private static final String[] TEMPLATE_KEYS = {"account", "category", "paymentMethod", "status", "referenceNumber", "body"};
    private static final int[] TEMPLATE_HINTS = {R.string.account, R.string.category, R.string.payment_method,
            R.string.status, R.string.ref, R.string.sms_template_body};
    private static final Pattern FIELD = Pattern.compile("\\{(amount|payee)\\}");
    private static final Pattern NUMBER = Pattern.compile("[0-9][0-9,]*(\\.[0-9]+)?");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.sms_message);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            showSenders();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_SMS}, READ_SMS_ID);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showSenders();
    }

    private void showSenders() {
        final LinkedHashSet<String> senders = new LinkedHashSet<String>();
        try (Cursor c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {"address"},
                null, null, "date DESC")) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null) senders.add(c.getString(0));
            }
        } catch (SecurityException e) {
            // READ_SMS refused: no senders
        }
        final ArrayList<String> list = new ArrayList<String>(senders);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(SMSMain.this, SMSList.class).putExtra("sender_no", list.get(position)));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editTemplate(list.get(position));
                return true;
            }
        });
    }

    /** The sender's template form, its sample message the newest one of the sender until one is saved. */
    private void editTemplate(final String sender) {
        final ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        Map<String, String> template = retrieveSMSTemplate(this, db, sender);
        if (!template.containsKey("body")) {
            List<Map<String, String>> messages = getMessagePerSender(this, sender, -1L);
            if (!messages.isEmpty()) template.put("body", messages.get(0).get("body"));
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[TEMPLATE_KEYS.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(TEMPLATE_HINTS[i]);
            fields[i].setText(template.get(TEMPLATE_KEYS[i]));
            form.addView(fields[i]);
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.sms_sender) + ": " + sender).setView(form)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> saved = new HashMap<String, String>();
                        for (int i = 0; i < fields.length; i++) saved.put(TEMPLATE_KEYS[i], fields[i].getText().toString());
                        ExpenseUtil2.saveRecord(SMSMain.this, db, "expense_preference", "SMS_TEMPLATE_" + sender,
                                new JSONObject(saved).toString());
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The template saved for the sender; empty when there is none. */
    public static Map<String, String> retrieveSMSTemplate(Context ctx, ExpenseDbAdapter db, String selectedSender) {
        return ExpenseUtil2.strToMap(ExpenseUtil2.getValue(ctx, db, "SMS_TEMPLATE_" + selectedSender, ""));
    }

    /**
     * The inbox messages from senderNo received after since (all when since is negative), newest
     * first: keys date (epoch millis) and body. Empty without the READ_SMS permission.
     */
    public static List<Map<String, String>> getMessagePerSender(Context ctx, String senderNo, long since) {
        List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
        String where = since < 0 ? "address=?" : "address=? and date>?";
        String[] args = since < 0 ? new String[] {senderNo} : new String[] {senderNo, "" + since};
        try (Cursor c = ctx.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"date", "body"}, where, args, "date DESC")) {
            while (c != null && c.moveToNext()) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("date", "" + c.getLong(0));
                message.put("body", Util.strUtil(c.getString(1)));
                messages.add(message);
            }
        } catch (SecurityException e) {
            // READ_SMS refused: no messages
        }
        return messages;
    }

    /**
     * Reads amount (a plain number) and payee from the message: each is the text between the words
     * that stand next to its placeholder in the template. A field not found is left out.
     */
    public static Map<String, String> findKeyValuesNew(String templateBody, String messageBody, Context ctx) {
        Map<String, String> values = new HashMap<String, String>();
        String[] pieces = FIELD.split(templateBody, -1);
        Matcher field = FIELD.matcher(templateBody);
        for (int i = 0; field.find(); i++) {
            String before = pieces[i], after = pieces[i + 1];
            String[] beforeWords = before.trim().split("\\s+"), afterWords = after.trim().split("\\s+");
            String regex = Pattern.quote(beforeWords[beforeWords.length - 1])
                    + (before.matches("(?s).*\\s") ? "\\s+" : "") + "(.+?)"
                    + (after.matches("(?s)\\s.*") ? "\\s+" : "")
                    + ("".equals(after.trim()) ? "\\s*$" : Pattern.quote(afterWords[0]));
            Matcher message = Pattern.compile(regex, Pattern.DOTALL).matcher(messageBody);
            if (message.find()) values.put(field.group(1), message.group(1).trim());
        }
        if (values.containsKey("amount")) {
            Matcher number = NUMBER.matcher(values.get("amount"));
            values.put("amount", number.find() ? number.group().replace(",", "") : "");
        }
        return values;
    }

    /**
     * Saves the messages of senderNo that are not saved yet as transactions by the sender's
     * template (every message when all is true, else only those newer than the newest saved one)
     * and returns how many it saved. Messages that do not fit the template are left.
     */
    public static int processOneSender(Context ctx, ExpenseDbAdapter db, String senderNo, boolean all) {
        Map<String, String> template = retrieveSMSTemplate(ctx, db, senderNo);
        if ("".equals(Util.strUtil(template.get("body")))) return 0;
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        String account = Util.strUtil(template.get("account"));
        String[] category = Util.strUtil(template.get("category")).split(":", 2);
        long since = -1L;
        if (!all) {
            Cursor newest = db.fetch("expense_report", new String[] {"max(expensed)"}, "expense_tag like ?",
                    new String[] {"SMS," + senderNo + ",%"}, null);
            if (newest.moveToFirst() && !newest.isNull(0)) since = newest.getLong(0);
            newest.close();
        }
        int count = 0;
        for (Map<String, String> message : getMessagePerSender(ctx, senderNo, since)) {
            String date = message.get("date"), body = message.get("body");
            // the test SMSList uses to mark a message as saved
            Cursor saved = db.fetch("expense_report", new String[] {"_id"},
                    "account=? and (expensed=? or description=?) or expense_tag like ?",
                    new String[] {account, date, body.replaceAll("'", "").trim(), "%SMS_ID_" + date + "%"}, null);
            boolean isSaved = saved.getCount() > 0;
            saved.close();
            Map<String, String> values = findKeyValuesNew(template.get("body"), body, ctx);
            if (isSaved || "".equals(Util.strUtil(values.get("amount")))) continue;
            ContentValues row = db.getContentValues(account, values.get("amount"), category[0],
                    category.length > 1 ? category[1] : "", Util.strUtil(template.get("paymentMethod")), body,
                    Util.strUtil(template.get("referenceNumber")), Util.strUtil(values.get("payee")),
                    Util.strUtil(template.get("status")), "", "SMS," + senderNo + ",SMS_ID_" + date, "", "", "", "",
                    Long.parseLong(date), System.currentTimeMillis());
            if (db.insert("expense_report", row) != -1) count++;
        }
        if (!wasOpen) db.close();
        if (count > 0) ExpenseUtil2.updateSyncFlag(ctx, true);
        return count;
    }
}
