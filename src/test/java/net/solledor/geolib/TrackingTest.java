/*
 * Drives the tracking library end to end through the collection app under Robolectric, with the
 * app's main screen, LocationService, the job service and the local database all in play. Before
 * each test, permissions, the GDPR setting and two sensors are set up. The helpers chain together:
 * launch() opens the main screen and registers a recording listener, alarmWithFix() fires the next
 * scheduled alarm and feeds the service it starts one sensor reading and one GPS fix, and
 * serverActivities() reads back every activity the test server holds. Tests compare the listener's
 * shared events list, the offline record count, the local queue, scheduled alarms, logs and the
 * server's replies.
 */
package net.solledor.geolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.solledor.AppTestBase;
import net.solledor.collection.R;
import net.solledor.collection.activities.GdprComplienceActivity;
import net.solledor.collection.activities.MainActivity;
import net.solledor.collection.activities.NotificationActivity;
import net.solledor.geolib.accelerometer.AccelerometerRecord;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.data.db.DatabaseHandler;
import net.solledor.geolib.gps.GPSJobService;
import net.solledor.geolib.gps.LocationService;
import net.solledor.geolib.otherData.wifi.WifiBroadcastReceiver;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.utils.Scheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestBase {
    /**
     * Holds listener callbacks in arrival order, each as "kind value". Tests compare
     * events.toString() as a whole, so both the order and the text of each entry matter.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records seven callback kinds. The two stay-point callbacks add nothing, so they never show
     * up in events.
     */
    private final SolleDorListener recorder = new SolleDorListener() {
        public void onEditStaypPoint() { }
        public void onNewStayPoint() { }
        public void onLocalLocationDetected(Location location) { events.add("new " + location.getTime()); }
        public void onWakeUp() { events.add("wakeup"); }
        // Records the integer activity type rather than its name, so an ON_BICYCLE detection
        // appears as "sensor 1".
        public void onSensorAct(DetectedActivity detectedActivity) { events.add("sensor " + detectedActivity.getType()); }
        public void onDBChangeDetected(int records) { events.add("db " + records); }
        public void onLastRejectedLocation(Location location) { events.add("rejected " + location.getTime()); }
        public void onLastSentLocation(Location location) { events.add("sent " + location.getTime()); }
        public void onGeoActivityUpdate(GeoActivity geoActivity) { events.add("activity " + geoActivity.getType()); }
    };

    /**
     * Runs before every test. It grants fine and coarse location and external storage, and stores
     * 1 under the GDPR setting key.
     */
    @Before
    public void phone() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putInt(GdprComplienceActivity.gdpr_settings, 1).commit();
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // Adds accelerometer and magnetic sensors. Without them, getDefaultSensor in alarmWithFix
        // would have nothing to return for these two types.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    private static AlarmManager alarms() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Takes MainActivity through its full start-up before registering the recorder. This means
     * events only holds callbacks that arrive after launch.
     */
    private MainActivity launch() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Registers on the singleton from getSolleDorInstance. Tests fetch that same instance
        // again later to read counters or to stop it.
        SolleDor.getSolleDorInstance(context()).addListener(recorder);
        settle();
        return main;
    }

    /** Fires the next alarm and runs the service it starts until the phone gives it a fix. */
    private void alarmWithFix(long time) throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list. A later
        // peekNextScheduledAlarm therefore sees only alarms scheduled after this one fired.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        idle();
        // Takes the intent the alarm's pending intent started and checks that it targets
        // LocationService. The service is then built with that same intent, so it receives
        // whatever extras the alarm put in.
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // Sends one magnetic reading (4, 5, 6) and then one accelerometer reading (1, 2, 3). The
        // service then has sensor data to attach to the fix that follows.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{4, 5, 6}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{1, 2, 3}).build());
        // Uses the same coordinates on every call, so two calls with the same time produce
        // identical fixes. fromStartToTheServer relies on this to trigger a rejection.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(46.05);
        location.setLongitude(14.5);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /**
     * Queries from epoch 0 to now, a range that covers the fix times the tests use (1,000,000 and
     * 1,500,000 ms). It returns the raw "geoActivities" array.
     */
    private static JSONArray serverActivities() throws Exception {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(0);
        return new JSONObject(api().getActivities(from, Calendar.getInstance()).getResponseString()).getJSONArray("geoActivities");
    }

    @Test
    public void fromStartToTheServer() throws Exception {
        // A main screen closed before, e.g. on rotation, hears nothing more.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        launch();
        // Delivers an activity-recognition result the way Play Services does, as an extra under
        // this key: ON_BICYCLE with confidence 80, at time 1000.
        Intent recognized = new Intent(context(), LocationService.class);
        recognized.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.ON_BICYCLE, 80)), 1000, 1000));
        Robolectric.buildService(LocationService.class, recognized).create().startCommand(0, 1);

        // The first fix, at 1,000,000 ms, is expected to go straight to the server.
        alarmWithFix(1000000);
        SolleDor solleDor = SolleDor.getSolleDorInstance(context());
        assertTrue(solleDor.getLastWakeUp() > 0);
        // Zero offline records means the fix was sent rather than kept in the local queue.
        assertEquals(0, solleDor.getOfflinceRecordsNumber());
        JSONObject activity = serverActivities().getJSONObject(0);
        // The server's activity starts at the fix time and carries the 80 confidence for
        // ON_BICYCLE from the recognition intent delivered earlier.
        assertEquals(1000000, activity.getLong("start_time"));
        assertEquals(80, activity.getJSONObject("sensor_activity_all").getInt("ON_BICYCLE"));
        // Expected order: the detected activity (type 1), the wake-up, the new fix, its sending,
        // the database count dropping to 0, and a PATH activity update.
        assertEquals("[sensor 1, wakeup, new 1000000, sent 1000000, db 0, activity PATH]", events.toString());
        List<String> logged = new ArrayList<>();
        // Collects every message logged under the MainActivity tag. Exactly one
        // "onLastSentLocation" shows that the screen destroyed before launch() logged nothing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            logged.add(item.msg);
        }
        assertEquals(1, Collections.frequency(logged, "onLastSentLocation"));
        // After the fix is handled, a new alarm is already scheduled for the next wake-up.
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);

        // A second fix with the same time ends in a rejection event, and the server still holds
        // only one activity.
        alarmWithFix(1000000);
        assertEquals("rejected 1000000", events.get(events.size() - 1));
        assertEquals(1, serverActivities().length());

        // Stopping the singleton leaves no alarm scheduled.
        solleDor.stop();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void offlineFixesAreQueuedAndSentInOrderLater() throws Exception {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later. Passing null to
        // setActiveNetworkInfo makes the device look offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        alarmWithFix(1000000);
        SolleDor solleDor = SolleDor.getSolleDorInstance(context());
        // While offline, the fix stays in the local queue, counted as 1.
        assertEquals(1, solleDor.getOfflinceRecordsNumber());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once back online, a fix at 1,500,000 ms sends the queued 1,000,000 ms row too. The
        // server merges them into one stay that runs from the queued time to the new one, so the
        // older row went first.
        alarmWithFix(1500000);
        assertEquals(0, solleDor.getOfflinceRecordsNumber());
        JSONObject stay = serverActivities().getJSONObject(0);
        assertEquals(1000000, stay.getLong("start_time"));
        assertEquals(1500000, stay.getLong("end_time"));
    }

    @Test
    public void queuedWhileASendRunsOrWithoutToken() {
        DataHandler data = DataHandler.getInstance(context());
        // No token is set yet, so this fix stays queued and the data size is 1.
        data.pushLocation(fix(1000, 46.05, 14.5, -1));
        assertEquals(1, data.getDataSize());
        SolleDor.setToken(TOKEN, context());
        SolleDor.setProjectToken("CollectionApp", context());
        data.pushLocation(fix(2000, 46.05, 14.5, -1));
        data.pushLocation(fix(3000, 46.05, 14.5, -1));
        // Right after the two pushes, all three rows are still counted; nothing has been removed
        // before settle().
        assertEquals(3, data.getDataSize());
        settle();
        // After settling, one row is left. getPartLocation shows it is the 3000 ms fix, the one
        // pushed while the earlier send was still running.
        assertEquals(1, data.getDataSize());
        assertEquals(3000, SolleDor.getSolleDorInstance(context()).getPartLocation(5).get(0).getLocation().getTime());

        // With the test server stopped, the send of the 4000 ms fix fails. Both the 3000 and 4000
        // ms rows stay in the queue.
        server.stop(0);
        data.pushLocation(fix(4000, 46.05, 14.5, -1));
        settle();
        assertEquals(2, data.getDataSize());
    }

    @Test
    public void listenerGetsEveryEventAndTheLiveIconChanges() throws Exception {
        // Puts two activities on the server directly: still 10 minutes ago, then in a vehicle 1
        // minute ago at another latitude.
        ArrayList<GeoRecord> fixes = new ArrayList<>();
        long now = System.currentTimeMillis();
        fixes.add(fix(now - 600000, 46.05, 14.5, DetectedActivity.STILL));
        fixes.add(fix(now - 60000, 46.06, 14.5, DetectedActivity.IN_VEHICLE));
        api().pushLocations(GeoRecord.convertToJson(fixes));
        // Uses a controller instead of launch() so the test can pause the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SolleDor.getSolleDorInstance(context()).addListener(recorder);
        settle();
        Location location = new Location("gps");
        // Every event that carries a location reports time 7, which marks those entries in events.
        location.setTime(7);
        // Wraps the server's array back into the {"geoActivities": [...]} form that
        // parseActivities reads, and takes the first activity.
        GeoActivity activity = GeoActivity.parseActivities("{\"geoActivities\":" + serverActivities() + "}").get(0);
        // Each broadcast carries all four extras, so whichever action a receiver handles, the
        // extra it reads is present.
        String[] actions = {SolleDor.ACTION_NEW_LOCATION, SolleDor.ACTION_LAST_SENT_LOCATION, SolleDor.ACTION_LAST_REJECTED_LOCATION,
                SolleDor.ACTION_LAST_WAKEUP, SolleDor.ACTION_LAST_SENSOR_ACT, SolleDor.ACTION_DB_RECORDS_CHANGE, SolleDor.ACTION_GEO_ACT_UPDATE};
        for (String action : actions) {
            context().sendBroadcast(new Intent(action).putExtra("location", location).putExtra("records", 3)
                    .putExtra("geoActivity", activity).putExtra("detectedActivity", new DetectedActivity(DetectedActivity.ON_BICYCLE, 70)));
        }
        idle();
        // The events arrive in broadcast order. The ON_BICYCLE extra shows as "sensor 1"; its
        // confidence of 70 is not recorded.
        assertEquals("[new 7, sent 7, rejected 7, wakeup, sensor 1, db 3, activity PATH]", events.toString());
        // The first row of the first day page must show the bike pin after the ON_BICYCLE
        // broadcast.
        LinearLayout rows = net.solledor.collection.fragments.OneDayFragmentTest.page(controller.get(), 0).getView().findViewById(R.id.llGeoActivites);
        ImageView latest = rows.getChildAt(0).findViewById(R.id.imgPin);
        assertEquals(R.drawable.bike, shadowOf(latest.getDrawable()).getCreatedFromResId());

        // After pause, a wake-up broadcast adds no event, so the count stays at the seven from
        // before.
        controller.pause();
        context().sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));
        idle();
        assertEquals(7, events.size());
    }

    @Test
    public void gpsOffNoticeOpensNotificationActivity() throws Exception {
        launch();
        // Turns GPS off and sends the providers-changed broadcast that the library listens for.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        context().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification uses the launcher icon. Sending its content intent starts
        // NotificationActivity.
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(R.mipmap.ic_launcher, notice.getSmallIcon().getResId());
        notice.contentIntent.send();
        assertEquals(NotificationActivity.class.getName(),
                shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jobServiceContinuesTheChain() throws Exception {
        SolleDor.getSolleDorInstance(context()).start();
        JobScheduler jobs = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A start schedules two jobs.
        assertEquals(2, jobs.getAllPendingJobs().size());
        // Takes the alarm that start() set, so the peek further down sees only an alarm set by the
        // job.
        shadowOf(alarms()).getNextScheduledAlarm();
        PersistableBundle extras = new PersistableBundle();
        // The "source" extra reaches the job's log line, which is checked below as "Job
        // DEADLINE:".
        extras.putString("source", "DEADLINE");
        Robolectric.buildService(GPSJobService.class).create().get().onStartJob(
                new JobParameters(null, "", 4, extras, null, null, 0, false, false, false, null, null, null));
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);
        // The log file sits in external storage, which is why phone() grants
        // WRITE_EXTERNAL_STORAGE.
        File log = new File(Environment.getExternalStorageDirectory(), "solledor_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Job DEADLINE:"));
    }

    /**
     * Stores now plus previousTickFromNow as the next-alarm preference, or 0 when it is 0, then
     * asks Scheduler to set the alarm. It returns the scheduled delay in ms, made negative when
     * setNextAlarm returns false. For example, -10000 means false with the alarm 10 s away.
     */
    private static long alarmIn(long previousTickFromNow) {
        long now = SystemClock.elapsedRealtime();
        prefs().edit().putLong(Scheduler.PREFS_NEXT_ALARM_ERW, previousTickFromNow == 0 ? 0 : now + previousTickFromNow).commit();
        boolean set = Scheduler.setNextAlarm(context());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        return (set ? 1 : -1) * (alarm.triggerAtTime - now);
    }

    @Test
    public void samsungApi21To22Thresholds() {
        // Starts the instance and takes its alarm, so each alarmIn call reads only the alarm it
        // caused.
        SolleDor.getSolleDorInstance(context()).start();
        shadowOf(alarms()).getNextScheduledAlarm();
        ShadowBuild.setManufacturer("samsung");
        // Forces API level 22 through reflection. The finally block sets it back to 35 so the
        // static field is not left at 22 after this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // With no previous tick, the alarm is set 15 s ahead and the call returns true.
            assertEquals(15000, alarmIn(0));
            // A tick 10 s away is kept as it is, and setNextAlarm returns false.
            assertEquals(-10000, alarmIn(10000));
            // A tick 20 s away gives false with the alarm at 15 s.
            assertEquals(-15000, alarmIn(20000));
            // A tick 2,000,000 ms away is replaced by one 30 s ahead, the default interval, and
            // the call returns true.
            assertEquals(30000, alarmIn(2000000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void settingsAndHelpers() {
        // With nothing stored, the interval defaults to 30,000 ms.
        assertEquals(30000, SolleDor.getInterval(context()));
        // Seeds the next-alarm preference with 5 so the assertion below can show that setInterval
        // resets it to 0.
        prefs().edit().putLong(Scheduler.PREFS_NEXT_ALARM_ERW, 5).commit();
        SolleDor.setInterval(60000, context());
        assertEquals(60000, SolleDor.getInterval(context()));
        assertEquals(0, prefs().getLong(Scheduler.PREFS_NEXT_ALARM_ERW, -1));
        // Registers a resolver for the location settings action. isIntentAvailable is then true
        // for it and false for an action nothing handles.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), new ResolveInfo());
        assertTrue(SolleDor.isIntentAvailable(context(), Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertFalse(SolleDor.isIntentAvailable(context(), "net.solledor.NOTHING"));
        final List<String> received = new ArrayList<>();
        // The receiver passes its text to the callback, and that text includes "ssid=home" from
        // the intent extra.
        new WifiBroadcastReceiver(received::add).onReceive(context(), new Intent().putExtra("ssid", "home"));
        assertTrue(received.get(0).contains("ssid=home"));
    }

    @Test
    public void databaseRoundTripSkipsTimeZero() {
        DatabaseHandler db = new DatabaseHandler(context());
        // A WALKING fix carrying one accelerometer record, whose axes are 1, 2, 3 and magnet 4, 5,
        // 6.
        GeoRecord record = fix(5000, 46.05, 14.5, DetectedActivity.WALKING);
        record.addAccelerometerRec(new AccelerometerRecord(new float[]{1, 2, 3}, new float[]{4, 5, 6}));
        db.addGeoRecord(record);
        // A row with time 0 is stored but not returned by getGeoLocRecords, so only one record
        // comes back.
        db.addGeoRecord(fix(0, 1, 1, -1));
        List<GeoRecord> back = db.getGeoLocRecords(10, true);
        assertEquals(1, back.size());
        assertEquals(46.05, back.get(0).getLocation().getLatitude(), 0);
        // Axis values come back as comma-terminated text: the x axis is "1.0," and the magnet's z
        // is "6.0,".
        assertEquals("1.0,", back.get(0).getAccelerometer_x());
        assertEquals("6.0,", back.get(0).getMagnetic_z());
        assertEquals(90, back.get(0).getAllActivities().get(2).getConfidence());
    }

    @Test
    public void oldDatabasesAreUpgradedAndTheirRowsSent() throws Exception {
        // columns[0] is the base table. columns[1] adds start time and text axes and is appended
        // only for version 3.
        String[] columns = {"time integer PRIMARY KEY AUTOINCREMENT, provider TEXT, speed FLOAT, accuracy FLOAT, bearing FLOAT, "
                + "altitude DOUBLE, longitude DOUBLE, latitude DOUBLE, still INT8, onFoot INT8, walking INT8, running INT8, "
                + "onBicycle INT8, inVehicle INT8, tiliting INT8, unknown INT8, wifi INT8", ", startTime integer, x TEXT, y TEXT, z TEXT"};
        // For versions 1 to 3, rebuilds the database file with that version's schema and one row
        // at 1000 × version ms, then opens it through DatabaseHandler. The row must survive the
        // upgrade with its time.
        for (int version = 1; version <= 3; version++) {
            File file = context().getDatabasePath("geoLocationDB");
            file.getParentFile().mkdirs();
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE geoLocation(" + columns[0] + (version == 3 ? columns[1] : "") + ")");
            old.execSQL("INSERT INTO geoLocation (time, provider, speed, accuracy, bearing, altitude, longitude, latitude, still"
                    + (version == 3 ? ", startTime, x, y, z) VALUES (?, 'gps', 0, 5, 0, 0, 14.5, 46.05, 80, ?, '1.0,', '2.0,', '3.0,')"
                    : ") VALUES (?, 'gps', 0, 5, 0, 0, 14.5, 46.05, 80)"), version == 3 ? new Object[]{1000L * version, 1000L * version}
                    : new Object[]{1000L * version});
            // Sets the SQLite user version, which tells the handler which upgrade path to run.
            old.setVersion(version);
            old.close();
            // Clears the static DataHandler instance between rounds, so no instance from the
            // previous round is reused.
            setStatic(DataHandler.class, "instance", null);
            List<GeoRecord> kept = new DatabaseHandler(context()).getGeoLocRecords(5, true);
            assertEquals(1, kept.size());
            assertEquals(1000L * version, kept.get(0).getLocation().getTime());
        }
        boolean logged = false;
        // The upgrade message is logged under the SolleDorAPI class name tag, and the 2-to-3 step
        // must appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(net.solledor.geolib.http.SolleDorAPI.class.getName())) {
            logged |= item.msg.equals("Upgrading database from version 2 to version 3.");
        }
        assertTrue(logged);
        // With tokens set, pushing a new fix sends the queue. It empties, and the earliest server
        // activity starts at 3000 ms, the row left from the version 3 round.
        SolleDor.setToken(TOKEN, context());
        SolleDor.setProjectToken("CollectionApp", context());
        DataHandler.getInstance(context()).pushLocation(fix(900000, 46.05, 14.5, -1));
        settle();
        assertEquals(0, DataHandler.getInstance(context()).getDataSize());
        assertEquals(3000, serverActivities().getJSONObject(0).getLong("start_time"));
    }
}
