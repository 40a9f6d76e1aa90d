/*
 * Uploads a batch of GeoRecord locations as one JSON string and reports the outcome to a
 * SendingEvents listener. onPreExecute sets a class-wide running flag, doInBackground converts and
 * pushes the records, and onPostExecute picks the success or error callback by the response code
 * before clearing the flag. Both callbacks receive the list that was sent.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.utils.Utils;

public class SendLocToServerTask extends AsyncTask<String, Void, SolleDorServerResponse> {

	private static final String TAG = SendLocToServerTask.class.getName();
	private DataHandler datahandler;
	private ArrayList<GeoRecord> locations;
	private SendingEvents listener;

	private String token;
	private String projToken;
	private Context context;
	/**
	 * Shared by every instance, so isTaskRunning reports whether any upload is between
	 * onPreExecute and the end of onPostExecute.
	 */
	private static boolean isRunning;

	

	public SendLocToServerTask(Context context, SendingEvents listener, DataHandler datahandler, ArrayList<GeoRecord> locations, String token, String projToken){
		this.datahandler = datahandler;
		this.locations = locations;
		this.token = token;
		this.projToken = projToken;
		this.listener = listener;
		this.context = context;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		setTaskRunning(true);
	}

	@Override
	protected SolleDorServerResponse doInBackground(String... params) {
		SolleDorServerResponse solleDorServerResponse;
		Utils.write("pushLocations - Before. LocationsNum: "+ locations.size());
		try{ 
			String jsonRecords = GeoRecord.convertToJson(locations);
			solleDorServerResponse = SolleDorAPI.getAPI(context, token, projToken).pushLocations(jsonRecords);
		}catch(Exception e){
			Utils.write("pushLocationsErr: "+ e.getMessage());
			Log.e(TAG, "Error calling pushLocations:"+ e.getMessage());
			e.printStackTrace();
			// On any exception a bare response carrying code 400 and the exception message is
			// built, so onPostExecute takes the sendError path instead of getting null.
			solleDorServerResponse = new SolleDorServerResponse(){};
			solleDorServerResponse.setErrorCode(400);
			solleDorServerResponse.setErrorMessage(e.getMessage());
		}
		return solleDorServerResponse;
	}

	protected void onPostExecute(SolleDorServerResponse response) {

		// Only a non-null response whose code differs from 200 counts as an error; for example 400
		// calls sendError, while 200 calls sendSuccesful.
		if(response!=null&&response.getErrorCode()!=200)
			listener.sendError(locations);
		else
			listener.sendSuccesful(locations, response);
		setTaskRunning(false);
	}

	private synchronized void setTaskRunning(boolean isRunning){
		SendLocToServerTask.isRunning = isRunning;
	}

	public static boolean isTaskRunning(){
		return isRunning;
	}


	public interface SendingEvents{
		public void sendSuccesful(ArrayList<GeoRecord> sendedRecords, SolleDorServerResponse<ArrayList<GeoActivity>> response);
		public void sendError(ArrayList<GeoRecord> sendedRecords);
	}



}
