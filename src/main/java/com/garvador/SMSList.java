/*
 * Lists the SMS messages from one sender, highlights the ones already saved as transactions, and
 * opens the transaction editor prefilled from the sender's template when a row is tapped.
 * setupPage loads the template and the messages, then builds a new adapter. For each row, the
 * adapter queries the database for a matching transaction. A tap starts ExpenseNewTransaction for
 * a result; on success the page is rebuilt and the tapped position is selected again. The options
 * menu can save every message of the sender after a confirmation dialog.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSList extends AppCompatActivity {

    /**
     * Request code for the transaction editor; onActivityResult reloads the page only for this
     * code.
     */
    private static final int SMS_ID = 0;
    SharedPreferences mySettings;

    private ExpenseDbAdapter mDbAdapter;

    ListView mListView;
    List<Map<String, String>> messageList;
    Context myApp = this;
    String selectedSender;
    /**
     * Template fields for the selected sender, read by key (account, category, paymentMethod,
     * status, referenceNumber, body); setupPage replaces the map on every call.
     */
    Map<String, String> templateMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setupPage();
    }

    /**
     * setup SMS list
     */
    private void setupPage() {
        // Restore preferences
        mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);

        // initialize DB
        mDbAdapter = new ExpenseDbAdapter(this);

        Intent intent = getIntent();
        selectedSender = intent.getStringExtra("sender_no");
        setTitle(getResources().getString(R.string.sms_sender) + ": " + selectedSender);
        templateMap = SMSMain.retrieveSMSTemplate(myApp, mDbAdapter, selectedSender);

        // Only the part before the first underscore is used as the number to query messages, e.g.
        // "12345_2" gives "12345"; the template lookup above keeps the full value. A leading
        // underscore (index 0) leaves the string whole.
        String senderNo = selectedSender.indexOf("_") > 0 ? selectedSender.substring(0, selectedSender.indexOf("_")) : selectedSender;
        messageList = SMSMain.getMessagePerSender(SMSList.this, senderNo, -1L);
        mListView = (ListView) findViewById(R.id.listview);
        // The adapter reads messageList and templateMap at draw time; setupPage builds a fresh
        // adapter each call, so a reload shows the new data.
        BaseAdapter adapter = new smsMessageAdapter(this);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Stays 0 when the editor returns no intent or no "position" extra, so the list then
        // scrolls to the top.
        int position = 0;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                position = extras.getInt("position");
            }
        }
        switch (requestCode) {
            case SMS_ID:
                // -1 is Activity.RESULT_OK; reloading only then lets the row highlight reflect a
                // newly saved transaction.
                if (-1 == resultCode) {
                    setupPage();
                }
                break;
            default:
                break;
        }
        // Runs for every result code, so focus returns to the tapped row even when the editor was
        // cancelled.
        setListviewSelection(mListView, position);
    }

    /**
     * move focus to the given position
     *
     * @param list
     * @param pos
     */
    private void setListviewSelection(final ListView list, final int pos) {
        // The first post waits for layout before setSelection. The second waits for the selection
        // to apply so getChildAt finds the row. The child index is relative to the first visible
        // row, e.g. pos 12 with first visible 10 gives child 2.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(pos);
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                });
            }
        });
    }

    /**
     * Items and ids are both just the position in messageList.
     */
    private class smsMessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public smsMessageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated each time instead of reusing convertView; since the background
            // is only set for saved rows, a reused view would otherwise keep an old highlight.
            View view = mInflater.inflate(R.layout.sms_message_row, null);

            final Map<String, String> map = messageList.get(position);
            final String timestamp = map.get("date");
            // Single quotes are removed because the body is placed inside a quoted SQL literal
            // below.
            final String body = map.get("body").replaceAll("'", "").trim();
            final ArrayList<Map<String, String>> myData = new ArrayList<Map<String, String>>();
            String searchTag = "SMS_ID_" + timestamp;
            String account = templateMap.get("account");
            // escape quotes so the account name stays inside the SQL literal
            String escapedAccount = account == null ? null : account.replace("'", "''");
            // AND binds tighter than OR. A row matches when it is in the template account and its
            // expensed equals the timestamp or its description equals the cleaned body. It also
            // matches, in any account, when its tag contains SMS_ID_<timestamp>.
            String searchStr = "account='" + escapedAccount + "' and (expensed="
                + timestamp + " or description='" + body + "') or "
                + "expense_tag like '%" + searchTag + "%'";
            // Fills myData with the matches; an empty list means the message has no saved
            // transaction yet.
            ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, searchStr, myData, false, null);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            TextView text2 = (TextView) view.findViewById(R.id.text2);

            text1.setText(map.get("body"));
            // The date is kept as a millisecond string; a non-numeric value makes parseLong throw.
            text2.setText(ExpenseUtil.covertDateLongToStr(Long.parseLong(timestamp), ExpenseManager.dateFormat + " HH:mm:ss"));

            LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.topLayout);
            topLayout.setId(position);
            topLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean addMode = (myData == null || myData.size() == 0);
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(myApp, ExpenseNewTransaction.class);

                    // an already saved transaction is opened for editing
                    if (!addMode) {
                        // Only the first match is opened for editing, even if several transactions
                        // match.
                        Map<String, String> map = myData.get(0);
                        bundle.putString("fromWhere", "EditActivity");
                        bundle.putLong("rowId", Long.parseLong(map.get("rowId")));
                    }
                    // The SMS_ID_<date> part is the same marker the row search looks for, which
                    // links a saved transaction back to its message.
                    String tag =
                        "SMS" + "," + selectedSender;
                    if (map.get("date") != null && !"".equals(map.get("date"))) {
                        tag += "," + "SMS_ID_" + map.get("date");
                    }
                    bundle.putString("tag", tag);
                    bundle.putString("account", templateMap.get("account"));
                    bundle.putString("category", templateMap.get("category"));
                    bundle.putString("paymentMethod", templateMap.get("paymentMethod"));
                    bundle.putString("status", templateMap.get("status"));
                    bundle.putString("referenceNumber", templateMap.get("referenceNumber"));
                    bundle.putString("description", map.get("body"));
                    bundle.putInt("position", position);

                    // Nothing is launched when the template body or the message body is empty
                    // after Util.strUtil, since amount and payee come from comparing the two.
                    if ("".equals(Util.strUtil(templateMap.get("body"))) || "".equals(Util.strUtil(map.get("body")))) {
                        return;
                    }

                    Map<String, String> newMacthMap =
                        SMSMain.findKeyValuesNew(templateMap.get("body"), map.get("body"), myApp);
                    bundle.putString("amount", newMacthMap.get("amount"));
                    bundle.putString("payee", newMacthMap.get("payee"));
                    bundle.putBoolean("isSMS", true);
                    // Both the tag and this date use the message timestamp, so a saved transaction
                    // matches this row on the next search.
                    bundle.putLong("dateLong", Long.parseLong(timestamp));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, SMS_ID);
                }
            });
            // Any match at all turns the row into a highlighted, already-saved row.
            boolean createMode = myData.size() == 0;

            // highlight messages that are already saved as transactions
            int currentTheme = mySettings.getInt("THEME_COLOR", 0);
            if (!createMode) {
                // Theme 1 and themes above 3 get the grey highlight; themes 0, 2 and 3 get the
                // pale yellow one.
                if (currentTheme != 1 && currentTheme <= 3) {
                    view.setBackgroundColor(0xbbfcf6cf);
                } else {
                    view.setBackgroundColor(0xbb808080);
                }
            }
            return view;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_all_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.selectAll) {
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String senderNo = selectedSender;
                    // The underscore suffix is stripped here too, so bulk save works on the same
                    // number as the list.
                    senderNo = senderNo.indexOf("_") > 0 ? senderNo.substring(0, senderNo.indexOf("_")) : senderNo;
                    // The true flag and the sender number go to SMSMain.processOneSender; its
                    // returned count is shown, then the page is rebuilt to update the highlights.
                    int count = SMSMain.processOneSender(myApp, mDbAdapter, senderNo, true);
                    Toast.makeText(myApp, count + " messages are saved successfully.", Toast.LENGTH_LONG).show();
                    setupPage();
                }
            };

            // Saving only runs from the OK button; cancel just closes the dialog.
            Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.sms_message),
                    android.R.drawable.ic_dialog_alert,
                    getResources().getString(R.string.sms_save_message), getResources().getString(R.string.ok),
                    saveListener, getResources().getString(R.string.cancel), cancelListener).show();
            return true;
        } else {
            // Other menu items fall through to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }
}
