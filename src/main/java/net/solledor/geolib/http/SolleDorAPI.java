/*
 * Maps the library's server operations, such as predictions, activities, location suggestions,
 * location names, frequent-place edits and pushing locations, onto HttpApi requests. It wraps each
 * response body in a typed response object. Several endpoint and parameter names are static fields
 * that every constructor call reloads from string resources. Developer tokens unlock switching
 * servers, and the chosen server is stored in shared preferences, which getAPI reads when it
 * builds a new instance.
 */
package net.solledor.geolib.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.solledor.geolib.R;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide API for the SolleDor server; getAPI keeps one cached instance.
 */
public class SolleDorAPI extends HttpApi {

    // Methods
    private static String METHOD_GET_GEO_ACTIVITIES;
    /**
     * Some of these defaults are overwritten from resources by the constructor;
     * METHOD_GET_GEO_ACTIVITIES stays null until an instance is constructed.
     */
    private static String METHOD_PUSH_LOC = "pushLoc";
    private static String METHOD_GET_LOCATION_SUGGESTIONS = "getLocationSuggestions";
    private static String METHOD_GET_GEO_PREDICTION = "getPrediction";
    private static String METHOD_EDIT_FREQUENT = "editFrequent";
    private static String METHOD_GET_GEO_LOCNAME = "getLocName";
    private static String METHOD_EDIT_GEOACTIVITY = "editGeoActivity";


    // Params

    private static final String TAG = SolleDorAPI.class.getCanonicalName();

    private static String PARAM_TO = "to";
    private static String PARAM_FROM = "from";
    private static String PARAM_LOCATION_ID = "location_id";
    private static String PARAM_LOCATIONS = "locations";
    private static String PARAM_LNG = "lng";
    private static String PARAM_LAT = "lat";
    private static String PARAM_NAME = "names";
    private static String PARAM_LIMIT = "limit";
    private static String PARAM_LOCNAME = "id";

    private static String PREF_DEV_SERVER = "PREF_DEV_SERVER";
    private Context context;
    private static SolleDorAPI apiInstance;

    /**
     * isDeveloperInstance matches the current OAuth token against this list.
     */
    private static String[] developerTokens = new String[] {
            "developer1", "developer2", "developer3", "developer4", "developer5",
            "developer6", "developer7", "testM", "testM2", "developer8",
            "developer9", "DEVELOPER_TOKEN_1",
            "DEVELOPER_TOKEN_2",
    };


    /**
     * A null argument counts as matching the cached instance. If the cache holds ("a","p"), then
     * getAPI(ctx, null, "p") reuses it with token "a", while getAPI(ctx, "b", "p") builds a new
     * instance with a fresh cookie session.
     */
    public static SolleDorAPI getAPI(Context context, String oauthToken, String projToken) {
        boolean replace = true;
        if(apiInstance != null) {
            if( ((oauthToken==null) || oauthToken.equals(apiInstance.oauthToken)) &&
                    ((projToken==null) || projToken.equals(apiInstance.projToken)))	{
                replace = false;
            }
        }
        if(replace) {
            final String baseUrlScheme = context.getString(R.string.base_server_scheme);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String baseUrl = pref.getString(PREF_DEV_SERVER, context.getString(R.string.base_server_url));
            // The static instance keeps the application context rather than the caller's context.
            apiInstance = new SolleDorAPI(context.getApplicationContext(), baseUrlScheme, baseUrl);
            apiInstance.oauthToken = oauthToken;
            apiInstance.projToken = projToken;
        }
        return apiInstance;
    }


    /**
     * The static names are reassigned on every construction, and the values are shared by all
     * instances.
     */
    public SolleDorAPI(Context context, String scheme, String baseUrl) {
        super(scheme, baseUrl);
        this.context = context;
        SolleDorAPI.METHOD_GET_GEO_ACTIVITIES = context.getString(R.string.get_activities);
        SolleDorAPI.METHOD_PUSH_LOC= context.getString(R.string.push_loc);
        SolleDorAPI.PARAM_TO = context.getString(R.string.param_to);
        SolleDorAPI.PARAM_FROM = context.getString(R.string.param_from);
        SolleDorAPI.PARAM_NAME = context.getString(R.string.param_names);
        SolleDorAPI.PARAM_LIMIT = context.getString(R.string.param_limit);
        SolleDorAPI.PARAM_LOCATION_ID = context.getString(R.string.param_location_id);
        SolleDorAPI.PARAM_LOCATIONS = context.getString(R.string.param_locations);
    }


    /**
     * The location id goes into the path, the times are sent as epoch milliseconds, and names=true
     * and limit=3 are always added.
     */
    public SolleDorServerResponsePrediction getPrediction(Calendar from, Calendar to, int locationId) throws IOException, URISyntaxException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(PARAM_FROM, String.valueOf(from.getTimeInMillis()));
        params.put(PARAM_TO, String.valueOf(to.getTimeInMillis()));
        params.put(PARAM_NAME, "true");
        params.put(PARAM_LIMIT, "3");

