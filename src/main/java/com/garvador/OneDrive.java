/*
 * Moves the app's data between the device and the OneDrive app using Android intents, without any
 * network code of its own. Uploads first produce a local file: a copy of the database, a CSV of
 * chosen accounts, a category text file, or a receipt image. The file is exposed through the
 * FileProvider and handed to the OneDrive app with ACTION_SEND. Downloads ask the OneDrive app for
 * a document with ACTION_GET_CONTENT, and onActivityResult routes the returned Uri by request code
 * to getFileFromOneDrive. That method copies the stream into a local file on a background thread,
 * then replaces the database, imports the CSV, saves the image to shared media, or rebuilds
 * categories. The isDownloadCategory flag, set in onActivityResult and read on that thread,
 * selects the category step.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OneDrive extends AppCompatActivity  {
	Runnable mUpdateResults;
	/**
	 * Kept as a Context so the anonymous listeners and the download thread can build dialogs,
	 * toasts and content resolvers.
	 */
	private Context myApp = this;
	final Handler mainHandler = new Handler();
	/**
	 * Reassigned on every activity result and true only for the category picker; the download
	 * thread reads it after the copy to decide whether to rebuild categories.
	 */
	private boolean isDownloadCategory= false;
	/**
	 * Static and recreated on each onCreate; shared by the upload handlers, uploadCSV and
	 * downloadCategory, which opens it if it is closed.
	 */
	private static ExpenseDbAdapter mDbAdapter;

	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to choose
	 * the local target file and the import step.
	 */
	static final int REQUEST_PICKER_DB      = 11;
	static final int REQUEST_PICKER_CSV     = 12;
	static final int REQUEST_PICKER_RECEIPT = 13;
	static final int REQUEST_PICKER_CATEGORY= 14;
	static final int REQUEST_UPLOAD 		= 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.onedrive);
		ExpenseUtil2.setupInsets(this);
		setTitle("OneDrive");
		
		// Any exception here is only printed, so the buttons after the failing step are left
		// without listeners.
		try{
			mDbAdapter = new ExpenseDbAdapter(this);

			final Button btnUpload 		  = (Button) findViewById(R.id.upload_button);
			final Button btnUploadCsv 	  = (Button) findViewById(R.id.upload_csv_button);
			final Button btnUploadReceipt = (Button) findViewById(R.id.upload_receipt_button);
			final Button btnDownload 	  = (Button) findViewById(R.id.download_button);
			final Button btnDownloadCsv   = (Button) findViewById(R.id.download_csv_button);
			final Button btnDownloadReceipt= (Button) findViewById(R.id.download_receipt_button);
			final Button btnUploadCategory= (Button) findViewById(R.id.upload_category_button);
			final Button btnDownloadCategory = (Button) findViewById(R.id.download_category_button);

			Util.setButtonStyle(this, btnUpload, -1);
			Util.setButtonStyle(this, btnUploadCsv, -1);
			Util.setButtonStyle(this, btnUploadReceipt, -1);
			Util.setButtonStyle(this, btnDownload, -1);
			Util.setButtonStyle(this, btnDownloadCsv, -1);
			Util.setButtonStyle(this, btnDownloadReceipt, -1);
			Util.setButtonStyle(this, btnUploadCategory, -1);
			Util.setButtonStyle(this, btnDownloadCategory, -1);
			
			btnUpload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try{
						/** The sqlite file on phone */
						File src = getDatabasePath("personal_finance.db");
						// The copy, not the open database file, is what gets shared; its name is
						// today's date in yyyy-MM-dd form with .db appended, in the app cache
						// directory.
						File dest = Util.processFile( getCacheDir().getAbsolutePath(), Util.getCurrentTime("yyyy-MM-dd") + ".db");
						boolean copyResult = Util.copyFile(src, dest);
						// Uploads only when the source is a regular file and the copy reported
						// success; otherwise the no-file message is shown.
						if ((src!=null) && (src!=null) && (src.isFile()) && (copyResult)) {
							uploadOneDrive(dest);
						}else{
							Toast.makeText(myApp, getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			btnUploadCsv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String names = "";
					// Stored account names are one comma-separated string, with Personal Expense
					// passed as the fallback.
					names = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
					final String    namesStr = names;
					final String[] namesArr = names.split(",");
					final List<String> countryNames = new ArrayList<String>();
					final List<String> countryIds = new ArrayList<String>();
					// One checkbox state per account, all false at first because the dialog is
					// shown with no items checked.
					final boolean[] selectedArr = new boolean[namesArr.length];
					AlertDialog dialog = new AlertDialog.Builder(myApp)
					.setTitle(R.string.please_select)
					.setMultiChoiceItems(namesArr, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									selectedArr[which] = isChecked;
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String names = "";
									// Joins the checked names back into a comma-separated list;
									// e.g. with A,B,C stored and B and C checked this yields B,C.
									// With nothing checked, names stays empty and uploadCSV is
									// still called with it.
									for (int i = 0; i < selectedArr.length; i++) {
										if (selectedArr[i]) {
											if ("".equals(names)) {
												names = namesArr[i];
											} else {
												names += "," + namesArr[i];
											}
										}
									}
									uploadCSV(mDbAdapter, names);
								}
							})
					.setNegativeButton(R.string.all_accounts,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// All accounts uploads using the whole stored string
									// unchanged.
									uploadCSV(mDbAdapter, namesStr);
								}
							})
							.setNeutralButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									})					.show();
				}
			});

			btnUploadReceipt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Below API 30, receipts are listed straight from the receipt folder on shared
					// storage. From API 30 on, they are listed from the Pictures/ExpenseManager
					// media collection and shared by content Uri, so no FileProvider lookup is
					// involved.
					if (Build.VERSION.SDK_INT < 30) {
						final List<String> namesArr = new ArrayList<String>();
						final List<String> destFileArr = new ArrayList<String>();
						final File filedir = new File(Constants.SDCARD_RECEIPT);
						// list() returns null when the folder is missing or unreadable, so both
						// null and an empty folder show the no-file message.
						if ((filedir.list() == null) || (filedir.list().length == 0)) {
							Toast.makeText(myApp, getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
							return;
						}
						final String[] files = filedir.list();
						AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
						builder.setTitle(R.string.please_select);
						builder.setSingleChoiceItems(files, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String name = files[item];
								// The path is the name appended directly to SDCARD_RECEIPT, so
								// that constant has to end with a separator.
								File file = new File(Constants.SDCARD_RECEIPT + name);
								uploadOneDrive(file);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("Cancel", null);
						AlertDialog alert = builder.show();
					} else {
						List<String> files = ExpenseUtilMediaStorage.getFileDisplayNamesFromMediaFolder(myApp, "Pictures/ExpenseManager");
						AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
						builder.setTitle(R.string.please_select);
						// The tapped index is used to look up files, so the item order shown
						// matches the list order.
						builder.setSingleChoiceItems(files.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String name = files.get(item);
								Uri fileUri = ExpenseUtilMediaStorage.getUriFromDisplayName(myApp, name);
								uploadUriToOneDrive(fileUri);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("Cancel", null);
						AlertDialog alert = builder.show();
					}
				}
			});
			
			btnDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Asks the OneDrive app for an openable document; the picked Uri returns to
					// onActivityResult under REQUEST_PICKER_DB.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("application/octet-stream");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setPackage("com.microsoft.skydrive"); //The onedrive package name
					intent.addCategory(Intent.CATEGORY_OPENABLE); //This restricts returned values to "openable".
					startActivityForResult(intent, REQUEST_PICKER_DB);
				}
			});
			// Same picker flow for a CSV; the result is handled under REQUEST_PICKER_CSV.
			btnDownloadCsv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("plain/text");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setPackage("com.microsoft.skydrive"); //The onedrive package name
					intent.addCategory(Intent.CATEGORY_OPENABLE); //This restricts returned values to "openable".
					startActivityForResult(intent, REQUEST_PICKER_CSV);
				}
			});

			// Same picker flow for a receipt image; the result is handled under
			// REQUEST_PICKER_RECEIPT.
			btnDownloadReceipt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("application/octet-stream");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setPackage("com.microsoft.skydrive"); //The onedrive package name
					intent.addCategory(Intent.CATEGORY_OPENABLE); //This restricts returned values to "openable".
					startActivityForResult(intent, REQUEST_PICKER_RECEIPT);
				}
			});

			btnUploadCategory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Builds one line per category in the form category/sub1,sub2, with lines
					// joined by newlines and no leading newline on the first. For example, Food
					// with Lunch and Dinner gives Food/Lunch,Dinner. downloadCategory parses this
					// same format back.
					final ArrayList<String> categories = new ArrayList<String>();
					final HashMap<String, ArrayList<String>> categoriesAll = new HashMap<String, ArrayList<String>>();
					ExpenseBudgetAdd.getCategories(mDbAdapter, categories, categoriesAll);
					String result = "";
					for (int i=0; i<categories.size(); i++) {
						String cat = categories.get(i);
						ArrayList<String> subCats = categoriesAll.get(cat);
						if ("".equals(result)) {
							result = cat + "/" + Util.listToString(subCats, ",");
						} else {
							result = result + "\n" + cat  + "/" + Util.listToString(subCats, ",");
						}
					}

					String filename = Util.getCurrentTime("yyyy-MM-dd") + "_category.txt";
					ExpenseExport.saveToFile(getExternalCacheDir().getPath(), filename, result);

					// Success of the save is judged by whether the file now exists, checked before
					// uploading.
					File categoryFile = new File(getExternalCacheDir().getPath() + "/" + filename );
					if (!categoryFile.isFile()) {
						Toast.makeText(myApp, getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
						return;
					}
					uploadOneDrive(categoryFile);
				}
			});

			// Same picker flow for a category file; the result is handled under
			// REQUEST_PICKER_CATEGORY.
			btnDownloadCategory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("plain/text");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setPackage("com.microsoft.skydrive"); //The onedrive package name
					intent.addCategory(Intent.CATEGORY_OPENABLE); //This restricts returned values to "openable".
					startActivityForResult(intent, REQUEST_PICKER_CATEGORY);
				}
			});

		} 
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// see if we are handling this one.
		super.onActivityResult(requestCode, resultCode, data);
		// Computed for every result, so a later result from any other picker clears it before that
		// download thread reads it.
		isDownloadCategory = requestCode == REQUEST_PICKER_CATEGORY;
		switch (requestCode) {
			// download
			case REQUEST_PICKER_DB:
				try {
					// The download goes to the external cache first and is copied over the live
					// database only after the whole stream has been written.
					File file = Util.processFile( getExternalCacheDir().getAbsolutePath(), "personal_finance.db");
					getFileFromOneDrive(data, file, ".db");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case REQUEST_PICKER_CSV: {
				try {
					// A fixed name, so each CSV download overwrites the previous temporary file.
					File file = new File( getExternalCacheDir().getPath() + "/tmp.csv" );
					getFileFromOneDrive(data, file, ".csv");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case REQUEST_PICKER_CATEGORY:
				try {
					// Saved as category.txt in the external cache, which is where downloadCategory
					// reopens it by name.
					File file = new File( getExternalCacheDir().getPath() + "/category.txt" );
					getFileFromOneDrive(data, file, ".txt");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Shown on return from the upload chooser whatever resultCode is.
			case REQUEST_UPLOAD:
				Toast.makeText(myApp, myApp.getResources().getString(R.string.dropbox_upload_successful), Toast.LENGTH_LONG).show();
				break;

			case REQUEST_PICKER_RECEIPT: {
				// picker was cancelled
				if (data == null) {
					break;
				}
				Uri uri = data.getData();
				// Keeps the remote display name so the local receipt gets the same file name.
				String filename = getFileNameFromUri(myApp, uri);
				// Below API 30 the image is written directly into the receipt folder. From API 30
				// it goes to the cache first, and the download thread then saves it into shared
				// media under the same name.
				if (Build.VERSION.SDK_INT < 30) {
					File receipt = new File(Constants.SDCARD_RECEIPT + filename);
					getFileFromOneDrive(data, receipt, ".jpg");
				} else {
					try {
						File tmp = new File(getExternalCacheDir().getPath() + "/" + filename);
						getFileFromOneDrive(data, tmp, ".jpg");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
			}
		}
	}

	/**
	 * Replaces all categories with those in the downloaded text file: the table is emptied, then
	 * each non-empty line category/sub1,sub2 inserts one row per subcategory. A line with no slash
	 * gives one row with an empty subcategory, because splitting an empty string yields one empty
	 * element. It runs on the download thread, so it reports through showToast.
	 */
	private void downloadCategory(String filename){
		try{
			if(!mDbAdapter.isDbOpen()){
				mDbAdapter.open();
			}
			// The delete runs before the file is read, so a file that fails to open leaves the
			// category table empty.
			mDbAdapter.delete("DELETE from expense_category");

			File file = new File(getExternalCacheDir().getPath() + "/" + filename);
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
			String line = null;
			while ((line = br.readLine()) != null) {
				if ("".equals(line))
					continue;
				String[] arr = line.split("/");
				String category = Util.strUtil(arr[0]);
				String subCat   = arr.length > 1 ? Util.strUtil(arr[1]) : "";
				String[] subCatArr = subCat.split(",");
				for (int j=0; j<subCatArr.length; j++) {
					try {
						// A failing insert is printed and skipped so the remaining subcategories
						// still load.
						mDbAdapter.insert("expense_category", mDbAdapter.getCategoryContentValues(category.trim(), subCatArr[j].trim()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			} finally {
				// Closing in finally releases the file even when parsing throws.
				br.close();
			}
			showToast(getResources().getString(R.string.dropbox_download_successful));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Exports activity rows for the given comma-separated accounts to a date-stamped CSV in the
	 * external cache, then shares it. Rows are ordered by expensed ascending. names goes through
	 * processStr to form the contents of the account IN (...) filter.
	 */
	private void uploadCSV(ExpenseDbAdapter mDbHelper, String names){
		String content = ExpenseAccountActivities.retrieveAccountActivities(mDbHelper, "account in ("+ ExpenseUtil2.processStr(names) +")", new ArrayList<String>(), true ,"expensed ASC");
		String filename = Util.getCurrentTime("yyyy-MM-dd") + "_expensemanager.csv";
		ExpenseExport.saveToFile(getExternalCacheDir().getPath(), filename, content);

		File file = new File(getExternalCacheDir().getPath() + "/" + filename );
		if (!file.isFile()) {
			Toast.makeText(myApp, getResources().getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
			return;
		}
		uploadOneDrive(file);
	}
	

	/**
	 * Posts the toast to the UI thread so that code running on the download thread, including
	 * downloadCategory, can report results.
	 */
	public void showToast(final String toast)
	{
	    runOnUiThread(new Runnable() {
	        public void run()
	        {
	            Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	        }
	    });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Shares a local file through the FileProvider authority packageName plus .fileprovider, so
	 * the file must lie in a directory that provider exposes. If it does not, getUriForFile throws
	 * and the exception is only printed. The chooser is started for result so that REQUEST_UPLOAD
	 * shows the success toast on return.
	 */
	private void uploadOneDrive(File file) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("plain/text");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setPackage("com.microsoft.skydrive"); //The onedrive package name
			Intent intent = Intent.createChooser(shareIntent, "Upload file...");

			shareIntent.putExtra(Intent.EXTRA_STREAM,  FileProvider.getUriForFile(
					this.myApp, this.myApp.getPackageName() + ".fileprovider", file));
			startActivityForResult(intent, REQUEST_UPLOAD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as uploadOneDrive, for a media-store Uri that is already a content Uri and needs
	 * no FileProvider lookup.
	 */
	private void uploadUriToOneDrive(Uri file) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("plain/text");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setPackage("com.microsoft.skydrive"); //The onedrive package name
			Intent intent = Intent.createChooser(shareIntent, "Upload file...");

			shareIntent.putExtra(Intent.EXTRA_STREAM, file);
			startActivityForResult(intent, REQUEST_UPLOAD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the picker was cancelled and data is null. Otherwise it shows a cancelable
	 * progress dialog and, on a new thread, copies the picked Uri's stream into file. The type tag
	 * then selects the follow-up: .db replaces the database, .csv imports, and .jpg on API 30+
	 * saves to media; the category step depends on isDownloadCategory instead.
	 */
	private void getFileFromOneDrive (final Intent data, final File file, final String type) {
		if (data == null) return;
		final ProgressDialog progressDialog = ProgressDialog.show(this.myApp, null, "Loading...", true, true);

		(new Thread(new Runnable() {
            @Override
            public void run() {
            	boolean result = true;
				try {
					Uri uri = data.getData();
					InputStream is = myApp.getContentResolver().openInputStream(uri);
					GoogleDriveDownloadList.writeToFile(file, is);
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}

				// result gates every step, so a failed copy skips all imports.
				if ((result) && (type.endsWith(".db"))) {
					//import db
					try {
						File databasePath = myApp.getDatabasePath("personal_finance.db");
						// Overwrites the database file directly with the downloaded copy; result
						// now reflects that copy.
						result = Util.copyFile(file, databasePath);

						if (result) {
							String mesg = getResources().getString(R.string.dropbox_download_successful);
							showToast(mesg);
						} else {
							showToast(getResources().getString(R.string.import_fail));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((result) && (type.endsWith(".csv"))) {
					//import csv
					try {
						result = ExpenseExport.importFromFile(myApp, file.getAbsolutePath(), null);
						if (result) {
							String mesg = getResources().getString(R.string.dropbox_download_successful);
							showToast(mesg);
						} else {
							showToast(getResources().getString(R.string.import_fail));
						}
					} catch (Exception e) {
						showToast(getResources().getString(R.string.import_fail));
					}

				}
				// Reads the cached image back through its FileProvider Uri as a bitmap and saves
				// it into shared media under the same file name.
				if ((result) && (type.endsWith(".jpg")) && (Build.VERSION.SDK_INT >= 30)) {
					try {
						Uri uriToImage = FileProvider.getUriForFile(
								myApp, myApp.getPackageName() + ".fileprovider", file);
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(myApp.getContentResolver(), uriToImage);
						ExpenseUtilMediaStorage.saveImage(myApp, bitmap, file.getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((result) && (isDownloadCategory)) {
					downloadCategory(file.getName());
				}
				// Dismissed from the background thread only after every step, including the
				// category rebuild, has finished.
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
           }
        })).start();
	}

	/**
	 * For content Uris, returns the DISPLAY_NAME column of the first row; for file Uris, the last
	 * path segment. Any other scheme, a null cursor or an empty cursor gives null.
	 */
	public static String getFileNameFromUri(Context context, Uri uri) {
		String doc = uri.toString();
		File file1 = new File(doc);
		if (doc.startsWith("content://")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (doc.startsWith("file://")) {
			return file1.getName();
		}
		return null;
	}

}
