package com.garvador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The work ExpenseAlertsReceiver queues on API 31 and up: the receiver's alert checks, run on
 * WorkManager's thread. It succeeds also when a check fails, as the checks catch their own errors.
 */
public class ExpenseAlertsWorker extends Worker {

    public ExpenseAlertsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        ExpenseAlertsService.runChecks(getApplicationContext());
        return Result.success();
    }
}
