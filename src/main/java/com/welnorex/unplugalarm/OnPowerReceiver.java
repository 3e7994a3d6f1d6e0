/*
 * Opens MainActivity when power is connected, if the stored auto-open setting is on. On
 * boot-completed it registers this same receiver at run time for power-connected broadcasts, so
 * later broadcasts take the else branch.
 */
package com.welnorex.unplugalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class OnPowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            Log.v("BatteryInfo", "Boot completed. Registering to battery info events");
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            context.getApplicationContext().registerReceiver(this, filter);
        } else {
            // Power connected: open the app if automatic opening is enabled
            Parametros.CargarParametros(context);
            if (Parametros.isAperturaAutomatica())
            {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // The context here is not an Activity, so starting an activity from it needs the
                // new-task flag.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
