/*
 * Wraps a prediction response body and parses it into one GeoPrediction or a list of them, chosen
 * by the recorded response type. The constructor always passes a status of 200.
 */
package net.solledor.geolib.http;

import java.text.ParseException;

import net.solledor.geolib.types.GeoPrediction;

import org.json.JSONException;

public abstract class SolleDorServerResponsePrediction<T> extends ServerResponse<T> {

    public SolleDorServerResponsePrediction(){}

    public SolleDorServerResponsePrediction(String responseString) throws JSONException, ParseException {
        super(responseString, 200);
    }

    @Override
    public T getResponseObj() throws JSONException {
        if (this.responseType.equals(GeoPrediction.class.getCanonicalName())) {
            // The single object is placed in brackets so parsePrediction can read it as a
            // one-element list, and element 0 is taken.
            responseObj = (T) GeoPrediction.parsePrediction("[" + responseString + "]").get(0);
        }
        else if (this.responseType.equals("java.util.ArrayList<net.solledor.geolib.types.GeoPrediction>")) {
            responseObj = (T) GeoPrediction.parsePrediction(responseString);
        }
        // Any other type returns the stored responseObj unchanged.
        return responseObj;
    }
}
