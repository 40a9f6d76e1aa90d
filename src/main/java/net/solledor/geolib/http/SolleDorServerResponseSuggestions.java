/*
 * Wraps a location-suggestion response body and parses it with LocationSuggestion each time
 * getResponseObj is called. The status passed to ServerResponse is always 200.
 */
package net.solledor.geolib.http;

import java.text.ParseException;

import net.solledor.geolib.types.LocationSuggestion;

import org.json.JSONException;

public class SolleDorServerResponseSuggestions<T> extends ServerResponse<T> {

    public SolleDorServerResponseSuggestions(){}
    public SolleDorServerResponseSuggestions(String responseString) throws JSONException, ParseException {
        super(responseString, 200);
    }

    @Override
    public T getResponseObj() throws JSONException {
        // The body is parsed again on every call; no result is cached between calls.
        responseObj = (T) LocationSuggestion.parseSuggestions(responseString);
        return responseObj;
    }
}
