package net.solledor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.solledor.collection.R;
import net.solledor.collection.activities.GdprComplienceActivity;
import net.solledor.collection.activities.MainActivity;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.gps.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, not a test: does the host's part of a phone, with Robolectric as the host, against the
 * server at base_server_url. The phone has the device id "start-device" and the permissions
 * granted. Runs the launcher screen, taps "agree" and shows the main screen that opens; fires the
 * tracking alarm that this sets and gives the service a GPS fix, which goes to the server; prints
 * the screen's texts and saves a screenshot to target/start.png. Run by the README's start
 * command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application phone = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(phone.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity consent = Robolectric.setupActivity(GdprComplienceActivity.class);
        consent.findViewById(R.id.iagree).performClick();
        Intent next = shadowOf(consent).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The phone's part of tracking: the alarm goes off and GPS gives a fix here and now.
        AlarmManager alarms = (AlarmManager) phone.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(LocationService.class, shadowOf(phone).getNextStartedService()).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        here.setLatitude(46.0700);
        here.setLongitude(14.4600);
        shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Fix of " + here.getTime() + " recorded; fixes still queued on the phone: "
                + SolleDor.getSolleDorInstance(phone).getOfflinceRecordsNumber());

        View screen = main.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
