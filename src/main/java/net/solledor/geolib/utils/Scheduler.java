/*
 * Schedules the library's next GPS wake-up as an elapsed-realtime alarm that broadcasts to
 * GpsTrackerAlarmReceiver, and on API 21+ also registers two JobScheduler jobs for GPSJobService.
 * setNextAlarm does nothing unless the library is started. Otherwise it derives the trigger time
 * from the configured interval. On Samsung devices running API 21–22 it adjusts that time against
 * a trigger time stored in default SharedPreferences by setNextTick. stopAlarms cancels the alarm
 * by rebuilding the identical PendingIntent.
 */
package net.solledor.geolib.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.gps.GPSJobService;
import net.solledor.geolib.gps.GpsTrackerAlarmReceiver;

public class Scheduler {
    private static final String TAG = "Scheduler";

    public static final String SOLLEDOR_ALARM_INTENT = "net.solledor.geolib.gps.GpsTrackerAlarmReceiver";

    /**
     * Preference key holding an elapsed-realtime millisecond trigger time written by setNextTick.
     */
    public static final String PREFS_NEXT_ALARM_ERW = "time_of_the_next_alarm_in_elapsed_realtime";

    /**
     * Set up the next alarm
     * @return true if a scheduler has been set
     */
    public static boolean setNextAlarm(Context ctx){
        Log.d(TAG, "setNextAlarm called.");
        if (!SolleDor.getSolleDorInstance(ctx).isStarted()) {
            Log.d(TAG, "SolleDorLib stopped, so skipping setNextAlarm");
            return false;
        }
        Intent intent = new Intent(ctx.getApplicationContext(), GpsTrackerAlarmReceiver.class);
        intent.setAction(Scheduler.SOLLEDOR_ALARM_INTENT);

        long delayTime = SolleDor.getInterval(ctx);
        long now = SystemClock.elapsedRealtime();
        long eventTime = delayTime + now;
        // Reads 0 when nothing was stored yet, which makes toPreviousEvent negative so the first
        // Samsung check stores a fresh tick.
        long previousEventTime = getPreviousTick(ctx);

        boolean isNextAlarmSet = false;

        if (android.os.Build.MANUFACTURER.equals("samsung")
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Trace with interval 60000, now 100000 and stored tick 102000: toPreviousEvent is
            // 2000, so tick 160000 is stored and toPreviousEvent becomes 60000. That is above
            // 15000 but not above 1800000, so the alarm fires at 115000. The alarm thus steps
            // forward 15 s at a time until the stored tick is within 15 s, then lands on it
            // exactly.
            long toPreviousEvent = previousEventTime - now;
            long toCurrentEvent = eventTime - now;

            if (toPreviousEvent < 3000) {
                setNextTick(ctx, eventTime);
                toPreviousEvent = toCurrentEvent;
                isNextAlarmSet = true;
            }

            if (toPreviousEvent > 15000) {
                // With more than 30 minutes to the stored tick, the tick is replaced by eventTime
                // and the alarm keeps the full interval.
                if (toPreviousEvent > 1800000) {
                    setNextTick(ctx, eventTime);
                    isNextAlarmSet = true;
                } else {
                    eventTime = now + 15000;
                }
            } else if (toPreviousEvent > 3000) {
                // Between 3 s and 15 s away, the alarm fires exactly at the stored tick without
                // changing it.
                eventTime = now + toPreviousEvent;
            }

            Log.d(TAG, "Setting up the next alarm (< Lolipop Samsung >M): " + Long.toString(eventTime));
        } else {
            // Outside the Samsung branch the method always reports an alarm as set.
            isNextAlarmSet = true;
        }

        // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so a new alarm
        // replaces any pending one instead of adding another.
        PendingIntent operation = PendingIntent.getBroadcast(ctx.getApplicationContext(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.d(TAG, "Setting up the next alarm (setExactAndAllowWhileIdle - API 23): " + Long.toString(eventTime));
            // setExactAndAllowWhileIdle lets the alarm fire while the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, eventTime, operation);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Setting up the next alarm (setExact - API 19): " + Long.toString(eventTime));
            // From API 19 plain set may be delivered inexactly, so setExact is used to keep the
            // tick on time.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, eventTime, operation);
        } else {
            Log.d(TAG, "Setting up the next alarm (old way): " + Long.toString(eventTime));
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, eventTime, operation);
        }
        // On API 21+ the jobs keep the chain going should an alarm be missed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            startScheduledJobs(ctx, delayTime);
        }

        // False only in the Samsung branch when no new tick was stored during this call.
        return isNextAlarmSet;
    }

    /**
     * set no more alarms
     */
    public static void stopAlarms(Context ctx){
        Log.d(TAG, "stopAlarms called.");
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx.getApplicationContext(),GpsTrackerAlarmReceiver.class);
        intent.setAction(Scheduler.SOLLEDOR_ALARM_INTENT);
        // The component, action and request code must match setNextAlarm, otherwise cancel finds
        // no matching alarm.
        PendingIntent operation = PendingIntent.getBroadcast(ctx.getApplicationContext(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(operation);
    }

    private static void setNextTick(Context ctx, long triggerAtElapsedRealTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_NEXT_ALARM_ERW, triggerAtElapsedRealTime);
        // commit writes synchronously, so the next setNextAlarm call reads the new tick.
        editor.commit();
    }

    private static long getPreviousTick(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong(PREFS_NEXT_ALARM_ERW, 0);
    }

    /**
     * start job scheduler for api 21 and above
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startScheduledJobs(Context ctx, long interval) {
        JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // setup the periodic job
        JobInfo.Builder builder1 = new JobInfo.Builder(2, new ComponentName(ctx.getApplicationContext().getPackageName(),
                GPSJobService.class.getName()));
        // Job id 2 is reused on every call, and scheduling an existing id replaces that job rather
        // than adding another.
        builder1.setPeriodic(interval);
        int result_code1 = jobScheduler.schedule(builder1.build());
        // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so zero or less means the job
        // was rejected.
        if (result_code1 <= 0) {
            Log.d(TAG, "Setting up the next job failed (JobScheduler - API 21)");
        } else {
            Log.d(TAG, "Setting up the next job OK (JobScheduler - API 21)");
        }

        JobInfo.Builder builder2 = new JobInfo.Builder(4, new ComponentName(ctx.getApplicationContext().getPackageName(),
                GPSJobService.class.getName()));
        // This one-shot job runs no sooner than 10 s and no later than the interval. Its
        // "source" extra marks it as the deadline job.
        builder2.setOverrideDeadline(interval);
        builder2.setMinimumLatency(10000);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("source", "DEADLINE");
        builder2.setExtras(bundle);
        // Job id 4 likewise replaces the previous deadline job each time setNextAlarm runs.
        int result_code2 = jobScheduler.schedule(builder2.build());

        if (result_code2 <= 0) {
            Log.d(TAG, "Setting up the next deadlined job failed (JobScheduler - API 21)");
        } else {
            Log.d(TAG, "Setting up the next deadlined job OK (JobScheduler - API 21)");
        }
    }
}
