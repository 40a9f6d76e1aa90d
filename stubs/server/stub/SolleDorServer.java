/*
 * Stand-in for the SolleDor server, which cannot be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers what SolleDorAPI and HttpApi send, holding one data set per
 * user token (the "token" header) in memory. It turns pushed fixes into stay points and paths,
 * keeps place names and mode edits, predicts next places from the stay points, and suggests places
 * near a point from stubs/server/places.json, which stands in for Foursquare. Sign-in is a plain
 * answer: a given token or user name and password is accepted.
 * Run: main [port] (8002 by default); tests call start(0) for a free port.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolleDorServer {
    static final double SAME_PLACE_METRES = 100;
    static final long STAY_MILLIS = 5 * 60 * 1000;
    static final double SUGGESTION_METRES = 1000;

    /** One user's data: fixes by time, places by location id, and ids and edits of activities. */
    static class UserData {
        final TreeMap<Long, JSONObject> fixes = new TreeMap<>();
        final List<JSONObject> places = new ArrayList<>();
        final Map<Long, Integer> activityIds = new HashMap<>();
        final Map<Integer, JSONObject> editedModes = new HashMap<>();
    }

    private final Map<String, UserData> users = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        final SolleDorServer stub = new SolleDorServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> stub.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8002;
        start(port);
        System.out.println("SolleDor server stand-in listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            String token = exchange.getRequestHeaders().getFirst("token");
            if (path[0].equals("login") || path[0].equals("glogin")) {
                params.putAll(form(body));
                String user = token != null ? token : params.get("username");
                if (user == null || (token == null && params.get("geslo") == null)) {
                    throw new StubError(401, "Wrong sign-in");
                }
                reply = new JSONObject().put("token", user).toString();
            } else if (token == null) {
                throw new StubError(401, "No token");
            } else {
                UserData user = users.computeIfAbsent(token, t -> new UserData());
                reply = answer(user, path, params, body).toString();
            }
        } catch (StubError e) {
            code = e.code;
            reply = error(code, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = error(code, "Cannot read the request: " + e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(UserData user, String[] path, Map<String, String> params, String body)
            throws JSONException, StubError {
        switch (path[0]) {
            case "pushLoc": {
                JSONArray locations = new JSONObject(body).getJSONArray("locations");
                long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject fix = locations.getJSONObject(i);
                    long time = fix.getLong("time");
                    fix.getDouble("latitude");
                    fix.getDouble("longitude");
                    if (!user.fixes.containsKey(time)) {
                        user.fixes.put(time, fix);
                    }
                    from = Math.min(from, time);
                    to = Math.max(to, time);
                }
                return activities(user, from, to);
            }
            case "getActivities":
                return activities(user, Long.parseLong(params.get("from")), Long.parseLong(params.get("to")));
            case "getPrediction":
                return prediction(user, Integer.parseInt(path[1]), Long.parseLong(params.get("from")),
                        Long.parseLong(params.get("to")), Integer.parseInt(params.get("limit")));
            case "getLocName": {
                JSONObject place = place(user, Integer.parseInt(params.get("id")));
                return new JSONObject()
                        .put("fsq_name", place.opt("fsq_name") != null ? place.opt("fsq_name") : JSONObject.NULL)
                        .put("personalized_location", place.opt("personalized_location") != null
                                ? place.opt("personalized_location") : JSONObject.NULL);
            }
            case "getLocationSuggestions":
                return suggestions(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng")));
            case "editFrequent": {
                JSONObject edit = new JSONObject(body);
                JSONObject place = place(user, edit.getInt("location_id"));
                place.put("fsq_id", edit.opt("fsq_id"));
                place.put("fsq_name", edit.opt("name"));
                place.put("fs_category", edit.opt("category"));
                place.put("personalized_location", edit.opt("personalized_location"));
                return place;
            }
            case "editGeoActivity": {
                int id = Integer.parseInt(path[1]);
                if (!user.activityIds.containsValue(id)) {
                    throw new StubError(404, "No activity " + id);
                }
                JSONObject mode = new JSONObject(body).getJSONObject("sensor_activity_all");
                user.editedModes.put(id, mode);
                return new JSONObject().put("activity_id", id).put("sensor_activity_all", mode);
            }
            default:
                throw new StubError(404, "No method " + path[0]);
        }
    }

    /** Stay points and paths from all of a user's fixes, oldest first; the latest has status 0. */
    static List<JSONObject> segment(UserData user) throws JSONException {
        List<JSONObject> fixes = new ArrayList<>(user.fixes.values());
        List<JSONObject> result = new ArrayList<>();
        List<JSONObject> path = new ArrayList<>();
        int i = 0;
        while (i < fixes.size()) {
            int j = i;
            while (j + 1 < fixes.size() && distance(fixes.get(i), fixes.get(j + 1)) <= SAME_PLACE_METRES) {
                j++;
            }
            if (fixes.get(j).getLong("time") - fixes.get(i).getLong("time") >= STAY_MILLIS) {
                if (!path.isEmpty()) {
                    result.add(activity(user, "P", path));
                    path = new ArrayList<>();
                }
                result.add(activity(user, "S", fixes.subList(i, j + 1)));
                i = j + 1;
            } else {
                path.add(fixes.get(i));
                i++;
            }
        }
        if (!path.isEmpty()) {
            result.add(activity(user, "P", path));
        }
        for (int k = 0; k < result.size(); k++) {
            result.get(k).put("status", k == result.size() - 1 ? 0 : 2);
        }
        return result;
    }

    private static JSONObject activity(UserData user, String type, List<JSONObject> fixes) throws JSONException {
        JSONObject first = fixes.get(0);
        long start = first.getLong("time");
        Integer id = user.activityIds.get(start);
        if (id == null) {
            id = user.activityIds.size() + 1;
            user.activityIds.put(start, id);
        }
        JSONObject activity = new JSONObject()
                .put("activity_id", id)
                .put("type", type)
                .put("latitude", first.getDouble("latitude"))
                .put("longitude", first.getDouble("longitude"))
                .put("start_time", start)
                .put("end_time", fixes.get(fixes.size() - 1).getLong("time"));
        if (type.equals("S")) {
            JSONObject place = null;
            for (JSONObject known : user.places) {
                if (distance(known, first) <= SAME_PLACE_METRES) {
                    place = known;
                    break;
                }
            }
            if (place == null) {
                place = new JSONObject().put("location_id", user.places.size() + 1)
                        .put("latitude", first.getDouble("latitude")).put("longitude", first.getDouble("longitude"));
                user.places.add(place);
            }
            activity.put("location_id", place.getInt("location_id"));
            for (String key : new String[]{"fsq_id", "fsq_name", "fs_category", "personalized_location"}) {
                activity.put(key, place.opt(key));
            }
        } else if (user.editedModes.containsKey(id)) {
            activity.put("sensor_activity_all", user.editedModes.get(id));
        } else {
            JSONObject mean = new JSONObject();
            for (JSONObject fix : fixes) {
                JSONObject confidences = fix.optJSONObject("activities");
                Iterator<String> keys = confidences == null ? new ArrayList<String>().iterator() : confidences.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    mean.put(key, mean.optDouble(key, 0) + confidences.getDouble(key) / fixes.size());
                }
            }
            activity.put("sensor_activity_all", mean);
        }
        return activity;
    }

    private static JSONObject activities(UserData user, long from, long to) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject activity : segment(user)) {
            if (activity.getLong("start_time") <= to && activity.getLong("end_time") >= from) {
                array.put(activity);
            }
        }
        return new JSONObject().put("geoActivities", array);
    }

    private static JSONObject prediction(UserData user, int locationId, long from, long to, int limit)
            throws JSONException {
        List<JSONObject> stays = new ArrayList<>();
        for (JSONObject activity : segment(user)) {
            if (activity.getString("type").equals("S") && activity.getLong("start_time") >= from
                    && activity.getLong("start_time") <= to) {
                stays.add(activity);
            }
        }
        Map<Integer, Integer> counts = new HashMap<>();
        Map<Integer, Long> millis = new HashMap<>();
        int departures = 0;
        for (int i = 0; i + 1 < stays.size(); i++) {
            if (stays.get(i).getInt("location_id") == locationId) {
                int next = stays.get(i + 1).getInt("location_id");
                counts.merge(next, 1, Integer::sum);
                millis.merge(next, stays.get(i + 1).getLong("start_time") - stays.get(i).getLong("start_time"), Long::sum);
                departures++;
            }
        }
        List<JSONObject> predictions = new ArrayList<>();
        for (Map.Entry<Integer, Integer> next : counts.entrySet()) {
            JSONObject place = place(user, next.getKey());
            predictions.add(new JSONObject()
                    .put("jumpTo", next.getKey())
                    .put("probability", next.getValue() / (double) departures)
                    .put("timeToJump", millis.get(next.getKey()) / 1000.0 / next.getValue())
                    .put("custom_name", place.optString("personalized_location", ""))
                    .put("fsq_name", place.optString("fsq_name", "")));
        }
        predictions.sort((a, b) -> Double.compare(b.optDouble("probability"), a.optDouble("probability")));
        return new JSONObject().put("prediction", new JSONArray(predictions.subList(0, Math.min(limit, predictions.size()))));
    }

    private static JSONObject place(UserData user, int locationId) {
        for (JSONObject place : user.places) {
            if (place.optInt("location_id") == locationId) {
                return place;
            }
        }
        throw new StubError(404, "No location " + locationId);
    }

    private static JSONObject suggestions(double lat, double lng) throws JSONException {
        JSONArray places;
        try {
            places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/places.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new StubError(500, "No places file: " + e.getMessage());
        }
        JSONObject point = new JSONObject().put("latitude", lat).put("longitude", lng);
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            if (distance(point, places.getJSONObject(i)) <= SUGGESTION_METRES) {
                near.add(places.getJSONObject(i));
            }
        }
        near.sort((a, b) -> Double.compare(distance(point, a), distance(point, b)));
        JSONArray message = new JSONArray();
        for (JSONObject place : near) {
            message.put(new JSONObject()
                    .put("providerId", place.getString("providerId"))
                    .put("name", place.getString("name"))
                    .put("categories", new JSONArray().put(new JSONObject().put("name", place.getString("category")))));
        }
        return new JSONObject().put("message", message);
    }

    /** Metres between two objects with "latitude" and "longitude" (haversine). */
    static double distance(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("latitude")), lat2 = Math.toRadians(b.optDouble("latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("errorString", message).put("responseStr", "").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty() && !text.startsWith("{")) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static class StubError extends RuntimeException {
        final int code;

        StubError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
