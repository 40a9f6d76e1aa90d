/*
 * Fetches the geo activities between two dates in the background and hands the resulting list to a
 * GeoActivityReceiver on the main thread; any failure in the request or in reading the response
 * object leaves the list null.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoActivity;

public class GetGeoActivitiesTask extends AsyncTask<Calendar,String , ArrayList<GeoActivity>>  {
	private static String TAG="GetGeoActivitiesTask";

	String token, projectToken;
	Context context;
	SolleDor.GeoActivityReceiver receiver;

	public GetGeoActivitiesTask(Context context, SolleDor.GeoActivityReceiver receiver, String token, String projectToken){
		this.token=token;
		this.projectToken=projectToken;
		this.context=context;
		this.receiver=receiver;
	}



	@Override
	protected ArrayList<GeoActivity> doInBackground(Calendar... params) {
		// Needs at least two Calendar arguments, start then end; fewer throws an
		// ArrayIndexOutOfBoundsException outside the try.
		Calendar startDate=params[0];
		Calendar endDate=params[1];
		ArrayList<GeoActivity> geoActivities=null;
		try {
			// The response object is cast unchecked to a list of GeoActivity.
			geoActivities = (ArrayList<GeoActivity>) SolleDorAPI.getAPI(context, token, projectToken).getActivities(startDate, endDate).getResponseObj();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return geoActivities;
	}

	@Override
	protected void onPostExecute(ArrayList<GeoActivity> result) {
		super.onPostExecute(result);
		receiver.receiveGeoActivities(result);
	}
}
