/*
 * Each alarm start runs one capture: the start intent marks the service busy, sensor listeners
 * fill a fresh GeoRecord, a 60-second timeout is posted and GPS updates are requested. The first
 * fix, the timeout or a missing permission all end in finish, which removes the listeners and the
 * callback, releases the wake lock and stops the service. A fix is recorded only when its time is
 * later than the last recorded time kept in the private SolleDor preferences, and the latest
 * recognition result, held statically, is attached to it.
 */
package net.solledor.geolib.gps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;

import net.solledor.geolib.Constants.Constants;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.accelerometer.AccelerometerRecord;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.types.GeoRecord;

/**
 * Started by GpsTrackerAlarmReceiver at each alarm with a wakeful intent: takes one fix with the
 * accelerometer and magnetometer samples gathered meanwhile and hands it to DataHandler. Activity
 * recognition results from Play services come back to it as starts that carry a result.
 */
public class LocationService extends Service implements LocationListener, SensorEventListener {
    private static final String TAG = "LocationService";
    private static final long FIX_TIMEOUT = 60 * 1000;
    private static final String PREFS_LAST_RECORD_TIME = "net.solledor.geolib.LAST_RECORD_TIME";
    /**
     * Static so it outlives each stop of the service; null until the first result arrives, then
     * attached to every recorded fix until a newer result replaces it.
     */
    private static ActivityRecognitionResult lastActivityResult;

    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Handler handler = new Handler();
    /**
     * Non-null while a capture runs: it is both the busy flag and the intent whose wake lock
     * finish releases.
     */
    private Intent wakefulIntent;
    private GeoRecord record;
    /**
     * Starts as zeros, so accelerometer samples that arrive before the first magnetometer event
     * are paired with a zero vector.
     */
    private float[] magnet = new float[3];

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "No fix in time");
            finish();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        try {
            // The pending intent targets this same service, so recognition results return through
            // onStartCommand.
            PendingIntent recognition = PendingIntent.getService(this, 0, new Intent(this, LocationService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.getClient(this).requestActivityUpdates(Constants.DETECTION_INTERVAL_IN_MILLISECONDS, recognition);
        } catch (Exception e) {
            Log.w(TAG, "Activity recognition is not available: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recognition starts return here, before the busy check, so they never touch wakefulIntent
        // or a capture already running.
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivityResult = ActivityRecognitionResult.extractResult(intent);
            Intent sensorAct = new Intent(SolleDor.ACTION_LAST_SENSOR_ACT);
            sensorAct.putExtra("detectedActivity", lastActivityResult.getMostProbableActivity());
            sendBroadcast(sensorAct);
            return START_NOT_STICKY;
        }
        if (wakefulIntent != null) {
            // A fix is already being taken for an earlier alarm.
            GpsTrackerAlarmReceiver.completeWakefulIntent(intent);
            return START_NOT_STICKY;
        }
        wakefulIntent = intent;
        long now = System.currentTimeMillis();
        getSharedPreferences("SolleDor", Context.MODE_PRIVATE).edit().putLong(SolleDor.ACTION_LAST_WAKEUP, now).commit();
        sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));

        record = new GeoRecord();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // Posted before GPS is asked, so the permission failure below still goes through finish,
        // which removes it again.
        handler.postDelayed(timeout, FIX_TIMEOUT);
        try {
            // Zero minimum time and distance: the very first GPS fix ends the capture.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
            finish();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
        Intent newLocation = new Intent(SolleDor.ACTION_NEW_LOCATION);
        newLocation.putExtra("location", location);
        sendBroadcast(newLocation);

        SharedPreferences prefs = getSharedPreferences("SolleDor", Context.MODE_PRIVATE);
        // With a last recorded time of 5000, a fix stamped 5000 or earlier is rejected and one
        // stamped 5001 is accepted; the default 0 accepts any positive timestamp.
        if (location.getTime() <= prefs.getLong(PREFS_LAST_RECORD_TIME, 0)) {
            Intent rejected = new Intent(SolleDor.ACTION_LAST_REJECTED_LOCATION);
            rejected.putExtra("location", location);
            sendBroadcast(rejected);
        } else {
            // Stored before the push, so a repeat of this same fix is rejected from now on.
            prefs.edit().putLong(PREFS_LAST_RECORD_TIME, location.getTime()).commit();
            record.setLocation(location);
            // Null if no recognition result has arrived yet.
            record.setDetectedActivities(lastActivityResult);
            DataHandler.getInstance(getApplicationContext()).pushLocation(record);
            Intent sent = new Intent(SolleDor.ACTION_LAST_SENT_LOCATION);
            sent.putExtra("location", location);
            sendBroadcast(sent);
        }
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnet = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // record is created before the listeners are registered, so it exists for every sample
            // that arrives.
            record.addAccelerometerRec(new AccelerometerRecord(event.values, magnet));
        }
    }

    /**
     * Common end of fix, timeout and permission failure; the null check lets the wake lock be
     * released only once if this runs again.
     */
    private void finish() {
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
        if (wakefulIntent != null) {
            GpsTrackerAlarmReceiver.completeWakefulIntent(wakefulIntent);
            wakefulIntent = null;
        }
        stopSelf();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
