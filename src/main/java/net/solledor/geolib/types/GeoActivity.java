/*
 * Models one user activity record, either a path or a stay point, with its time span, coordinates
 * and place naming data from several sources. parseActivities builds records from a JSON response
 * and skips entries it cannot read. The time helpers clip a record to one calendar day for
 * display, and getName with getOsmName picks a display label by a fixed priority. Records also
 * travel as Parcelables, where writeToParcel and the Parcel constructor must keep the same field
 * order. They carry every field that parsing fills.
 */
package net.solledor.geolib.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representing an activity carried by the user.
 * An individual activity record can either be a {@link Type#PATH}
 * or {@link Type#STAYPOINT}.
 *
 */
public class GeoActivity implements Parcelable {

    private static String TAG = GeoActivity.class.getSimpleName();

    public static enum Type {
        PATH,
        STAYPOINT;
        /**
         * Matching ignores case, so "P" or "p" yields PATH and every other code yields STAYPOINT;
         * a null code throws NullPointerException.
         */
        public static Type parseEnum(String code) {
            if(code.toUpperCase().equals("P"))
                return PATH;
            return STAYPOINT;
        }
    }

    private enum Status {
        CURRENT,
        DETECTED,
        COMPLETE;

        /**
         * Cached once because values() builds a fresh array on every call.
         */
        private static final Status[] vals = values();

        /**
         * The code is the constant's ordinal, so 0 is CURRENT, 1 DETECTED and 2 COMPLETE; any
         * other value throws ArrayIndexOutOfBoundsException.
         */
        public static Status parseEnum(int code) {
            return vals[code];
        }
    }

    private static final String JSON_KEY_ACTIVITIES = "geoActivities";
    private static final String JSON_KEY_ACTIVITY_ID = "activity_id";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_START_TIME = "start_time";
    private static final String JSON_KEY_END_TIME = "end_time";
    private static final String JSON_KEY_LOCATION_ID = "location_id";
    private static final String JSON_KEY_STATUS = "status";

    private static final String JSON_KEY_FSQ_ID = "fsq_id";

    private static final String JSON_KEY_FS_NAME = "fsq_name";
    private static final String JSON_KEY_FS_CATEGORY = "fs_category";
    private static final String JSON_KEY_PERSONALIZED_LOCATION = "personalized_location";
    private static final String JSON_KEY_CUSTOM_NAME = "custom_name";
    /**
     * The plain name key feeds osm_name, the first part of the address that getOsmName builds.
     */
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_OSM_HOUSE_NUMBER = "house_number";
    private static final String JSON_KEY_OSM_ROAD = "road";
    private static final String JSON_KEY_OSM_NEIGHBOURHOOD = "neighbourhood";
    private static final String JSON_KEY_OSM_CITY = "city";


    static final String JSON_KEY_SENSOR_ACTIVITY = "sensor_activity_all";


    /**
     * Taken from the JSON activity_id, or a negative placeholder unique within one parsed batch
     * when that key is absent.
     */
    private int id;
    private Type type;
    private Calendar start;
    private Calendar end;
    private Location location;
    /**
     * -1 when the JSON entry has no location_id.
     */
    private int locationId;
    private Status status;
    /**
     * Stays null when the entry's sensor data could not be parsed.
     */
    private GeoRecord.SolleDorSensorActivity sensorActivity;
    private String fsq_id;
    private String fs_name;
    private String fs_category;
    private String custom_name;
    private String personalized_location_name;
    private String osm_name;
    private String osm_house_number;
    private String osm_road;
    private String osm_neighbourhood;
    private String osm_city;

    public GeoActivity() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two timestamps become new
     * Calendars in the device's default time zone.
     */
    protected GeoActivity(Parcel in) {
        id = in.readInt();
        location = in.readParcelable(Location.class.getClassLoader());
        locationId = in.readInt();
        osm_name = in.readString();
        fs_name = in.readString();
        fs_category = in.readString();
        personalized_location_name = in.readString();
        custom_name = in.readString();
        start = Calendar.getInstance();
        start.setTimeInMillis(in.readLong());
        end = Calendar.getInstance();
        end.setTimeInMillis(in.readLong());
        type = (Type) in.readSerializable();
        status = (Status) in.readSerializable();
        sensorActivity = (GeoRecord.SolleDorSensorActivity) in.readSerializable();
        fsq_id = in.readString();
        osm_house_number = in.readString();
        osm_road = in.readString();
        osm_neighbourhood = in.readString();
        osm_city = in.readString();
    }

    public String getFsq_id() {
        return fsq_id;
    }

    public void setFsq_id(String fsq_id) {
        this.fsq_id = fsq_id;
    }

    /**
     * Needs end to be set, which only parsing or unparcelling does; the no-argument constructor
     * leaves it null.
     */
    public long getEndTimestamp() {
        return end.getTime().getTime();
    }

    public int getLocationId() {
        return locationId;
    }

    public int getActivityId() {
        return id;
    }

    /**
     * Moves the calendar to midnight of its own date by clearing the time fields, keeping date and
     * time zone.
     */
    private void setStartOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Moves the calendar to the last millisecond of its date, 23:59:59.999, so a day window
     * includes its final moment.
     */
    private void setEndOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Returns the drawable day timestamp string - @//00:00 if start time of daily activity is on/before given day.
     * Else, returns the activity record's start time in the day.
     * @param activityDay current day which activity is showing in.
     * @return the drawable day timestamp string
     */
    public String getStartTimeInDayStr(Calendar activityDay) {
        // Works on a copy so the caller's Calendar is left unchanged; the copy uses the default
        // time zone, so midnight here is local midnight.
        Calendar queryDayStartTime = Calendar.getInstance();
        queryDayStartTime.setTimeInMillis(activityDay.getTimeInMillis());
        setStartOfDay(queryDayStartTime);

        // Uses the default locale's time style, so the text depends on device settings.
        DateFormat formatter = DateFormat.getTimeInstance();
        // A start strictly after midnight is shown as is; a start at or before midnight means the
        // activity began on an earlier day, so midnight is shown instead.
        if(this.start.getTimeInMillis() > queryDayStartTime.getTimeInMillis()) {
            return formatter.format(this.start.getTime());
        } else {
            return formatter.format(queryDayStartTime.getTime());
        }
    }

    /**
     * Returns the drawable day timestamp string - @//23:59 if end time of daily activity is after given day.
     * Else, returns the activity record's end time in the day.
     * @param activityDay current day which activity is showing in.
     * @return the drawable day timestamp string
     */
    public String getEndTimeInDayStr(Calendar activityDay) {
        Calendar queryDayEndTime = Calendar.getInstance();
        queryDayEndTime.setTimeInMillis(activityDay.getTimeInMillis());
        setEndOfDay(queryDayEndTime);

        DateFormat formatter = DateFormat.getTimeInstance();
        // An end past 23:59:59.999 means the activity runs into a later day, so the day's last
        // moment is shown instead of the real end.
        if(this.end.getTimeInMillis() > queryDayEndTime.getTimeInMillis()) {
            return formatter.format(queryDayEndTime.getTime());
        } else {
            return formatter.format(this.end.getTime());
        }
    }

    public Status getStatus(){
        return this.status;
    }

    /**
     * Returns full activity record's duration (in milliseconds).
     * @return full activity record's duration
     */
    public long getDuration() {
        // Plain difference of the two timestamps, ignoring day boundaries.
        return this.end.getTimeInMillis() - this.start.getTimeInMillis();
    }

    /**
     * Returns activity record's duration (in milliseconds) in the given day.
     * @param activityDay target day to query
     * @return activity record's duration in the given day
     */
    public long getDurationInDay(Calendar activityDay) {
        Calendar queryDayStartTime = Calendar.getInstance();
        queryDayStartTime.setTimeInMillis(activityDay.getTimeInMillis());
        setStartOfDay(queryDayStartTime);

        Calendar queryDayEndTime = Calendar.getInstance();
        queryDayEndTime.setTimeInMillis(activityDay.getTimeInMillis());
        setEndOfDay(queryDayEndTime);

        // Clips the day window to the activity by taking the later of midnight and start, then the
        // earlier of day end and end. For example, an activity from 22:00 to 02:00 the next day,
        // queried for the first day, gives 22:00 to 23:59:59.999, which is 7,199,999 ms.
        if(queryDayStartTime.getTimeInMillis() < this.start.getTimeInMillis()) {
            queryDayStartTime.setTimeInMillis(this.start.getTimeInMillis());
        }

        if(queryDayEndTime.getTimeInMillis() > this.end.getTimeInMillis()) {
            queryDayEndTime.setTimeInMillis(this.end.getTimeInMillis());
        }

        return queryDayEndTime.getTimeInMillis() - queryDayStartTime.getTimeInMillis();
    }

    /**
     * @return returns {@link Type} of the activity record
     */
    public Type getType() {
        return type;
    }

    /**
     * @return returns sensor activities list during its given interval (time based)
     */
    public GeoRecord.SolleDorSensorActivity getSensorActivity() {
        return sensorActivity;
    }

    public String getFs_category() {
        return fs_category;
    }

    public String getFs_name() {
        return fs_name;
    }

    public String getPersonalizedName() {
        return personalized_location_name;
    }

    /**
     * Joins the OSM parts as "name, road house, neighbourhood, city", skipping null, empty or
     * literal "null" parts, then drops the final separator (", ", or the space after a road with no
     * house number). For example, name "Cafe", road "Main", house "5" and city "Town" build
     * "Cafe, Main 5, Town, ", and the method returns "Cafe, Main 5, Town". It returns null when no
     * part contributes.
     */
    public String getOsmName() {
        String fName = "";
        if (osm_name != null && ! (osm_name.length() == 0) && ! osm_name.equals("null")) {
            fName += (osm_name + ", ");
        }
        if (osm_road != null && !(osm_road.length() == 0) && !osm_road.equals("null")) {
            fName += (osm_road + " ");
        }
        if (osm_house_number != null && ! (osm_house_number.length() == 0) && ! osm_house_number.equals("null")) {
            fName += (osm_house_number  + ", ");
        }
        if (osm_neighbourhood != null && ! (osm_neighbourhood.length() == 0) && ! osm_neighbourhood.equals("null")) {
            fName += (osm_neighbourhood + ", ");
        }
        if (osm_city != null && ! (osm_city.length() == 0) && ! osm_city.equals("null")) {
            fName += (osm_city + ", ");
        }

        if (fName.length() > 2) {
            return fName.substring(0, fName.length() - (fName.endsWith(", ") ? 2 : 1));
        }

        return null;
    }

    /**
     * Return a display name string for geoAct location.
     * Name is decided using the following order (from top to bottom):
     * + Personalized/Default user's activity given name.
     * + OSM address location name
     * + Custom name
     * + Foursquare fsq_name
     * For the first two, the custom name or else the Foursquare name is appended in parentheses.
     * @return the display name for activity record's location
     */
    public String getName() {
        // A source counts only when non-null and non-empty; parseActivities has already turned the
        // text "null" into null for personalized_location_name, custom_name and fs_name.
        if (personalized_location_name != null && ! personalized_location_name.isEmpty() && ! personalized_location_name.equals("")) { // default / personalized name
            if (custom_name != null && ! custom_name.isEmpty() && ! custom_name.equals("")) {
                return personalized_location_name + " ("+ custom_name +")";
            } else if (fs_name != null && ! fs_name.isEmpty() && ! fs_name.equals("")) {
                return personalized_location_name + " ("+ fs_name +")";
            } else {
                return personalized_location_name;
            }
        } else if (getOsmName() != null && ! getOsmName().isEmpty() && ! getOsmName().equals("")) { // osm address
            if (custom_name != null && ! custom_name.isEmpty() && ! custom_name.equals("")) {
                return getOsmName() + " ("+ custom_name +")";
            } else if (fs_name != null && ! fs_name.isEmpty() && ! fs_name.equals("")) {
                return getOsmName() + " ("+ fs_name +")";
            } else {
                return getOsmName();
            }
        } else {
            if (custom_name != null && ! custom_name.isEmpty() && ! custom_name.equals("")) {
                return custom_name;
            } else if (fs_name != null && ! fs_name.isEmpty() && ! fs_name.equals("")) {
                return fs_name;
            } else {
                // With no name source at all, a stay point still gets the label "Unknown" while a
                // path gets an empty string.
                if (this.type == Type.STAYPOINT) {
                    return "Unknown";
                } else {
                    return "";
                }
            }
        }
    }


    /**
     * Expects a top-level object holding a "geoActivities" array; a missing or non-array value
     * gives an empty list, while text that is not a JSON object throws JSONException. Each entry
     * that fails with a JSONException is logged and skipped, so the list can be shorter than the
     * array.
     */
    public static ArrayList<GeoActivity> parseActivities(String json) throws JSONException {
        ArrayList<GeoActivity> activities = new ArrayList<>();

        JSONObject object = new JSONObject(json);
        JSONArray actArray = object.optJSONArray(JSON_KEY_ACTIVITIES);
        if(actArray == null) return activities;


        for(int i = 0, length = actArray.length() ; i < length; ++i){
            // in case we have some parsing error, simply ignore that activity and move onto the next one
            try {
                JSONObject jObj = actArray.getJSONObject(i);
                GeoActivity geoActivity = new GeoActivity();
                // type, latitude, longitude, start_time, end_time and status are read with get
                // methods, so a missing one throws and drops this entry; all other keys are
                // optional.
                geoActivity.type = GeoActivity.Type.parseEnum(jObj.getString(JSON_KEY_TYPE));
                // Without an activity_id the id becomes i - length, a negative number unique
                // within this batch. With three entries, index 0 gets -3 and index 2 gets -1.
                geoActivity.id = jObj.optInt(JSON_KEY_ACTIVITY_ID, -1 * length + i);
                // The provider text only labels the Location object; only latitude and longitude
                // are filled in.
                geoActivity.location = new Location("unknown");
                geoActivity.location.setLatitude(jObj.getDouble(JSON_KEY_LATITUDE));
                geoActivity.location.setLongitude(jObj.getDouble(JSON_KEY_LONGITUDE));
                geoActivity.start = Calendar.getInstance();
                geoActivity.start.setTimeInMillis(jObj.getLong(JSON_KEY_START_TIME));
                geoActivity.end = Calendar.getInstance();
                geoActivity.end.setTimeInMillis(jObj.getLong(JSON_KEY_END_TIME));
                geoActivity.locationId = jObj.optInt(JSON_KEY_LOCATION_ID, -1);
                geoActivity.status = GeoActivity.Status.parseEnum(jObj.getInt(JSON_KEY_STATUS));
                // optString returns an empty string for a missing key, so these fields are never
                // null at this point.
                geoActivity.fsq_id = jObj.optString(JSON_KEY_FSQ_ID);
                geoActivity.fs_name = jObj.optString(JSON_KEY_FS_NAME);
                geoActivity.fs_category = jObj.optString(JSON_KEY_FS_CATEGORY);
                geoActivity.personalized_location_name = jObj.optString(JSON_KEY_PERSONALIZED_LOCATION);
                geoActivity.osm_name = jObj.optString(JSON_KEY_NAME);
                geoActivity.osm_house_number = jObj.optString(JSON_KEY_OSM_HOUSE_NUMBER);
                geoActivity.osm_road = jObj.optString(JSON_KEY_OSM_ROAD);
                geoActivity.osm_neighbourhood = jObj.optString(JSON_KEY_OSM_NEIGHBOURHOOD);
                geoActivity.osm_city = jObj.optString(JSON_KEY_OSM_CITY);
                // Any failure here, not only a JSON error, leaves sensorActivity null and keeps
                // the activity.
                try {
                    geoActivity.sensorActivity = GeoRecord.SolleDorSensorActivity.valueOfJson(jObj);
                } catch (Exception ignored) {
                }
                geoActivity.custom_name = jObj.optString(JSON_KEY_CUSTOM_NAME);

                // check name
                if ("null".equals(geoActivity.personalized_location_name)) {
                    geoActivity.personalized_location_name = null;
                }

                if ("null".equals(geoActivity.fs_category)) {
                    geoActivity.fs_category = null;
                }

                if ("null".equals(geoActivity.fs_name)) {
                    geoActivity.fs_name = null;
                }

                if ("null".equals(geoActivity.custom_name)) {
                    geoActivity.custom_name = null;
                }

                activities.add(geoActivity);
                Log.d(TAG, "Succ. parse geoAct with ID:" + geoActivity.getActivityId());
            } catch (JSONException e) {
                // Only JSONException is caught, so any other exception from an entry leaves the
                // whole parse.
                Log.e(TAG, "Error parsing one of the activities");
            }
        }

        return activities;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Rebuilds a record through the Parcel constructor.
     */
    public static final Creator<GeoActivity> CREATOR = new Creator<GeoActivity>() {
        @Override
        public GeoActivity createFromParcel(Parcel in) {
            return new GeoActivity(in);
        }

        @Override
        public GeoActivity[] newArray(int size) {
            return new GeoActivity[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field; a new
        // field has to go at the same position in both.
        dest.writeInt(this.id);
        dest.writeParcelable(this.location, flags);
        dest.writeInt(this.locationId);
        dest.writeString(this.osm_name);
        dest.writeString(this.fs_name);
        dest.writeString(this.fs_category);
        dest.writeString(this.personalized_location_name);
        dest.writeString(this.custom_name);
        dest.writeLong(this.start.getTimeInMillis());
        dest.writeLong(this.end.getTimeInMillis());
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.status);
        dest.writeSerializable(this.sensorActivity);
        dest.writeString(this.fsq_id);
        dest.writeString(this.osm_house_number);
        dest.writeString(this.osm_road);
        dest.writeString(this.osm_neighbourhood);
        dest.writeString(this.osm_city);
    }
}
