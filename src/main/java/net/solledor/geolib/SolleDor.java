/*
 * Gives an app one process-wide entry point to a location-tracking library. It keeps the user
 * token, project token, polling interval and a started flag in default shared preferences, and
 * turns periodic work on and off through Scheduler alarms. Server queries and edits go to
 * asynchronous task objects, which get both tokens and answer through the nested receiver
 * interfaces. One BroadcastReceiver turns the library's broadcasts into calls on every registered
 * SolleDorListener. Set the tokens before starting or querying, since each task reads them when it
 * is created, and call registerReceivers after start, because it does nothing while the started
 * flag is false.
 */
package net.solledor.geolib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.tasks.EditFrequentTask;
import net.solledor.geolib.tasks.EditGeoActivitiesTask;
import net.solledor.geolib.tasks.GetGeoActivitiesTask;
import net.solledor.geolib.tasks.GetGeoPredictionTask;
import net.solledor.geolib.tasks.GetLocNameTask;
import net.solledor.geolib.tasks.GetLocationSuggestionsTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;
import net.solledor.geolib.types.LocationSuggestion;
import net.solledor.geolib.utils.Scheduler;

import org.json.JSONException;
import org.json.JSONObject;

public class SolleDor {

    /**
     * Set together by setNotificationGpsOff and read through the static getters; as plain statics
     * they are not persisted and go back to these initial values in a new process.
     */
    static int icon;
    static Class<?> cls;
    static boolean notificationGpsOff = false;
    private static final String TAG = ".SolleDor";
    /**
     * Created lazily by getSolleDorInstance; later calls return this object whatever context they
     * pass.
     */
    private static SolleDor solleDorInstance;
    public static final String PREFS_TOKEN = "net.solledor.geolib.TOKEN";
    public static final String PREFS_STARTED = "net.solledor.geolib.STARTED";
    public static final String PREFS_PROJECT_TOKEN = "net.solledor.geolib.PROJECT_TOKEN";
    public static final String PREFS_INTERVAL = "net.solledor.geolib.INTERVAL";
    public static final String ACTION_NEW_LOCATION = "net.solledor.geolib.gps.NEW_LOCATION";
    public static final String ACTION_LAST_SENT_LOCATION = "net.solledor.geolib.gps.ACTION_SENT_LOCATION";
    public static final String ACTION_LAST_REJECTED_LOCATION = "net.solledor.geolib.gps.ACTION_LAST_REJECTED_LOCATION";
    public static final String ACTION_LAST_WAKEUP = "net.solledor.geolib.gps.ACTION_LAST_WAKEUP";
    public static final String ACTION_LAST_SENSOR_ACT = "net.solledor.geolib.gps.ACTION_LAST_SENSOR_ACT";
    public static final String ACTION_DB_RECORDS_CHANGE = "net.solledor.geolib.gps.DB_RECORDS_CHANGE";
    public static final String ACTION_GEO_ACT_UPDATE = "net.solledor.geolib.gps.ACTION_GEO_ACT_UPDATE";
    /**
     * Kept in order of addition; duplicates are allowed, so a listener added twice gets each event
     * twice, and each removeListener call drops one occurrence.
     */
    private ArrayList<SolleDorListener> listeners = new ArrayList<SolleDorListener>();
    /**
     * Lets unregisterReceivers skip the call when nothing is registered, because
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiversRegistered = false;
    /**
     * 30 * 1000 = 30000, the value getInterval returns and stores when no usable interval is
     * saved.
     */
    private static long DEFAULT_INTERVAL = 30 * 1000;
    private Context context;
    private DataHandler dh;

    /**
     * The DataHandler is obtained once here with the same application context and serves the
     * record-count and record-list queries.
     */
    private SolleDor(Context context) {
        this.context = context;
        this.dh = DataHandler.getInstance(this.context);
    }

