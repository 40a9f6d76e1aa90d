/*
 * Stores queued GeoRecords in one SQLite table keyed by fix time in milliseconds. Each row holds
 * the location fields, one confidence column per activity type, and accelerometer and magnetometer
 * readings as text. Each write or delete opens the writable database, changes it, counts the rows,
 * closes it, and then broadcasts ACTION_DB_RECORDS_CHANGE with the count under "records". Reads
 * rebuild GeoRecords by column position, so the column order set by onCreate and onUpgrade must
 * stay in step with getGeoLocRecords. onUpgrade moves an old schema to the current one through
 * cases that fall through.
 */
package net.solledor.geolib.data.db;

import static net.solledor.geolib.Constants.Constants.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import net.solledor.geolib.Constants.Constants;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoRecord;

/**
 * Manages the SQLite database.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String TAG = SolleDorAPI.class.getName();

    /**
     * Reused for every change broadcast; the "records" extra is overwritten each time.
     */
    private Intent intentdDbRecordsChanged = new Intent(SolleDor.ACTION_DB_RECORDS_CHANGE);
    public static String strSeparator = ":::";
	private Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column positions read by getGeoLocRecords are: 0 time, 1 provider, 2 to 7 location
		// values, 8 to 15 activities, 16 wifi, 17 start time, 18 to 20 accelerometer, and 21 to 23
		// magnetometer. The time is the integer primary key, so two records with the same time
		// cannot both be stored.
		String CREATE_GEO_LOCATION_TABLE = "CREATE TABLE " + TABLE_GEO_LOCATIONS + "("
                + COL_TIME + " integer PRIMARY KEY AUTOINCREMENT,"
                + COL_PROVIDER +" TEXT,"
                + COL_SPEED + " FLOAT,"
                + COL_ACCURACY + " FLOAT,"
                + COL_BEARING + " FLOAT,"
                + COL_ALTITUDE + " DOUBLE,"
                + COL_LONGITUDE + " DOUBLE,"
                + COL_LATITUDE + " DOUBLE,"
                + COL_STILL + " INT8,"
                + COL_ON_FOOT + " INT8,"
                + COL_WALKING + " INT8,"
                + COL_RUNNING + " INT8,"
                + COL_ON_BICYCLE + " INT8,"
                + COL_IN_VEHICLE + " INT8,"
                + COL_TILTING + " INT8,"
                + COL_UNKNOWN + " INT8,"
                + COL_WIFI + " INT8,"
                + COL_ACCELEROMETER_START_TIME + " integer,"
                + COL_ACCELEROMETER_X + " TEXT,"
                + COL_ACCELEROMETER_Y + " TEXT,"
                + COL_ACCELEROMETER_Z + " TEXT,"
                + COL_MAGNET_X + " TEXT,"
                + COL_MAGNET_Y + " TEXT,"
                + COL_MAGNET_Z + " TEXT )";
		db.execSQL(CREATE_GEO_LOCATION_TABLE);
        Log.e("Read only", "" + db.isReadOnly() );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database");
        // The cases have no break, so each step falls through to the later ones. From version 1
        // the target is 2, so cases 2, 3 and 4 all run; from version 3 only case 4 runs.
        switch (oldVersion+1) {
            case 2:
                // Database version 1 to 2: recreate the table and copy the rows over.
                String CREATE_GEO_LOCATION_TABLE = "CREATE TABLE " + TABLE_GEO_LOCATIONS + "2("
                        + COL_TIME + " integer PRIMARY KEY AUTOINCREMENT,"
                                                + COL_PROVIDER +" TEXT,"
                                                + COL_SPEED + " FLOAT,"
                                                + COL_ACCURACY + " FLOAT,"
                                                + COL_BEARING + " FLOAT,"
                                                + COL_ALTITUDE + " DOUBLE,"
                                                + COL_LONGITUDE + " DOUBLE,"
                                                + COL_LATITUDE + " DOUBLE,"
                                                + COL_STILL + " INT8,"
                                                + COL_ON_FOOT + " INT8,"
                                                + COL_WALKING + " INT8,"
                                                + COL_RUNNING + " INT8,"
                                                + COL_ON_BICYCLE + " INT8,"
                                                + COL_IN_VEHICLE + " INT8,"
                                                + COL_TILTING + " INT8,"
                                                + COL_UNKNOWN + " INT8,"
                                                + COL_WIFI + " INT8)";
                db.execSQL(CREATE_GEO_LOCATION_TABLE);
                // SELECT * copies by column position, so this works only if the old table has the
                // same columns in the same order.
                db.execSQL("INSERT INTO "+TABLE_GEO_LOCATIONS+"2 "+"SELECT * FROM "+TABLE_GEO_LOCATIONS+";");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEO_LOCATIONS + ";");
                // The copy is renamed back so every later query still finds the table by its usual
                // name.
                db.execSQL("ALTER TABLE "+TABLE_GEO_LOCATIONS+"2"+" RENAME TO "+TABLE_GEO_LOCATIONS+";");

                Log.d(TAG, "Upgrading database from version 1 to version 2.");
            case 3:
                // ADD COLUMN appends at the end, so these columns land at positions 17 to 20 as in
                // onCreate, and existing rows hold NULL in them.
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_ACCELEROMETER_START_TIME + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_ACCELEROMETER_X + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_ACCELEROMETER_Y + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_ACCELEROMETER_Z + " TEXT;");
                Log.d(TAG, "Upgrading database from version 2 to version 3.");
            case 4:
                // These become positions 21 to 23, the last columns that getGeoLocRecords reads.
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_MAGNET_X + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_MAGNET_Y + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_GEO_LOCATIONS + " ADD COLUMN " + COL_MAGNET_Z + " TEXT;");
            default:
                break;
        }
	}

	/**
	 * Joins the elements with strSeparator, for example {"a","b"} gives "a:::b"; a null or empty
	 * array gives "".
	 */
	public static String convertArrayToString(String[] array){
        String str = "";
        if(array!=null) {
            for (int i = 0; i < array.length; i++) {
                str = str + array[i];
                // Do not append the separator after the last element
                if (i < array.length - 1) {
                    str = str + strSeparator;
                }
            }
        }
        return str;
    }

    public static String[] convertStringToArray(String str){
        // split takes a regular expression, and ":::" holds no special characters, so "a:::b"
        // gives {"a","b"}. An element that itself contains ":::" comes back as several elements,
        // and trailing empty elements are dropped.
        return str.split(strSeparator);
    }

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding new GeoLocation
	public synchronized void addGeoRecord(GeoRecord geoRec) {
		SQLiteDatabase db = this.getWritableDatabase();
        Log.d("Db path",db.getPath());
		ContentValues values = new ContentValues();
        values.put(COL_PROVIDER,geoRec.getLocation().getProvider());
        // The fix time goes into the primary key, so it must be unique among stored rows.
        values.put(COL_TIME, geoRec.getLocation().getTime());
		values.put(COL_SPEED,geoRec.getLocation().getSpeed());
		values.put(COL_ACCURACY,geoRec.getLocation().getAccuracy());
		values.put(COL_BEARING,geoRec.getLocation().getBearing());
        values.put(COL_ALTITUDE,geoRec.getLocation().getAltitude());
        values.put(COL_LONGITUDE,geoRec.getLocation().getLongitude());
        values.put(COL_LATITUDE, geoRec.getLocation().getLatitude());

		// Each detected activity's confidence goes to its mapped column; if a type appears twice,
		// the later confidence replaces the earlier one.
		if(geoRec.getAllActivities() != null){
			for (DetectedActivity sAct : geoRec.getAllActivities()){
				int prob = sAct.getConfidence();
				int actType = sAct.getType();
				String col = Constants.sensorDbMap.get(actType);
				if(col != null){
					values.put(col, prob);
				}else{
					Log.e(TAG, "This should not happen. sAct:"+sAct+", prob:"+prob);
				}
			}
		}
        // Logged before the sensor values are added, so this log omits them.
        Log.d("Db insert",values.toString());
        // The sensor start time is always written equal to the location time.
        values.put(COL_ACCELEROMETER_START_TIME, geoRec.getLocation().getTime());
        values.put(COL_ACCELEROMETER_X, geoRec.getAccelerometer_x());
        values.put(COL_ACCELEROMETER_Y, geoRec.getAccelerometer_y());
        values.put(COL_ACCELEROMETER_Z, geoRec.getAccelerometer_z());
        values.put(COL_MAGNET_X, geoRec.getMagnetic_x());
        values.put(COL_MAGNET_Y, geoRec.getMagnetic_y());
        values.put(COL_MAGNET_Z, geoRec.getMagnetic_z());
		// insert returns -1 instead of throwing when the row is rejected, for example on a
		// duplicate time, and the result is not checked.
		db.insert(TABLE_GEO_LOCATIONS, null, values);
        // The count is taken with the still-open handle, and the broadcast is sent only after the
        // handle is closed.
        intentdDbRecordsChanged.putExtra("records",getSize(db));
		db.close(); // Closing database connection
        context.sendBroadcast(intentdDbRecordsChanged);
	}

	// Get up to limit GeoLocations ordered by time
	public synchronized ArrayList<GeoRecord> getGeoLocRecords(int limit, boolean ascending) {
        ArrayList<GeoRecord> geoLocationRecords = new ArrayList<GeoRecord>();
        try {
            // ascending true returns the oldest rows first, which DataHandler depends on when it
            // deletes by the last sent time.
            String selectQuery = "SELECT  * FROM " + TABLE_GEO_LOCATIONS + " ORDER BY " + COL_TIME + (ascending ? " asc" : " desc");
            selectQuery += " LIMIT " + limit;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    GeoRecord record = new GeoRecord();

                    // continue inside do-while jumps to the moveToNext check, so a row with time 0
                    // is skipped and the loop goes on.
                    long time = Long.valueOf(cursor.getString(0));
                    if(time==0L){
                        Log.e(TAG,"Time of record in DB = 0. Skipping");
                        continue;
                    }
                    record.setTime(time);
                    record.setProvider(cursor.getString(1));
                    // A NULL value here makes valueOf throw, and the catch below then returns only
                    // the records built before that row.
                    record.setSpeed(Float.valueOf(cursor.getString(2)));
                    record.setAccuracy(Float.valueOf(cursor.getString(3)));
                    record.setBearing(Float.valueOf(cursor.getString(4)));
                    record.setAltitude(Double.valueOf(cursor.getString(5)));
                    record.setLongitude(Double.valueOf(cursor.getString(6)));
                    record.setLatitude(Double.valueOf(cursor.getString(7)));

                    // Columns 8 to 15 are rebuilt in the fixed order of the create statement; the
                    // wifi column at 16 is not read.
                    List<DetectedActivity> probableActivities = new ArrayList<>();
                    probableActivities.add(new DetectedActivity(DetectedActivity.STILL, cursor.getInt(8)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.ON_FOOT, cursor.getInt(9)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.WALKING, cursor.getInt(10)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.RUNNING, cursor.getInt(11)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.ON_BICYCLE, cursor.getInt(12)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.IN_VEHICLE, cursor.getInt(13)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.TILTING, cursor.getInt(14)));
                    probableActivities.add(new DetectedActivity(DetectedActivity.UNKNOWN, cursor.getInt(15)));
                    ActivityRecognitionResult probAct = new ActivityRecognitionResult(probableActivities, time, time);
                    record.setDetectedActivities(probAct);

                    String accelerometerStartTime = cursor.getString(17);
                    // Rows added by addGeoRecord hold the same time here, while rows kept through
                    // an upgrade have NULL and keep the time from column 0.
                    if (accelerometerStartTime != null) {
                        record.setTime(Long.valueOf(accelerometerStartTime));
                    }
                    // NULL sensor columns (rows kept from a version 1 to 3 database) read back as
                    // empty text.
                    record.setAccelerometer_x(textOf(cursor, 18));
                    record.setAccelerometer_y(textOf(cursor, 19));
                    record.setAccelerometer_z(textOf(cursor, 20));
                    record.setMagnetic_x(textOf(cursor, 21));
                    record.setMagnetic_y(textOf(cursor, 22));
                    record.setMagnetic_z(textOf(cursor, 23));
                    geoLocationRecords.add(record);


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            Log.e("getGeoRecords Err:", e + "");
            e.printStackTrace();
        }
        return geoLocationRecords;
    }

	private static String textOf(Cursor cursor, int column) {
		return cursor.isNull(column) ? "" : cursor.getString(column);
	}

	// Deleting single GeoLocation Record
	public synchronized void deleteGeoLocation(Long timeMillect) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_GEO_LOCATIONS, COL_TIME + " = ?",
                new String[] {timeMillect.toString() });
        intentdDbRecordsChanged.putExtra("records",getSize(db));
		db.close();
        context.sendBroadcast(intentdDbRecordsChanged);
	}
	
	/**
	 * Removes every row at or before the given time, so a limit of 119 removes rows 100 to 119 and
	 * any older ones.
	 */
	public synchronized void deleteLocations(long timeMillectMax) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_GEO_LOCATIONS, COL_TIME + "<= ?",
                new String[] {String.valueOf(timeMillectMax) });
        intentdDbRecordsChanged.putExtra("records",getSize(db));
		db.close();
        context.sendBroadcast(intentdDbRecordsChanged);
	}

	// Getting All GeoLocRecord Count
	public synchronized int getTotalGeoLocation() {
		String countQuery = "SELECT  * FROM " + TABLE_GEO_LOCATIONS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close(); 
		return count;
	}

	/**
	 * Returns the number of records in Database
	 *
	 * @return the number of records in Database
	 */
	public synchronized int getSize() {
		// Opens and closes its own handle, which is why writers that keep a handle open call
		// getSize(db) instead.
		SQLiteDatabase db = getWritableDatabase();
		int size = getSize(db);
		db.close();
		return size;
	}

	/**
	 * Returns the number of records in Database
	 * @return the number of records in Database
	 */
	public int getSize(SQLiteDatabase db){
		return (int) DatabaseUtils.queryNumEntries(db, TABLE_GEO_LOCATIONS);
	}
}
