package com.garvador.dropboxnew;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists one Dropbox folder (the first page; callers go on with listFolderContinue) in the
 * background and reports on the UI thread.
 */
class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        // Callers name folders with a trailing "/", which the API does not take.
        String path = params[0].endsWith("/") ? params[0].substring(0, params[0].length() - 1) : params[0];
        try {
            return mDbxClient.files().listFolder(path);
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }
}
