/*
 * Wraps a SolleDor server body and converts it on demand into a GeoActivity or a list of them,
 * chosen by the response type that ServerResponse records. The constructor passes a fixed status
 * of 200 because only the body string is available here.
 */
package net.solledor.geolib.http;

import java.text.ParseException;

import net.solledor.geolib.types.GeoActivity;

import org.json.JSONException;

public abstract class SolleDorServerResponse<T> extends ServerResponse<T> {

    public SolleDorServerResponse(){}

    public SolleDorServerResponse(String responseString) throws JSONException, ParseException {
        super(responseString, 200);
    }

    @Override
    public T getResponseObj() throws JSONException {
        if (this.responseType.equals(GeoActivity.class.getCanonicalName())) {
            // A single object is wrapped in brackets so the list parser can be reused, and its
            // first element is taken.
            responseObj = (T) GeoActivity.parseActivities("[" + responseString + "]").get(0);
        }
        else if (this.responseType.equals("java.util.ArrayList<net.solledor.geolib.types.GeoActivity>")) {
            responseObj = (T) GeoActivity.parseActivities(responseString);
        }
        // For any other type, the stored responseObj is returned unchanged.
        return responseObj;
    }
}
