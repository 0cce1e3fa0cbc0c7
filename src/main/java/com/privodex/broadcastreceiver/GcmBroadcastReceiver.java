package com.privodex.broadcastreceiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.privodex.services.pushnotifications.GcmIntentService;

/**
 * Receives the GCM message broadcasts (com.google.android.c2dm.intent.RECEIVE) and hands each
 * message Intent to GcmIntentService, keeping the device awake until the service calls
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The message Intent itself goes to the service, so its action and extras reach
        // GcmIntentService unchanged.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
