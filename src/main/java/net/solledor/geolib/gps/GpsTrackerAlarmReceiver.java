/*
 * Handles the repeating alarm broadcast by rescheduling through Scheduler and, when that call
 * returns true, starting LocationService under a wake lock. It passes along the intent's token. In
 * both cases it writes a timestamped line tagged "Alarm:" or "Tick:" to show which path ran.
 */
package net.solledor.geolib.gps;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import net.solledor.geolib.utils.Scheduler;
import net.solledor.geolib.utils.Utils;

public class GpsTrackerAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = WakefulBroadcastReceiver.class.getCanonicalName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "SolleDor Alarm RECEIVED. Context:" + context.getPackageName());

        // Starting service
        String source = "Tick:";
        // Only a true result from setNextAlarm starts the location service; a false result leaves
        // just a "Tick:" log entry.
        if (Scheduler.setNextAlarm(context)) {
            source = "Alarm:";
            Intent service = new Intent(context, LocationService.class);
            service.putExtra("token", intent.getStringExtra("token"));
            // startWakefulService acquires a wake lock that is held until completeWakefulIntent is
            // called with this service intent.
            startWakefulService(context, service);
        }

        DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        System.out.println(dateFormatter.format(date));
        Utils.write(source + dateFormatter.format(date));
    }
}
