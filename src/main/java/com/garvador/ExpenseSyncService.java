/*
 * Runs a one-time sync in the background. Creating the service starts a thread that syncs with
 * Dropbox, then with Google Drive, then clears the sync flag, and the service stops itself when
 * that work ends.
 */
package com.garvador;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.garvador.dropboxnew.DropboxActivity;

public class ExpenseSyncService extends Service {
    Runnable mTask = new Runnable() {
        public void run() {
            // Exceptions are caught and printed, so stopSelf still runs. A failure in the Dropbox
            // sync skips the Google Drive sync and leaves the sync flag unchanged.
            synchronized (mBinder) {
                try {
                    checkService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // And the work is done!
            stopSelf();
        }
    };

    private final IBinder mBinder = new Binder() {
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Adds nothing; every transaction gets the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        Thread thr = new Thread(null, mTask, "ExpenseSyncService");
        thr.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void checkService() {
        DropboxActivity.syncWithDropbox(ExpenseSyncService.this);
        GoogleDriveApp.syncWithGoogleDrive(ExpenseSyncService.this);
        //save sync flag
        ExpenseUtil2.updateSyncFlag(this, false);
    }

}
