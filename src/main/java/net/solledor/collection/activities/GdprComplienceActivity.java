/*
 * Shows a consent screen once, records the user's answer under a fixed preference key, and then
 * always hands off to MainActivity. On launch it reads that key from the default shared
 * preferences. A value of -1 (key absent) means no answer yet, so each of the two buttons gets a
 * listener: one stores 1 and the other 0 through SharedPrefUtils, and both open MainActivity. Any
 * stored value skips straight to MainActivity, which starts location collection only when the key
 * holds 1.
 */
package net.solledor.collection.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import net.solledor.collection.R;
import net.solledor.collection.preference.SharedPrefUtils;

public class GdprComplienceActivity extends Activity {

    /**
     * Preference key shared with MainActivity, which treats only the value 1 as consent.
     */
    public static final  String gdpr_settings       = "com.solledor.app.GDPR";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_complience);
        SharedPreferences appSharedPrefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Using -1 as the default marks "no answer stored", so a stored 0 (declined) also counts
        // as answered and is not asked again.
        if  (appSharedPrefs.getInt(gdpr_settings,-1) ==-1) {
            Button agreebutton = (Button) findViewById(R.id.iagree);
            agreebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                    // finish() only schedules the close, so this write still runs within the same
                    // click.
                    SharedPrefUtils.setInt(getApplication(), gdpr_settings,1);
                }
            });
            Button notagreebutton = (Button) findViewById(R.id.notagree);
            notagreebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                    SharedPrefUtils.setInt(getApplication(), gdpr_settings,0);
                }
            });
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
