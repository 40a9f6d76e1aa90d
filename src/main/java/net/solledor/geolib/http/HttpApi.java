/*
 * Provides a base HTTP client over OkHttp that keeps a cookie session and builds URLs from a
 * scheme and a base string that may also hold a port and a path prefix. Subclasses call
 * doTokenizedRequest, which adds the stored OAuth and project tokens to the parameters and passes
 * them to doRequest. doRequest splits the base, builds the query string or the POST body, moves
 * the token into a header and runs the call synchronously on the calling thread. doJSONPost sends
 * a raw JSON string with both tokens as headers. resetSession swaps in a new client and drops all
 * cookies.
 */
package net.solledor.geolib.http;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpApi {
    private static final String TAG = HttpApi.class.getSimpleName();
    /**
     * Replaced by each resetSession call; cookies live only in this client's in-memory
     * CookieManager.
     */
    OkHttpClient httpClient;
    private static int COMMUNICATION_TIMEOUT = 3000000;
    private static int CONNECTION_TIMEOUT = COMMUNICATION_TIMEOUT/300;
    protected String oauthToken;
    protected String projToken;
    private String scheme;
    protected String baseUrl;

    /**
     * The JSON-body media type; doRequest uses it for JSON posts.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Calling resetSession here ensures httpClient is non-null before any request is made.
     */
    public HttpApi(String scheme, String baseUrl) {
        this.scheme = scheme;
        this.baseUrl = baseUrl;
        resetSession();
    }

    /**
     * Each call builds a fresh CookieManager that accepts all cookies, so earlier session cookies
     * are lost. Only the read timeout is set, at 60 seconds.
     */
    public void resetSession() {
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Logs in with a plain form POST that carries no stored tokens and returns the raw response
     * body.
     */
    public String doLogin(String username, String password) throws IOException, URISyntaxException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_USERNAME, username);
        params.put(PARAM_PASSWORD, password);

        return responseToString(doRequest(METHOD_LOGIN, HttpMethod.POST, params, null));
    }

    /**
     * The value is sent under the token key, which doRequest turns into a header, so the form body
     * is left empty.
     */
    public String doLogin(String username) throws IOException, URISyntaxException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_TOKEN, username);

        return responseToString(doRequest(METHOD_LOGIN, HttpMethod.POST, params, null));
    }

    public ServerResponse doGoogleLogin(String code)
            throws URISyntaxException, IOException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_TOKEN, code);

        // The trailing {} creates an anonymous subclass of ServerResponse around the body string.
        return new ServerResponse(responseToString(doRequest(METHOD_GOOGLE_LOGIN, HttpMethod.POST, params, null))){};
    }

    protected Response doTokenizedRequest(String method, HttpMethod type,
                                          Map<String, String> params, JSONObject jsonParams)
            throws IOException, URISyntaxException {
        return doTokenizedRequest(method, type, params, ContentType.JSON,
                jsonParams);
    }

    protected Response doTokenizedRequest(String method, HttpMethod type,
                                          Map<String, String> params) throws IOException, URISyntaxException {
        return doTokenizedRequest(method, type, params, ContentType.URLENCODED,
                null);
    }

    /**
     * A token is added only when it is non-null, and a map is created when params is null. A
     * caller's map is changed in place to hold the token keys.
     */
    protected Response doTokenizedRequest(String method, HttpMethod type,
                                          Map<String, String> params, ContentType contentType, JSONObject jsonParams)
            throws IOException, URISyntaxException {

        if (oauthToken != null) {
            if (params == null) {
                params = new LinkedHashMap<>();
            }
            params.put(PARAM_TOKEN, oauthToken);
        }

        if (projToken != null) {
            if (params == null) {
                params = new LinkedHashMap<>();
            }
            params.put(PARAM_PROJ_TOKEN, projToken);
        }

        return doRequest(scheme, baseUrl, method, type, params,
                contentType, jsonParams);
    }

    protected Response doRequest(String method, HttpMethod type,
                                 Map<String, String> params, JSONObject jsonParams)
            throws IOException, URISyntaxException {
        return doRequest(scheme, baseUrl, method, type, params, jsonParams);
    }


    protected Response doRequest(String scheme, String baseUrl,
                                 String method, HttpMethod type, Map<String, String> params,
                                 JSONObject jsonParams)
            throws IOException, URISyntaxException {
        return doRequest(scheme, baseUrl, method, type, params, ContentType.URLENCODED, jsonParams);
    }

    /**
     * The base string is split at its first "/" and then at its first ":". For example, base
     * "example.com:8080/v1" with method "login" gives the path "v1/login", the port 8080 and the
     * host "example.com". A non-numeric port makes Integer.parseInt throw NumberFormatException.
     */
    protected Response doRequest(String scheme, String baseUrl,
                                 String method, HttpMethod type, Map<String, String> params,
                                 ContentType contentType, JSONObject jsonParams)
            throws IOException, URISyntaxException {

		/*
         * querying the server
		 */

        Request.Builder builder = new Request.Builder();
        int port = -1;
        if(baseUrl.contains("/")) {
            final int ix = baseUrl.indexOf("/");
            method = baseUrl.substring(ix+1) + "/" + method;
            baseUrl = baseUrl.substring(0, ix);
        }
        if(baseUrl.contains(":")) {
            final int ix = baseUrl.indexOf(":");
            port = Integer.parseInt(baseUrl.substring(ix+1));
            baseUrl = baseUrl.substring(0, ix);
        }
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(baseUrl);
        // A port of -1 means none was given, so the scheme's default port is used.
        if(port!=-1) {
            httpBuilder.port(port);
        }
        // addPathSegments splits on "/", so a method such as "getPrediction/5" becomes two path
        // segments.
        httpBuilder.addPathSegments(method);
        // params must be non-null on both branches. For GET, every entry becomes a query parameter
        // except the token, which is sent as a header.
        if (type.equals(HttpMethod.GET)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!entry.getKey().equals(PARAM_TOKEN)) {
                    httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                else {
                    builder.addHeader(PARAM_TOKEN, entry.getValue());
                }
            }
        }
        else // POST
        {
            builder.addHeader("Content-Type", contentType.getTypeString());
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!entry.getKey().equals(PARAM_TOKEN))
                    formBuilder.add(entry.getKey(), entry.getValue());
                else {
                    builder.addHeader(PARAM_TOKEN, entry.getValue());
                }
            }
            // When jsonParams is set, the JSON body is sent and the form fields gathered above are
            // discarded; the token header is still added.
            if (jsonParams!=null) {
                builder.post(RequestBody.create(JSON, jsonParams.toString()));
            }
            else {
                builder.post(formBuilder.build());
            }
        }
        Request request = builder
                .url(httpBuilder.build())
                .build();

        Log.d(TAG, "sending http request:" + request);

        // execute blocks until the response arrives, so callers must not run this on Android's
        // main thread.
        return httpClient.newCall(request).execute();
    }

    /**
     * Unlike doRequest, this appends the method as one segment with addPathSegment, which encodes
     * any "/" in it. Both tokens must be set, because OkHttp rejects a null header value.
     */
    protected Response doJSONPost(String method, String json)
            throws IOException, URISyntaxException {

		/*
         * querying the server
		 */

        HttpUrl.Builder urlBuilder = prepareUrl(baseUrl).addPathSegment(method);

        final RequestBody requestBody = RequestBody.create(MediaType.parse(ContentType.JSON.getTypeString()), json);

        Request.Builder reqBuilder = new Request.Builder()
                .url(urlBuilder.build());

        reqBuilder.addHeader(PARAM_TOKEN, oauthToken);
        reqBuilder.addHeader(PARAM_PROJ_TOKEN, projToken);

        Request request = reqBuilder.post(requestBody).build();

        Log.d(TAG, "sending http request:" + request);
        return httpClient.newCall(request).execute();
    }

    /**
     * Uses the same base-string parsing as doRequest but keeps the path prefix as its own segments
     * and appends no method.
     */
    private HttpUrl.Builder prepareUrl(String baseUrl) {
        final HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(scheme);
        int port = -1;
        String method = null;
        if(baseUrl.contains("/")) {
            final int ix = baseUrl.indexOf("/");
            method = baseUrl.substring(ix+1);
            baseUrl = baseUrl.substring(0, ix);
        }
        if(baseUrl.contains(":")) {
            final int ix = baseUrl.indexOf(":");
            port = Integer.parseInt(baseUrl.substring(ix+1));
            baseUrl = baseUrl.substring(0, ix);
        }
        httpBuilder.host(baseUrl);
        if(port!=-1) {
            httpBuilder.port(port);
        }
        if(method!=null) {
            httpBuilder.addPathSegments(method);
        }
        return httpBuilder;
    }


    /**
     * string() reads the whole body and closes it, so a response can be read this way only once.
     */
    protected String responseToString(Response response) throws IOException {
        return response.body().string();
    }

    public void setToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    /**
     * Checks only the OAuth token; the project token may still be null.
     */
    public boolean hasToken() {
        return oauthToken != null;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }


    public enum HttpMethod {
        GET, POST,
    }

    public enum ContentType {
        JSON("application/json; charset=utf-8"),
        URLENCODED("application/x-www-form-urlencoded"),
        ;

        private String contentTypeValue;

        ContentType(String contentTypeValue) {
            this.contentTypeValue = contentTypeValue;
        }

        public String getTypeString() {
            return contentTypeValue;
        }

    }

    protected static String METHOD_LOGIN = "login";
    protected static String METHOD_GOOGLE_LOGIN = "glogin";
    protected static String METHOD_REGISTER = "register";
    protected static String METHOD_SIGN_IN_GOOGLE = "GSignIn";

    /**
     * The token key also serves as the header name when doRequest and doJSONPost move the token
     * out of the parameters.
     */
    private static String PARAM_TOKEN = "token";
    private static String PARAM_PROJ_TOKEN = "project";

    protected static String PARAM_USERNAME = "username";
    protected static String PARAM_PASSWORD = "geslo";
    protected static String PARAM_NAME_SURNAME = "nameSurname";

    private static String PARAM_CODE = "code";
}
