/*
 * Provides the screen that connects the app to a Dropbox account and moves its database,
 * per-account CSV exports, receipt images and category list to and from fixed folders under
 * /ExpenseManager/. onCreate wires each button. Upload handlers build or locate a local file and
 * hand it to uploadFile. Download handlers call listFolderFile, which gathers the remote file
 * names and opens DropboxDownloadList with them. Network work runs in ListFolderTask,
 * UploadFileTask or inline AsyncTasks, each paired with a spinner dialog that its callback
 * dismisses. onResume shows or hides the transfer controls depending on hasToken, and the options
 * menu adds two iOS folder listings only while a token exists.
 */
package com.garvador.dropboxnew;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.garvador.Constants;
import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.ExpenseUtilMediaStorage;
import com.garvador.R;
import com.garvador.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DropboxMainActivity extends DropboxActivity {

    /**
     * Holds the activity itself so the anonymous click listeners and task callbacks below can use
     * it as a Context without the DropboxMainActivity.this qualifier.
     */
    private Context myApp = this;

    private Button loginButton;
    private LinearLayout mDisplay;
    private TextView mDropboxText;

    private Button mUpload;
    private Button mCSVUpload;
    private Button mReceiptUpload;

    private Button mDownload;
    private Button mCSVDownload;
    private Button mReceiptDownload;

    private CheckBox mEnableSync;

    /**
     * Remote folder shared by the category upload handler and the category download handler, so
     * both sides always refer to the same place.
     */
    public static final String EXPENSE_MANAGER_CATEGORY = "/ExpenseManager/Category/";

    /**
     * Menu item ids for the two iOS import entries; onCreateOptionsMenu adds them and
     * onOptionsItemSelected matches on them to pick the iOS csv or db folder.
     */
    private final int IOS_IMPORT_CSV = 0;
    private final int IOS_IMPORT_DB = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.dropbox);
        ExpenseUtil2.setupInsets(this);
        // The action bar can be absent, so the up arrow is only enabled when one exists;
        // onOptionsItemSelected handles its android.R.id.home click.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loginButton = (Button) findViewById(R.id.auth_button);
        Util.setButtonStyle(this, loginButton, -1);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: without a token it starts the OAuth flow, and with one it
                // disconnects by clearing the stored token and revoking it on the server.
                if (!hasToken()) {
                    Auth.startOAuth2Authentication(DropboxMainActivity.this, "YOUR_DROPBOX_APP_KEY");
                } else {
                	// The local token entry is cleared first, so it is gone even when the revoke
                	// call below throws and the catch path runs.
                	SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.remove("access-token");
        			// apply queues the write asynchronously and commit then writes the same edit
        			// synchronously, so the removal is on disk before the process can be ended
        			// below.
        			editor.apply();
        			editor.commit();
                	
                    DbxClientV2 mDbxClient = DropboxClientFactory.getClient();
                    try {
                    	// tokenRevoke is a blocking network call made here on the UI thread; a
                    	// permit-all thread policy stops StrictMode from rejecting it.
                    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            			StrictMode.setThreadPolicy(policy);
                        mDbxClient.auth().tokenRevoke();
                        // On a successful revoke the process ends here, so the three UI resets
                        // below run only when the revoke throws.
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loginButton.setText(R.string.dropbox_connect);
                    mDisplay.setVisibility(View.GONE);
                    mDropboxText.setText(R.string.dropbox_disconnect_msg);
                }
            }
        });

        // The login listener above only reads these views when clicked, by which point onCreate
        // has assigned them.
        mDisplay = (LinearLayout) findViewById(R.id.logged_in_display);
        mDropboxText = (TextView) findViewById(R.id.dropbox_text);
        mUpload = (Button) findViewById(R.id.upload_button);
        Util.setButtonStyle(this, mUpload, -1);
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local SQLite file is looked up by name in the app's database directory; if
                // it is missing the user gets a toast and nothing is sent.
                File dbFile = myApp.getDatabasePath("personal_finance.db");
                if (dbFile == null || !dbFile.isFile()) {
                    Toast.makeText(myApp, myApp.getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                uploadFile(dbFile.getAbsolutePath(), "/ExpenseManager/Database/");
            }
        });

        mDownload = (Button) findViewById(R.id.download_button);
        Util.setButtonStyle(this, mDownload, -1);
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFolderFile("/ExpenseManager/Database/");
            }
        });

        mCSVUpload = (Button) findViewById(R.id.upload_csv_button);
        Util.setButtonStyle(this, mCSVUpload, -1);
        mCSVUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);
                // MY_ACCOUNT_NAMES holds a comma-separated list of account names, read with
                // Personal Expense as the fallback value passed in.
                String accountName = ExpenseUtil2.getValue(myApp, mDbHelper,
                        "MY_ACCOUNT_NAMES", "Personal Expense");
                // Appending All adds a combined export: for example Personal Expense,Work splits
                // into three names, giving Personal Expense.csv, Work.csv and All.csv.
                String nameArr[] = (accountName + ",All").split(",");
                for (int i = 0; i < nameArr.length; i++) {
                    // Each name is exported into the external cache directory and then expected
                    // there as name.csv. A missing file shows a toast for that name only and the
                    // loop moves on. Each upload starts its own task, so several run at once.
                    ExpenseUtil.backup(mDbHelper, nameArr[i], getExternalCacheDir().getPath());
                    File csvFile = new File(getExternalCacheDir().getPath() + "/" + nameArr[i] + ".csv");
                    if (!csvFile.isFile()) {
                        Toast.makeText(myApp, R.string.import_no_file, Toast.LENGTH_LONG).show();
                    } else
                        uploadFile(csvFile.getAbsolutePath(), "/ExpenseManager/CSV/");
                }
            }
        });
        mCSVDownload = (Button) findViewById(R.id.download_csv_button);
        Util.setButtonStyle(this, mCSVDownload, -1);
        mCSVDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFolderFile("/ExpenseManager/CSV/");
            }
        });

        mReceiptUpload = (Button) findViewById(R.id.upload_receipt_button);
        Util.setButtonStyle(this, mReceiptUpload, -1);
        mReceiptUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Below Android R, receipts are read as plain files from Constants.SDCARD_RECEIPT,
            	// and only names not already on Dropbox are sent. From R on, they come from the
            	// Pictures/ExpenseManager media collection and each jpg is re-encoded and
            	// uploaded.
            	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    File file = new File(Constants.SDCARD_RECEIPT);
                    // list() returns null when the path is not a directory or cannot be read; that
                    // case and an empty folder both end in the no-file alert.
                    if (file == null || file.list() == null || file.list().length == 0) {
                        Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert),
                                android.R.drawable.ic_dialog_alert, getResources().getString(R.string.import_no_file),
                                getResources().getString(R.string.ok), null, null, null).show();
                        return;
                    }
                    getFolderFileAndUpload("/ExpenseManager/Receipt/");
                } else {
                	List<String> list = ExpenseUtilMediaStorage.getFileDisplayNamesFromMediaFolder(myApp, 
                			"Pictures/ExpenseManager");
                	// A null or empty list of media display names ends the handler with the same
                	// no-file alert.
                	if(list == null || list.size() == 0) {
                        Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert),
                                android.R.drawable.ic_dialog_alert, getResources().getString(R.string.import_no_file),
                                getResources().getString(R.string.ok), null, null, null).show();
                        return;
                	}
                	int totalReceiptCount = list.size();
                	for(int i=0; i<totalReceiptCount; i++) {
                		try {
                			String displayName = list.get(i);
                			Uri uri = ExpenseUtilMediaStorage.getUriFromDisplayName(myApp, list.get(i));
                			Bitmap mBmp = MediaStore.Images.Media.getBitmap(myApp.getContentResolver(), uri);
                	        // Only entries whose display name ends in .jpg are copied; others are
                	        // decoded but skipped.
                	        if(uri != null && mBmp != null && displayName.endsWith(".jpg")) {
                	        	// Save file to the external cache dir before uploading
                	        	File file = new File(getExternalCacheDir(), displayName);
                	    	    OutputStream fOut = new BufferedOutputStream(new FileOutputStream(file));
                	    	    // Re-encodes as JPEG at quality 100 into the cache copy.
                	    	    // uploadFile's success callback deletes that copy again, because
                	    	    // it looks the file up by the uploaded name in the external cache
                	    	    // directory.
                	    	    mBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                	    	    fOut.close();
                	    	    uploadFile(file.getAbsolutePath(), "/ExpenseManager/Receipt/");
                	        }
                		}catch(Exception ex)  {
                			ex.printStackTrace();
                		}
                	}
                }
            }
        });
        mReceiptDownload = (Button) findViewById(R.id.download_receipt_button);
        Util.setButtonStyle(this, mReceiptDownload, -1);
        mReceiptDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFolderFile("/ExpenseManager/Receipt/");
            }
        });

        Button mCategoryUpload = (Button) findViewById(R.id.upload_category_button);
        Button mCategoryDownload = (Button) findViewById(R.id.download_category_button);
        Util.setButtonStyle(this, mCategoryUpload, -1);
        Util.setButtonStyle(this, mCategoryDownload, -1);
        mCategoryUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> grpVector = new ArrayList<String>();
                HashMap<String, ArrayList<String>> childVector = new HashMap<String, ArrayList<String>>();
                ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(myApp);
                // After getCategories, each name in grpVector is looked up in childVector to get
                // its list of subcategories.
                ExpenseBudgetAdd.getCategories(mDbHelper, grpVector, childVector);
                String filecontent = "";
                // Builds one line per category as category/child1,child2, joined by newlines, for
                // example Food/Lunch,Dinner then Travel/Taxi; the empty check keeps a newline from
                // starting the text.
                for (int i = 0; i < grpVector.size(); i++) {
                    String category = grpVector.get(i);
                    ArrayList<String> chdnode = childVector.get(category);
                    if ("".equals(filecontent)) {
                        filecontent = category + "/" + Util.listToString(chdnode, ",");
                    } else {
                        filecontent = filecontent + "\n" + category + "/" + Util.listToString(chdnode, ",");
                    }
                }
                // The text is written to category.txt in the external cache and re-read as a File
                // to confirm it exists before upload; the success callback later deletes it.
                ExpenseExport.saveToFile(getExternalCacheDir().getPath(), "category.txt", filecontent);
                File catFile = new File(getExternalCacheDir().getPath() + "/category.txt");
                if (!catFile.isFile()) {
                    Toast.makeText(DropboxMainActivity.this, myApp.getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                uploadFile(catFile.getAbsolutePath(), EXPENSE_MANAGER_CATEGORY);
            }
        });
        mCategoryDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFolderFile(EXPENSE_MANAGER_CATEGORY);
            }
        });

        Button mUploadAll = (Button) findViewById(R.id.upload_all);
        // The label is composed at runtime to name the three kinds it sends; categories are not
        // part of this button.
        mUploadAll.setText(getResources().getString(R.string.upload_all) + ": DB + CSV + " + getResources().getString(R.string.receipt));
        Util.setButtonStyle(this, mUploadAll, -1);
        mUploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the three handlers one after another on this thread. Each only
                // starts its own background uploads with its own dialog, so the transfers overlap
                // and can finish in any order.
                mUpload.performClick();
                mCSVUpload.performClick();
                mReceiptUpload.performClick();
            }
        });
        mEnableSync = (CheckBox) findViewById(R.id.enableSync);
        // The same MY_PORTFOLIO_TITLES preferences hold both the AUTO_SYNC flag and the
        // access-token entry cleared on disconnect.
        SharedPreferences mSharedPref = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = mSharedPref.edit();
        // The checkbox starts from the stored AUTO_SYNC value, which is false when it was never
        // set.
        boolean autoSync = mSharedPref.getBoolean("AUTO_SYNC", false);
        mEnableSync.setChecked(autoSync);
        mEnableSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean val = false;
                // The alert is shown only when sync is being turned on; unchecking just stores
                // false.
                if (mEnableSync.isChecked()) {
                    val = true;
                    Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert),
                            android.R.drawable.ic_dialog_alert, getResources().getString(R.string.dropbox_sync_alert),
                            getResources().getString(R.string.ok), null, null, null).show();
                }
                editor.putBoolean("AUTO_SYNC", val);
                editor.commit();
            }
        });
    }

    /**
     * Shows a spinner and uploads the local file at fileUri into the Dropbox folder mPath via
     * UploadFileTask. The thread pool executor lets several calls, such as the CSV loop or Upload
     * all, run in parallel instead of queuing on AsyncTask's default serial executor.
     */
    private void uploadFile(String fileUri, String mPath) {
        final ProgressDialog dialog = new ProgressDialog(DropboxMainActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user waits until onUploadComplete or onError dismisses it.
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        new UploadFileTask(DropboxMainActivity.this, DropboxClientFactory.getClient(),
                new UploadFileTask.Callback() {
                    @Override
                    public void onUploadComplete(FileMetadata result) {
                        dialog.dismiss();
                        // The toast reports the name, byte size and client-modified time from the
                        // returned metadata.
                        String message = result.getName() + " size " + result.getSize() + " modified " +
                                DateFormat.getDateTimeInstance().format(result.getClientModified());
                        Toast.makeText(DropboxMainActivity.this, message, Toast.LENGTH_SHORT).show();
                        // Temporary copies live in the external cache under the uploaded name, so
                        // they are removed here. A source kept elsewhere, such as the database
                        // file, finds no file of that name in the cache and is left alone.
                        File file = new File(getExternalCacheDir(), result.getName());
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri, mPath);
    }

    /**
     * Lists the files in the Dropbox folder mPath and opens DropboxDownloadList with their names
     * and the folder path; an empty folder gives a toast instead.
     */
    private void listFolderFile(String mPath) {
        final ProgressDialog dialog = new ProgressDialog(DropboxMainActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        new ListFolderTask(DropboxClientFactory.getClient(),
                new ListFolderTask.Callback() {
                    @Override
                    public void onDataLoaded(ListFolderResult result) {
                        dialog.dismiss();
                        ArrayList<String> files = new ArrayList<>();
                        List<Metadata> metadataList = result.getEntries();
                        // Dropbox returns listings in pages. Names from each page are collected,
                        // and while getHasMore is true the cursor fetches the next page. Folders
                        // are skipped by the FileMetadata check. An exception ends paging and
                        // keeps the names gathered so far.
                        while (true) {
                            try {
                                for (int i = 0; i < metadataList.size(); i++) {
                                    if (metadataList.get(i) instanceof FileMetadata) {
                                        files.add(metadataList.get(i).getName());
                                    }
                                }
                                if (!result.getHasMore()) {
                                    break;
                                }
                                result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                                metadataList = result.getEntries();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }
                        // Sorts names in descending string order, so for example backup_2.csv
                        // comes before backup_1.csv.
                        Collections.sort(files, Collections.reverseOrder());
                        if (files.size() == 0) {
                            Toast.makeText(DropboxMainActivity.this, myApp.getResources().getString(R.string.import_no_file), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent mIntent = new Intent(myApp, DropboxDownloadList.class);
                        Bundle mBundle = new Bundle();
                        // Passed under the keys files and dropboxPath, which the receiving
                        // activity must read by the same names.
                        mBundle.putStringArrayList("files", files);
                        mBundle.putString("dropboxPath", mPath);
                        mIntent.putExtras(mBundle);
                        startActivity(mIntent);
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(mPath);
    }

    /**
     * Uploads receipts from Constants.SDCARD_RECEIPT that are not yet in the Dropbox folder mPath.
     * The folder is listed first, then a background task sends each local file whose name is
     * missing remotely, in overwrite mode.
     */
    private void getFolderFileAndUpload(String mPath) {
        final ProgressDialog dialog = new ProgressDialog(DropboxMainActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, unlike uploadFile's dialog, so the user can hide it while receipts keep
        // uploading in the background.
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        new ListFolderTask(DropboxClientFactory.getClient(),
                new ListFolderTask.Callback() {
                    @Override
                    public void onDataLoaded(ListFolderResult result) {
                        // Remote names are taken from this listing result and form the skip list
                        // used below.
                        ArrayList<String> files = new ArrayList<>();
                        List<Metadata> metadataList = result.getEntries();
                        for (int i = 0; i < metadataList.size(); i++) {
                            if (metadataList.get(i) instanceof FileMetadata) {
                                files.add(metadataList.get(i).getName());
                            }
                        }
                        // The uploads run in this separate AsyncTask's doInBackground, and its
                        // onPostExecute reports the outcome and closes the dialog.
                        new AsyncTask<String, String, String>() {
                            private boolean failed = false;

                            @Override
                            protected String doInBackground(String... params) {
                                // Names are compared exactly, so a local a.jpg is skipped when the
                                // remote folder already holds a.jpg, while a renamed copy is sent
                                // again.
                                String[] list = new File(Constants.SDCARD_RECEIPT).list();
                                for (String s : list) {
                                    try {
                                        String name = s;
                                        if (!files.contains(name)) {
                                            File newFile = new File(Constants.SDCARD_RECEIPT + name);
                                            InputStream in = new FileInputStream(newFile);
                                            try {
                                                if (name != null) {
                                                    // The remote path is built from the receipt folder
                                                    // name, not from mPath.
                                                    DropboxClientFactory.getClient().files().uploadBuilder("/ExpenseManager/Receipt/" + name)
                                                            .withMode(WriteMode.OVERWRITE)
                                                            .uploadAndFinish(in);
                                                }
                                            } finally {
                                                // Closing in finally releases the stream even when
                                                // the upload throws.
                                                in.close();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Any single failure flags the whole run as failed, but
                                        // the loop keeps going with the next file.
                                        failed = true;
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // The dialog is cancelable, so it may already be gone when the
                                // task ends; the isShowing check avoids dismissing it twice.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // This toast is shown once the loop ends; failures on single files
                                // were caught and logged inside the loop and are reported here.
                                if (failed) {
                                    Toast.makeText(myApp, "An error has occurred", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast.makeText(myApp, R.string.dropbox_upload_successful, Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(mPath);
    }
    
    /**
     * Uploads the media-store receipts named in fileUris to /ExpenseManager/Receipt/ in overwrite
     * mode. The listing of mPath is not consulted for skipping; its success only starts the upload
     * task.
     */
    private void getFolderFileAndUpload1(String mPath, final List<String> fileUris) {
        final ProgressDialog dialog = new ProgressDialog(DropboxMainActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.show();
        new ListFolderTask(DropboxClientFactory.getClient(),
                new ListFolderTask.Callback() {
                    @Override
                    public void onDataLoaded(ListFolderResult result) {
                        new AsyncTask<String, String, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                for(int i = 0; i < fileUris.size(); i++) {
                                    try {
                                        String name = fileUris.get(i);
                        				// Each display name is resolved to a content Uri and its
                        				// stream is sent straight to Dropbox, with no cache copy.
                        				Uri uri = ExpenseUtilMediaStorage.getUriFromDisplayName(myApp, fileUris.get(i));
                        				InputStream in = myApp.getContentResolver().openInputStream(uri);
                                        if (name != null) {
                                            FileMetadata result = DropboxClientFactory.getClient().files().uploadBuilder("/ExpenseManager/Receipt/" + name)
                                                    .withMode(WriteMode.OVERWRITE)
                                                    .uploadAndFinish(in);
                                            String message = result.getName() + " size " + result.getSize() + " modified " + DateFormat.getDateTimeInstance().format(result.getClientModified());
                                            Toast.makeText(DropboxMainActivity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        // Per-file errors are printed and that file is skipped;
                                        // the success toast below is shown regardless.
                                        ex.printStackTrace();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                Toast.makeText(myApp, R.string.dropbox_upload_successful, Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(DropboxMainActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(mPath);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first show and again on returning from the OAuth screen, so the button text and
        // the visibility of the transfer controls follow the current token state.
        if (hasToken()) {
            loginButton.setText(R.string.dropbox_disconnect);
            mDisplay.setVisibility(View.VISIBLE);
            mDropboxText.setText(R.string.dropbox_connect_msg);
        } else {
            loginButton.setText(R.string.dropbox_connect);
            mDisplay.setVisibility(View.GONE);
            mDropboxText.setText(R.string.dropbox_disconnect_msg);
        }
    }

    @Override
    protected void loadData() {
        // The fetched account is not used; a failure is only logged.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The iOS import entries exist only while connected; they list folders under
        // /Apps/ExpenseManager-iOS/.
        if (hasToken()) {
            menu.add(0, IOS_IMPORT_CSV, 0, "iOS CSV")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, IOS_IMPORT_DB, 0, "iOS DB")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == IOS_IMPORT_CSV) {
            listFolderFile("/Apps/ExpenseManager-iOS/csv/");
        } else if (id == IOS_IMPORT_DB) {
            listFolderFile("/Apps/ExpenseManager-iOS/db/");
        }
        // The iOS cases fall through to the superclass call and return its result rather than
        // true.
        return super.onOptionsItemSelected(item);
    }

}
