/*
 * Wraps a location-name response body and parses it with GetLocName, together with the requested
 * id, whenever getResponseObj is called. The status passed to ServerResponse is always 200.
 */
package net.solledor.geolib.http;

import java.text.ParseException;

import net.solledor.geolib.types.GetLocName;

import org.json.JSONException;

public class SolleDorServerResponseLocName<T> extends ServerResponse<T> {

    /**
     * Kept from the constructor so that parseLocName receives the id that was requested.
     */
    Integer id;

    public SolleDorServerResponseLocName(){}
    public SolleDorServerResponseLocName(String responseString, Integer id) throws JSONException, ParseException {
        super(responseString, 200);
        this.id=id;
    }

    @Override
    public T getResponseObj() throws JSONException {
        responseObj = (T) GetLocName.parseLocName(responseString, id);
        return responseObj;
    }
}
