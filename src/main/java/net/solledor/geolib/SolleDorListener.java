/*
 * Callbacks that SolleDor's broadcast receiver calls on each registered listener, one method per
 * broadcast action, passing the location, detected activity, record count or GeoActivity carried
 * by that broadcast.
 */
package net.solledor.geolib;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import net.solledor.geolib.types.GeoActivity;

public interface SolleDorListener {

    void onEditStaypPoint();

    void onNewStayPoint();

    void onLocalLocationDetected(Location location);

    void onWakeUp();

    void onSensorAct(DetectedActivity detectedActivity);

    void onDBChangeDetected(int records);

    void onLastRejectedLocation(Location location);

    void onLastSentLocation(Location location);

    void onGeoActivityUpdate(GeoActivity geoActivity);


}
