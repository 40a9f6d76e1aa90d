/*
 * Listens for location-provider changes and, when the library's GPS-off notification setting is on
 * and the GPS provider is disabled, posts a notification asking the user to turn GPS on. Tapping
 * the notification opens the activity class that SolleDor supplies. The notification also uses
 * SolleDor's icon, and a single fixed id keeps only one such notice on screen.
 */
package net.solledor.geolib.gps.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import net.solledor.geolib.SolleDor;

public class GpsCheckOff extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the SolleDor setting and a PROVIDERS_CHANGED action are required; any other
        // broadcast is ignored.
        if(SolleDor.getNotificationGpsOff() && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
            LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if( ! enabled) {
                Intent notIntent = new Intent(context, SolleDor.getCls());
                // The current time in milliseconds, cast to int, is the request code, so each
                // notification gets its own PendingIntent instead of matching an earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notIntent, 0);
                Notification noti = null;
                // Notification.Builder.build needs API 16, so on older versions noti stays null
                // and nothing is posted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    noti = new Notification.Builder(context)
                            .setContentTitle("Please, turn on GPS")
                            .setContentText("SolleDor")
                            .setSmallIcon(SolleDor.getIcon())
                            .setContentIntent(pendingIntent)
                            .build();
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (noti != null) {
                    // FLAG_AUTO_CANCEL dismisses the notification once the user taps it.
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    // The fixed id 0 makes a later notification replace the earlier one rather
                    // than stack beside it.
                    notificationManager.notify(0, noti);
                }
            }
        }
    }
}
