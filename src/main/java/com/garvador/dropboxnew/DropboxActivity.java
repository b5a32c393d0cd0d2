/*
 * Base activity that keeps a Dropbox OAuth token in the "MY_PORTFOLIO_TITLES" preferences under
 * "access-token", builds the shared client through DropboxClientFactory, and then calls the
 * subclass's loadData. The static helpers sync the local "personal_finance.db" database. When
 * SYNC_FLAG is set they upload it. Otherwise, when AUTO_SYNC is set, they download the remote
 * copy, but only if its client-modified time differs from the stored DB_MODIFIED value. Each
 * helper catches its failures and returns false instead of throwing.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garvador.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken != null)
        {
            try {
                initAndLoadData(accessToken);
                // A missing client or user route drops the stored token, so the next resume goes
                // back through the sign-in branch below.
                if(DropboxClientFactory.getClient() == null || DropboxClientFactory.getClient().users() == null)
                {
                    prefs.edit().remove("access-token").apply();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // This value is non-null only after a Dropbox sign-in has just completed; it is then
            // saved so later resumes take the stored-token branch.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null)
            {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        }
    }

    /**
     * DropboxClientFactory.init builds the client only on its first call, so a different token
     * passed later does not replace an existing client.
     */
    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    /**
     * Only checks that a token is stored; it does not check that Dropbox still accepts it.
     */
    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    /**
     * Called once the Dropbox client has been initialized.
     *
     * Subclasses should use this method to populate the UI.
     */
    protected abstract void loadData();

    /**
     * Upload wins over download: with SYNC_FLAG true, AUTO_SYNC is never consulted. The method
     * returns false when no token is stored, when an upload is flagged but the database file is
     * missing, and when neither flag is set. MODE_MULTI_PROCESS makes the preferences get reread,
     * so values written by another process are seen.
     */
    public static boolean syncWithDropbox(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS);
        boolean updateFlag = prefs.getBoolean("SYNC_FLAG", false);
        boolean autoSyncFlag = prefs.getBoolean("AUTO_SYNC", false);
        String accessToken = prefs.getString("access-token", null);
        if(accessToken == null)
            return false;

        DropboxClientFactory.init(accessToken);
        if(updateFlag)
        {
            File file = context.getDatabasePath("personal_finance.db");
            if(file != null && file.exists()) {
                // The folder path ends with "/" because uploadDBFile appends the file name
                // directly to it.
                return uploadDBFile(context, DropboxClientFactory.getClient(), "/ExpenseManager/Database/", file);
            }
        }
        else if(autoSyncFlag)
        {
            String time = prefs.getString("DB_MODIFIED", null);
            return downloadDBFile(context, DropboxClientFactory.getClient(),
                    "/ExpenseManager/Database/personal_finance.db", time);
        }
        return false;
    }

    /**
     * Uploads the file to path plus its name, overwriting any existing file, and then makes a
     * server-side copy named after the current day plus ".db". The result is true only when both
     * the upload and the copy finish without a Dropbox or IO exception; an exception from copy
     * goes to the outer catch and leaves flag false.
     */
    public static boolean uploadDBFile(Context context, DbxClientV2 dbxClient, String path, File file) {
        boolean flag = false;

        String fileName = file.getName();
        try (InputStream in = new FileInputStream(file))
        {
            FileMetadata metadata = dbxClient.files().uploadBuilder(path + fileName)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);

            // Keep a dated copy of the uploaded database, replacing any copy from the same day
            String backupPath = path + Util.getCurrentTime("yyyy-MM-dd") + ".db";
            try {
                // Failure here is swallowed, for example when no backup exists yet for the day, so
                // the copy still runs.
                dbxClient.files().delete(backupPath);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            dbxClient.files().copy(path + fileName, backupPath);
            if(metadata != null)
            {
                flag = true;
            }
        }catch(DbxException | IOException ex)
        {
            ex.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns false without downloading when the remote client-modified string equals `time`,
     * ignoring case. A null `time` never matches, so the file is downloaded. Zero-size remote
     * files are skipped. The file is written to the cache directory and then renamed over the
     * database path. DB_MODIFIED is saved only when the rename succeeds, so a failed rename is
     * retried on the next call.
     */
    public static boolean downloadDBFile(Context context, DbxClientV2 dbxClient, String path, String time) {
        boolean flag = false;
        try
        {
            // If the path names a folder, this cast throws; the catch below turns that into a
            // false result.
            FileMetadata metadata = (FileMetadata) dbxClient.files().getMetadata(path);
            if(metadata != null && metadata.getSize() != 0)
            {
                String fileTime = metadata.getClientModified().toString();
                if(fileTime.equalsIgnoreCase(time))
                    return false;

                File fileCache = new File(context.getCacheDir().getAbsolutePath());
                File file = new File(fileCache, metadata.getName());
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    dbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
                }
                flag = file.renameTo(context.getDatabasePath("personal_finance.db"));
                if(flag)
                {
                    Util.savePref(context, "DB_MODIFIED", metadata.getClientModified().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Unlike syncWithDropbox, this overload ignores SYNC_FLAG and AUTO_SYNC and downloads from the
     * caller's path. It reads the token and DB_MODIFIED from preferences and returns false when no
     * token is stored.
     */
    public static boolean downloadDBFile(Context context, String path) {
        String accessToken = null;
        try
        {
            final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_MULTI_PROCESS);
            accessToken = prefs.getString("access-token", null);
            if(accessToken == null)
                return false;

            DropboxClientFactory.init(accessToken);
            String time = prefs.getString("DB_MODIFIED", null);

            return DropboxActivity.downloadDBFile(context, DropboxClientFactory.getClient(),
                    path, time);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
