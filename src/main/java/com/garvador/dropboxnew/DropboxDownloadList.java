/*
 * Lists the names passed in the "files" extra. A tap downloads dropboxPath plus that name into the
 * external cache directory through DownloadFileTask. On completion, importFile chooses the import
 * by how the lower-cased folder path ends, and a toast reports the result. A failed download shows
 * its own toast and imports nothing.
 */
package com.garvador.dropboxnew;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.files.FileMetadata;
import com.garvador.Constants;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtil2;
import com.garvador.ExpenseUtilMediaStorage;
import com.garvador.R;
import com.garvador.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Lists the file names of one Dropbox folder ("files", "dropboxPath"). A tap downloads the file
 * to the external cache and brings it in as the folder says: a database replaces
 * personal_finance.db, a CSV is imported, a receipt is saved, a category file ("cat/sub1,sub2"
 * lines) replaces expense_category.
 */
public class DropboxDownloadList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        final String dropboxPath = getIntent().getStringExtra("dropboxPath");
        final ArrayList<String> files = getIntent().getStringArrayListExtra("files");
        setTitle(dropboxPath);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The remote path is plain concatenation, so dropboxPath must end in "/". For
                // example, "/Backup/csv/" + "a.csv" gives "/Backup/csv/a.csv".
                new DownloadFileTask(DropboxDownloadList.this, DropboxClientFactory.getClient(),
                        dropboxPath + files.get(position), getExternalCacheDir().getPath(),
                        new DownloadFileTask.Callback() {
                            @Override
                            public void onDownloadComplete(File result) {
                                // Lower-casing lets "/Backup/CSV/" match the "/csv/" test. The
                                // file's own name or extension is never checked.
                                importFile(dropboxPath.toLowerCase(), result);
                            }

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(DropboxDownloadList.this, R.string.dropbox_download_failed, Toast.LENGTH_LONG).show();
                            }
                        }).execute((FileMetadata) null);
            }
        });
    }

    private void importFile(String folder, File file) {
        boolean imported = true;
        // Only the end of the folder path is tested. A file in "/Backup/db/" counts as a database,
        // but one in "/Backup/db/old/" falls through to the category branch.
        if (folder.endsWith("/db/") || folder.endsWith("/database/")) {
            if (Util.copyFile(file, getDatabasePath("personal_finance.db"))) {
                // CLEAR_TOP with NEW_TASK closes the activities above ExpenseManager and brings it
                // to the front after the database file is replaced.
                Intent intent = new Intent(this, ExpenseManager.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                imported = false;
            }
        } else if (folder.endsWith("/csv/")) {
            imported = ExpenseExport.importFromFile(this, file.getPath(), null);
        } else if (folder.endsWith("/receipt/")) {
            // Below API 30 the file is copied by path into the receipt folder. From API 30 it is
            // decoded to a bitmap and handed to the media-storage helper, whose outcome is not
            // checked, so imported stays true.
            if (Build.VERSION.SDK_INT < 30) {
                imported = Util.copyFile(file, new File(Constants.SDCARD_RECEIPT + file.getName()));
            } else {
                ExpenseUtilMediaStorage.saveImage(this, BitmapFactory.decodeFile(file.getPath()), file.getName());
            }
        } else {
            ExpenseDbAdapter db = new ExpenseDbAdapter(this);
            db.open();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                // The table is emptied before any line is read. If reading fails partway, only the
                // categories inserted so far remain.
                db.delete("DELETE FROM expense_category");
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines without "/" are skipped. "Food/Lunch, Dinner" inserts Food/Lunch and
                    // Food/Dinner, while "Car/" inserts Car with an empty subcategory.
                    if (line.indexOf('/') == -1) continue;
                    String category = line.substring(0, line.indexOf('/')).trim();
                    for (String subcategory : line.substring(line.indexOf('/') + 1).split(",")) {
                        db.insert("expense_category", db.getCategoryContentValues(category, subcategory.trim()));
                    }
                }
                reader.close();
            } catch (Exception e) {
                imported = false;
            }
            // Sits outside the try, so the database is closed whether or not the read threw.
            db.close();
        }
        // imported is false only when the database copy fails, the CSV import returns false, the
        // pre-API-30 receipt copy fails, or the category read throws.
        Toast.makeText(this, imported ? R.string.dropbox_download_successful : R.string.import_fail, Toast.LENGTH_LONG).show();
    }
}
