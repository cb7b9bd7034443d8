package com.evlarex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evlarex.ads.AdController;

/**
 * Wakes up now and then to send the ad events collected while the server was out of reach.
 */
public final class ActionMonitor extends BroadcastReceiver {

    public static void resetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same intent names one PendingIntent, so repeated calls replace
        // the alarm rather than add alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ActionMonitor.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first makes every call restart the schedule one hour from now.
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME does not wake the device. An alarm missed while asleep fires on the
        // next wake.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * sendCollectedData does nothing while disconnected, so queued rows wait for the next connect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((AdController) ServicesManager.get(IAdService.class, context)).sendCollectedData();
    }
}
