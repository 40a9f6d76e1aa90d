/*
 * Checks the library's parsers and value types without a server: how GeoActivity, GeoPrediction,
 * GetLocName and LocationSuggestion replies are read, how an activity's display name is chosen,
 * how times are clipped to one day, the Parcel round trip, GeoRecord to JSON conversion and the
 * mapping of sensor activities. Helpers one() and at() build a single stay point from extra JSON
 * fields and build calendar times.
 */
package net.solledor.geolib.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.accelerometer.AccelerometerRecord;
import net.solledor.geolib.http.SolleDorServerResponsePrediction;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    /**
     * Builds one stay point ("S") with location, times and status. The extra fields are appended
     * after these, and a repeated key such as start_time replaces the default.
     */
    private static GeoActivity one(String fields) throws JSONException {
        return GeoActivity.parseActivities("{\"geoActivities\":[{\"type\":\"S\",\"latitude\":1,\"longitude\":2,"
                + "\"start_time\":0,\"end_time\":1,\"status\":2" + fields + "}]}").get(0);
    }

    private static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first leaves seconds and milliseconds at zero, so the durations below are
        // exact.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, day, hour, minute);
        return calendar;
    }

    @Test
    public void repliesParseSkippingBadEntries() throws Exception {
        // The first entry has no latitude or longitude and is skipped. The second is kept and,
        // lacking activity_id, reports -1.
        ArrayList<GeoActivity> activities = GeoActivity.parseActivities("{\"geoActivities\":["
                + "{\"type\":\"P\",\"start_time\":0,\"end_time\":1,\"status\":0},"
                + "{\"type\":\"P\",\"latitude\":1,\"longitude\":2,\"start_time\":0,\"end_time\":1,\"status\":0}]}");
        assertEquals(1, activities.size());
        assertEquals(-1, activities.get(0).getActivityId());
        // A reply without the expected array gives an empty list from each parser.
        assertEquals(0, GeoActivity.parseActivities("{}").size());
        assertEquals(0, GeoPrediction.parsePrediction("{}").size());
        assertEquals(0, LocationSuggestion.parseSuggestions("{}").size());

        // With custom_name empty, the prediction's name falls back to fsq_name.
        GeoPrediction prediction = GeoPrediction.parsePrediction("{\"prediction\":[{\"jumpTo\":4,\"probability\":0.5,"
                + "\"timeToJump\":60,\"custom_name\":\"\",\"fsq_name\":\"Cafe\"}]}").get(0);
        assertEquals("Cafe", prediction.getName());
        // Both JSON null and the text "null" become "".
        GetLocName name = GetLocName.parseLocName("{\"fsq_name\":null,\"personalized_location\":\"null\"}", 4);
        assertEquals("", name.getFs_name());
        assertEquals("", name.getPersonalied_location());
        LocationSuggestion suggestion = LocationSuggestion.parseSuggestions("{\"message\":[{\"providerId\":\"p\","
                + "\"name\":\"Park\",\"categories\":[{\"name\":\"Green\"}]}]}").get(0);
        assertEquals("Green", suggestion.getCategory());
        // A stay point whose name fields are all "null" is named "Unknown".
        assertEquals("Unknown", one(",\"personalized_location\":\"null\",\"fsq_name\":\"null\",\"custom_name\":\"null\"").getName());
    }

    @Test
    public void singlePredictionReplyGoesToThePredictionParser() throws Exception {
        // A lone object with jumpTo, read as a GeoPrediction reply, must throw JSONException.
        try {
            new SolleDorServerResponsePrediction<GeoPrediction>("{\"jumpTo\":1}") {}.getResponseObj();
            fail();
        } catch (JSONException expected) {
            // A GeoPrediction reply is read by parsePrediction, not left unparsed as null.
        }
    }

    @Test
    public void durationAndTimesAreClippedToTheDay() throws Exception {
        // The stay runs from 22:00 on day 1 to 02:00 on day 2.
        GeoActivity night = one(",\"start_time\":" + at(1, 22, 0).getTimeInMillis() + ",\"end_time\":" + at(2, 2, 0).getTimeInMillis());
        // On day 1 the stay is clipped at 23:59:59.999, giving 2 h minus 1 ms. On day 2 it runs
        // from midnight, giving exactly 2 h.
        assertEquals(2 * 3600000 - 1, night.getDurationInDay(at(1, 12, 0)));
        assertEquals(2 * 3600000, night.getDurationInDay(at(2, 12, 0)));
        java.text.DateFormat format = java.text.DateFormat.getTimeInstance();
        assertEquals(format.format(at(1, 22, 0).getTime()), night.getStartTimeInDayStr(at(1, 12, 0)));
        // On day 2 the start shows as midnight. On day 1 the end shows as 23:59:59.
        assertEquals(format.format(at(2, 0, 0).getTime()), night.getStartTimeInDayStr(at(2, 12, 0)));
        assertEquals(format.format(at(2, 2, 0).getTime()), night.getEndTimeInDayStr(at(2, 12, 0)));
        Calendar dayEnd = at(1, 23, 59);
        dayEnd.set(Calendar.SECOND, 59);
        assertEquals(format.format(dayEnd.getTime()), night.getEndTimeInDayStr(at(1, 12, 0)));
    }

    @Test
    public void nameIsChosenInOrder() throws Exception {
        // Name order: personalized name with custom name in brackets, then personalized name with
        // fsq name, then address parts, road alone, custom name, fsq name.
        assertEquals("Home (Mine)", one(",\"personalized_location\":\"Home\",\"custom_name\":\"Mine\",\"fsq_name\":\"Cafe\"").getName());
        assertEquals("Home (Cafe)", one(",\"personalized_location\":\"Home\",\"fsq_name\":\"Cafe\"").getName());
        // The address form joins name, road with house number, and city by commas, with the fsq
        // name in brackets.
        assertEquals("Cafe, Main 5, Town (Bar)", one(",\"name\":\"Cafe\",\"road\":\"Main\",\"house_number\":\"5\",\"city\":\"Town\",\"fsq_name\":\"Bar\"").getName());
        assertEquals("Main (Bar)", one(",\"road\":\"Main\",\"fsq_name\":\"Bar\"").getName());
        assertEquals("Mine", one(",\"custom_name\":\"Mine\",\"fsq_name\":\"Cafe\"").getName());
        assertEquals("Cafe", one(",\"fsq_name\":\"Cafe\"").getName());
        // A path ("P") with no name fields gets "", not "Unknown".
        assertEquals("", GeoActivity.parseActivities("{\"geoActivities\":[{\"type\":\"P\",\"latitude\":1,\"longitude\":2,"
                + "\"start_time\":0,\"end_time\":1,\"status\":2}]}").get(0).getName());
        // getFs_name returns fsq_name even when custom_name is set.
        assertEquals("Cafe", one(",\"fsq_name\":\"Cafe\",\"custom_name\":\"Mine\"").getFs_name());
    }

    @Test
    public void parcelCarriesEveryParsedField() throws Exception {
        // Empty personalized, custom and name fields make the name come from the address,
        // neighbourhood included.
        GeoActivity activity = one(",\"activity_id\":7,\"location_id\":3,\"fsq_id\":\"f\",\"fsq_name\":\"Cafe\",\"fs_category\":\"Food\","
                + "\"personalized_location\":\"\",\"custom_name\":\"\",\"name\":\"\",\"road\":\"Main\",\"house_number\":\"5\","
                + "\"neighbourhood\":\"Old\",\"city\":\"Town\",\"sensor_activity_all\":{\"WALKING\":60}");
        Parcel parcel = Parcel.obtain();
        activity.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading it back.
        parcel.setDataPosition(0);
        GeoActivity copy = GeoActivity.CREATOR.createFromParcel(parcel);
        assertEquals(GeoActivity.Type.STAYPOINT, copy.getType());
        assertEquals(activity.getStatus(), copy.getStatus());
        assertEquals(GeoRecord.SolleDorSensorActivity.WALKING, copy.getSensorActivity());
        assertEquals("f", copy.getFsq_id());
        // The copy rebuilds the same name, which shows road, house number, neighbourhood, city and
        // fsq name all cross the parcel.
        assertEquals("Main 5, Old, Town (Cafe)", copy.getName());
        assertEquals(7, copy.getActivityId());
        assertEquals(3, copy.getLocationId());
    }

    /**
     * Builds a GeoRecord whose location has only a time set.
     */
    private static GeoRecord record(long time) {
        Location location = new Location("gps");
        location.setTime(time);
        return new GeoRecord(location);
    }

    @Test
    public void recordsTurnIntoJsonWithAndWithoutSensorData() throws Exception {
        GeoRecord plain = record(5);
        GeoRecord sensed = record(6);
        // Play Services type 3 is STILL at 70, and type 0 is IN_VEHICLE at confidence 0.
        sensed.setDetectedActivities(new com.google.android.gms.location.ActivityRecognitionResult(
                java.util.Arrays.asList(new com.google.android.gms.location.DetectedActivity(3, 70),
                        new com.google.android.gms.location.DetectedActivity(0, 0)), 6, 6));
        ArrayList<AccelerometerRecord> batch = new ArrayList<>();
        batch.add(new AccelerometerRecord(new float[]{1, 2, 3}, new float[]{4, 5, 6}));
        batch.add(new AccelerometerRecord(new float[]{7, 8, 9}, new float[]{10, 11, 12}));
        sensed.addAccelerometerData(batch);
        // Holds axis data as the comma-terminated text used by old database rows, and has no
        // magnet values.
        GeoRecord oldRow = record(7);
        oldRow.setDetectedActivities(new com.google.android.gms.location.ActivityRecognitionResult(
                java.util.Arrays.asList(new com.google.android.gms.location.DetectedActivity(3, 70)), 7, 7));
        oldRow.setAccelerometer_x("1.0,");
        oldRow.setAccelerometer_y("2.0,");
        oldRow.setAccelerometer_z("3.0,");
        ArrayList<GeoRecord> records = new ArrayList<>(java.util.Arrays.asList(plain, sensed, oldRow));

        org.json.JSONArray locations = new JSONObject(GeoRecord.convertToJson(records)).getJSONArray("locations");
        // A record with no sensor data still gets an empty "accelerometer" object.
        assertEquals("{}", locations.getJSONObject(0).getJSONObject("accelerometer").toString());
        JSONObject sensors = locations.getJSONObject(1).getJSONObject("accelerometer");
        // The second sample's y (8) and magnet z (12) land at index 1 of their arrays.
        assertEquals(8.0, sensors.getJSONArray("y").getDouble(1), 0);
        assertEquals(12.0, sensors.getJSONObject("magnet").getJSONArray("z").getDouble(1), 0);
        // Converting leaves the record's accelerometer list in place, with both samples.
        assertEquals(2, sensed.getAccelerometerData().size());
        // The zero-confidence IN_VEHICLE entry is left out, so only STILL at 70 remains.
        assertEquals("{\"STILL\":70}", locations.getJSONObject(1).getJSONObject("activities").toString());
        JSONObject withoutMagnet = locations.getJSONObject(2).getJSONObject("accelerometer");
        // The text "1.0," gives a one-value x array, and no "magnet" key is written.
        assertEquals(1, withoutMagnet.getJSONArray("x").length());
        assertTrue(!withoutMagnet.has("magnet"));
    }

    @Test
    public void sensorActivityFromJsonAndAndroid() throws Exception {
        // Without sensor_activity_all, the result is UNKNOWN.
        assertEquals(GeoRecord.SolleDorSensorActivity.UNKNOWN, GeoRecord.SolleDorSensorActivity.valueOfJson(new JSONObject()));
        // A tie at 50 between lowercase "walking" and IN_CAR, plus a non-numeric STILL, resolves
        // to IN_CAR.
        JSONObject tie = new JSONObject("{\"sensor_activity_all\":{\"walking\":50,\"IN_CAR\":50,\"STILL\":\"x\"}}");
        assertEquals(GeoRecord.SolleDorSensorActivity.IN_CAR, GeoRecord.SolleDorSensorActivity.valueOfJson(tie));
        // An Android type with no mapping gives null, while -1 maps to ON_BOAT.
        assertNull(GeoRecord.SolleDorSensorActivity.valueOfAndroid(42));
        assertEquals(GeoRecord.SolleDorSensorActivity.ON_BOAT, GeoRecord.SolleDorSensorActivity.valueOfAndroid(-1));
    }
}
