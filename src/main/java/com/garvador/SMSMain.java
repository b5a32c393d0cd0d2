package com.garvador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a sender's SMS messages and turns them into transactions by the sender's template (for
 * SMSList): expense_preference SMS_TEMPLATE_&lt;sender&gt; holds a JSON object with account,
 * category ("category" or "category:subcategory"), paymentMethod, status, referenceNumber and body,
 * a sample message with {amount} and {payee} written where those stand.
 */
public class SMSMain {
    private static final Pattern FIELD = Pattern.compile("\\{(amount|payee)\\}");
    private static final Pattern NUMBER = Pattern.compile("[0-9][0-9,]*(\\.[0-9]+)?");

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
