/*
 * Shared constants for the library: the activity detection interval, time-unit durations, the
 * SQLite database name, version, table and column names, and a map from activity-type codes to the
 * column that stores each activity's confidence. DatabaseHandler imports these statically to build
 * its schema and rows.
 */
package net.solledor.geolib.Constants;

import com.google.android.gms.location.DetectedActivity;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    //--------------      General
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 3000;
    private static final int SECOND = 1000;
    private static final int MINUTE = 60*SECOND;
    private static final int HOUR = 60*MINUTE;
    /**
     * DAY is 86,400,000 ms and still fits in an int.
     */
    private static final int DAY = 24*HOUR;
    /**
     * The 30L literal makes this a long multiplication, because 30 × 86,400,000 = 2,592,000,000 is
     * larger than the int maximum of 2,147,483,647.
     */
    public static final long MONTH = 30L*DAY;

    //-------------------- DB
    public static final String DATABASE_NAME = "geoLocationDB";
    public static final String TABLE_GEO_LOCATIONS = "geoLocation";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
     * raise needs a matching case there.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * These strings are the column names stored in existing databases, so changing a value without
     * an onUpgrade step breaks reads and writes on upgraded devices.
     */
    public static final String COL_LOCATIONS = "locations";
    public static final String COL_PROVIDER = "provider";
    public static final String COL_SPEED = "speed";
    public static final String COL_ACCURACY = "accuracy";
    public static final String COL_BEARING = "bearing";
    public static final String COL_ALTITUDE = "altitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_TIME = "time";

    public static final String COL_STILL = "still";
    public static final String COL_ON_FOOT = "onFoot";
    public static final String COL_WALKING = "walking";
    public static final String COL_RUNNING = "running";
    public static final String COL_ON_BICYCLE = "onBicycle";
    public static final String COL_IN_VEHICLE = "inVehicle";
    public static final String COL_TILTING = "tiliting";
    public static final String COL_UNKNOWN = "unknown";
    public static final String COL_WIFI = "wifi";

    public static final String COL_ACCELEROMETER_START_TIME = "startTime";
    public static final String COL_ACCELEROMETER_X = "x";
    public static final String COL_ACCELEROMETER_Y = "y";
    public static final String COL_ACCELEROMETER_Z = "z";
    public static final String COL_MAGNET_X = "magnetX";
    public static final String COL_MAGNET_Y = "magnetY";
    public static final String COL_MAGNET_Z = "magnetZ";

    //-------------------------   Sensors
    public static final Map<Integer,String> sensorDbMap = new HashMap<>();
    /**
     * Filled once when the class loads; an activity type missing from the map has no column and is
     * only logged by addGeoRecord.
     */
    static
    {
        sensorDbMap.put(DetectedActivity.STILL,COL_STILL);
        sensorDbMap.put(DetectedActivity.ON_FOOT,COL_ON_FOOT);
        sensorDbMap.put(DetectedActivity.WALKING,COL_WALKING);
        sensorDbMap.put(DetectedActivity.RUNNING,COL_RUNNING);
        sensorDbMap.put(DetectedActivity.ON_BICYCLE,COL_ON_BICYCLE);
        sensorDbMap.put(DetectedActivity.IN_VEHICLE,COL_IN_VEHICLE);
        sensorDbMap.put(DetectedActivity.TILTING,COL_TILTING);
        sensorDbMap.put(DetectedActivity.UNKNOWN,COL_UNKNOWN);
    }

}
