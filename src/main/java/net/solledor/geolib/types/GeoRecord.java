/*
 * Bundles one location fix with the motion sensor samples and activity recognition result taken
 * around it, and turns lists of such bundles into JSON. Each accelerometer sample is kept twice:
 * as an object in a list and as comma-terminated text in six per-axis buffers. convertToJson reads
 * only the text buffers, splitting them back into float arrays. Activity types pass through the
 * nested enum, which maps Android activity codes to its own constants so that JSON keys are
 * constant names, and valueOfJson maps such keys back. The location setters create the Location on
 * first use, so a record can be rebuilt field by field in any order.
 */
package net.solledor.geolib.types;

import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.solledor.geolib.accelerometer.AccelerometerRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord implements Serializable {

    /**
     * Each constant carries an Android activity code (or -1 when it has none), its own code, and
     * its name text. Own codes run 0 to 16 in declaration order, and Android codes 0 to 5, 7 and 8
     * each belong to exactly one constant, for example 7 to WALKING.
     */
    public enum SolleDorSensorActivity {
        UNKNOWN(4, 0, "UNKNOWN"),
        TILTING(5, 1, "TILTING"),
        STILL(3, 2, "STILL"),
        ON_FOOT(2, 3, "ON_FOOT"),
        WALKING(7, 4, "WALKING"),
        RUNNING(8, 5, "RUNNING"),
        ON_BICYCLE(1, 6, "ON_BICYCLE"),
        IN_VEHICLE(0, 7, "IN_VEHICLE"),
        ON_MOTORBIKE(-1, 8, "ON_MOTORBIKE"),
        IN_CAR(-1, 9, "IN_CAR"),
        IN_TAXI(-1, 10, "IN_TAXI"),
        IN_BUS(-1, 11, "IN_BUS"),
        ON_TRAIN(-1, 12, "ON_TRAIN"),
        IN_TRUCK(-1, 13, "IN_TRUCK"),
        IN_MOTORHOME(-1, 14, "IN_MOTORHOME"),
        ON_AEROPLANE(-1, 15, "ON_AEROPLANE"),
        ON_BOAT(-1, 16, "ON_BOAT");

        /**
         * Keyed by Android code. The nine constants sharing -1 overwrite each other as the static
         * block runs, so -1 maps to ON_BOAT, the last one declared.
         */
        private static Map<Integer, SolleDorSensorActivity> intAndroidValMap = new HashMap<Integer, SolleDorSensorActivity>();
        private static Map<Integer, SolleDorSensorActivity> intSolleDorValMap = new HashMap<Integer, SolleDorSensorActivity>();
        /**
         * Holds the 17 name texts, and each index equals that constant's own code because both
         * follow declaration order.
         */
        public static ArrayList<String> stringActivityNameSolleDor = new ArrayList<String>();

        static {
            // Fills the lookup tables once at class load. Names are added in declaration order, so
            // stringActivityNameSolleDor follows the constant order.
            for (SolleDorSensorActivity solleDorSensorActivity : SolleDorSensorActivity.values()) {
                intAndroidValMap.put(solleDorSensorActivity.androidActCode, solleDorSensorActivity);
                intSolleDorValMap.put(solleDorSensorActivity.solleDorActCode, solleDorSensorActivity);
                stringActivityNameSolleDor.add(solleDorSensorActivity.name);
            }
        }

        int androidActCode;
        int solleDorActCode;
        String name;

        SolleDorSensorActivity(int androidValue, int solleDorValue, String rawName) {
            this.androidActCode = androidValue;
            this.solleDorActCode = solleDorValue;
            this.name = rawName;
        }

        public String getRawNameActivitySolleDor() {
            return this.name;
        }

        /**
         * Returns null for a code that no constant carries, such as 6 or 99.
         */
        public static SolleDorSensorActivity valueOfAndroid(int androidActCode) {
            return intAndroidValMap.get(androidActCode);
        }

        /**
         * Own codes are 0 to 16, and any other value gives null.
         */
        public static SolleDorSensorActivity valueOfSolleDor(int solleDorActCode) {
            return intSolleDorValMap.get(solleDorActCode);
        }

        /**
         * Picks the constant whose key in the sensor activity object has the highest confidence,
         * so {"walking":40,"still":60} gives STILL. Without that object the result is UNKNOWN.
         */
        public static SolleDorSensorActivity valueOfJson(JSONObject record) {
            JSONObject activtiesObj = record.optJSONObject(GeoActivity.JSON_KEY_SENSOR_ACTIVITY);
            if (activtiesObj == null) {
                return SolleDorSensorActivity.UNKNOWN;
            } else {
                double maxConf = 0;
                SolleDorSensorActivity maxConfAct = SolleDorSensorActivity.UNKNOWN;
                Iterator<String> it = activtiesObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // A non-numeric value counts as 0.0. Because the test is >= and maxConf starts
                    // at 0, such a key still replaces UNKNOWN, and on equal confidences the key
                    // iterated later wins.
                    double conf = activtiesObj.optDouble(key, 0.0);
                    if (conf >= maxConf) {
                        // Keys are upper-cased and matched to constant names, which is the form
                        // convertToJson writes. A key that names no constant makes valueOf throw
                        // IllegalArgumentException.
                        maxConfAct = SolleDorSensorActivity.valueOf(key.toUpperCase());
                        maxConf = conf;
                    }
                }
                return maxConfAct;
            }
        }
    }

    /**
     * Null until a constructor or one of the location setters supplies it, and convertToJson needs
     * it non-null on every record.
     */
    private Location location;
    /**
     * Holds the same samples as the text buffers below, in arrival order, but the string setters
     * change only the buffers and not this list.
     */
    private ArrayList<AccelerometerRecord> accelerometerDataAL = new ArrayList<AccelerometerRecord>();
    private ActivityRecognitionResult activityResult = null;
    /**
     * Each buffer holds one value per sample followed by a comma, so two samples with x 1.5 and
     * -0.2 give "1.5,-0.2,".
     */
    private StringBuffer accelerometer_x = new StringBuffer();
    private StringBuffer accelerometer_y = new StringBuffer();
    private StringBuffer accelerometer_z = new StringBuffer();

    private StringBuffer magnetic_x = new StringBuffer();
    private StringBuffer magnetic_y = new StringBuffer();
    private StringBuffer magnetic_z = new StringBuffer();


    public void setLocation(Location location) {
        this.location = location;
    }

    public GeoRecord() {

    }

    public GeoRecord(Location location) {
        this();
        this.location = location;
    }

    /**
     * Adds each sample as addAccelerometerRec does; a null argument adds nothing.
     */
    public void addAccelerometerData(ArrayList<AccelerometerRecord> data) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                AccelerometerRecord rec = data.get(i);
                addAccelerometerRec(rec);
            }
        }
    }

    /**
     * The record and its magnet reading must be non-null. All six buffers gain one entry per call,
     * which keeps their counts equal for the index-aligned split in convertToJson.
     */
    public void addAccelerometerRec(AccelerometerRecord rec) {
        this.accelerometer_x.append(rec.getX() + ",");
        this.accelerometer_y.append(rec.getY() + ",");
        this.accelerometer_z.append(rec.getZ() + ",");
        this.magnetic_x.append(rec.getMagnet().getX() + ",");
        this.magnetic_y.append(rec.getMagnet().getY() + ",");
        this.magnetic_z.append(rec.getMagnet().getZ() + ",");
        this.accelerometerDataAL.add(rec);
    }

    public void setDetectedActivities(ActivityRecognitionResult result) {
        this.activityResult = result;
    }

    /**
     * Both activity getters return null until setDetectedActivities has stored a non-null result.
     */
    public List<DetectedActivity> getAllActivities() {
        if (activityResult != null) {
            return this.activityResult.getProbableActivities();
        } else {
            return null;
        }
    }

    public DetectedActivity getMostProbableActivity() {
        if (activityResult != null) {
            return this.activityResult.getMostProbableActivity();
        } else {
            return null;
        }
    }

    public String getAccelerometer_x() {
        return accelerometer_x.toString();
    }

    public String getAccelerometer_y() {
        return accelerometer_y.toString();
    }

    public String getAccelerometer_z() {
        return accelerometer_z.toString();
    }

    public String getMagnetic_x() {
        return magnetic_x.toString();
    }

    public String getMagnetic_y() {
        return magnetic_y.toString();
    }

    public String getMagnetic_z() {
        return magnetic_z.toString();
    }

    /**
     * Replaces the whole buffer with the given text, which must keep the comma-separated form for
     * convertToJson to parse it. Later addAccelerometerRec calls append to this text.
     */
    public void setAccelerometer_x(String accelerometer_x) {
        this.accelerometer_x = new StringBuffer(accelerometer_x);
    }

    public void setAccelerometer_y(String accelerometer_y) {
        this.accelerometer_y = new StringBuffer(accelerometer_y);
    }

    public void setAccelerometer_z(String accelerometer_z) {
        this.accelerometer_z = new StringBuffer(accelerometer_z);
    }

    public void setMagnetic_x(String magnetic_x) {
        this.magnetic_x = new StringBuffer(magnetic_x);
    }

    public void setMagnetic_y(String magnetic_y) {
        this.magnetic_y = new StringBuffer(magnetic_y);
    }

    public void setMagnetic_z(String magnetic_z) {
        this.magnetic_z = new StringBuffer(magnetic_z);
    }

    /**
     * Precondition: setDetectedActivities must have stored a non-null result, otherwise
     * getMostProbableActivity is called on null and throws NullPointerException.
     */
    public boolean isUserInVehicle() {
        return this.activityResult.getMostProbableActivity().getType() == DetectedActivity.IN_VEHICLE;
    }

    /**
     * Produces {"locations":[...]} with one object per record in list order. Each object holds the
     * fix fields, an "activities" object mapping names to confidences, and an "accelerometer"
     * object. Every record must have a location, and an empty list yields an empty array.
     */
    public static String convertToJson(ArrayList<GeoRecord> geoRecords) throws JSONException {
        JSONArray locations = new JSONArray();
        JSONObject accelerometerDataJO;
        JSONObject mainJO = new JSONObject();
        JSONObject jObj;
        for (GeoRecord record : geoRecords) {
            jObj = new JSONObject();
            jObj.put("latitude", record.getLocation().getLatitude());
            jObj.put("longitude", record.getLocation().getLongitude());
            jObj.put("time", record.getLocation().getTime());
            jObj.put("bearing", record.getLocation().getBearing());
            jObj.put("altitude", record.getLocation().getAltitude());
            jObj.put("accuracy", record.getLocation().getAccuracy());
            jObj.put("speed", record.getLocation().getSpeed());
            jObj.put("provider", record.getLocation().getProvider());
            accelerometerDataJO = new JSONObject();
            final JSONObject activities = new JSONObject();
            // The sensor text is read only in this branch, so a record without an activity result
            // gets an empty accelerometer object as well as empty activities.
            if (record.getAllActivities() != null) {
                List<DetectedActivity> allActivities = record.getAllActivities();
                for (DetectedActivity act : allActivities) {
                    int confidence = act.getConfidence();
                    // Zero confidences are dropped. Each key is the constant name found by Android
                    // code, so type 0 with confidence 80 adds "IN_VEHICLE":80. Every reported type
                    // must be a mapped code, since an unmapped one gives null here.
                    if (confidence > 0) {
                        activities.put(SolleDorSensorActivity.valueOfAndroid(act.getType()).toString(), confidence);
                    }
                }
                String xAccData = record.getAccelerometer_x();
                String yAccData = record.getAccelerometer_y();
                String zAccData = record.getAccelerometer_z();
                String xMagData = record.getMagnetic_x();
                String yMagData = record.getMagnetic_y();
                String zMagData = record.getMagnetic_z();
                // An empty x string skips both sensors, and empty magnetic text leaves out the
                // magnet object.
                if (xAccData != null && xAccData.length() > 0 && yAccData != null && zAccData != null) {
                    // split drops the trailing empty piece, so "1.5,-0.2," yields two entries. y
                    // and z are indexed by the x count, so they must hold at least as many entries
                    // as x.
                    String[] xAccList = xAccData.split(",");
                    String[] yAccList = yAccData.split(",");
                    String[] zAccList = zAccData.split(",");
                    ArrayList<Float> accXList = new ArrayList<>();
                    ArrayList<Float> accYList = new ArrayList<>();
                    ArrayList<Float> accZList = new ArrayList<>();
                    for (int i = 0; i < xAccList.length; i++) {
                        accXList.add(Float.valueOf(xAccList[i]));
                        accYList.add(Float.valueOf(yAccList[i]));
                        accZList.add(Float.valueOf(zAccList[i]));
                    }
                    // Acceleration arrays are written only when the fix has a non-zero time. The
                    // magnet object below is written either way when there is magnetic data.
                    if (record.getLocation().getTime() != 0) {
                        accelerometerDataJO.put("start_time", record.getLocation().getTime());
                        accelerometerDataJO.put("x", new JSONArray(accXList));
                        accelerometerDataJO.put("y", new JSONArray(accYList));
                        accelerometerDataJO.put("z", new JSONArray(accZList));
                    }
                    if (xMagData != null && xMagData.length() > 0) {
                        // The same index alignment applies: the y and z magnetic texts must have
                        // at least as many entries as x, and each piece must parse as a float or
                        // Float.valueOf throws NumberFormatException.
                        String[] xMagList = xMagData.split(",");
                        String[] yMagList = yMagData.split(",");
                        String[] zMagList = zMagData.split(",");
                        ArrayList<Float> magXList = new ArrayList<>();
                        ArrayList<Float> magYList = new ArrayList<>();
                        ArrayList<Float> magZList = new ArrayList<>();
                        for (int i = 0; i < xMagList.length; i++) {
                            magXList.add(Float.valueOf(xMagList[i]));
                            magYList.add(Float.valueOf(yMagList[i]));
                            magZList.add(Float.valueOf(zMagList[i]));
                        }
                        final JSONObject magnetic = new JSONObject();
                        magnetic.put("x", new JSONArray(magXList));
                        magnetic.put("y", new JSONArray(magYList));
                        magnetic.put("z", new JSONArray(magZList));
                        accelerometerDataJO.put("magnet", magnetic);
                    }
                }
            }
            jObj.put("accelerometer", accelerometerDataJO);
            jObj.put("activities", activities);
            locations.put(jObj);
        }
        mainJO.put("locations", locations);
        return mainJO.toString();
    }

    /**
     * Returns the record's own list, not a copy, so changes made through it show in the record.
     * Such changes do not update the text buffers.
     */
    public ArrayList<AccelerometerRecord> getAccelerometerData() {
        return this.accelerometerDataAL;
    }

    /**
     * Each location setter except setProvider creates a Location with provider "unknown" when none
     * exists yet and then sets its field, so a stored record can be rebuilt in any field order.
     */
    public void setAccuracy(float accuracy) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setAccuracy(accuracy);
    }

    public void setAltitude(double altitude) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setAltitude(altitude);
    }

    public void setBearing(float bearing) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setBearing(bearing);
    }

    public void setLatitude(double latitude) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setLatitude(latitude);
    }

    public void setLongitude(double longitude) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setLongitude(longitude);
    }

    /**
     * When no Location exists, the given provider becomes the new fix's provider. Otherwise it
     * replaces the "unknown" or earlier value.
     */
    public void setProvider(String provider) {
        if (location == null) {
            location = new Location(provider);
        } else {
            this.location.setProvider(provider);
        }
    }

    public void setSpeed(float speed) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setSpeed(speed);
    }

    public void setTime(long time) {
        if (location == null) {
            location = new Location("unknown");
        }
        this.location.setTime(time);
    }

    public Location getLocation() {
        return this.location;
    }
}
