/*
 * Tests pump work by hand: settle alternates running queued background tasks with idling the main
 * looper, and the other helpers build fixes, reach the API with the test token and edit static
 * fields and preferences.
 */
package net.solledor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoRecord;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.SolleDorServer;

/**
 * Gives each test a fresh process: the library's singletons are dropped, AsyncTasks queue their
 * background part until settle() runs it, and the SolleDor server stand-in runs on a free port.
 */
public abstract class AppTestBase {
    /**
     * Also written as the device's ANDROID_ID, so the app derives the same token that the API
     * helper uses.
     */
    protected static final String TOKEN = "device-1";
    /**
     * Filled by the AsyncTask executor override; tests may also run entries one at a time, oldest
     * first.
     */
    protected final List<Runnable> tasks = new ArrayList<>();
    protected HttpServer server;

    @Before
    public void freshProcess() throws Exception {
        // Singletons are cleared by reflection so no instance built for a previous test is reused;
        // the field names must match exactly.
        setStatic(SolleDor.class, "solleDorInstance", null);
        setStatic(DataHandler.class, "instance", null);
        setStatic(SolleDorAPI.class, "apiInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Port 0 lets the system pick a free port, which PREF_DEV_SERVER then hands to the app.
        server = SolleDorServer.start(0);
        prefs().edit().putString("PREF_DEV_SERVER", "localhost:" + server.getAddress().getPort()).commit();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, TOKEN);
    }

    @After
    public void stopServer() {
        // Frees the port after each test, since every setup starts a new server.
        server.stop(0);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the queued background work and what it posts to the main thread, until none is left. */
    protected void settle() {
        // The do-while idles the looper at least once; the outer loop repeats because callbacks
        // run on the main thread may queue new tasks.
        do {
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
            idle();
        } while (!tasks.isEmpty());
    }

    /** A fix at the given time and place, with the given Android activity type at 90%, or none. */
    protected static GeoRecord fix(long time, double lat, double lng, int activityType) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lng);
        GeoRecord record = new GeoRecord(location);
        // Any negative type, such as -1, leaves the record without recognition data.
        if (activityType >= 0) {
            record.setDetectedActivities(new ActivityRecognitionResult(
                    Collections.singletonList(new DetectedActivity(activityType, 90)), time, time));
        }
        return record;
    }

    protected static SolleDorAPI api() {
        return SolleDorAPI.getAPI(context(), TOKEN, "CollectionApp");
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
