/*
 * Sends an edited frequent record, passed as a JSONObject, to the server off the main thread
 * through the SolleDorAPI built from the stored context and tokens. It then hands the raw reply
 * string to an EditFrequentReceiver on the main thread, and the receiver gets null whenever the
 * call failed.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;

import org.json.JSONObject;

public class EditFrequentTask extends AsyncTask<Object, String, String>{

	private static String TAG="EditFrequentTask";
	
	String token;
	String projectToken;
	Context context;
	SolleDor.EditFrequentReceiver receiver;
	
	public EditFrequentTask(Context context, SolleDor.EditFrequentReceiver receiver, String token, String projToken){
		this.token=token;
		this.projectToken=projToken;
		this.context=context;
		this.receiver=receiver;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected String doInBackground(Object... params) {
		// Expects the JSONObject as the first execute argument; anything else throws a
		// ClassCastException here, outside the try.
		JSONObject newFrequent=(JSONObject) params[0];
		String reply=null;
		
		try {
			// Any failure here is only logged, and the receiver gets null.
			reply=SolleDorAPI.getAPI(context, token, projectToken).setFrequent(newFrequent);
			System.out.print(reply);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		
		return reply;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		receiver.receiveEditFrequent(result);
		
	}
	
}
