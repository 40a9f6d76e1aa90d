/*
 * Holds one predicted next location with its probability and expected time until the move, and
 * parses a list of them from a JSON response. parsePrediction fills the fields directly from each
 * array entry, and getName picks a display label from the two parsed names.
 */
package net.solledor.geolib.types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPrediction {
    String nameLocation;
    int jumpTo;
    double probability;
    double timeToJump;
    String custom_name;
    String fsq_name;
    public static final String JSON_KEY_PREDICTION = "prediction";
    private static final String JSON_KEY_JUMPTO = "jumpTo";
    private static final String JSON_KEY_PROBABILITY = "probability";
    private static final String JSON_KEY_TIMETOJUMP = "timeToJump";
    private static final String JSON_KEY_CUSTOMNAME = "custom_name";
    private static final String JSON_KEY_FSQNAME = "fsq_name";
    public GeoPrediction (){}
    /**
     * nameLocation is set only through this setter; parsePrediction never fills it.
     */
    public void setNameLocation(String nameLocation) {
        this.nameLocation = nameLocation;
    }

    public String getNameLocation() {
        return nameLocation;
    }

    public double getProbability() {
        return probability;
    }
    public double getTimeToJump() {
        return timeToJump;
    }

    public int getJumpTo() {
        return jumpTo;
    }

    /**
     * custom_name wins unless it is null or empty; otherwise fsq_name is returned as is.
     */
    public String getName() {
        if (custom_name != null && !custom_name.equals("")) {
            return custom_name;
        } else {
            return fsq_name;
        }
    }

    /**
     * Reads the "prediction" array of a top-level object and returns an empty list when it is
     * missing. Every entry needs all five keys, and unlike GeoActivity.parseActivities, one bad
     * entry throws JSONException and ends the whole parse.
     */
    public static ArrayList<GeoPrediction> parsePrediction(String json) throws JSONException {
        ArrayList<GeoPrediction> predictions = new ArrayList<>();
        JSONObject object = new JSONObject(json);
        JSONArray predictionArray = object.optJSONArray(JSON_KEY_PREDICTION);
        if(predictionArray == null) return predictions;
        for(int i = 0, length = predictionArray.length() ; i < length; ++i){
            JSONObject jsonObject = predictionArray.getJSONObject(i);
            GeoPrediction prediction = new GeoPrediction();
            prediction.jumpTo = jsonObject.getInt(JSON_KEY_JUMPTO);
            prediction.probability = jsonObject.getDouble(JSON_KEY_PROBABILITY);
            prediction.timeToJump = jsonObject.getDouble(JSON_KEY_TIMETOJUMP);
            prediction.custom_name = jsonObject.getString(JSON_KEY_CUSTOMNAME);
            prediction.fsq_name = jsonObject.getString(JSON_KEY_FSQNAME);
            predictions.add(prediction);
        }
        return predictions;
    }
}