    /**
     * Stores the application context rather than the given one, so the singleton does not keep an
     * Activity alive.
     */
    public static SolleDor getSolleDorInstance(Context context) {
        if (solleDorInstance == null)
            solleDorInstance = new SolleDor(context.getApplicationContext());
        return solleDorInstance;
    }

    /**
     * Returns an empty string only when none of the fine location, coarse location and
     * external-storage write permissions is denied. Otherwise it returns a message naming the app
     * label; for example, a denied storage permission alone still gives the location message.
     */
    public static String checkForMissingPermissions(Context context) {
        int resFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int resCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int resStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (resFine != PackageManager.PERMISSION_DENIED && resCoarse != PackageManager.PERMISSION_DENIED
                && resStorage != PackageManager.PERMISSION_DENIED) {
            return "";
        } else {
            String app_name = context.getString(context.getApplicationInfo().labelRes);
            return app_name + " requires access to the location services in order to work properly";
        }
    }

    /**
     * The request is asynchronous; the returned code, always 2, lets the caller pick out its
     * result in onRequestPermissionsResult. READ_EXTERNAL_STORAGE is requested here but is not one
     * of the three checked by checkForMissingPermissions.
     */
    public static int requestPermissions(Activity activity) {
        int MY_PERMISSIONS_REQUEST = 2;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                        .ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST);
        return MY_PERMISSIONS_REQUEST;
    }

    public void setToken(String token) {
        SolleDor.setToken(token, this.context);
    }

    public void setProjectToken(String projectToken) {
        SolleDor.setProjectToken(projectToken, this.context);
    }

    /**
     * Stores the interval first, which also resets the scheduler's next-alarm preference, so the
     * alarm set by start() is based on the new value.
     */
    public void start(long interval) throws Exception {
        SolleDor.setInterval(interval, this.context);
        start();
    }

    /**
     * commit writes synchronously, so the started flag is saved before the first alarm is set and
     * before isStarted reads it again.
     */
    public void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_STARTED, true);
        editor.commit();
        Scheduler.setNextAlarm(context);
    }

    /**
     * Only clears the flag and cancels alarms; registered receivers and listeners stay until
     * unregisterReceivers and removeListener are called.
     */
    public void stop() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_STARTED, false);
        editor.commit();
        Scheduler.stopAlarms(context);
    }

    /**
     * Instance method that writes static state, so the values apply to the whole process and not
     * to this instance only.
     */
    public void setNotificationGpsOff(boolean notificationGpsOff, @DrawableRes int icon, Class<?>
            cls) {
        SolleDor.notificationGpsOff = notificationGpsOff;
        SolleDor.icon = icon;
        SolleDor.cls = cls;
    }

    public static int getIcon() {
        return icon;
    }

    public static Class<?> getCls() {
        return cls;
    }

    public static boolean getNotificationGpsOff() {
        return notificationGpsOff;
    }

    /**
     * False when start has never been called, because the preference then falls back to false.
     */
    public boolean isStarted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREFS_STARTED, false);
    }

    /**
     * True when at least one activity matches the bare action under MATCH_DEFAULT_ONLY; extras and
     * data are not part of the match.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * One unregister call removes every filter registered for mMessageReceiver, so the seven
     * registrations made in registerReceivers all end here.
     */
    public void unregisterReceivers() {
        if (receiversRegistered) {
            context.unregisterReceiver(mMessageReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Does nothing unless the started flag is set. The same receiver is registered once per action
     * with a one-action filter, so a single receiver instance handles all seven actions.
     */
    public void registerReceivers() {
        if (isStarted()) {
            receiversRegistered = true;
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_NEW_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_DB_RECORDS_CHANGE));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_SENT_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_WAKEUP));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_SENSOR_ACT));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_REJECTED_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_GEO_ACT_UPDATE));
        }
    }

    /**
     * Count of stored records as reported by the database handler.
     */
    public int getOfflinceRecordsNumber() {
        return this.dh.getDatabaseHandler().getSize();
    }


    /**
     * Passes the part number through with false as the second argument.
     */
    public ArrayList<GeoRecord> getPartLocation(int part) {
        return this.dh.getDatabaseHandler().getGeoLocRecords(part, false);
    }

    /**
     * Reads from the private "SolleDor" preferences file, not the default preferences used by the
     * other settings, using the action string as the key; 0 means no value has been written.
     */
    public long getLastWakeUp() {
        SharedPreferences prefs = context.getSharedPreferences("SolleDor",
                Context.MODE_PRIVATE);
        return prefs.getLong(ACTION_LAST_WAKEUP, 0);
    }

    /**
     * Static so callers without an instance can set the token; the application context gives the
     * same default preferences the instance methods use.
     */
    public static void setToken(String token, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_TOKEN, token);
        editor.commit();
    }

    public static void setProjectToken(String projectToken, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_PROJECT_TOKEN, projectToken);
        editor.commit();
    }

    /**
     * Returns null until setToken has stored a value, and the tasks are then built with that null.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString(PREFS_TOKEN, null);
    }

    public static String getProjectToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString(PREFS_PROJECT_TOKEN, null);
    }

    /**
     * The interval and the reset of Scheduler.PREFS_NEXT_ALARM_ERW to 0 go into one commit, so
     * both are written together.
     */
    public static void setInterval(long interval, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_INTERVAL, interval);
        editor.putLong(Scheduler.PREFS_NEXT_ALARM_ERW, 0);
        editor.commit();
    }

    /**
     * If the stored value is not a long, getLong throws; the catch then overwrites it with 30000
     * and returns 30000. For example, an int stored under this key yields 30000 and is replaced by
     * the long 30000.
     */
    public static long getInterval(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Long num = DEFAULT_INTERVAL;
        try {
            num = prefs.getLong(PREFS_INTERVAL, DEFAULT_INTERVAL);
        } catch (Exception e) {
            setInterval(DEFAULT_INTERVAL, context);
        }
        return num;
    }

    public void addListener(SolleDorListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(SolleDorListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Gets the activity list that GetGeoActivitiesTask produces for a requested time range.
     */
    public interface GeoActivityReceiver {
        public abstract void receiveGeoActivities(List<GeoActivity> geoActivities);
    }

    /**
     * Copies the caller's time into new Calendars so the argument is not changed, then widens it
     * to the whole local day. For example, 14:30 on some day becomes 00:00:00.000 to 23:59:59.999
     * of that day in the default time zone.
     */
    public void getGeoActivities(GeoActivityReceiver gad, Calendar date) {
        Calendar dateFrom = Calendar.getInstance();
        dateFrom.setTimeInMillis(date.getTimeInMillis());
        dateFrom.set(Calendar.HOUR_OF_DAY, 0);
        dateFrom.set(Calendar.MINUTE, 0);
        dateFrom.set(Calendar.SECOND, 0);
        dateFrom.set(Calendar.MILLISECOND, 0);

        Calendar dateTo = Calendar.getInstance();
        dateTo.setTimeInMillis(date.getTimeInMillis());
        dateTo.set(Calendar.HOUR_OF_DAY, 23);
        dateTo.set(Calendar.MINUTE, 59);
        dateTo.set(Calendar.SECOND, 59);
        dateTo.set(Calendar.MILLISECOND, 999);

        getGeoActivities(gad, dateFrom, dateTo);
    }

    /**
     * Tokens are read from preferences now, so a token changed later does not affect a task
     * already created.
     */
    public void getGeoActivities(GeoActivityReceiver gad, Calendar dateFrom, Calendar dateTo) {
        new GetGeoActivitiesTask(context, gad, getToken(context), getProjectToken(context)).execute(dateFrom, dateTo);
    }

    public interface GeoPredictionReceiver {
        public abstract void receiveGeoPrediction(List<GeoPrediction> geoPrediction);
    }

    public interface GeoLocNameReceiver {
        public abstract void receiveGeoLocName(GetLocName getLocName);
    }

    /**
     * The window runs from midnight 30 days back to the last millisecond of today, 31 calendar
     * days in all. locationId is unboxed to int for the range method, so a null argument throws
     * NullPointerException.
     */
    public void getGeoPrediction(GeoPredictionReceiver gad, Integer locationId) {

        Date date = new Date();
        Calendar dateFrom = Calendar.getInstance();
        dateFrom.setTimeInMillis(date.getTime());
        dateFrom.add(Calendar.DATE, -30);
        dateFrom.set(Calendar.HOUR_OF_DAY, 0);
        dateFrom.set(Calendar.MINUTE, 0);
        dateFrom.set(Calendar.SECOND, 0);
        dateFrom.set(Calendar.MILLISECOND, 0);

        Calendar dateTo = Calendar.getInstance();
        dateTo.setTimeInMillis(date.getTime());
        dateTo.set(Calendar.HOUR_OF_DAY, 23);
        dateTo.set(Calendar.MINUTE, 59);
        dateTo.set(Calendar.SECOND, 59);
        dateTo.set(Calendar.MILLISECOND, 999);

        getGeoPrediction(gad, dateFrom, dateTo, locationId);

    }

    /**
     * The range Calendars and locationId go to the task together as one varargs execute call.
     */
    public void getGeoPrediction(GeoPredictionReceiver gad, Calendar dateFrom, Calendar dateTo, int locationId) {
        new GetGeoPredictionTask(context, gad, getToken(context), getProjectToken(context)).execute(dateFrom, dateTo, locationId);

    }

    /**
     * Looks up a location name by id and answers through GeoLocNameReceiver.
     */
    public void getGeoLocName(GeoLocNameReceiver gad, int idLocation) {
        new GetLocNameTask(context, gad, getToken(context), getProjectToken(context)).execute(idLocation);
    }

    public interface EditGeoActivityReceiver {
        public abstract void receiveEditGeoActivities(String message);
    }


    /**
     * Builds a body that gives the chosen activity the value 100; for example "walking" gives
     * {"sensor_activity_all":{"walking":100}}. The body goes to the task with the id of the record
     * being edited.
     */
    public void setEditActivities(EditGeoActivityReceiver egar, String activity, int sensorsEventActivityProbabilityId) throws JSONException {

        JSONObject jsonObjectPost = new JSONObject();
        JSONObject jsonObjectPostAll = new JSONObject();
        jsonObjectPostAll.put(activity, 100);
        jsonObjectPost.put("sensor_activity_all", jsonObjectPostAll);

        new EditGeoActivitiesTask(context, egar, getToken(context), getProjectToken(context)).execute(
                sensorsEventActivityProbabilityId,
                jsonObjectPost
        );

    }

    public interface GetLocationSuggestions {
        public abstract void receiveGetLocationSuggestions(ArrayList<LocationSuggestion> suggestions);
    }


    /**
     * Latitude and longitude go to the task in that order; suggestions come back through
     * GetLocationSuggestions.
     */
    public void getFrequentSuggestions(GetLocationSuggestions gls, double latitude, double longitude) {

        new GetLocationSuggestionsTask(context, gls, getToken(context), getProjectToken(context)).execute(
                latitude,
                longitude
        );

    }

    public interface EditFrequentReceiver {
        public abstract void receiveEditFrequent(String message);
    }

    /**
     * Always sends validated as true. Here fsqId comes before name in the parameter list.
     */
    public void setEditFrequent(EditFrequentReceiver efr, int locationId, String fsqId, String name, String category, String personalizedLocation) throws JSONException {

        JSONObject jsonObjectPost = new JSONObject();
        jsonObjectPost.put("location_id", locationId);
        jsonObjectPost.put("name", name);
        jsonObjectPost.put("fsq_id", fsqId);
        jsonObjectPost.put("personalized_location", personalizedLocation);
        jsonObjectPost.put("category", category);
        jsonObjectPost.put("validated", true);

        new EditFrequentTask(context, efr, getToken(context), getProjectToken(context)).execute(jsonObjectPost);

    }

    /**
     * Builds the same body as setEditFrequent, but takes name before fsqId, so callers switching
     * between the two must swap those arguments.
     */
    public void setEditFrequentPL(EditFrequentReceiver efr,
                                  int locationId,
                                  String name,
                                  String fsqId,
                                  String category,
                                  String personalizedLocation) throws JSONException {

        JSONObject jsonObjectPost = new JSONObject();
        jsonObjectPost.put("location_id", locationId);
        jsonObjectPost.put("name", name);
        jsonObjectPost.put("fsq_id", fsqId);
        jsonObjectPost.put("category", category);
        jsonObjectPost.put("personalized_location", personalizedLocation);
        jsonObjectPost.put("validated", true);

        new EditFrequentTask(context, efr, getToken(context), getProjectToken(context)).execute(jsonObjectPost);

    }


    /**
     * Returns the shared static list itself, so changes made by a caller are seen by every other
     * user of it.
     */
    public ArrayList<String> getRawNameActivitySolleDor() {
        return GeoRecord.SolleDorSensorActivity.stringActivityNameSolleDor;
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread. A missing parcel extra
     * reaches listeners as null, and an action matching no branch notifies nobody but still logs.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ListIterator<SolleDorListener> listenersIterator;
            listenersIterator = listeners.listIterator();
            if (intent.getAction().equals(ACTION_NEW_LOCATION)) {
                Log.d(TAG, "Detected ACTION_NEW_LOCATION broadcast");

                Location location = intent.getParcelableExtra("location");

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onLocalLocationDetected(location);
                }

            } else if (intent.getAction().equals(ACTION_LAST_SENT_LOCATION)) {
                Log.d(TAG, "Detected ACTION_LAST_SENT_LOCATION broadcast");

                Location location = intent.getParcelableExtra("location");

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onLastSentLocation(location);
                }
            } else if (intent.getAction().equals(ACTION_LAST_REJECTED_LOCATION)) {
                Log.d(TAG, "Detected ACTION_LAST_REJECTED_LOCATION broadcast");

                Location location = intent.getParcelableExtra("location");

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onLastRejectedLocation(location);
                }

            } else if (intent.getAction().equals(ACTION_DB_RECORDS_CHANGE)) {
                Log.d(TAG, "Detected ACTION_DB_RECORDS_CHANGE broadcast");

                // -1 when the broadcast carries no "records" extra.
                int records = intent.getIntExtra("records", -1);

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onDBChangeDetected(records);
                }

            } else if (intent.getAction().equals(ACTION_LAST_WAKEUP)) {
                Log.d(TAG, "Detected ACTION_LAST_WAKEUP broadcast");

                // Carries no data; listeners only learn that a wake-up broadcast arrived.
                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onWakeUp();
                }

            } else if (intent.getAction().equals(ACTION_LAST_SENSOR_ACT)) {
                Log.d(TAG, "Detected ACTION_LAST_SENSOR_ACT broadcast");

                DetectedActivity detectedActivity = intent.getParcelableExtra("detectedActivity");

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onSensorAct(detectedActivity);
                }

            } else if (intent.getAction().equals(ACTION_GEO_ACT_UPDATE)) {
                Log.d(TAG, "Detected ACTION_GEO_ACT_UPDATE");

                GeoActivity geoActivity = intent.getParcelableExtra("geoActivity");

                while (listenersIterator.hasNext()) {
                    listenersIterator.next().onGeoActivityUpdate(geoActivity);
                }

            }
            Log.d("----------receiver", "Got message: ");
        }
    };
}
