/*
 * Asks the server for location suggestions near a latitude and longitude in the background and
 * gives the list to a GetLocationSuggestions receiver on the main thread; errors are logged and
 * yield null.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.LocationSuggestion;

public class GetLocationSuggestionsTask extends AsyncTask<Double,String , ArrayList<LocationSuggestion>> {
	private static String TAG="GetLocationSuggestionsTask";

	String token, projectToken;
	Context context;
	SolleDor.GetLocationSuggestions receiver;

	public GetLocationSuggestionsTask(Context context, SolleDor.GetLocationSuggestions receiver, String token, String projectToken){
		this.token=token;
		this.projectToken=projectToken;
		this.context=context;
		this.receiver=receiver;
	}

	@Override
	protected ArrayList<LocationSuggestion> doInBackground(Double... params) {
		// Latitude must be the first argument and longitude the second; passing fewer than two
		// throws outside the try.
		Double latitude=params[0];
		Double longitude=params[1];
		ArrayList<LocationSuggestion> locationSuggestions=null;
		
		try {
			// The response object is cast unchecked to the suggestion list.
			locationSuggestions=(ArrayList<LocationSuggestion>) SolleDorAPI.getAPI(context, token, projectToken).getSuggestions(latitude, longitude).getResponseObj();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		
		return locationSuggestions;
	}

	@Override
	protected void onPostExecute(ArrayList<LocationSuggestion> result) {
		super.onPostExecute(result);
		receiver.receiveGetLocationSuggestions(result);
	}
}
