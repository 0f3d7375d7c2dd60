package com.lansatra.tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Thin shim around {@link Activity#registerReceiver(BroadcastReceiver, IntentFilter, int)}.
 * Callers guard on {@code Build.VERSION.SDK_INT >= 33}; below that they use
 * {@link Activity#registerReceiver(BroadcastReceiver, IntentFilter)}.
 */
public final class ReceiverRegistrar {
    /**
     * Not instantiable; static helper only.
     */
    private ReceiverRegistrar() { }

    /**
     * Register a broadcast receiver with the RECEIVER_EXPORTED/RECEIVER_NOT_EXPORTED flag.
     *
     * @param activity  the activity context
     * @param receiver  the receiver to register
     * @param filter    the intent filter
     * @param flags     RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED
     */
    public static Intent register(Activity activity, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        // Returns the first matching sticky broadcast, or null; MainActivity ignores the result.
        return activity.registerReceiver(receiver, filter, flags);
    }
}
