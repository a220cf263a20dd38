/*
 * Watches the battery level through the ACTION_BATTERY_CHANGED broadcast and posts one low-battery
 * notification once the level reaches 15 percent or less. If a task is running at that moment, it
 * also sends a low-battery intent and names that task in the message. The constructor starts both
 * the receiver and a single-thread scheduler that sends a battery status intent every 15 minutes.
 * stop() undoes both and should be called once when the monitor is no longer needed.
 */
package net.syvitor.milab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class MonitorBattery {
    /**
     * Latest level in percent, written by the receiver; it stays 0 until the first battery
     * broadcast arrives.
     */
    int batLevel;
    /**
     * Set after the first warning and never cleared here, so each instance warns at most once.
     */
    private boolean warning = false;
    private Context thisContext;
    private ScheduledExecutorService executorService;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // Float division keeps the fraction before scaling, for example level 7 of scale 50
            // gives 0.14 * 100 = 14, where integer division would give 0.
            batLevel = (int) (((float) batteryLevel / batteryScale) * 100.0f);
            if (batLevel <= 15 && !warning) {
                String nameItem;
                // The running task's name is looked up in TaskContent.ITEM_MAP, and the
                // low-battery intent is sent before the notification is built.
                if (StatusVariable.runningTaskID != null) {
                    nameItem = TaskContent.ITEM_MAP.get(StatusVariable.runningTaskID).name;
                    thisContext.sendBroadcast(new Intent("MILab.ItemDetailActivity.LowBattery"));
                    nameItem = "Battery is running low!\nPlease stop running " + nameItem + ".";
                } else {
                    nameItem = "Battery is running low!\nPlease charge your device.";
                }
                lowBatteryWarning(nameItem);
                warning = true;
            }
        }
    };

    /**
     * Registering for the sticky battery action delivers the current battery state to the receiver
     * right away, so the level check also runs at construction time.
     */
    MonitorBattery(Context context) {
        this.thisContext = context;
        this.thisContext.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        executorService = Executors.newScheduledThreadPool(1);
        // Periodically broadcast the battery status
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                thisContext.sendBroadcast(new Intent("MILab.Status.Battery"));
            }
        }, 0, 15, TimeUnit.MINUTES);
    }

    /**
     * Calling this a second time makes unregisterReceiver throw, because the receiver is no longer
     * registered.
     */
    void stop() {
        thisContext.unregisterReceiver(broadcastReceiver);
        executorService.shutdown();
    }

    /**
     * On API 26 and higher, a notification needs a channel; creating the same channel id again on
     * later calls keeps the existing channel.
     */
    private void lowBatteryWarning(String message) {
        NotificationManager notificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(thisContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Generate a channel to notify the low battery
            NotificationChannel channel = new NotificationChannel("low_battery",
                    "MI-LAB Low Battery Warning", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notify when battery is low");
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("low_battery");
        }
        builder.setContentTitle("MI-LAB Warning").setSmallIcon(R.drawable.ic_warning)
                .setContentText("Battery is running low!")
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setVibrate(new long[]{100, 200, 300}).setAutoCancel(true);
        Notification notification = builder.build();
        // The default sound is added after build() by setting the defaults field on the built
        // notification.
        notification.defaults = Notification.DEFAULT_SOUND;
        // The fixed id means any later notify with the same id replaces this notification rather
        // than adding another one.
        notificationManager.notify(609, notification);
    }
}
