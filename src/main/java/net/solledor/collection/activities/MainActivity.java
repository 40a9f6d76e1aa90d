/*
 * Hosts a 62-page swipeable list of days, with today on the last page, and registers itself as the
 * SolleDor library's listener. onCreate builds the pager and jumps to today, then makes sure a
 * user token exists under PREF_TOKEN, falling back to the device's ANDROID_ID. It then configures
 * SolleDor with that token and starts it only if GdprComplienceActivity's key holds 1; otherwise
 * it shows a toast. The lifecycle methods register receivers on resume, unregister them on pause
 * and remove the listener on destroy, each guarded against a null instance. Of the callbacks, only
 * onSensorAct acts, passing the detected activity to today's page.
 */
package net.solledor.collection.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.location.DetectedActivity;

import net.solledor.collection.R;
import net.solledor.collection.fragments.OneDayFragment;
import net.solledor.collection.preference.SharedPrefUtils;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.SolleDorListener;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

public class MainActivity extends Activity implements SolleDorListener {
    private static String TAG = "MainActivity";
    private ViewPager mPager;
    private SolleDor solledor;

    ScreenSlidePagerAdapter mPagerAdapter;
    String solleDorToken;
    OneDayFragment todaysFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_main);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Index 61 maps to dayOffset 61-61 = 0 in getItem, so the pager opens on today.
        mPager.setCurrentItem(mPagerAdapter.getCount() - 1, true);


        solleDorToken = SharedPrefUtils.getString(getApplicationContext(), "PREF_TOKEN");
        // The ANDROID_ID is persisted so that later launches reuse the same token instead of
        // reading it again.
        if (solleDorToken == null || solleDorToken.isEmpty()) {
            solleDorToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPrefUtils.setString(this, "PREF_TOKEN", solleDorToken);
            Log.i(TAG, "user token set");
        }


        // fab
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                // open preferences
                Intent in = new Intent(MainActivity.this, PrefsActivity.class);
                startActivity(in);
			}
		});


        /**
         *  SOLLEDOR
         */
        try {

            solledor =  SolleDor.getSolleDorInstance(this);
            solledor.setToken(solleDorToken);
            solledor.setProjectToken("CollectionApp");

            SharedPreferences appSharedPrefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The default here is 0, so a missing key counts as no consent; the else-if branch is
            // exactly the complement of this test.
            if  (appSharedPrefs.getInt(GdprComplienceActivity.gdpr_settings,0) ==1) {
                solledor.start();
            }  else if (appSharedPrefs.getInt(GdprComplienceActivity.gdpr_settings,0) !=1) {
                CharSequence text = "Please accept GDPR terms";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                toast.show();
            }
            // Runs whether or not start() was called, so the notification and listener are set up
            // even without consent.
            solledor.setNotificationGpsOff(true, R.mipmap.ic_launcher, NotificationActivity.class);
            solledor.addListener(this);

        } catch (Exception e) {
            // Any failure while setting up the library is only logged, leaving solledor possibly
            // null, which the lifecycle methods check.
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }




    @Override
    public void onGeoActivityUpdate(GeoActivity geoActivity) { }

    @Override
    public void onLocalLocationDetected(Location location) {
        Log.d(TAG, "onLocalLocDetected");
    }

    @Override
    public void onDBChangeDetected(int records) {
        Log.d(TAG, "onDBChangeDetected");

    }

    @Override
    public void onLastSentLocation(Location location) {
        Log.d(TAG, "onLastSentLocation");
    }

    @Override
    public void onSensorAct(DetectedActivity detectedActivity) {
        Log.d(TAG, "onSensorAct");
        // Turns the Google Play services activity type code into the library's own enum.
        GeoRecord.SolleDorSensorActivity act = GeoRecord.SolleDorSensorActivity.valueOfAndroid(detectedActivity.getType());

        // todaysFragment stays null until the pager first builds the offset-0 page, and events
        // that arrive before then are dropped.
        if (todaysFragment != null) {
            todaysFragment.setCurrentActivity(act);
        }
    }

    @Override
    public void onWakeUp() {
        Log.d(TAG, "onWakeUp");
    }

    @Override
    public void onLastRejectedLocation(Location location) {
        Log.d(TAG, "onLastRejectedLocation");
    }

    @Override
    public void onNewStayPoint() {
        Log.d(TAG, "onNewStayPoint");

    }

    @Override
    public void onEditStaypPoint() {
        Log.d(TAG, "onEditStaypPoint");
    }


    /**
     *  LIFE CYCLE
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceivers in onPause, so the receivers are active only while this
        // activity is in the foreground.
        if (solledor != null)
            solledor.registerReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Pause","Pause");
        if (solledor != null)
            solledor.unregisterReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (solledor != null)
            solledor.removeListener(this);
    }



    /**
     * VIEW PAGER ADAPTER
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Position p maps to day offset COUNT-1-p, so position 0 is the oldest day (offset 61) and
         * position 61 is today.
         */
        private int COUNT = 62;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "item number: " + position);
            // Example: position 60 gives 62-1-60 = 1, one day before today.
            int dayOffset = COUNT - 1 - position;
            OneDayFragment fragment = new OneDayFragment();
            // pass the day offset to the fragment
            Bundle args = new Bundle(2);
            args.putInt(OneDayFragment.ARG_DAY_OFFSET, dayOffset);
            fragment.setArguments(args);

            // todaysFragment
            if (dayOffset == 0) {
                // Kept so onSensorAct can update today's page; if the pager builds this page
                // again, the field points to the newer instance.
                todaysFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }




}
