/*
 * Shows only the notification layout; MainActivity passes this class to SolleDor for its GPS-off
 * notification.
 */
package net.solledor.collection.activities;

import android.app.Activity;
import android.os.Bundle;

import net.solledor.collection.R;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
    }
}
