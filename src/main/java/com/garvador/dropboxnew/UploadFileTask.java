/*
 * Uploads on an AsyncTask. doInBackground opens the file at params[0] and sends it to params[1]
 * plus the file's name in overwrite mode, keeping any exception. onPostExecute then calls onError
 * if an exception was kept, and otherwise onUploadComplete with the returned metadata.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads a local file (params: its path, then the remote folder ending in "/") under its own
 * name, replacing the remote one, and reports on the UI thread.
 */
class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask runs doInBackground to
     * completion before onPostExecute, so the value is visible there.
     */
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);
        void onError(Exception e);
    }

    UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        File localFile = new File(params[0]);
        try {
            InputStream in = new FileInputStream(localFile);
            try {
                // params[1] is joined with no separator, so it must end in "/", as in
                // "/Backup/db/" + "personal_finance.db".
                return mDbxClient.files().uploadBuilder(params[1] + localFile.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } finally {
                // finally closes the stream whether the upload returns or throws. An exception
                // from close also ends up in mException.
                in.close();
            }
        } catch (Exception e) {
            mException = e;
        }
        // Reached only after an exception, so onPostExecute takes the onError path.
        return null;
    }
}
