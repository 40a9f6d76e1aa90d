/*
 * Pushes an edited geo activity to the server in the background via SolleDorAPI.setActivities and
 * delivers the reply string, or null after an error, to an EditGeoActivityReceiver on the main
 * thread.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;

import org.json.JSONObject;

public class EditGeoActivitiesTask extends AsyncTask<Object, String, String> {
	private static String TAG="EditGeoActivitiesTask";

	String token, projectToken;
	Context context;
	SolleDor.EditGeoActivityReceiver receiver;

	public EditGeoActivitiesTask(Context context, SolleDor.EditGeoActivityReceiver receiver, String token, String projectToken){
		this.token=token;
		this.projectToken=projectToken;
		this.context=context;
		this.receiver=receiver;
	}


	@Override
	protected String doInBackground(Object... params) {
		// Arguments must be an Integer activity id followed by the activity JSONObject; a wrong
		// type or a missing entry throws before the try and is not turned into a null reply.
		int activityId=(Integer) params[0];
		JSONObject activity=(JSONObject) params[1];
		String reply = null;
		try {
			// Errors are only logged, and the receiver gets null.
			reply = SolleDorAPI.getAPI(context, token, projectToken).setActivities(activity, activityId);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		return reply;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		receiver.receiveEditGeoActivities(result);

	}



}
