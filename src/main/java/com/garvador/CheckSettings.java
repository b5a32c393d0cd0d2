/*
 * Edits per-account cheque details (owner, account and routing numbers, address, bank name,
 * background image) stored as one pipe-separated string under the key account + "_CHECK_SETTINGS".
 * The account comes from the intent or the stored default and can be switched through an
 * action-bar list built from the comma-separated MY_ACCOUNT_NAMES value; each switch reruns
 * setupPage to reload the fields. OK (or the menu check item) validates and saves, delete removes
 * the record after confirmation, and both finish with RESULT_OK. The background button opens
 * CheckBackgroundList for a result whose "background_index" becomes imageId.
 */
package com.garvador;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class CheckSettings extends AppCompatActivity {
    /**
     * SAVE_ID and IMAGE_ID share the value Menu.NONE but never collide: one is a menu item id, the
     * other a request code.
     */
    private final int SAVE_ID = Menu.NONE;
    private final int DELETE_ID = Menu.NONE + 1;
	private final int IMAGE_ID = Menu.NONE;
    private Context myApp = this;
    private ExpenseDbAdapter mDbAdapter;
    private Button okView;
    private Button chequeImage;
    private TextView mSignatureClear;
	private LinearLayout signatureLayout;
	private ImageView clear;
    /**
     * Index into CheckBackgroundList.checkBackgroundArr; 2 is the fallback whenever no record or
     * returned index exists.
     */
    int imageId = 2;
    String rowIdStr = "-1";
	private String account = "Personal Expense";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.check_settings);
        ExpenseUtil2.setupInsets(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDbAdapter = new ExpenseDbAdapter(this);
        account = getIntent().getStringExtra("account");
        // A missing, empty or "All" account is replaced by the stored default account, so the
        // settings key always names a single account.
        if(account == null || "".equals(account) || "All".equals(account)) {
        	account = ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter);
        }

        String[] myAccounts = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense").split(",");
        final ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(myAccounts));
        // The account's position in the comma-split list, used below to preselect it in the
        // navigation list.
        int idx = itemList.indexOf(account);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_actionbar_item, itemList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

          @Override
          public boolean onNavigationItemSelected(int position, long itemId) {
        	// Switching accounts also writes the name into the account_name field before setupPage
        	// reloads that account's record.
        	account = itemList.get(position);
        	EditText editText = (EditText) findViewById(R.id.account_name);
        	editText.setText(account);
            setupPage();
            return true;
          }
        };
        // Loads the stored DATE_FORMAT into the shared static, keeping its current value when
        // nothing is stored.
        ExpenseManager.dateFormat = ExpenseUtil2.getValue(this, mDbAdapter, "DATE_FORMAT", ExpenseManager.dateFormat);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setListNavigationCallbacks(adapter, mOnNavigationListener);
        getSupportActionBar().setSelectedNavigationItem(idx);
        setupPage();  
    }
    
    /**
     * Runs on create and on every account switch; setOnClickListener replaces the previous
     * listeners, so repeated calls do not stack handlers.
     */
    private void setupPage() {
    	final EditText etAccountName = (EditText) findViewById(R.id.account_name);
    	final EditText etAccountOwner = (EditText) findViewById(R.id.account_owner);
    	final EditText etAccountNumber = (EditText) findViewById(R.id.account_number);
    	final EditText etAddress = (EditText) findViewById(R.id.address);
    	final EditText etCityStateZip = (EditText) findViewById(R.id.city_state_zip);
    	final EditText etRoutingNumber = (EditText) findViewById(R.id.routing_number);
    	final EditText etBankName = (EditText) findViewById(R.id.bankName);
    	chequeImage = (Button) findViewById(R.id.cheque_background);
        chequeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(myApp, CheckBackgroundList.class);
        		Bundle bundle = new Bundle();
        		// The background list receives the text currently in the account_name field, not
        		// the account field.
        		bundle.putString("account", etAccountName.getText().toString());
        		i.putExtras(bundle);
        		startActivityForResult(i, IMAGE_ID);            	
            }
        });


        // Check for an existing record
        String keyStr = account + "_CHECK_SETTINGS";
        String textValue = ExpenseUtil2.getValue(myApp, mDbAdapter, keyStr, null);
        if(textValue != null && !"".equals(textValue)) {
        	// The separator is escaped because split takes a regex and a bare "|" matches the
        	// empty string. Since the saved string always ends with the image index, trailing
        	// empty fields are kept: "Ann|123|456||Town|Bank|3" gives seven parts with part 3
        	// empty.
        	String[] textValuesArr = textValue.split("\\|");
	    	etAccountOwner.setText(textValuesArr[0]);
	    	etAccountNumber.setText(textValuesArr[1]);
	    	etRoutingNumber.setText(textValuesArr[2]);
	    	etAddress.setText(textValuesArr[3]);
	    	etCityStateZip.setText(textValuesArr[4]);
	    	etBankName.setText(textValuesArr[5]);
	    	// Field order matches the save below: owner, account number, routing number, address,
	    	// city/state/zip, bank name, image index; an unparseable index falls back to 2.
	    	imageId = ExpenseUtil2.strToInt(textValuesArr[6], 2);
	        chequeImage.setBackgroundResource(CheckBackgroundList.checkBackgroundArr[imageId]);
        } else {
        	// With no record every field is cleared and the image reset, so values from a
        	// previously shown account do not carry over.
        	etAccountOwner.setText(null);
        	etAccountNumber.setText(null);
        	etRoutingNumber.setText(null);
        	etAddress.setText(null);
        	etCityStateZip.setText(null);
        	etBankName.setText(null);
        	imageId = 2;
        	chequeImage.setBackgroundResource(CheckBackgroundList.checkBackgroundArr[imageId]);
        }
        Button deleteButton = (Button)findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
            	deleteAccount();

            }
        });
        okView = (Button) findViewById(R.id.okButton);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String accountOWner = etAccountOwner.getText().toString();
            	String accountNumber = etAccountNumber.getText().toString();
            	String routingNumber = etRoutingNumber.getText().toString();
            	String address = etAddress.getText().toString();
            	String cityStateZip = etCityStateZip.getText().toString();
            	String bankName = etBankName.getText().toString();
                // Account and routing numbers are required; if either is empty an alert is shown
                // and the activity stays open.
                if("".equals(accountNumber) ||  "".equals(routingNumber)) {
            		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
                			getResources().getString(R.string.alert_account_routing), getResources().getString(R.string.ok), null, null, 
                			null).show();                
                } else {
	            	// Saved under the account field's key, not under the edited account_name text,
	            	// in the same field order setupPage parses.
	            	String textValue = accountOWner + "|" + accountNumber + "|" + routingNumber + "|" + address + "|" + cityStateZip + "|" + bankName 
	            	+ "|" + imageId;
	            	ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", account + "_CHECK_SETTINGS", textValue);
	
	            	Intent result = new Intent();
	            	result.putExtras(new Bundle());
	            	// RESULT_OK with an empty extras bundle tells the caller the settings changed.
	            	setResult(RESULT_OK, result);
	            	finish();
                }
            }
        });
    }

    /**
     * Invoked during init to give the Activity a chance to set up its Menu.
     * 
     * @param menu
     *            the Menu to which entries may be added
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem mi1 = menu.add(Menu.NONE, SAVE_ID, 0, R.string.ok);
        mi1.setIcon(R.drawable.ic_action_accept);
        mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Invoked when the user selects an item from the Menu.
     * 
     * @param item
     *            the Menu entry which was selected
     * @return true if the Menu item was legit (and we consumed it), false
     *         otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SAVE_ID:
        	// The menu check item reuses the OK button's listener, so both paths share validation
        	// and saving.
        	okView.performClick();
            return true;
        case android.R.id.home:
            // app icon in action bar clicked; go home
            onBackPressed();
            return true;
        }
        return false;
    }
    
    /**
     * Delete the check settings of the current account
     */
    private void deleteAccount() {
    	// Runs only if the user confirms; the cancel button has no listener and just closes the
    	// dialog.
    	DialogInterface.OnClickListener deleteTransactions = new DialogInterface.OnClickListener() {
    		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			     // On success the sync flag is set and the activity finishes with RESULT_OK; on
			     // failure a toast is shown and the screen stays open.
			     if(ExpenseUtil2.deleteValue(myApp, mDbAdapter, account + "_CHECK_SETTINGS")) {
			    	 ExpenseUtil2.updateSyncFlag(myApp, true);
	    		 	 Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();    		     	
	     			 Intent result = new Intent();
	    			 result.putExtras(new Bundle());
	    			 setResult(RESULT_OK, result);
	    			 finish();
			     } else {
	    		 	Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();    	     
			     }
			}
		};        
		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
    			getResources().getString(R.string.delete_transactions_msg), getResources().getString(R.string.ok), deleteTransactions, 
    			getResources().getString(R.string.cancel), null).show();    	
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// imageId is taken from any returned extras, defaulting to 2 when "background_index" is
		// absent.
		if(data != null) {
			Bundle extras = data.getExtras();
			if(extras != null) {
			    imageId = extras.getInt("background_index", 2);
			}
		}
        // The preview is redrawn only for an IMAGE_ID request that returned RESULT_OK; the new
        // imageId is saved on the next OK.
        if(requestCode == IMAGE_ID && RESULT_OK == resultCode){
            chequeImage.setBackgroundResource(CheckBackgroundList.checkBackgroundArr[imageId]);
        }		
	}
}
