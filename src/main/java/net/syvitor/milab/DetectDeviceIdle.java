/*
 * Logs each change of the device's Doze idle state. The constructor registers the receiver on the
 * given context, and stop() on the same instance unregisters it; a second stop() makes
 * unregisterReceiver throw.
 */
package net.syvitor.milab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

class DetectDeviceIdle {
    private PowerManager powerManager;
    private Context thisContext;

    DetectDeviceIdle(Context context){
        thisContext = context;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        context.registerReceiver(broadcastReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
    }

    void stop(){
        thisContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the current state from PowerManager, not from the intent.
            Log.e("Device idle", "idle: "+powerManager.isDeviceIdleMode());
        }
    };
}
