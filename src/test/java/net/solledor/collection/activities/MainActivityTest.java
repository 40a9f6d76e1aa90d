/*
 * Checks the main screen on launch: a 62-page day pager opening on today, the device token kept
 * from its first value, tracking and its alarm only after consent 1, the floating button's
 * preferences screen and the notification screen's text. Each test builds fresh activities over
 * the base class's reset state.
 */
package net.solledor.collection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import net.solledor.AppTestBase;
import net.solledor.collection.R;
import net.solledor.geolib.SolleDor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Writes the consent answer as an int under the same key the consent screen uses.
     */
    private static void consent(int answer) {
        prefs().edit().putInt(GdprComplienceActivity.gdpr_settings, answer).commit();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void pagerOf62DaysOpensOnToday() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Runs queued background work before the pager is read.
        settle();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(62, pager.getAdapter().getCount());
        // Item 61, the last of the 62 pages, is the one the pager opens on.
        assertEquals(61, pager.getCurrentItem());
        String today = DateFormat.getDateInstance().format(new Date());
        boolean shown = false;
        // Only pages the pager has attached as children are checked; the test passes if any of
        // them shows today's date.
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown |= today.equals(((TextView) pager.getChildAt(i).findViewById(R.id.tvDate)).getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void deviceTokenIsStoredAndReused() {
        Robolectric.setupActivity(MainActivity.class);
        // The base class set ANDROID_ID to device-1, which becomes the stored token.
        assertEquals("device-1", prefs().getString("PREF_TOKEN", null));
        assertEquals("device-1", SolleDor.getToken(RuntimeEnvironment.getApplication()));
        assertEquals("CollectionApp", SolleDor.getProjectToken(RuntimeEnvironment.getApplication()));

        // A later launch with another ANDROID_ID must keep the first stored token, device-1,
        // rather than take device-2.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("device-1", SolleDor.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void trackingStartsOnlyAfterConsent() {
        // Refused consent: the launch shows the toast, the library is not started and no alarm is
        // scheduled.
        consent(0);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Please accept GDPR terms", ShadowToast.getTextOfLatestToast());
        assertFalse(SolleDor.getSolleDorInstance(RuntimeEnvironment.getApplication()).isStarted());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        consent(1);
        // Clears earlier toasts so the null check below sees only this second launch.
        ShadowToast.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(SolleDor.getSolleDorInstance(RuntimeEnvironment.getApplication()).isStarted());
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);
    }

    @Test
    public void floatingButtonOpensPreferencesWithTheToken() {
        // Set before the first launch so device-3 becomes the token; the preferences screen is
        // then built from the very intent the button started.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-3");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), opened.getComponent().getClassName());
        PreferenceActivity prefsScreen = Robolectric.buildActivity(PrefsActivity.class, opened).setup().get();
        assertEquals("device-3", prefsScreen.getPreferenceScreen().getPreference(0).getSummary().toString());
    }

    @Test
    public void notificationActivityOpens() {
        NotificationActivity notification = Robolectric.setupActivity(NotificationActivity.class);
        ViewGroup content = notification.findViewById(android.R.id.content);
        // The screen's first content child is expected to be the turn-on-GPS text.
        assertEquals(notification.getString(R.string.turn_on_gps), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
