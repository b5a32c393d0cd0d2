/*
 * Downloads one Dropbox file on a background thread into the app cache directory, or into a
 * caller-given directory, and reports the outcome to a Callback on the main thread. doInBackground
 * never throws past its try: it stores any failure in mException and returns null. onPostExecute
 * then reads that field to choose between onError and onDownloadComplete. When the metadata
 * argument is null, the task first looks it up from the remote path in mFile. After writing the
 * file, it broadcasts a media-scanner intent for it.
 */
package com.garvador.dropboxnew;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute afterwards;
     * AsyncTask runs these two in that order.
     */
    private Exception mException;
    private String mFile;
    private String mPath;

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    /**
     * With this constructor mPath stays null, so the file is written to the cache directory.
     */
    DownloadFileTask(Context context, DbxClientV2 dbxClient, String file, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        mFile = file;
    }
    DownloadFileTask(Context context, DbxClientV2 dbxClient, String file, String path, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        mFile = file;
        mPath = path;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first argument is read; passing null makes the task fetch metadata for mFile
        // instead.
        FileMetadata metadata = params[0];
        try {
            if(metadata == null)
            {
                // Starts a download of mFile only to read its metadata, then closes it without
                // reading the body; the content itself is fetched below using this metadata.
                DbxDownloader<FileMetadata> downloader = mDbxClient.files().downloadBuilder(mFile).start();
                metadata = downloader.getResult();
                downloader.close();
            }
            File path = new File(mContext.getCacheDir().getAbsolutePath());
            // A path from the five-argument constructor replaces the cache directory.
            if(mPath != null)
                path = new File(mPath);
            File file = new File(path, metadata.getName());

            // Make sure the download directory exists.
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + path);
                }
            } else if (!path.isDirectory()) {
                mException = new IllegalStateException("Download path is not a directory: " + path);
                // Returning null with mException set makes onPostExecute call onError.
                return null;
            }

            // Download the file.
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Passing the revision as well as the path fetches the exact version this metadata
                // describes.
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                        .download(outputStream);
            } finally {
                // Closing in finally releases the local file even when the download throws; that
                // exception then reaches the outer catch.
                outputStream.close();
            }

            // Tell android about the file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            mContext.sendBroadcast(intent);

            return file;
        } catch (Exception e) {
            // Any failure ends with a null result and mException set, which routes it to onError.
            mException = e;
            e.printStackTrace();
        }
        return null;
    }


}
