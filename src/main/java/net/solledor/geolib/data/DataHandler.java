/*
 * Decides for each new GeoRecord whether to send it to the server now or queue it in SQLite. When
 * rows are already queued, the new record is stored first and then the oldest CHUNK_SIZE rows are
 * sent together, so records leave in time order. SendLocToServerTask reports back through
 * sendSuccesful and sendError. On success, every stored row up to the last sent record's time is
 * deleted, and the last returned GeoActivity is broadcast. On error, only a single record that was
 * never stored is queued.
 */
package net.solledor.geolib.data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.db.DatabaseHandler;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.tasks.SendLocToServerTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

import org.json.JSONException;

/**
 * This class controls the flow of data from the device and local DB to the remote server
 */
public class DataHandler implements SendLocToServerTask.SendingEvents{
	private static final String TAG = "DataHandler";
	private static DataHandler instance =null;
	private DatabaseHandler db;
	private ArrayList<Location> chunkLocationData;
	private Context context;
	/**
	 * One Intent is reused for every broadcast, and its "geoActivity" extra is overwritten on each
	 * success.
	 */
	private Intent intentNewGeoLocData = new Intent(SolleDor.ACTION_GEO_ACT_UPDATE);
	private static final int CHUNK_SIZE = 20;
	private ArrayList<GeoActivity> last15Locations;

	/**
	 * Lazily creates a single shared instance; the context passed on later calls is ignored.
	 */
	public static DataHandler getInstance(Context ctx){
		if(instance ==null){
			instance = new DataHandler(ctx);
		}
		return instance;
	}

	public DataHandler(Context ctx) {
		db = new DatabaseHandler(ctx);
		chunkLocationData = new ArrayList<Location>();
		this.context = ctx;
        last15Locations = new ArrayList<>();
    }

	public DatabaseHandler getDatabaseHandler() {
		return db;
	}

	public boolean isPhoneOnline(){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		// Returns false when there is no active network at all.
		return (activeNetwork != null) && activeNetwork.isConnected();
	}

	/**
	 * Deletes each location in the chunk by its time only when ok is true; the chunk list is reset
	 * in both cases.
	 */
	public synchronized void setSuccessfulSendData(boolean ok){
		if(ok){
			for (Location loc:chunkLocationData) {
				db.deleteGeoLocation(loc.getTime());
			}
		}
		
		chunkLocationData = new ArrayList<Location>();
	}

	public synchronized void pushLocation(GeoRecord gr){
		ArrayList<GeoRecord> grs;
		String token = SolleDor.getToken(context);
        String projectToken = SolleDor.getProjectToken(context);
		// With no token or a send already running, the record is only queued, so at most one send
		// task is started from here at a time.
		if(token == null || token.equals("") || SendLocToServerTask.isTaskRunning()){//Phone does not have a SolleDor account, or there is a PushTask running. Queue the data
			db.addGeoRecord(gr);
			return;
		}
		
		// If rows are queued, the new record joins them before reading, so the batch holds the
		// oldest rows in ascending time. With 30 rows queued, the new one makes 31 and the 20
		// oldest are sent, leaving the new one queued.
		if(db.getSize()>0){
			db.addGeoRecord(gr);
			grs = db.getGeoLocRecords(CHUNK_SIZE, true);
		}else{
			grs = new ArrayList<GeoRecord>(1);
			grs.add(gr);
		}
		
		if(isPhoneOnline()){
			new SendLocToServerTask(context, this,this, grs, token,projectToken).execute();
		}else{
			// A one-element list is stored here, which covers the record built in the else branch;
			// rows read from the database are already stored.
			if(grs.size()==1){
				db.addGeoRecord(grs.get(0));
			}
		}
	}

	public String getDataSizeString(){
		int totalCount = db.getSize();
		return String.format("DB:%d", totalCount);
	}

	public int getDataSize(){
		return db.getSize();
	}

    @Override
    public void sendSuccesful(ArrayList<GeoRecord> sentPushedData, SolleDorServerResponse<ArrayList<GeoActivity>> results) {
        // Deleting every row with a time at or below the last sent record relies on the batch
        // being in ascending time. For sent times 100 to 119, deleteLocations(119) removes all of
        // them. An empty list deletes and broadcasts nothing.
        if(sentPushedData.size()>0) {
            GeoRecord lastGr = sentPushedData.get(sentPushedData.size() - 1);
            long lastGrTime = lastGr.getLocation().getTime();
            db.deleteLocations(lastGrTime);
            try {
                ArrayList<GeoActivity> geoActs = results.getResponseObj();
                if(geoActs.size()>0) {
                    GeoActivity lastGeoAct = geoActs.get(geoActs.size()-1);
                    intentNewGeoLocData.putExtra("geoActivity",lastGeoAct);
                    context.sendBroadcast(intentNewGeoLocData);
                }else{
                    Log.e(TAG, "psuhLoc shouldnt result in empty array");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing pushLoc results");
                e.printStackTrace();
            }
        }
    }

	@Override
	public void sendError(ArrayList<GeoRecord> sentPushedData) {
        // A batch came from the database and is still stored there, so only a single unstored
        // record needs to be queued again.
        if(sentPushedData.size()==1){
            GeoRecord gr = sentPushedData.get(0);
            db.addGeoRecord(gr);
        }
	}
}
