/*
 * Builds a settings menu from the comma-separated setting_list string resource, adds a final
 * "GDPR" row, and opens a different screen for each tapped row, chosen purely by row position.
 * Because the switch uses fixed positions, the order of entries in the resource decides which
 * screen each label opens. On API 23 to 29 the backup row first needs runtime write-storage
 * permission. The answer to that request arrives in onRequestPermissionsResult, which opens the
 * backup screen or, after a permanent denial, offers the app details page. The language row saves
 * the chosen index and restarts the app. The back key and the action-bar home button both finish
 * with RESULT_OK, carrying back the caller's "account" extra.
 */
package com.garvador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvador.dropboxnew.DropboxMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends AppCompatActivity {
	/**
	 * Request codes used by requestPermissions, onRequestPermissionsResult and the app-details
	 * settings launch. Code 0 leads to the Google Drive screen and code 1 to the backup screen.
	 */
	private final int MY_PERMISSIONS_GET_ACCOUNTS = 0;
	private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Holds the activity itself so the anonymous listeners below can pass it as a Context, since
	 * inside them "this" is the listener.
	 */
	private Context myApp = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
  		setContentView(R.layout.listview);
		ExpenseUtil2.setupInsets(this);

        setTitle(getResources().getString(R.string.settings));
		// Each comma-separated piece becomes one row in order. For example, "a,b,c" gives rows 0
		// to 2, and the GDPR row then lands at position 3.
		String[] st1 = getResources().getString(R.string.setting_list).split(",");

		List<Map<String,String>> listItem = new ArrayList<Map<String,String>>();
		for (int i = 0; i < st1.length; i++) {
			Map<String,String> entry = new HashMap<String,String>();
			entry.put("text", st1[i]);
			listItem.add(entry);
		}
		// GDPR is always added after the resource entries, so case 16 reaches it only when
		// setting_list has exactly 16 entries.
		Map<String,String> entry = new HashMap<String,String>();
		entry.put("text", "GDPR");
		listItem.add(entry);

		ListView listView = (ListView) findViewById(R.id.listview);
  		ColorSimpleAdapter listItemAdapter = new ColorSimpleAdapter(this, listItem,
        		R.layout.simple_list_item_color,
        		new String[] {"text"},
        		new int[] {R.id.text1});
  		listView.setAdapter(listItemAdapter);
  		listView.setTextFilterEnabled(true);

  		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  			@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  				// position is the row's index in listItem, so cases 0 to 15 map to resource
  				// entries and 16 to the appended GDPR row.
  				switch (position) {
				  	case 0:
					  	Intent intent0 = new Intent(myApp, PinSetup.class);
			        	startActivity(intent0);
						break;

  					case 1:
  						// From API 30 the backup screen opens without asking for
  						// WRITE_EXTERNAL_STORAGE. Below API 23 that permission is granted at
  						// install time, so no runtime check is needed there either.
  						if (Build.VERSION.SDK_INT >= 30) { // new version
  							Intent intent = new Intent(myApp, ExpenseDataBackupNew.class);
				        	startActivity(intent);
  						}
  						else if (Build.VERSION.SDK_INT >= 23) {
	  						int permissionCheck = ContextCompat.checkSelfPermission(myApp,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);

							if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
								// The answer arrives in onRequestPermissionsResult with code 1,
								// which opens ExpenseDataBackupNew if the permission is granted.
								ActivityCompat.requestPermissions(Settings.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
							}
							else {
					        	Intent intent = new Intent(myApp, ExpenseDataBackupNew.class);
					        	startActivity(intent);
							}
  						}
  						else {
							Intent intent = new Intent(myApp, ExpenseDataBackupNew.class);
				        	startActivity(intent);
  						}

  						break;
  					case 2:
	  					Intent intent1 = new Intent(myApp, DropboxMainActivity.class);
			        	startActivity(intent1);

  				    	break;
  					case 3:
						Intent intentG = new Intent(myApp, GoogleDriveApp.class);
			        	startActivity(intentG);
						break;
  					case 4:
  						Intent intent2 = new Intent(myApp, OneDrive.class);
			        	startActivity(intent2);
				    	break;
  					case 5:
  						Intent intent3 = new Intent(myApp, DateSettings.class);
			        	startActivity(intent3);
				    	break;
  					case 6:
  						// Either value of the caller's new_home_settings extra opens DisplaySettingsNew, which
  						// holds every display setting.
  						boolean isNew = getIntent().getBooleanExtra("new_home_settings", false);

  						if (isNew) {
  							Intent intent = new Intent(myApp, DisplaySettingsNew.class);
							startActivity(intent);
  						}
  						else {
  							Intent intent = new Intent(myApp, DisplaySettingsNew.class);
							startActivity(intent);
  						}
  						break;
  					case 7:
  						Intent intent4 = new Intent(myApp, CurrencySettings.class);
			        	startActivity(intent4);
				    	break;
  					case 8:
  						Intent intent5 = new Intent(myApp, ExpenseCategoryExpandableList.class);
  						Bundle bundle5 = new Bundle();
  						bundle5.putString("fromWhere", "settings");
	                    intent5.putExtras(bundle5);
			        	startActivity(intent5);
				    	break;
  					case 9:
  						Intent intent6 = new Intent(myApp, ExpenseIncomeCategoryList.class);
  						Bundle bundle6 = new Bundle();
  						bundle6.putBoolean("isEdit", true);
	                    intent6.putExtras(bundle6);
			        	startActivity(intent6);
				    	break;
  					// Cases 10 and 11 open the same list and differ only in categoryDisplay,
  					// "Expense" or "Income".
  					case 10:
  						Intent intent7 = new Intent(myApp, ExpensePayList.class);
  						Bundle bundle7 = new Bundle();
  						bundle7.putString("categoryDisplay", "Expense");
  						bundle7.putBoolean("isEdit", true);
	                    intent7.putExtras(bundle7);
			        	startActivity(intent7);
  						break;
  					case 11:
  						Intent intent8 = new Intent(myApp, ExpensePayList.class);
  						Bundle bundle8 = new Bundle();
  						bundle8.putString("categoryDisplay", "Income");
  						bundle8.putBoolean("isEdit", true);
	                    intent8.putExtras(bundle8);
			        	startActivity(intent8);
  						break;
  					case 12:
  						Intent intent9 = new Intent(myApp, ExpensePaymentMethodList.class);
  						Bundle bundle9 = new Bundle();
  						bundle9.putBoolean("isEdit", true);
	                    intent9.putExtras(bundle9);
			        	startActivity(intent9);
				    	break;
  					case 13:
  						// Cases 13 and 14 reuse SortableItemList for statuses and tags. Each
  						// passes a default string resource, the key under which the list is saved,
  						// and the item key, with isEdit set as in cases 9 to 12.
  						Intent intentS = new Intent(myApp, SortableItemList.class);
  						Bundle bundleS = new Bundle();
  						bundleS.putInt("default_string_resource", R.string.status_list);
  						bundleS.putString("saved_string_key", "TRANSACTION_STATUS_KEY");
  						bundleS.putString("selected_item_key", "status");
  						bundleS.putBoolean("isEdit", true);
    					intentS.putExtras(bundleS);
			        	startActivity(intentS);
				    	break;
  					case 14:
  						Intent intentT = new Intent(myApp, SortableItemList.class);
  						Bundle bundleT = new Bundle();
  						bundleT.putInt("default_string_resource", R.string.tag_list);
  						bundleT.putString("saved_string_key", "EXPENSE_TAG");
  						bundleT.putString("selected_item_key", "tag");
  						bundleT.putBoolean("isEdit", true);
    					intentT.putExtras(bundleT);
			        	startActivity(intentT);
				    	break;
  					case 15:
  						Settings.this.selectLanguage();
  					    break;
  					case 16:
  						// A duration of 1 equals Toast.LENGTH_LONG. The cast to Activity holds
  						// because myApp is this activity.
  						Toast.makeText(myApp, "For users in EEA or UK only", 1).show();
  						GoogleAdViewUtil.GDPRnew((Activity) myApp, true);
  					    break;
  				}
  			}
  		});
  	}


	/**
	 * Shows the language_list entries as single-choice items with the saved one preselected.
	 * Tapping any item saves it and restarts the app at once, with no confirm button.
	 */
	private void selectLanguage() {
  		String[] st1 = this.getResources().getString(R.string.language_list).split(",");

  		final SharedPreferences mySettings = this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		// With no saved value, index 7 is preselected. The stored value is the item's position in
		// language_list, so reordering that resource changes what saved indexes mean.
		int languageID = mySettings.getInt("LANGUAGE_ID", 7);

		AlertDialog dialog = new AlertDialog.Builder(this)
		  .setSingleChoiceItems(st1, languageID, new DialogInterface.OnClickListener() {
		       @Override
			   public void onClick(DialogInterface dialog, int which) {
        		   SharedPreferences.Editor ed = mySettings.edit();
        		   ed.putInt("LANGUAGE_ID", which);
        		   // commit writes synchronously, so the new index is already stored when the
        		   // restarted app starts reading settings.
        		   ed.commit();

    			   Intent myIntent = new Intent(myApp, ExpenseManager.class);
			       // NEW_TASK together with CLEAR_TASK removes every activity in the current task,
			       // so ExpenseManager starts as the only screen and the whole UI is rebuilt.
			       myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			       startActivity(myIntent);
		   		}
		   })
		  .show();
	}

	/**
	 * Only the back key is handled. It hands the caller back the "account" extra it passed in, or
	 * null if none was given. Every key, including back, returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Intent result = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("account", getIntent().getStringExtra("account"));
				result.putExtras(bundle);
		        this.setResult(RESULT_OK, result);
		        finish();
				break;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// Sends a synthetic back key-down through dispatchKeyEvent into onKeyDown, so the up
			// arrow returns the same result as the back key.
			this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        	// Code 0: a grant opens GoogleDriveApp.
        	case MY_PERMISSIONS_GET_ACCOUNTS:
        	{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Intent intent1 = new Intent(myApp, GoogleDriveApp.class);
					myApp.startActivity(intent1);
				}
				else {
					// After a denial, this returning false usually means the user chose not to be
					// asked again. Only then does the dialog offer the system app details page;
					// any other denial does nothing further.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							    Intent intent =
							    new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Settings.this.getPackageName(), null));
							    Settings.this.startActivityForResult(intent, MY_PERMISSIONS_GET_ACCOUNTS);
						    }
						};

						String message = this.getResources().getString(R.string.allow_permission);
						android.app.AlertDialog errorDialog = Util.createFileOpenDialog(
								myApp, null, Manifest.permission.GET_ACCOUNTS, -1,
								message, "OK", dialogOnClickListener,
								this.getResources().getString(R.string.cancel), null);
						errorDialog.show();
					}
				}
        	}
			break;
        	// Code 1 mirrors code 0 for storage: a grant opens the backup screen, and a permanent
        	// denial offers the app details page.
        	case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
        	{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		        	Intent intent = new Intent(myApp, ExpenseDataBackupNew.class);
		        	startActivity(intent);
				}
				else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						    	Intent intent =
						    	new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Settings.this.getPackageName(), null));
						    	Settings.this.startActivityForResult(intent, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
						    }
						};

						String message = this.getResources().getString(R.string.allow_file_permission);
						android.app.AlertDialog errorDialog = Util.createFileOpenDialog(
								myApp, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, -1,
								message, "OK", dialogOnClickListener,
								this.getResources().getString(R.string.cancel), null);
						errorDialog.show();
					}
				}
        	}
			break;
        }
    }
}
