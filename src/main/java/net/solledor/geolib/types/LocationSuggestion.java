/*
 * Turns a suggestion reply into a list of place suggestions, each with a provider id, a name and
 * at most one category name, taken from the first listed category.
 */
package net.solledor.geolib.types;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSuggestion {
    private static final String JSON_KEY_FQ = "providerId";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_CATEGORIES = "categories";
    public static final String JSON_KEY_MESSAGE = "message";
    String providerId, name, category;

    public String getCategory() {
        return category;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Expects {"message":[{"providerId":..,"name":..,"categories":[{"name":..}]}]}. A missing or
     * non-array message gives an empty list, while a missing providerId, name or categories key
     * throws JSONException.
     */
    public static ArrayList<LocationSuggestion> parseSuggestions(String strResponse) throws JSONException {
        ArrayList<LocationSuggestion> al = new ArrayList<LocationSuggestion>();
        JSONObject mainJo = new JSONObject(strResponse);
        JSONArray messageArray = mainJo.optJSONArray(JSON_KEY_MESSAGE);
        if (messageArray == null) {
            return al;
        }
        for (int ii = 0; ii < messageArray.length(); ii++) {
            JSONObject json = messageArray.getJSONObject(ii);
            LocationSuggestion ls = new LocationSuggestion();
            ls.providerId = json.getString(JSON_KEY_FQ);
            ls.name = json.getString(JSON_KEY_NAME);
            // With an empty categories array the category stays null. Only the first entry's name
            // is used, so categories [{"name":"Cafe"},{"name":"Bar"}] gives Cafe.
            if (json.getJSONArray(JSON_KEY_CATEGORIES).length() >= 1) {
                ls.category = json.getJSONArray(JSON_KEY_CATEGORIES)
                        .getJSONObject(0).getString(JSON_KEY_NAME);
            }

            Log.i("LocationSugg", json.toString());
            al.add(ls);
        }
        return al;
    }
}
