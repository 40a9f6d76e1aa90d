/*
 * Parses a JSON reply holding a place name and a personalized location name into an object tagged
 * with an id the caller supplies.
 */
package net.solledor.geolib.types;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocName {

    String fs_name;
    String personalied_location;

    private static final String JSON_KEY_PERSONALIZEDLOCATION = "personalized_location";
    public static final String JSON_KEY_FSNAME = "fsq_name";

    int id;

    /**
     * Both keys must be present or getString throws JSONException. A value that getString returns
     * as the text "null" is stored as an empty string instead.
     */
    public static GetLocName parseLocName(String message, int id) throws JSONException {
        JSONObject json = new JSONObject(message);
        GetLocName gl = new GetLocName();
        gl.fs_name = json.getString(JSON_KEY_FSNAME).equals("null") ? "" : json.getString(JSON_KEY_FSNAME);
        gl.personalied_location = json.getString(JSON_KEY_PERSONALIZEDLOCATION).equals("null") ? "" : json.getString(JSON_KEY_PERSONALIZEDLOCATION);
        gl.id = id;
        return gl;
    }

    public int getId() {
        return id;
    }

    public String getFs_name() {
        return fs_name;
    }

    public String getPersonalied_location() {
        return personalied_location;
    }
}
