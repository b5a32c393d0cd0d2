package com.garvador;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started by ExpenseAlertsReceiver below API 31: on API 26 and up it goes to the foreground on
 * channel "channel-01", runs the receiver's alert checks on its own thread, then stops itself.
 */
public class ExpenseAlertsService extends Service {
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "channel-01")
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getText(R.string.local_service_started))
                    .setSmallIcon(R.drawable.icon_alert)
                    .build());
        }
        Thread thr = new Thread(null, new Runnable() {
            public void run() {
                runChecks(ExpenseAlertsService.this);
                stopForeground(true);
                stopSelf();
            }
        }, "ExpenseAlertsService");
        thr.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs ExpenseAlertsReceiver's four checks on the calling thread, posting on "channel-01".
     */
    static void runChecks(Context context) {
        ExpenseAlertsReceiver receiver = new ExpenseAlertsReceiver();
        receiver.myApp = context;
        receiver.mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(context);
        receiver.mTask.run();
    }

    /** The channel the receiver creates on its API 26 path, with the same name and importance. */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("channel-01", "Channel Name",
                            NotificationManager.IMPORTANCE_MIN));
        }
    }
}