        String responseString = responseToString(doTokenizedRequest(METHOD_GET_GEO_PREDICTION + "/" + locationId, HttpMethod.GET, params));
        // SolleDorServerResponsePrediction is abstract, so the {} creates an anonymous subclass.
        return new SolleDorServerResponsePrediction<ArrayList<GeoPrediction>>(responseString){};
    }

    public SolleDorServerResponse getActivities(Calendar from, Calendar to) throws IOException, URISyntaxException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(PARAM_FROM, String.valueOf(from.getTimeInMillis()));
        params.put(PARAM_TO, String.valueOf(to.getTimeInMillis()));


        String responseString = responseToString(doTokenizedRequest(METHOD_GET_GEO_ACTIVITIES, HttpMethod.GET, params));
        return new SolleDorServerResponse<ArrayList<GeoActivity>>(responseString){};
    }

    /**
     * Passing null params with a JSON body means the form fields are empty and only the token
     * header and the JSON are sent.
     */
    public String setActivities(JSONObject json, int id) throws IOException, URISyntaxException {
        return responseToString(doTokenizedRequest(METHOD_EDIT_GEOACTIVITY + "/" + id, HttpMethod.POST, null, json));
    }

    /**
     * String.valueOf on a null Double gives the text "null", which is then sent as the coordinate.
     */
    public SolleDorServerResponseSuggestions getSuggestions(Double lat, Double lng) throws IOException, URISyntaxException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(PARAM_LAT, String.valueOf(lat));
        params.put(PARAM_LNG, String.valueOf(lng));
        Response response = doTokenizedRequest(METHOD_GET_LOCATION_SUGGESTIONS, HttpMethod.GET, params);
        String responseString = responseToString(response);
        return new SolleDorServerResponseSuggestions<>(responseString);
    }

    public String setFrequent(JSONObject json) throws IOException, URISyntaxException {
        return responseToString(doTokenizedRequest(METHOD_EDIT_FREQUENT, HttpMethod.POST, null, json));
    }

    /**
     * The id is sent as the "id" query parameter and is also given to the response so the body can
     * be parsed against it.
     */
    public SolleDorServerResponseLocName getLocName(int id) throws IOException, URISyntaxException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(PARAM_LOCNAME, String.valueOf(id));

        String responseString = responseToString(doTokenizedRequest(METHOD_GET_GEO_LOCNAME, HttpMethod.GET, params));
        return new SolleDorServerResponseLocName(responseString, id) {};
    }

    /**
     * Logs the whole JSON at info level before sending it through doJSONPost, which needs both
     * tokens to be set.
     */
    public SolleDorServerResponse pushLocations(String json) throws IOException, URISyntaxException, JSONException, ParseException {
        Log.i(TAG, "Json string:" + json);
        String responseString = responseToString(doJSONPost(METHOD_PUSH_LOC, json));
       return new SolleDorServerResponse<ArrayList<GeoActivity>>(responseString){};
    }

    public String getBaseServer() {
        return baseUrl;
    }

    /**
     * A null OAuth token never matches, because the list holds no null entry.
     */
    public boolean isDeveloperInstance() {
        return Arrays.asList(developerTokens).contains(oauthToken);
    }

    /**
     * The keys are display labels and the values are host[:port] strings in the form that
     * HttpApi's base-string parsing accepts.
     */
    public HashMap<String, String> getAvailabelServers(Context context) throws Exception {
        if (!isDeveloperInstance()) {
            throw new Exception("Only for developers");
        }
        final HashMap<String, String> availableServers = new HashMap<>();
        availableServers.put("Prod server (traffic_server_url)", context.getString(R.string.base_server_url));
        availableServers.put("Dev server (traffic_server_url)", context.getString(R.string.dev_server_url));
        availableServers.put("Dev server developer1 (dev_server_developer1_url)", context.getString(R.string.dev_server_luka_url));
        availableServers.put("Dev server developer6 (dev_server_developer6_url)", context.getString(R.string.dev_server_matej_url));
        availableServers.put("Dev server developer6 (localhost)", "192.168.1.5:8002");
        availableServers.put("Dev server developer6_2 (localhost)", "203.0.113.10:8002");

        return availableServers;
    }

    /**
     * commit writes the preference synchronously. The new base is applied to the cached
     * apiInstance, and any instance that getAPI builds later reads it from preferences.
     */
    public void setDeveloperServer(Context context, String serverUrl) throws Exception {
        if (!isDeveloperInstance()) {
            throw new Exception("Only for developers");
        }
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString(PREF_DEV_SERVER, serverUrl);
        edit.commit();
        apiInstance.baseUrl = serverUrl;
    }
}
