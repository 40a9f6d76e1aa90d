/*
 * Looks up the name record for one location id in the background and delivers it, or null if the
 * call failed, to a GeoLocNameReceiver on the main thread.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GetLocName;

public class GetLocNameTask extends AsyncTask<Integer,String , GetLocName> {

	String token, projToken;
	Context context;
	SolleDor.GeoLocNameReceiver receiver;
	Integer locId;

	public GetLocNameTask(Context context, SolleDor.GeoLocNameReceiver receiver, String token, String projToken){
		this.token=token;
		this.projToken=projToken;
		this.context=context;
		this.receiver=receiver;
	}

	@Override
	protected GetLocName doInBackground(Integer... params) {
		// Only the first Integer argument is read; an empty call throws here before the try.
		locId=params[0];
		GetLocName locName=null;
		
		try {
			locName = (GetLocName) SolleDorAPI.getAPI(context, token, projToken).getLocName(locId).getResponseObj();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return locName;
	}

	@Override
	protected void onPostExecute(GetLocName result) {
		super.onPostExecute(result);
		receiver.receiveGeoLocName(result);
		
	}
}
