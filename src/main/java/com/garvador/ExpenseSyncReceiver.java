/*
 * Runs Util.sync with the broadcast's context each time this receiver gets a broadcast.
 */
package com.garvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExpenseSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.sync(context);
    }
}
