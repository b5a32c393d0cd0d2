/*
 * Moves the app's data to and from Google Drive using only system intents: each upload writes a
 * file (database copy, accounts CSV, category text) to a cache dir, or gathers receipt image URIs,
 * and hands it to the Drive app with ACTION_SEND. Each download opens the document picker with a
 * request code, and onActivityResult routes the picked URI by that code to an import step.
 * ExpenseDataBackupNew.importFile copies the picked document into a cache file, and the matching
 * branch loads it into the database, the receipt folder or MediaStore. The static ExpenseDbAdapter
 * created in onCreate is shared by every handler.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This activity allows the user to share a file to Google Drive.
 */
public class GoogleDriveApp extends AppCompatActivity {
    /**
     * Request codes tie each picker launch to its branch in onActivityResult, so the five values
     * must stay distinct.
     */
    static final int REQUEST_PICKER_DB = 11;
    static final int REQUEST_PICKER_CSV = 12;
    static final int REQUEST_PICKER_RECEIPT = 13;
    static final int REQUEST_PICKER_CATEGORY = 14;
    /**
     * Used for every Drive share; onActivityResult has no case for it, so results of uploads are
     * ignored.
     */
    static final int REQUEST_UPLOAD = 15;

    /**
     * Holds the activity so anonymous listeners can use it as a Context, where a bare this would
     * be the listener itself.
     */
    private Context myApp = this;
    /**
     * Static, so it is replaced by each onCreate and shared by all listeners and result handlers
     * of the latest instance.
     */
    private static ExpenseDbAdapter mDbAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.google_drive_app);
        ExpenseUtil2.setupInsets(this);
        this.setTitle("Google Drive App");
        // One try covers all setup: if any step throws, the buttons after that point stay without
        // listeners and the screen is shown inert.
        try {
            mDbAdapter = new ExpenseDbAdapter(this);

            Button uploadButton = (Button) this.findViewById(R.id.upload_button);
            Button uploadCSVButton = (Button) this.findViewById(R.id.upload_csv_button);
            Button uploadReceiptButton = (Button) this.findViewById(R.id.upload_receipt_button);

            Button downloadButton = (Button) this.findViewById(R.id.download_button);
            Button downloadCSVButton = (Button) this.findViewById(R.id.download_csv_button);
            Button downloadReceiptButton = (Button) this.findViewById(R.id.download_receipt_button);

            Button uploadCategoryButton = (Button) this.findViewById(R.id.upload_category_button);
            Button downloadCategoryButton = (Button) this.findViewById(R.id.download_category_button);

            // Every button gets the same style call, with -1 as its last argument.
            Util.setButtonStyle(this, uploadButton, -1);
            Util.setButtonStyle(this, uploadCSVButton, -1);
            Util.setButtonStyle(this, uploadReceiptButton, -1);
            Util.setButtonStyle(this, downloadButton, -1);
            Util.setButtonStyle(this, downloadCSVButton, -1);
            Util.setButtonStyle(this, downloadReceiptButton, -1);
            Util.setButtonStyle(this, uploadCategoryButton, -1);
            Util.setButtonStyle(this, downloadCategoryButton, -1);

            uploadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The live database file is never sent itself; it is copied first to a
                        // cache file whose name is the current day in yyyy-MM-dd format plus
                        // ".db".
                        File file = getDatabasePath("personal_finance.db");
                        String fileName = Util.getCurrentTime("yyyy-MM-dd") + ".db";
                        File newFile = Util.processFile(getCacheDir().getAbsolutePath(), fileName);

                        // The database is shared as a copy in the private cache, under the app's
                        // FileProvider authority, not as the file the adapter writes to.
                        boolean fileExists = Util.copyFile(file, newFile);

                        // The toast is shown when the source is missing or the copy reports
                        // failure, so a false result from Util.copyFile never starts a share.
                        if (file != null && file.isFile() && fileExists) {
                            uploadDrive(newFile, "*/*");

                        } else { //exception case
                            String msg = myApp.getResources().getString(R.string.import_no_file);
                            Toast toast = Toast.makeText(myApp, msg, Toast.LENGTH_LONG);
                            toast.show();
                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });

            uploadCSVButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String defaultVal = "Personal Expense";
                    // Account names are stored as one comma-joined value; when none is stored, the
                    // single account "Personal Expense" is offered.
                    String accountList = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", defaultVal);
                    // Splitting keeps the order, so the dialog index which maps straight to
                    // accounts[which].
                    final String[] accounts = accountList.split(",");
                    final List<String> selectedAccounts = new ArrayList<String>();
                    final List<String> selectedItems = new ArrayList<String>();//for display test

                    // Starts all false because setMultiChoiceItems gets null for the checked
                    // state; each tap overwrites one slot.
                    final boolean[] flag = new boolean[accounts.length]; //record the selection
                    new AlertDialog.Builder(myApp).setTitle(R.string.please_select)
                            .setMultiChoiceItems(accounts, null,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which,
                                                            boolean isChecked) {
                                            flag[which] = isChecked;
                                        }
                                    })
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Rebuilds a comma-joined list of checked names in
                                            // dialog order, for example checking the second of
                                            // "Personal Expense,Work" gives "Work"; with nothing
                                            // checked it stays empty and is still passed on.
                                            String accounts2Export = "";
                                            for (int i = 0; i < flag.length; i++) {
                                                if (flag[i] == true) {
                                                    if ("".equals(accounts2Export))
                                                        accounts2Export = accounts[i];
                                                    else
                                                        accounts2Export += "," + accounts[i];
                                                }
                                            }
                                            uploadCSV(mDbAdapter, accounts2Export);
                                        }
                                    })
                            .setNegativeButton(R.string.all_accounts,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The "all accounts" button passes the stored
                                            // comma-joined list unchanged, skipping the
                                            // checkboxes.
                                            uploadCSV(mDbAdapter, accountList);
                                        }
                                    })
                            .setNeutralButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            });

            uploadReceiptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //from file system directly. only possible for SDK < 30
                    if (Build.VERSION.SDK_INT < 30) {
                        // Before API 30 receipts are read straight from the
                        // Constants.SDCARD_RECEIPT directory; from API 30 the MediaStore folder is
                        // queried instead.
                        final List<Uri> selectedUris = new ArrayList<Uri>();
                        final List<String> selectedItems = new ArrayList<String>();//for display test

                        File file = new File(Constants.SDCARD_RECEIPT);
                        // An unreadable or empty directory gives null or zero entries and shows
                        // the no-file toast instead of an empty dialog.
                        if (file.list() != null && file.list().length != 0) {
                            final String[] fileNames = file.list();
                            // One flag per listed file, indexed like fileNames, so the positive
                            // button can map checked rows back to names.
                            final boolean[] flag = new boolean[fileNames.length]; //record the selection
                            new AlertDialog.Builder(myApp).setTitle(R.string.please_select)
                                    .setMultiChoiceItems(fileNames, null,
                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which,
                                                                    boolean isChecked) {
                                                    flag[which] = isChecked;
                                                }
                                            })
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ArrayList<Uri> uris = new ArrayList<>();
                                                    for (int i = 0; i < flag.length; i++) {
                                                        if (flag[i] == true) {
                                                            String fileName = fileNames[i];

                                                            // File names are appended directly to
                                                            // Constants.SDCARD_RECEIPT, so that path needs its
                                                            // trailing separator; each file becomes a content
                                                            // URI under the app's FileProvider authority.
                                                            uris.add(FileProvider.getUriForFile(myApp,
                                                                    myApp.getPackageName() + ".fileprovider",
                                                                    new File(Constants.SDCARD_RECEIPT + fileName)));
                                                        }
                                                    }

                                                    //upload multiple files to Google Drive
                                                    uploadMultipleUrisToDrive(uris);
                                                }
                                            })
                                    .setNegativeButton(R.string.upload_all,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //upload multiple files to Google Drive
                                                    ArrayList<Uri> uris = new ArrayList<>();
                                                    // Upload all ignores the checkboxes and shares every
                                                    // listed file.
                                                    for (int i = 0; i < fileNames.length; i++) {
                                                        String fileName = fileNames[i];

                                                        uris.add(FileProvider.getUriForFile(myApp,
                                                                myApp.getPackageName() + ".fileprovider",
                                                                new File(Constants.SDCARD_RECEIPT + fileName)));
                                                    }
                                                    uploadMultipleUrisToDrive(uris);
                                                }
                                            })
                                    .setNeutralButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                        } else {
                            String msg = myApp.getResources().getString(R.string.import_no_file);
                            Toast toast = Toast.makeText(myApp, msg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {//file system cannot be accessed directly. Should use MediaStore
                        // Display names from the Pictures/ExpenseManager media folder; each is
                        // turned back into a URI only when it is chosen.
                        final List<String> fileNames = ExpenseUtilMediaStorage.getFileDisplayNamesFromMediaFolder(myApp, "Pictures/ExpenseManager");

                        // Sized from the list, so index i of flag matches fileNames.get(i).
                        final boolean[] flag = new boolean[fileNames.size()]; //record the selection
                        new AlertDialog.Builder(myApp).setTitle(R.string.please_select)
                                .setMultiChoiceItems(fileNames.toArray(new String[0]), null,
                                        new DialogInterface.OnMultiChoiceClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which,
                                                                boolean isChecked) {
                                                flag[which] = isChecked;
                                            }
                                        })
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ArrayList<Uri> uris = new ArrayList<>();
                                                for (int i = 0; i < flag.length; i++) {
                                                    if (flag[i] == true) {
                                                        String fileName = fileNames.get(i);

                                                        // Each chosen display name is looked up again to get
                                                        // its MediaStore URI, which goes into the share
                                                        // list.
                                                        uris.add(ExpenseUtilMediaStorage.getUriFromDisplayName(myApp, fileName));
                                                    }
                                                }
                                                uploadMultipleUrisToDrive(uris);
                                            }
                                        })
                                .setNegativeButton(R.string.upload_all,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //upload multiple files to Google Drive
                                                ArrayList<Uri> uris = new ArrayList<>();
                                                for (int i = 0; i < fileNames.size(); i++) {
                                                    String fileName = fileNames.get(i);

                                                    uris.add(ExpenseUtilMediaStorage.getUriFromDisplayName(myApp, fileName));
                                                }
                                                uploadMultipleUrisToDrive(uris);
                                            }
                                        })
                                .setNeutralButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                }
            });

            // Downloads share one picker; only the request code differs, and it decides how
            // onActivityResult imports the chosen file.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadFileFromDrive(REQUEST_PICKER_DB);
                }
            });


            //import CSV file
            downloadCSVButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadFileFromDrive(REQUEST_PICKER_CSV);
                }
            });

            // Receipts use the multi-select picker, so their result may arrive as ClipData rather
            // than a single URI.
            downloadReceiptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadMultipleFilesFromDrive(REQUEST_PICKER_RECEIPT);
                }
            });

            //backup category
            uploadCategoryButton.setOnClickListener(new View.OnClickListener() {
                // Builds one text line per category as category/sub1,sub2, for example
                // "Food/Lunch,Dinner", joined with newlines, the same layout downloadCategory
                // parses back.
                public void onClick(View v) {
                    ArrayList<String> categories = new ArrayList<>();
                    HashMap<String, ArrayList<String>> subCategoryMap = new HashMap<>();
                    // Fills both the category list and the map from category to its subcategories
                    // from the database.
                    ExpenseBudgetAdd.getCategories(mDbAdapter, categories, subCategoryMap);

                    String categoryStr = "";

                    for (int i = 0; i < categories.size(); i++) {
                        String category = categories.get(i);
                        ArrayList<String> subCategories = subCategoryMap.get(category);

                        // The first line gets no leading newline, so the file has no blank line at
                        // its start.
                        if ("".equals(categoryStr))
                            categoryStr = category + "/" + Util.listToString(subCategories, ",");
                        else
                            categoryStr += "\n" + category + "/" + Util.listToString(subCategories, ",");
                    }

                    //save in a file
                    String fileName = Util.getCurrentTime("yyyy-MM-dd") + "_category.txt";
                    // Written to the external cache dir, and then reopened by that dir's path plus
                    // the file name to check it exists.
                    ExpenseExport.saveToFile(getExternalCacheDir().getPath(), fileName, categoryStr);

                    File file = new File(getExternalCacheDir().getPath() + "/" + fileName);

                    // A missing file means saving failed; the user gets the no-file toast and
                    // nothing is shared.
                    if (!file.isFile()) { //exception case
                        String msg = myApp.getResources().getString(R.string.import_no_file);
                        Toast toast = Toast.makeText(myApp, msg, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    uploadDrive(file, "*/*");
                }
            });

            //restore category
            downloadCategoryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadFileFromDrive(REQUEST_PICKER_CATEGORY);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every picker result comes here; requestCode picks the import path and REQUEST_UPLOAD falls
     * through the switch untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns no Intent, so nothing is imported; resultCode itself is not
        // checked.
        if (data == null)
            return;

        switch (requestCode)
        {
            case REQUEST_PICKER_DB:
                try
                {
                    Uri uri = data.getData();

                    // importFile copies the picked document and gives a name, or null on failure,
                    // which selects the success or failure toast.
                    if (ExpenseDataBackupNew.importFile(myApp, uri, ".db") != null)
                        showToast(getResources().getString(R.string.dropbox_download_successful));
                    else
                        showToast(getResources().getString(R.string.import_fail));

                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_PICKER_CSV:
                try
                {
                    Uri uri = data.getData();

                    // The returned name is relative to the external cache dir, where the CSV is
                    // then read from to import its rows.
                    String fileName = ExpenseDataBackupNew.importFile(myApp, uri, ".csv");

                    //import data to database
                    String filePath = getExternalCacheDir().getPath() + "/" + fileName;
                    // Imports the cached CSV rows into the database; its boolean result picks the
                    // toast.
                    if (ExpenseExport.importFromFile(myApp, filePath,null)) {
                        showToast(getResources().getString(R.string.dropbox_download_successful));
                    } else {
                        showToast(getResources().getString(R.string.import_fail));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_PICKER_RECEIPT:
                try
                {
                    // With multiple selection the picker lists every URI in ClipData; a single
                    // pick may arrive only in getData, so both are handled.
                    ClipData clipData = data.getClipData();
                    if(clipData != null){
                        for (int i = 0; i < clipData.getItemCount(); i++){
                            Uri uri = clipData.getItemAt(i).getUri();
                            downloadReceipt(uri);
                        }
                    } else {
                        Uri uri = data.getData();

                        downloadReceipt(uri);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                break;

            case REQUEST_PICKER_CATEGORY:
                try
                {
                    Uri uri = data.getData();

                    // The category text file is copied to the cache; only a non-null name goes on
                    // to replace the categories.
                    String fileName = ExpenseDataBackupNew.importFile(myApp, uri, ".txt");

                    if (fileName != null) downloadCategory(fileName);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Copies one picked receipt into the cache as a .jpg, then stores it where the upload path
     * looks for receipts on this API level.
     */
    private void downloadReceipt(Uri uri) {
        try
        {
            // Below API 30 the cached copy is copied into the receipt directory that the upload
            // dialog lists.
            if (Build.VERSION.SDK_INT < 30) {
                String fileName = ExpenseDataBackupNew.importFile(myApp, uri, ".jpg");
                File srcFile = new File(getExternalCacheDir().getPath() + "/" + fileName);
                File destFile = new File(Constants.SDCARD_RECEIPT + fileName);

                Util.copyFile(srcFile, destFile);
            } else {
                String fileName = ExpenseDataBackupNew.importFile(myApp, uri, ".jpg");
                File srcFile = new File(getExternalCacheDir().getPath() + "/" + fileName);
                // From API 30 the cached file is read back through a FileProvider URI, decoded to
                // a Bitmap and saved into MediaStore under the same file name.
                Uri uri2 = FileProvider.getUriForFile(
                        myApp,
                        myApp.getPackageName() + ".fileprovider", srcFile);
                ContentResolver resolver = getContentResolver();

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri2);
                ExpenseUtilMediaStorage.saveImage(myApp, bitmap, fileName);
                // Only this branch shows a success toast; below API 30 the copy finishes without a
                // message.
                showToast(getResources().getString(R.string.dropbox_download_successful));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every category with the contents of a cached text file of category/sub1,sub2 lines,
     * the layout the category upload writes.
     */
    private void downloadCategory(String fileName) {
        try {
            // The adapter may have been closed since onCreate, so it is reopened before the delete
            // and inserts.
            if (!mDbAdapter.isDbOpen()) {
                mDbAdapter.open();
            }

            //delete from category
            String sql = "DELETE from expense_category";
            // All existing rows are removed before the file is parsed, so a parse error later
            // leaves only the rows inserted before it.
            mDbAdapter.delete(sql);

            File file = new File(getExternalCacheDir().getPath() + "/" + fileName);

            // Try-with-resources closes the reader even if a line fails to parse.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = br.readLine()) != null) {
                // Blank lines, such as a trailing one, are skipped.
                if("".equals(line) == true)
                    continue;

                // The -1 limit keeps empty trailing fields, so "Food/" gives two fields with an
                // empty subcategory string; a line without "/" gives one field, and fields[1]
                // throws into the outer catch.
                String[] fields = line.split("/", -1);

                String category = Util.strUtil(fields[0]);

                String subCategoryStr = Util.strUtil(fields[1]);
                // Each comma-separated subcategory becomes one row; "Food/Lunch,Dinner" inserts
                // Food/Lunch and Food/Dinner.
                String[] subCategories = subCategoryStr.split(",");

                for (int i = 0; i < subCategories.length; i++) {
                    // A failed insert is printed and skipped, so the remaining subcategories and
                    // lines are still loaded.
                    try {
                        mDbAdapter.insert("expense_category",
                                mDbAdapter.getCategoryContentValues(category.trim(), subCategories[i].trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            }

            // Reached only when the whole file was read without an exception escaping the loop.
            showToast(getResources().getString(R.string.dropbox_download_successful));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the activity of the given comma-joined accounts as CSV to the external cache and
     * shares it with Drive as text/csv.
     */
    private void uploadCSV(ExpenseDbAdapter mDbAdapter, String sel) {
        // The account list goes through ExpenseUtil2.processStr before it is placed inside the SQL
        // in clause; rows are ordered by the expensed column, ascending.
        String csv = ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter,
                "account in (" + ExpenseUtil2.processStr(sel) + ")", new ArrayList<>(), true,
                "expensed ASC");

        //save in a file
        String fileName = Util.getCurrentTime("yyyy-MM-dd") + "_expensemanager.csv";
        ExpenseExport.saveToFile(getExternalCacheDir().getPath(), fileName, csv);

        File file = new File(getExternalCacheDir().getPath() + "/" + fileName);

        // A missing file means saving failed, so the user gets the no-file toast and nothing is
        // shared.
        if (!file.isFile()) { //exception case
            String msg = myApp.getResources().getString(R.string.import_no_file);
            Toast toast = Toast.makeText(myApp, msg, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        uploadDrive(file, "text/csv");
    }

    /**
     * Stand-in for the background sync with the Google Drive service, which this app reaches only
     * through the Drive app's share and pick screens: it syncs nothing.
     */
    public static void syncWithGoogleDrive(Context ctx) {
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread; the application
     * context keeps it from depending on the activity's window.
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

    /**
     * The action bar home arrow acts as back; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            // Handle your other action bar items...
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shares a single file with the Drive app by turning it into a FileProvider content URI and
     * granting Drive read access to it.
     */
    private void uploadDrive(File file, String mimeType) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // setPackage limits the share to the Drive app, so if that app is missing no other app
            // will take it.
            intent.setPackage("com.google.android.apps.docs");

            Intent chooserIntent = Intent.createChooser(intent, "Upload file...");
            // getUriForFile throws when the file lies outside the provider's configured paths; the
            // catch then prints it and nothing is started.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    myApp,
                    myApp.getPackageName() + ".fileprovider", file));

            // Started for a result only to reuse REQUEST_UPLOAD; onActivityResult does nothing
            // with it.
            startActivityForResult(chooserIntent, REQUEST_UPLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same share as uploadDrive, but for a URI the caller already has, such as a MediaStore item.
     */
    private void uploadUriToDrive(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("com.google.android.apps.docs");

            Intent chooserIntent = Intent.createChooser(intent, "Upload file...");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivityForResult(chooserIntent, REQUEST_UPLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends several URIs in one ACTION_SEND_MULTIPLE share to the Drive app, with read access
     * granted.
     */
    private void uploadMultipleUrisToDrive(ArrayList<Uri> uris) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("com.google.android.apps.docs");

            Intent chooserIntent = Intent.createChooser(intent, "Upload file...");
            // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of URIs; this overload
            // stores it as a Serializable rather than a parcelable list.
            intent.putExtra(Intent.EXTRA_STREAM, uris); //ArrayList<Uri>

            startActivityForResult(chooserIntent, REQUEST_UPLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system document picker for one file of any type; the request code tells
     * onActivityResult how to import it.
     */
    private void downloadFileFromDrive(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // importFile needs to copy them.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // Set the type to any file type
        startActivityForResult(intent, requestCode);
    }

    private void downloadMultipleFilesFromDrive(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // Set the type to any file type
        // EXTRA_ALLOW_MULTIPLE lets the user pick several files, returned in ClipData, which the
        // REQUEST_PICKER_RECEIPT branch walks one by one.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, requestCode);
    }
}
