/*
 * Tests SolleDor's asynchronous server calls and SolleDorAPI request building against the test
 * server from AppTestBase. Each callback stores its result in the answers map, and the test reads
 * the map after settle(). One test starts its own HTTP server to see raw requests. Others stop the
 * test server to show that a failed call answers null.
 */
package net.solledor.geolib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solledor.AppTestBase;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest extends AppTestBase {
    /**
     * Holds each callback's result under the call's name. Prefilling "unset" lets a later null
     * show the callback really ran.
     */
    private final Map<String, Object> answers = new HashMap<>();

    /**
     * Returns the singleton with the token and project token set through instance setters, which
     * every call here needs.
     */
    private SolleDor solleDor() {
        SolleDor solleDor = SolleDor.getSolleDorInstance(context());
        solleDor.setToken(TOKEN);
        solleDor.setProjectToken("CollectionApp");
        return solleDor;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Four fixes: two at one spot 400 s apart, then two elsewhere. Querying 0 to 1,450,000 ms
     * returns only the stay point from the first two, with location id 1.
     */
    @Test
    public void geoActivitiesForARange() throws Exception {
        ArrayList<GeoRecord> fixes = new ArrayList<>();
        fixes.add(fix(1000000, 46.05, 14.50, -1));
        fixes.add(fix(1400000, 46.05, 14.50, -1));
        fixes.add(fix(1500000, 46.06, 14.50, 0));
        fixes.add(fix(9000000, 46.07, 14.50, -1));
        api().pushLocations(GeoRecord.convertToJson(fixes));
        solleDor().getGeoActivities(new SolleDor.GeoActivityReceiver() {
            public void receiveGeoActivities(List<GeoActivity> list) {
                answers.put("activities", list);
            }
        }, calendar(0), calendar(1450000));
        settle();
        List<GeoActivity> activities = (List<GeoActivity>) answers.get("activities");
        assertEquals(1, activities.size());
        assertEquals(GeoActivity.Type.STAYPOINT, activities.get(0).getType());
        assertEquals(1, activities.get(0).getLocationId());
    }

    @Test
    public void loginByTokenByNameAndPasswordAndGoogle() throws Exception {
        // The test server echoes the token, or the user name for a name-and-password login, as
        // "token". A Google login answers 200.
        assertEquals("tok", new JSONObject(api().doLogin("tok")).getString("token"));
        assertEquals("ana", new JSONObject(api().doLogin("ana", "secret")).getString("token"));
        assertEquals(200, api().doGoogleLogin("code").getErrorCode());
    }

    @Test
    public void developerServersOnlyForDevelopers() throws Exception {
        // The default API is not a developer instance, and asking it for server choices throws.
        assertFalse(api().isDeveloperInstance());
        try {
            api().getAvailabelServers(context());
            fail();
        } catch (Exception expected) {
        }
        // Creating the API with "developer1" gives a developer instance that lists servers.
        // setDeveloperServer stores the choice in PREF_DEV_SERVER and makes it the base server.
        SolleDorAPI developer = SolleDorAPI.getAPI(context(), "developer1", "CollectionApp");
        assertTrue(developer.isDeveloperInstance());
        assertEquals("localhost:8002", developer.getAvailabelServers(context()).get("Prod server (traffic_server_url)"));
        developer.setDeveloperServer(context(), "localhost:9999");
        assertEquals("localhost:9999", prefs().getString("PREF_DEV_SERVER", null));
        assertEquals("localhost:9999", developer.getBaseServer());
    }

    @Test
    public void urlTokenHeaderProjectParameterAndJsonBody() throws Exception {
        final List<HttpExchange> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is then put into the base URL.
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            seen.add(exchange);
            // The body "{}" is 2 bytes, matching the declared length.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        probe.start();
        // The base URL includes a path, so every call goes under /api/v1.
        SolleDorAPI api = new SolleDorAPI(context(), "http", "localhost:" + probe.getAddress().getPort() + "/api/v1");
        api.setToken(TOKEN);
        // Sets the project token field directly; it becomes the "project" query parameter.
        api.projToken = "CollectionApp";
        api.getActivities(calendar(5), calendar(6));
        api.setFrequent(new JSONObject().put("location_id", 1));
        probe.stop(0);

        assertEquals("/api/v1/getActivities", seen.get(0).getRequestURI().getPath());
        // from and to are sent as epoch milliseconds, followed by the project. The token travels
        // in a "token" header.
        assertEquals("from=5&to=6&project=CollectionApp", seen.get(0).getRequestURI().getQuery());
        assertEquals(TOKEN, seen.get(0).getRequestHeaders().getFirst("token"));
        assertEquals("/api/v1/editFrequent", seen.get(1).getRequestURI().getPath());
        // editFrequent sends a JSON body with a UTF-8 content type.
        assertEquals("application/json; charset=utf-8", seen.get(1).getRequestHeaders().getFirst("Content-Type"));
    }

    @Test
    public void editsAnswerWithTheServersReply() throws Exception {
        ArrayList<GeoRecord> fixes = new ArrayList<>();
        fixes.add(fix(1000000, 46.05, 14.50, -1));
        fixes.add(fix(1400000, 46.05, 14.50, -1));
        // Two fixes at one spot give the server a location 1 to edit.
        api().pushLocations(GeoRecord.convertToJson(fixes));
        SolleDor.EditFrequentReceiver frequent = message -> answers.put("frequent", message);
        SolleDor.EditGeoActivityReceiver mode = message -> answers.put("mode", message);
        // The replies pass through: the frequent-place edit returns its fsq_name, and the mode
        // edit sets ON_BICYCLE to 100.
        solleDor().setEditFrequent(frequent, 1, "place-1", "Central Market", "Market", "Home");
        solleDor().setEditActivities(mode, "ON_BICYCLE", 1);
        settle();
        assertEquals("Central Market", new JSONObject((String) answers.get("frequent")).getString("fsq_name"));
        assertEquals(100, new JSONObject((String) answers.get("mode")).getJSONObject("sensor_activity_all").getInt("ON_BICYCLE"));

        server.stop(0);
        // setEditFrequentPL takes the name and the place id in the reverse order of
        // setEditFrequent.
        solleDor().setEditFrequentPL(frequent, 1, "Central Market", "place-1", "Market", "Home");
        solleDor().setEditActivities(mode, "ON_BICYCLE", 1);
        settle();
        // With the server down, both callbacks overwrite the earlier replies with null.
        assertNull(answers.get("frequent"));
        assertNull(answers.get("mode"));
    }

    @Test
    public void failedQueriesAnswerNull() {
        server.stop(0);
        // Seeds every key with "unset", so each null asserted below proves that callback ran.
        answers.put("activities", "unset");
        answers.put("prediction", "unset");
        answers.put("name", "unset");
        answers.put("suggestions", "unset");
        solleDor().getGeoActivities(list -> answers.put("activities", list), Calendar.getInstance());
        solleDor().getGeoPrediction(list -> answers.put("prediction", list), 1);
        solleDor().getGeoLocName(name -> answers.put("name", name), 1);
        solleDor().getFrequentSuggestions(list -> answers.put("suggestions", list), 46.05, 14.50);
        settle();
        assertNull(answers.get("activities"));
        assertNull(answers.get("prediction"));
        assertNull(answers.get("name"));
        assertNull(answers.get("suggestions"));
        // The suggestions failure is also logged under GetLocationSuggestionsTask.
        assertFalse(ShadowLog.getLogsForTag("GetLocationSuggestionsTask").isEmpty());
    }
}
