package com.privodex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers, for the screen in front, the receiver of the in-app messaging SDK's "message opened"
 * broadcast, and unregisters it when the screen goes to the background. A message opened while a
 * screen is registered is routed like any other link: to DeepLinkingActivity, with its deep link
 * in "appboy_push_data".
 */
public class ReceiverRegistry {

    /** Suffix of the SDK's broadcast action; the action is the package name followed by it. */
    public static final String ACTION_MESSAGE_OPENED_SUFFIX = ".intent.APPBOY_NOTIFICATION_OPENED";
    /** Extra of that broadcast holding the message's deep link. */
    public static final String EXTRA_DEEP_LINK = "uri";

    private static ReceiverRegistry instance;

    private final Map<Context, BroadcastReceiver> receivers = new HashMap<Context, BroadcastReceiver>();

    public static synchronized ReceiverRegistry getInstance() {
        if (instance == null) {
            instance = new ReceiverRegistry();
        }
        return instance;
    }

    private ReceiverRegistry() {
    }

    /** Registers the receiver for this context, once however often it is called. */
    public synchronized void register(Context context) {
        if (receivers.containsKey(context)) {
            return;
        }
        BroadcastReceiver receiver = new MessageOpenedReceiver();
        IntentFilter filter = new IntentFilter(context.getPackageName() + ACTION_MESSAGE_OPENED_SUFFIX);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receivers.put(context, receiver);
    }

    /** Unregisters the receiver of this context, if it has one. */
    public synchronized void unregister(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    static class MessageOpenedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent open = new Intent();
            open.setClassName(context, "com.privodex.activities.DeepLinkingActivity");
            open.putExtra("appboy_push", true);
            open.putExtra("appboy_push_data", intent.getStringExtra(EXTRA_DEEP_LINK));
            context.startActivity(open);
        }
    }
}
