/*
 * Drives the day pages of the main screen against the stub server. fillTwoDays pushes a fixed plan
 * of fixes spanning yesterday and this morning through the API, launch opens the screen and
 * settles its background work, and page, row, text and icon locate what a test checks. The tests
 * cover rows clipped to a day, row heights, empty and error messages, the permission prompt,
 * predictions and names, and the dialogs that change a path's mode or a place's name.
 */
package net.solledor.collection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.solledor.AppTestBase;
import net.solledor.collection.R;
import net.solledor.collection.activities.MainActivity;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OneDayFragmentTest extends AppTestBase {
    /**
     * Coordinates are latitude then longitude; ROAD stands for the single fix of each path between
     * two stays.
     */
    static final double[] HOME = {46.0500, 14.5000}, WORK = {46.0700, 14.4600}, CAFE = {46.0480, 14.5060},
            GYM = {46.0580, 14.5110}, ROAD = {46.0600, 14.4800};
    /**
     * HOME_ID is the location id that the predictions test names Home.
     */
    static final int HOME_ID = 1, WORK_ID = 2;
    /**
     * Local start of today in milliseconds, set before each test so all times follow the clock's
     * current day.
     */
    long midnight;

    @Before
    public void grant() {
        // Granted here so the permission test can deny a single one afterwards.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        midnight = day.getTimeInMillis();
    }

    private long at(double hoursFromYesterday) {
        // Hours counted from yesterday's midnight: at(6) is yesterday 06:00, at(24) is midnight
        // and at(30) is today 06:00; fractions round to whole milliseconds.
        return midnight - 24 * 3600000L + Math.round(hoursFromYesterday * 3600000);
    }

    /** Two days of fixes: stays take two fixes at one place, paths one fix between them. */
    private void fillTwoDays() throws Exception {
        // Each row is hour, place, activity type or -1. Yesterday runs from home at 06:00 through
        // work and cafe visits to the gym and home at 17:00; that home stay lasts until today
        // 06:00, followed by a drive, work from 07:00 to 09:00 and a walk at 09:12.
        Object[][] plan = {
                {6.0, HOME, -1}, {7.0, HOME, -1}, {7.3, ROAD, DetectedActivity.IN_VEHICLE},
                {8.0, WORK, -1}, {9.0, WORK, -1}, {9.1, ROAD, DetectedActivity.WALKING},
                {28 / 3.0, CAFE, -1}, {10.0, CAFE, -1}, {10.1, ROAD, DetectedActivity.WALKING},
                {31 / 3.0, WORK, -1}, {11.0, WORK, -1}, {11.1, ROAD, DetectedActivity.WALKING},
                {34 / 3.0, CAFE, -1}, {12.0, CAFE, -1}, {12.1, ROAD, DetectedActivity.WALKING},
                {37 / 3.0, WORK, -1}, {13.0, WORK, -1}, {13.1, ROAD, DetectedActivity.IN_VEHICLE},
                {13.5, HOME, -1}, {14.0, HOME, -1}, {14.1, ROAD, DetectedActivity.IN_VEHICLE},
                {14.5, WORK, -1}, {15.0, WORK, -1}, {15.1, ROAD, DetectedActivity.ON_BICYCLE},
                {15.5, GYM, -1}, {16.5, GYM, -1}, {16.6, ROAD, DetectedActivity.WALKING},
                {17.0, HOME, -1}, {30.0, HOME, -1}, {30.3, ROAD, DetectedActivity.IN_VEHICLE},
                {31.0, WORK, -1}, {33.0, WORK, -1}, {33.2, ROAD, DetectedActivity.WALKING}};
        ArrayList<GeoRecord> fixes = new ArrayList<>();
        for (Object[] step : plan) {
            double[] place = (double[]) step[1];
            fixes.add(fix(at((Double) step[0]), place[0], place[1], (Integer) step[2]));
        }
        // All fixes go out in one push, straight through the API rather than through the service.
        api().pushLocations(GeoRecord.convertToJson(fixes));
    }

    private MainActivity launch() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Queued background work and what it posts have run before the pages are read.
        settle();
        return main;
    }

    /**
     * Finds a day page by its offset argument, 0 for today and 1 for yesterday; only fragments the
     * manager holds are searched, and the test fails otherwise.
     */
    public static OneDayFragment page(MainActivity main, int dayOffset) {
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(OneDayFragment.ARG_DAY_OFFSET) == dayOffset) {
                return (OneDayFragment) fragment;
            }
        }
        throw new AssertionError("no page " + dayOffset);
    }

    private static View row(OneDayFragment page, int index) {
        return ((LinearLayout) page.getView().findViewById(R.id.llGeoActivites)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares by the drawable's source resource id, so tests can assert against R.drawable
        // values.
        return shadowOf(((ImageView) row.findViewById(R.id.imgPin)).getDrawable()).getCreatedFromResId();
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static String time(long millis) {
        return DateFormat.getTimeInstance().format(new Date(millis));
    }

    private static AlertDialog tapBar(View row) {
        row.findViewById(R.id.llTypeBar).performClick();
        // Returns the newest dialog, which the tap on the type bar is expected to open.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dayRowsAreClippedToTheDayAndNamed() throws Exception {
        fillTwoDays();
        OneDayFragment today = page(launch(), 0);
        LinearLayout rows = today.getView().findViewById(R.id.llGeoActivites);
        // Four rows, newest first: the 09:12 walk, the 07:00 to 09:00 stay at an unnamed place,
        // the drive with no place name, and the home stay cut to start at midnight.
        assertEquals(4, rows.getChildCount());
        assertEquals(R.drawable.walking, icon(row(today, 0)));
        assertEquals("Unknown", text(row(today, 1), R.id.tvLocationName));
        assertEquals(R.drawable.vehicle, icon(row(today, 2)));
        assertEquals("", text(row(today, 2), R.id.tvLocationName));
        View home = row(today, 3);
        assertEquals(time(midnight), text(home, R.id.tvGeoActStart));
        assertEquals(time(at(30)), text(home, R.id.tvGeoActEnd));

        // Yesterday's newest row is the same home stay from 17:00, cut to end one millisecond
        // before midnight.
        View lastOfYesterday = row(page((MainActivity) today.getActivity(), 1), 0);
        assertEquals(time(at(17)), text(lastOfYesterday, R.id.tvGeoActStart));
        assertEquals(time(midnight - 1), text(lastOfYesterday, R.id.tvGeoActEnd));
    }

    @Test
    public void rowsUnder40dpAreRaisedTo40() throws Exception {
        OneDayFragment today = page(launch(), 0);
        // 90 minutes would be 30 dp, 150 minutes 50 dp.
        JSONObject stay = new JSONObject().put("activity_id", 1).put("type", "S").put("latitude", 46.0).put("longitude", 14.0)
                .put("start_time", midnight + 3600000).put("end_time", midnight + 3600000 + 90 * 60000).put("status", 2);
        // Copies stay through its JSON text, then changes only the id and the times.
        JSONObject longStay = new JSONObject(stay.toString()).put("activity_id", 2).put("start_time", midnight + 6 * 3600000)
                .put("end_time", midnight + 6 * 3600000 + 150 * 60000);
        // Rows come newest first, so row 0 is the 150-minute stay at 06:00 kept at 50 dp and row 1
        // the 90-minute stay at 01:00 raised from 30 to 40.
        today.receiveGeoActivities(GeoActivity.parseActivities("{\"geoActivities\":[" + stay + "," + longStay + "]}"));
        float dp = today.getResources().getDisplayMetrics().density;
        assertEquals((int) (50 * dp), row(today, 0).getLayoutParams().height);
        assertEquals((int) (40 * dp), row(today, 1).getLayoutParams().height);
    }

    @Test
    public void emptyDayAndServerDownShowTheirMessages() {
        OneDayFragment today = page(launch(), 0);
        assertEquals(today.getString(R.string.wrn_no_geo_act), text(today.getView(), R.id.tvProblem));
        assertEquals(View.GONE, today.getView().findViewById(R.id.rlWaitingBar).getVisibility());

        server.stop(0);
        // With the server stopped, resuming reloads the day and the error message replaces the
        // empty-day one.
        today.onResume();
        settle();
        assertEquals(today.getString(R.string.err_retrieving_geo_act), text(today.getView(), R.id.tvProblem));
        assertEquals(View.GONE, today.getView().findViewById(R.id.rlWaitingBar).getVisibility());
    }

    @Test
    public void missingPermissionTextAsksForPermissionsOnTap() {
        // Fine location alone is denied, after the grant in the setup.
        shadowOf((Application) context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch();
        TextView problem = page(main, 0).getView().findViewById(R.id.tvPermissionsProblem);
        assertEquals(View.VISIBLE, problem.getVisibility());
        assertTrue(problem.getText().toString().startsWith("Collection requires access to the location services"));
        problem.performClick();
        // The tap asks for four permissions in one request.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void dayMovedByAMonthIsReloaded() throws Exception {
        OneDayFragment yesterday = page(launch(), 1);
        // The page's private date is moved a month back; after onResume the label must show
        // yesterday again. Noon of yesterday, midnight minus 12 hours, is used because any instant
        // of that day formats alike.
        Field date = OneDayFragment.class.getDeclaredField("date");
        date.setAccessible(true);
        ((Calendar) date.get(yesterday)).add(Calendar.MONTH, -1);
        yesterday.onResume();
        assertEquals(DateFormat.getDateInstance().format(new Date(midnight - 12 * 3600000L)), text(yesterday.getView(), R.id.tvDate));
    }

    @Test
    public void todayShowsUpToThreePredictionsAndLooksUpNames() throws Exception {
        fillTwoDays();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        OneDayFragment today = page(main, 0);
        LinearLayout predictions = today.getView().findViewById(R.id.llGeoPredictions);
        // Runs tasks singly rather than settling, and stops once predictions appear.
        while (predictions.getChildCount() == 0) {
            tasks.remove(0).run();
            idle();
        }
        // The name lookups are queued; the home place gets a name before they run.
        api().setFrequent(new JSONObject().put("location_id", HOME_ID).put("personalized_location", "Home"));
        settle();
        // Three predictions; the third is expected at 50% and 1 h 10 min ahead.
        assertEquals(3, predictions.getChildCount());
        assertEquals("50% ", text(predictions.getChildAt(2), R.id.tvPredictionProcent));
        assertEquals("in 1h 10m ", text(predictions.getChildAt(2), R.id.tvTime));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(text(predictions.getChildAt(i), R.id.tvLocationName));
        }
        assertTrue(names.toString(), names.contains("Home") && names.contains("3") && names.contains("4"));

        CanvasView canvas = today.getView().findViewById(R.id.signature_canvas);
        // Giving yesterday's page an empty list must leave today's canvas at three lines.
        page(main, 1).receiveGeoActivities(new ArrayList<GeoActivity>());
        assertEquals(3, canvas.lines);
    }

    @Test
    public void changingAPathsModeGoesToTheServer() throws Exception {
        fillTwoDays();
        OneDayFragment today = page(launch(), 0);
        AlertDialog modes = tapBar(row(today, 2));
        // The dialog lists modes in the order of stringActivityNameSolleDor, so the index of
        // ON_BICYCLE there is the item to click.
        int bicycle = GeoRecord.SolleDorSensorActivity.stringActivityNameSolleDor.indexOf("ON_BICYCLE");
        shadowOf(modes).clickOnItem(bicycle);
        settle();
        assertEquals(R.drawable.bike, icon(row(today, 2)));
        // Row 2 is the 06:18 drive; the server's second activity between 06:00 and 07:00 today
        // must now carry the bicycle mode.
        assertEquals(GeoRecord.SolleDorSensorActivity.ON_BICYCLE,
                GeoActivity.parseActivities(api().getActivities(calendar(at(30)), calendar(at(31))).getResponseString()).get(1).getSensorActivity());

        JSONObject unsent = new JSONObject().put("type", "P").put("latitude", 46.0).put("longitude", 14.0)
                .put("start_time", midnight).put("end_time", midnight + 60000).put("status", 0);
        // A path with status 0, now the only row, cannot have its mode changed; the tap shows a
        // toast instead.
        today.receiveGeoActivities(GeoActivity.parseActivities("{\"geoActivities\":[" + unsent + "]}"));
        tapBar(row(today, 0));
        assertEquals(today.getString(R.string.cannot_edit_last_path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingAPlaceThenNamingItPrivately() throws Exception {
        fillTwoDays();
        OneDayFragment today = page(launch(), 0);
        // Row 1 is the 07:00 to 09:00 stay; item 1 of its menu fetches candidate places, shown in
        // a second dialog.
        shadowOf(tapBar(row(today, 1))).clickOnItem(1);
        settle();
        AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Technology Park", places.getListView().getAdapter().getItem(0).toString());
        shadowOf(places).clickOnItem(0);
        settle();
        assertEquals("Technology Park", text(row(today, 1), R.id.tvLocationName));

        // Item 0 asks for a private name; the row then shows that name followed by the chosen
        // place in brackets.
        shadowOf(tapBar(row(today, 1))).clickOnItem(0);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Office");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Office (Technology Park)", text(row(today, 1), R.id.tvLocationName));
    }

    @Test
    public void staypointsWithoutPositiveIdsCannotBeEdited() throws Exception {
        OneDayFragment today = page(launch(), 0);
        JSONObject idZero = new JSONObject().put("activity_id", 0).put("type", "S").put("latitude", 46.0).put("longitude", 14.0)
                .put("start_time", midnight).put("end_time", midnight + 600000).put("status", 2).put("location_id", 3);
        JSONObject noPlace = new JSONObject(idZero.toString()).put("activity_id", 5).put("location_id", -1);
        today.receiveGeoActivities(GeoActivity.parseActivities("{\"geoActivities\":[" + idZero + "," + noPlace + "]}"));
        // Clears earlier dialogs so the null check proves this tap opened none.
        ShadowAlertDialog.reset();
        // Both stays share their times; one row refuses right at the tap, while the other opens
        // the menu and refuses only when item 1, picking a place, runs.
        tapBar(row(today, 1));
        assertEquals(today.getString(R.string.cannot_edit_activity), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ShadowToast.reset();
        shadowOf(tapBar(row(today, 0))).clickOnItem(1);
        settle();
        assertEquals(today.getString(R.string.cannot_edit_activity), ShadowToast.getTextOfLatestToast());
    }
}
