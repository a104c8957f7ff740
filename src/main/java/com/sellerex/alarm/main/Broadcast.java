package com.sellerex.alarm.main;

import android.content.Context;
import android.content.Intent;

/**
 * Thin wrappers over Context.sendBroadcast. Overloads without a context use the application
 * context from MainApp.
 */
public class Broadcast {
    /**
     * Used as both the action and the extra key. The extra is the next alarm time in epoch
     * milliseconds, or 0 when no alarm is on.
     */
    public static final String NEW_ALARM_SET = "new_alarm_set";

    // Only allow static access to this class.
    private Broadcast() {
    }

    /**
     * Send a broadcast.
     *
     * @param action action to broadcast.
     */
    public static void send(String action) {
        send(MainApp.getAppContext(), action);
    }

    /**
     * Send a broadcast.
     *
     * @param intent to broadcast.
     */
    public static void send(Intent intent) {
        send(MainApp.getAppContext(), intent);
    }

    /**
     * Send a broadcast.
     *
     * @param context   of receiver.
     * @param action    action to broadcast.
     */
    public static void send(Context context, String action) {
        Intent i = new Intent(action);
        send(context, i);
    }

    /**
     * Send a broadcast.
     *
     * @param context of receiver.
     * @param intent  to broadcast.
     */
    public static void send(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }
}
