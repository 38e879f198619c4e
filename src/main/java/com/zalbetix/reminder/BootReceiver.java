/*
 * Re-registers zone watching through Zones.register on every broadcast this receiver gets, passing
 * the incoming context unchanged.
 */
package com.zalbetix.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Redémarrage du téléphone : réenregistre la surveillance. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        Zones.register(ctx);
    }
}
