// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging, not served):
// register() hands out a registration id made on the device (no server is contacted), and
// getMessageType() reads the message Intent the way GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Action of the Intents that carry a downstream message. */
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private final Context context;
    private String registrationId;
    private String registeredSenders;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Registers the app for the given sender ids. The id is made locally and stays the same for the
     * same senders while the process lives.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        if (registrationId == null || !senders.toString().equals(registeredSenders)) {
            registeredSenders = senders.toString();
            registrationId = context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }

    /**
     * The type of a received message: the "message_type" extra, or MESSAGE_TYPE_MESSAGE when it
     * has none. Null when the Intent is not a GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
