/*
 * Requests geo predictions for a location over a date range in the background and passes the list
 * to a GeoPredictionReceiver on the main thread.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoPrediction;

/**
 * Params must be start Calendar, end Calendar and Integer location id, in that order; a mismatch
 * throws before the try.
 */
public class GetGeoPredictionTask extends AsyncTask<Object,String , ArrayList<GeoPrediction>> {
	
	/**
	 * Session and project tokens used with the context to obtain the SolleDorAPI instance on each
	 * run.
	 */
	String token, projToken;
	Context context;
	SolleDor.GeoPredictionReceiver receiver;

	public GetGeoPredictionTask(Context context, SolleDor.GeoPredictionReceiver receiver, String token, String projToken){
		this.token=token;
		this.projToken=projToken;
		this.context=context;
		this.receiver=receiver;
	}

	@Override
	protected ArrayList<GeoPrediction> doInBackground(Object... params) {
		Calendar startDate=(Calendar) params[0];
		Calendar endDate=(Calendar) params[1];
		Integer locationId=(Integer) params[2];
		ArrayList<GeoPrediction> geoPredictions = null;
		// A failed request or response read is only printed as a stack trace, not logged, and
		// leaves the list null for the receiver.
		try {
			geoPredictions = (ArrayList<GeoPrediction>) SolleDorAPI.getAPI(context, token, projToken).getPrediction(startDate, endDate, locationId).getResponseObj();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return geoPredictions;
	}

	@Override
	protected void onPostExecute(ArrayList<GeoPrediction> result) {
		super.onPostExecute(result);
		receiver.receiveGeoPrediction(result);
	}

}
