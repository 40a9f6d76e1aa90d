package net.solledor;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.http.SolleDorAPI;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Gives each test a fresh process: the library's singletons are dropped, and AsyncTasks run their
 * background part on the calling thread, their result on the next idle().
 */
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        setStatic(SolleDor.class, "solleDorInstance", null);
        setStatic(DataHandler.class, "instance", null);
        setStatic(SolleDorAPI.class, "apiInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
