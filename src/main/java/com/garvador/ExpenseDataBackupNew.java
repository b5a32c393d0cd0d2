/*
 * Screen that backs up, restores, exports and imports the expense data, and clears or rebuilds it.
 * onCreate wires each button: some act at once through Util and ExpenseUtil2 helpers, while others
 * launch a storage picker with one of five request codes that onActivityResult later switches on.
 * The result handlers and the static helpers expenseFile, expenseFileQ and importFile stream bytes
 * between local files (the SQLite file personal_finance.db or a staged CSV) and content URIs. The
 * account, dbfile and exportData fields carry state between listeners and result handling. Paths
 * that replace or delete data end by restarting ExpenseManager with CLEAR_TOP so the new data is
 * read fresh.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Hosts the backup screen; all picker results come back into this one activity, so every launch
 * here must use one of the request codes below.
 */
public class ExpenseDataBackupNew extends AppCompatActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
	 * must stay distinct.
	 */
	private final int EXPORT_DB_ID = 10;
    private final int IMPORT_DB_ID = 11;
    private final int EXPORT_CSV_ID = 12;
    private final int IMPORT_CSV_ID = 13;
    private final int SHARE_DB_ID = 14;

    /**
     * Created in onCreate before any helper that takes it; the clear and fix handlers open it on
     * demand before running raw SQL.
     */
    private ExpenseDbAdapter mDbAdapter;
    /**
     * Account name from the launching intent; passed to restoreBackupFile and to ExpenseManager
     * after a database import.
     */
    String account = "";
    /**
     * The activity kept as a Context, because inside anonymous listeners this refers to the
     * listener.
     */
    Context myApp = this;
    /**
     * File chosen in the restore dialog; set to the first listed name, replaced by each radio tap
     * and read when OK is pressed.
     */
    private String dbfile= "";
    /**
     * Static, so it outlives this instance; set from the intent extra in onCreate and overwritten
     * on every getExportData call.
     */
    private static String exportData = "";
    /**
     * Starting location suggested to the document pickers, a percent-encoded document URI on the
     * primary external-storage provider.
     */
    Uri initial = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2FExpenseManager");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede the csv_delimiter lookup and every listener that passes mDbAdapter.
		mDbAdapter = new ExpenseDbAdapter(this);
		setTitle(R.string.backup);
		ExpenseUtil2.setThemeActionBar1(this, true);

		setContentView(R.layout.expense_backup_new);

		ExpenseUtil2.setupInsets(this);

        // getStringExtra returns null when the extra is absent, so both fields can be null here.
        account = getIntent().getStringExtra("account");
        exportData = getIntent().getStringExtra("exportData");

        //declaring & setting onclicklistener for all
        Button mExpExpense = (Button) findViewById(R.id.export_all);
		Util.setButtonStyle(this, mExpExpense, Color.WHITE);
		mExpExpense.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The user first creates the target document; the CSV text is only produced when
				// the result arrives under EXPORT_CSV_ID.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/csv");
				intent.putExtra(Intent.EXTRA_TITLE, "expensemanager.csv");
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
				startActivityForResult(intent, EXPORT_CSV_ID);

            }
        });
        Button mImportExpense = (Button) findViewById(R.id.import_all);
		Util.setButtonStyle(this, mImportExpense, Color.WHITE);
		mImportExpense.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                // The picked CSV is handled under IMPORT_CSV_ID, which stages it in the external
                // cache and then imports it.
                Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT);
                importIntent.setType("text/comma-separated-values");
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                importIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
                startActivityForResult(Intent.createChooser(importIntent, "Select a .csv File to Import"), IMPORT_CSV_ID);
            }
        });

        Button mEmailAll = (Button) findViewById(R.id.email_all);
		Util.setButtonStyle(this, mEmailAll, Color.WHITE);
		mEmailAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Builds the CSV at click time through getExportData and hands it to
				// Util.sendEmail under the name expensemanager.csv.
				Util.sendEmail(myApp, getResources().getString(R.string.app_name) + ":" + "expensemanager.csv", getResources().getString(R.string.email_msg), getExportData(), "expensemanager.csv");
			}
        });
        Button mEmailDb = (Button) findViewById(R.id.email_db);
		Util.setButtonStyle(this, mEmailDb, Color.WHITE);
		mEmailDb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The database is copied to a day-stamped file in the private cache and that
					// copy is attached. The email is sent only if the copy succeeded.
					String fileName = Util.getCurrentTime("yyyy-MM-dd") + ".db";
					// getDatabasePath gives the location of the live database file, the source of
					// the copy.
					File dbFile = myApp.getDatabasePath("personal_finance.db");
					File file = new File(getCacheDir(), fileName);
					if(Util.copyFile(dbFile, file))
						Util.sendEmail(myApp, getResources().getString(R.string.app_name) + ":" + fileName, getResources().getString(R.string.email_msg), file);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        Button backup = (Button) findViewById(R.id.backup);
		Util.setButtonStyle(this, backup, Color.WHITE);
		backup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                // Local backups go to the db subfolder of the external cache; the restore button
                // lists that same folder, so both paths must match.
                Util.backupFile(myApp, getExternalCacheDir().getPath() +"/db" , true);
            }
        });
        Button restore = (Button) findViewById(R.id.restore);
		Util.setButtonStyle(this, restore, Color.WHITE);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                // Lists the .db files in the backup folder; the result is checked for null before
                // use.
                final String[] fileList = ExpenseExport.fileList(getExternalCacheDir().getPath() + "/db",".db");
                if (fileList != null && fileList.length != 0) {
                    // Reverse lexicographic order puts the greatest name at index 0, the entry
                    // preselected in the dialog below.
                    Arrays.sort(fileList, new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s2.compareTo(s1);
                        }
                    });
                }
                String title = getResources().getString(R.string.please_select);
                if (fileList != null && fileList.length != 0) {
                    // Matches the checked index 0 passed to setSingleChoiceItems, so OK without a
                    // tap restores this file.
                    dbfile = fileList[0];
                } else {
                    title = getResources().getString(R.string.import_no_file);
                }
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
						// Restores dbfile from the same db folder that was listed, passing the
						// current account.
						Util.restoreBackupFile(myApp, account, getExternalCacheDir().getPath() +"/db", dbfile);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
                builder.setTitle(title);
                builder.setSingleChoiceItems(fileList, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dbfile = fileList[which];
                    }
                });
                builder.setPositiveButton("OK", listener);
				builder.setNegativeButton("Cancel", null);
				builder.show();
            }
        });
		Button exportDbButton = (Button) findViewById(R.id.exportDatabase);
		Util.setButtonStyle(this, exportDbButton, Color.WHITE);
		exportDbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                // The date-stamped name is only used as the picker title when exportData cannot
                // write through a stored folder permission.
                String fileName = Util.getCurrentTime("yyyy-MM-dd") + ".db";
				exportData(fileName);
            }
        });
        Button restoreDbButton = (Button) findViewById(R.id.importDatabase);
		Util.setButtonStyle(this, restoreDbButton, Color.WHITE);
		restoreDbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent dbIntent = new Intent(Intent.ACTION_GET_CONTENT);
				dbIntent.setType("application/octet-stream");
                dbIntent.addCategory(Intent.CATEGORY_OPENABLE);
				dbIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
				startActivityForResult(dbIntent, IMPORT_DB_ID);
            }
        });
		Button importDbFromFree = (Button) findViewById(R.id.importFromFree);
		// The import-from-free button is shown only in the com.garvador.pro package. It
		// starts the com.garvador package's ShareDatabase activity by explicit class name.
		if (!"com.garvador.pro".equals(myApp.getApplicationContext().getPackageName())) {
			importDbFromFree.setVisibility(View.GONE);
		}
		Util.setButtonStyle(this, importDbFromFree, Color.WHITE);
		importDbFromFree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
				Intent intent = new Intent( );
				// Explicit component in the other package; its returned URI is read as a whole
				// database in the SHARE_DB_ID case.
				intent.setClassName("com.garvador", "com.garvador.ShareDatabase");
				try {
					// Throws ActivityNotFoundException when no such activity is installed, which
					// is turned into an import-failure toast.
					startActivityForResult(intent, SHARE_DB_ID);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(myApp, R.string.import_fail, Toast.LENGTH_LONG).show();
				}
            }
        });
        RadioButton rdComma = (RadioButton) findViewById(R.id.rdComma);
        RadioButton rdSemicolon = (RadioButton) findViewById(R.id.rdSemicolon);
        // Defaults to ","; any stored value other than exactly "," checks the semicolon button.
        String csvDelimiter = ExpenseUtil2.getValue(myApp, mDbAdapter, "csv_delimiter", ",");
        if(",".equals(csvDelimiter))
            rdComma.setChecked(true);
        else
            rdSemicolon.setChecked(true);
        rdComma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
				// Saved on tap with no confirm step; the CSV code reads it back under the same
				// csv_delimiter name.
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "csv_delimiter", ",");
            }
        });
        rdSemicolon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "csv_delimiter", ";");
            }
        });
		Button clearData= (Button) findViewById(R.id.clearData);
		Util.setButtonStyle(this, clearData, Color.WHITE);
		clearData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Runs only after the user confirms the dialog built below.
						ExpenseUtil2.clearAllData(myApp);
						// quit, and then restart the app
						Intent intent = new Intent(myApp, ExpenseManager.class);
						// CLEAR_TOP with NEW_TASK brings ExpenseManager forward and drops the
						// activities above it, including this one, so screens reload the emptied
						// data.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle(R.string.delete_confirmation);
				builder.setMessage(R.string.clear_data_msg);
				builder.setPositiveButton("OK", listener);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
		Button clearTransaction= (Button) findViewById(R.id.clearTransaction);
		Util.setButtonStyle(this, clearTransaction, Color.WHITE);
		clearTransaction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Read before the deletes because MY_ACCOUNT_NAMES itself is removed
						// further down.
						String accountList = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", null);
						// Raw SQL needs an open connection, and it is only opened if it is not
						// open already.
						if (!mDbAdapter.isDbOpen())
							mDbAdapter.open();
						boolean deleted = false;
						try {
							//Delete transactions and Budget
							mDbAdapter.execSQL("DELETE from expense_report");
							mDbAdapter.execSQL("DELETE from expense_repeating");
							mDbAdapter.execSQL("DELETE from expense_budget");
							if(accountList != null) {
								// Each comma-separated name loses five preference rows; for
								// example "Cash,Bank" removes Cash, Cash_CURRENCY,
								// Cash_DESCRIPTION, Cash_rowId, Cash_AUTO_ACCOUNT and the same
								// five for Bank.
								String[] accounts = accountList.split(",");
								for(int i = 0; i < accounts.length; i++) {
									mDbAdapter.delete("expense_preference", "name", accounts[i]);
									mDbAdapter.delete("expense_preference", "name", accounts[i] + "_CURRENCY");
									mDbAdapter.delete("expense_preference", "name", accounts[i] + "_DESCRIPTION");
									mDbAdapter.delete("expense_preference", "name", accounts[i] + "_rowId");
									mDbAdapter.delete("expense_preference", "name", accounts[i] + "_AUTO_ACCOUNT");
								}
							}
							mDbAdapter.delete("expense_preference", "name", "MY_ACCOUNT_NAMES");
							deleted = true;
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
						}
						if (deleted) {
							ExpenseUtil2.updateSyncFlag(myApp, true);
							Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
						}
						// quit, and then restart the app
						ExpenseUtil2.updateSyncFlag(myApp, true);
						Intent intent = new Intent(myApp, ExpenseManager.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle(R.string.delete_confirmation);
				builder.setMessage(R.string.clear_transaction_msg);
				builder.setPositiveButton("OK", listener);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
		Button fixDb= (Button) findViewById(R.id.fixDatabase);
		Util.setButtonStyle(this, fixDb, Color.WHITE);
		fixDb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Rebuild by round trip: all transactions are first written to
						// expensemanager.csv in the external cache, and only if that save succeeds
						// is expense_report emptied; a failed save deletes nothing.
						if(ExpenseExport.saveToFile(getExternalCacheDir().getPath(), "expensemanager.csv", getExportData())) {
							if (!mDbAdapter.isDbOpen())
								mDbAdapter.open();
							boolean cleared = false;
							try {
								mDbAdapter.execSQL("DELETE from expense_report");
								// Set only after the DELETE returns, so the re-import below never
								// runs over a table that was not cleared.
								cleared = true;
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							if (cleared) {
								// re-import the transactions saved above
								if (ExpenseExport.importFromFile(myApp, getExternalCacheDir().getPath() + "/expensemanager.csv", null))
									Toast.makeText(myApp, getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
								else
									Toast.makeText(myApp, R.string.import_fail, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(myApp, R.string.import_fail, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(myApp, R.string.import_fail, Toast.LENGTH_LONG).show();
						// Reached on every outcome, so the app restarts even after a failure
						// toast.
						ExpenseUtil2.updateSyncFlag(myApp, true);
						Intent intent = new Intent(myApp, ExpenseManager.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle(R.string.alert);
				builder.setMessage(R.string.fix_database_msg);
				builder.setPositiveButton("OK", listener);
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
	}

	/**
	 * Produces the full CSV text of all activities ordered by expensed ascending and also stores
	 * it in the static exportData; the list passed in is not read afterwards.
	 */
	private String getExportData() {
		ArrayList<Map<String, Object>> transactions = new ArrayList<Map<String, Object>>();
		exportData = ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, "", transactions, true, "expensed ASC");
		return exportData;
	}

	/**
	 * The action-bar home button behaves like the back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Tries first to write straight into a folder whose access was persisted earlier, and returns
	 * on success; any missing permission, missing folder, failed copy or exception falls through
	 * to a picker.
	 */
	private void exportData(String fileName) {
		UriPermission uriPermission = ExpenseUtilMediaStorage.getPersisterUriPerm(myApp, "ExpenseManager");
		if(uriPermission != null) {
			try {
				Uri uri = uriPermission.getUri();
				DocumentFile dir = DocumentFile.fromTreeUri(myApp, uri);
				// fromTreeUri gives a handle to the stored folder; exists() confirms it was not
				// removed since access was granted.
				if (uri != null && dir.exists()) {
					File dbFile = myApp.getDatabasePath("personal_finance.db");
					if (expenseFileQ(myApp, uri, dbFile, ".db")) {
						Toast.makeText(myApp, getResources().getString(R.string.export_success), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// From Q on a folder tree is picked instead of a single file, so expenseFileQ can create
		// its own date-named file and keep access to the folder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
			StorageVolume primaryStorageVolume = sm.getPrimaryStorageVolume();
			Intent intent = primaryStorageVolume.createOpenDocumentTreeIntent();
			SharedPreferences settings = myApp.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
			// FileStartDir is written by expenseFileQ when it creates the ExpenseManager folder;
			// only that exact value is used, and anything else starts the picker at Documents.
			String uriString = settings.getString("FileStartDir","Documents");
			String directory = "Documents";
			if(uriString.equals("Documents%2FExpenseManager"))
				directory = uriString;
			// The picker's default initial URI is a root URI; changing /root/ to /document/ and
			// adding %3A plus the folder points it inside that root, for example a root ending in
			// /root/primary becomes /document/primary%3ADocuments.
			Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
			uriString = uri.toString();
			String scheme = uriString.replace("/root/", "/document/");
			scheme += "%3A" + directory;
			uri = Uri.parse(scheme);
			intent.putExtra("android.provider.extra.INITIAL_URI", uri);
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			startActivityForResult(intent, EXPORT_DB_ID);
		}
		else {
			// Below Q the user creates one document named fileName, and expenseFileQ writes
			// directly to that URI.
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			startActivityForResult(intent, EXPORT_DB_ID);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case EXPORT_DB_ID : {
				// The URI is a folder tree on Q and later and a single created document below Q;
				// expenseFileQ handles both forms.
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						Uri treeUri = data.getData();
						if (treeUri != null) {
							File dbFile = myApp.getDatabasePath("personal_finance.db");
							if (expenseFileQ(myApp, treeUri, dbFile, ".db")) {
								Toast.makeText(myApp, getResources().getString(R.string.export_success), Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(myApp, getResources().getString(R.string.export_fail), Toast.LENGTH_LONG).show();
						} 
					} 
				}
				break;
			}
			case IMPORT_DB_ID : {
				if (resultCode == Activity.RESULT_OK) {
					try {
						if (data != null) {
							String fileName = null;
							Uri fileUri = data.getData();
							String scheme = fileUri.toString();
							File fileFolder = new File(scheme);
							Cursor cursor = null;
							// Content URIs carry their user-visible name in the DISPLAY_NAME
							// column of the provider query.
							if (scheme.startsWith("content://")) {
								try {
									cursor = getContentResolver().query(fileUri, null, null, null, null);
									if (cursor != null && cursor.moveToFirst()) {
										fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								} finally {
									cursor.close();
								}
							} else if (scheme.startsWith("file://")) {
								fileName = fileFolder.getName();
							}
							// Any name containing .db anywhere passes, so backup.db and
							// backup.db.old are both accepted.
							if(fileName.indexOf(".db") == -1) {
								Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
								getResources().getString(R.string.import_database_file), getResources().getString(R.string.ok), null, null, null)
								.show();
								return;
							}
							InputStream inputStream = getContentResolver().openInputStream(fileUri);
			
							File expensemanager = myApp.getDatabasePath("personal_finance.db");
							// Overwrites the live database in place; the restart that follows
							// makes ExpenseManager reopen it, with the account passed in the
							// extras bundle.
							GoogleDriveDownloadList.writeToFile(expensemanager, inputStream);
			
							Toast.makeText(myApp, myApp.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(myApp, ExpenseManager.class);
							Bundle b = new Bundle();
							b.putString("account", account);
							intent.putExtras(b);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							myApp.startActivity(intent);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(myApp, myApp.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case IMPORT_CSV_ID : {
				if(resultCode == Activity.RESULT_OK && data != null){
					Uri uri = data.getData();
					// importFile copies the picked file into the external cache under its display
					// name and returns that name, or null after a rejection or failure.
					String fileName = importFile(myApp, uri, ".csv");
					if(fileName != null) {
						File file = new File(getExternalCacheDir(), fileName);
						if (ExpenseExport.importFromFile(myApp, file.getPath(), null)) {
							Toast.makeText(myApp, myApp.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(myApp, ExpenseManager.class);
							// Only CLEAR_TOP here, so ExpenseManager is brought forward within the
							// current task.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							myApp.startActivity(intent);
						}
						else
							Toast.makeText(myApp, myApp.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(myApp, myApp.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case EXPORT_CSV_ID : {
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						Uri treeUri = data.getData();
						if (treeUri != null) {
							// The CSV is regenerated and staged as expensemanager.csv in the
							// external cache; because && short-circuits, nothing is copied to the
							// picked document when staging failed.
							boolean saved = ExpenseExport.saveToFile(getExternalCacheDir().getPath(), "expensemanager.csv", getExportData());
							File dbFile = new File(getExternalCacheDir().getPath(), "expensemanager.csv");
							if (saved && expenseFile(myApp, treeUri, dbFile)) {
								Toast.makeText(myApp, getResources().getString(R.string.export_success), Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(myApp,getResources().getString(R.string.export_fail), Toast.LENGTH_LONG).show();
						} 
					} 
				}
				break;
			}
			// Runs whenever data is non-null: the returned stream replaces personal_finance.db,
			// and the app restarts as in the IMPORT_DB_ID case.
			case SHARE_DB_ID: {
				try {
					if (data != null) {
						Uri sd = data.getData();

						InputStream inputStream = getContentResolver().openInputStream(sd);

						File expensemanager = myApp.getDatabasePath("personal_finance.db");
						GoogleDriveDownloadList.writeToFile(expensemanager, inputStream);

						Toast.makeText(myApp, myApp.getResources().getString(R.string.import_success), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(myApp, ExpenseManager.class);
						Bundle b = new Bundle();
						b.putString("account", account);
						intent.putExtras(b);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						myApp.startActivity(intent);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(myApp, myApp.getResources().getString(R.string.import_fail), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Copies the file into the URI in 1 KB chunks and returns true once the loop ends; an
	 * IOException gives false, and the finally block closes the input stream before the output
	 * stream.
	 */
	public static boolean expenseFile(Context myApp, Uri uri, File dbFile) {

		OutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(dbFile);
			outputStream = myApp.getContentResolver().openOutputStream(uri);
			int read = 0;
			byte[] bytes = new byte[1024];
			// read returns -1 at end of file, and the > 0 test ends the loop there.
			while ((read = fileInputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * From Q on it treats uri as a folder tree: it keeps access to a folder named ExpenseManager,
	 * and for one named Documents it uses or creates an ExpenseManager subfolder inside it. It
	 * writes ExpenseManager- plus a yyyy-MM-dd stamp plus ext there. Below Q it writes straight to
	 * uri. It returns true after the copy and false on IOException.
	 */
	public static boolean expenseFileQ(Context context, Uri uri, File dbFile, String ext) {

		OutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(dbFile);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				DocumentFile directory = DocumentFile.fromTreeUri(context, uri);
				// The persisted read and write grant lets later exports reach this folder through
				// getPersisterUriPerm without showing a picker.
				if (directory.getName().equals("ExpenseManager"))
					context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (directory.getName().equals("Documents")) {
					DocumentFile found = directory.findFile("ExpenseManager");
					if(found == null) {
						// Creates the subfolder and records FileStartDir only if createDirectory
						// returned a folder, so the next tree picker opens inside it.
						directory = directory.createDirectory("ExpenseManager");
						if(directory != null) {
							SharedPreferences.Editor editor = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit();
							String uriString = "Documents%2FExpenseManager";
							editor.putString("FileStartDir", uriString);
							editor.commit();
						}
					}
					else {
						// An existing ExpenseManager subfolder is reused, so repeated exports land
						// in one place.
						directory = found;
					}
				}
				// For ext .db this is ExpenseManager- followed by the current yyyy-MM-dd date and
				// .db, so there is one name per day.
				String bkupFilename = "ExpenseManager-" + Util.getCurrentTime("yyyy-MM-dd") + ext;
				DocumentFile[] files = directory.listFiles();
				// A file from the same day is deleted first, so a second export that day replaces
				// it; only the first match is removed.
				for (int i = 0; i < files.length; i++){
					if(bkupFilename.equals(files[i].getName())) {
						files[i].delete();
						break;
					}
				}
				DocumentFile newTempFile = directory.createFile("*/*", bkupFilename);
				outputStream = context.getContentResolver().openOutputStream(newTempFile.getUri());
			}
			else {
				outputStream = context.getContentResolver().openOutputStream(uri);
			}

			// Same 1 KB copy loop as expenseFile, writing to whichever output stream was opened
			// above.
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = fileInputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Resolves the picked file's name, checks that it has the expected extension, and copies the
	 * content into the external cache. When fileExt contains .db it copies over the live database
	 * instead. It returns the name used, or null on rejection or any exception.
	 */
	public static String importFile(Context context, Uri fileUri, String fileExt) {

		try {
			String fileName = null;
			String scheme = fileUri.toString();
			File fileFolder = new File(scheme);
			Cursor cursor = null;
			if (scheme.startsWith("content://")) {
				try {
					cursor = context.getContentResolver().query(fileUri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			} else if (scheme.startsWith("file://")) {
				fileName = fileFolder.getName();
			}
			if(fileName == null) {
				return null;
			}
			// Keeps only the last path segment of the provider's name, so the copy lands directly
			// in the cache folder; a/b/report.csv becomes report.csv.
			fileName = new File(fileName).getName();
			// Names that are empty or are "." or ".." would point at the folder itself or its
			// parent, so they are refused.
			if(fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
				return null;
			}
			// The checks are case-insensitive substring tests: for fileExt .csv, DATA.CSV and
			// data.csv.bak both pass. Only the first branch whose fileExt matches applies, and
			// each shows an alert before returning null.
			if(fileExt.toLowerCase().indexOf(".jpg") != -1 && fileName.toLowerCase().indexOf(".jpg") == -1) {
				Util.createFileOpenDialog(context, null, context.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
				context.getResources().getString(R.string.dropbox_download_failed), context.getResources().getString(R.string.ok), null, null, null)
				.show();
				return null;
			}
			else if(fileExt.toLowerCase().indexOf(".csv") != -1 && fileName.toLowerCase().indexOf(".csv") == -1 ) {
				Util.createFileOpenDialog(context, null, context.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
				context.getResources().getString(R.string.dropbox_download_csv), context.getResources().getString(R.string.ok), null, null, null)
				.show();
				return null;
			}
			else if(fileExt.toLowerCase().indexOf(".txt") != -1 && fileName.toLowerCase().indexOf(".txt") == -1) {
				Util.createFileOpenDialog(context, null, context.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
				context.getResources().getString(R.string.dropbox_download_failed), context.getResources().getString(R.string.ok), null, null, null)
				.show();
				return null;
			}
			else if(fileExt.toLowerCase().indexOf(".db") != -1 && fileName.toLowerCase().indexOf(".db") == -1) {
				Util.createFileOpenDialog(context, null, context.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, 
				context.getResources().getString(R.string.import_database_file), context.getResources().getString(R.string.ok), null, null, null)
				.show();
				return null;
			}
			InputStream inputStream = context.getContentResolver().openInputStream(fileUri);

			File expensemanager = new File(context.getExternalCacheDir(), fileName);
			// For .db the target becomes the live database file; every other type stays a cache
			// copy that the caller reopens by the returned name.
			if((fileExt.toLowerCase().indexOf(".db") != -1))
				expensemanager = context.getDatabasePath("personal_finance.db");
			GoogleDriveDownloadList.writeToFile(expensemanager, inputStream);

			// Callers rebuild the cache path from this cleaned name, as the IMPORT_CSV_ID case
			// does with getExternalCacheDir.
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


}
