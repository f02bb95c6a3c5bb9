/*
 * Implements the RestProtocol operations against three server APIs. A session API at SVR_URL is
 * reached through doServerRequest with form parameters and a session cookie. A JSON fleet API at
 * FLEET_URL (or a per-call base URL) is reached through fleetdoServerRequest with an API key and a
 * user token header. Report calls at SI_URL go through doSMIRequest with basic authentication. A
 * login (doLogin, fleetdoLogin or setTermsAccepted) fills currentUser, sessionId and the token,
 * which later requests read; when no user is loaded, requests first log in again from credentials
 * saved in preferences, and the performingLogin flag stops that while a login is already running.
 * About once a minute a request probes the server and logs in again if the session looks invalid,
 * and server error payloads, HTTP failures and HTTP 451 replies become network exceptions with
 * fixed negative codes or a terms-of-use exception.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.events.TheftModeDetectedEvent;
import com.tordefen.mobile.cobraserverlibrary.helpers.XXTEACrypterDecrypter;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfoFleet;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.PrivilegeList;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.TripEventFleet;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps one user's login state in plain instance fields that login methods write and request
 * helpers read, with no synchronization in this class, so one instance serves one logged-in user
 * at a time.
 */
public class FleetDefaultRestProtocolAdapter implements RestProtocol {

    private static final String TAG = FleetDefaultRestProtocolAdapter.class.getSimpleName();

    /**
     * Sent as the "version" form field by the DEVEL_MODE and e-mail branches of doLogin; the
     * plain-username branch sends its own fixed version string instead.
     */
    public static final String APP_VERSION = "3.0.0";
    private int cmdIndex;
    /**
     * Null until a login reply is accepted, and replaced as a whole by each accepted login. A null
     * value makes doServerRequest and fleetdoServerRequest try the saved-preferences login before
     * sending.
     */
    private UserFleet currentUser;
    /**
     * Byte key given to XXTEACrypterDecrypter.crypt when a password is encrypted and then
     * Base64-encoded, both in doLogin and for the basic-auth password of doSMIRequest.
     */
    private byte[] key = "XXTEA_KEY_16CHAR".getBytes();
    /**
     * Supplies the base URLs, API keys, the shared gson instance, the Android context and the
     * network-availability check used by every request helper.
     */
    private CobraServerLibrary serverLib;
    /**
     * Copied from the "sessionId" of a login reply; doServerRequest sends it as a cookie only
     * while currentUser is also non-null.
     */
    private String sessionId = null;
    public boolean TRUSTCERTS = false;
    /**
     * Epoch milliseconds of the last session probe or successful login. doServerRequest,
     * doSMIRequest and checkSession all compare against it, so a probe made by one path also holds
     * off the others for the next 60 000 ms.
     */
    private long lastSessionCheckTime = 0;
    /**
     * True only while a login request is in flight; the request helpers skip their
     * saved-credentials login while it is set, which keeps the login request itself from starting
     * a second login.
     */
    private boolean performingLogin = false;

    public FleetDefaultRestProtocolAdapter(CobraServerLibrary serverLibrary){
        this.serverLib = serverLibrary;
    }

    /**
     * Sends one call to SVR_URL + command and returns the parsed JSON object, or null for an empty
     * or literal "null" body. Exceptions carry -1 when offline, the HTTP status for any reply
     * other than 200 or 204, -3000 for an "error" object in the body, -1000 for transport failures
     * and -2000 for unparsable JSON.
     */
    private JSONObject doServerRequest(String method, String command, Map<?, ?> params) throws CobraNetworkException {
        cmdIndex++;
        // Checked before any login or probe so an offline device fails at once with code -1
        // instead of attempting extra requests.
        if (!serverLib.networkAvailable()) {
            throw CobraNetworkException.buildFromException(-1, null, null);
        }
        // Saved credentials under "username" and "password" in the "app_prefs" file are used only
        // when both are non-empty. If doLogin does not load a user, the request below still goes
        // out, just without the session cookie.
        if (currentUser == null && !performingLogin) {
            SharedPreferences prefs = CobraServerLibrary.getInstance().ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String u = prefs.getString("username", "");
            String p = prefs.getString("password", "");
            if (u != null && p != null && u.length() > 0 && p.length() > 0) {
                doLogin(u, p, true);
            }
        }
        // Probes only when more than 60 000 ms have passed; for example, with the last check at 0
        // a call at 61 000 probes and a call at 90 000 does not. The timestamp is written before
        // the nested request, so that recursive doServerRequest call sees a fresh time and does
        // not probe again.
        if (currentUser != null && sessionId != null) {
            long now = System.currentTimeMillis();
            if (now - lastSessionCheckTime > 60000) {
                lastSessionCheckTime = now;
                boolean valid = true;
                try {
                    // An empty reply returns null here, so optString throws; the catch below
                    // treats that, like any other failure, as an invalid session.
                    JSONObject currentSession = doServerRequest ("GET", "session", null);
                    String currentSessionId = currentSession.optString("sessionId", null);
                    if (currentSessionId == null) {
                        valid = false;
                    }
                } catch (Exception x) {
                    valid = false;
                }
                // doLogin returns true whenever both stored credentials are non-empty, even if the
                // reply holds no user, so this exception is thrown only when the stored user name
                // or password is empty; failures of the login request itself surface as its own
                // exceptions.
                if (!valid) {
                    boolean logged = doLogin (currentUser.getUser(), currentUser.getPassword(), true);
                    if (!logged) {
                        throw new CobraNetworkException(-10000, "Session expired!", null);
                    }
                }
            }
        }
        try {
            HttpRequest req;
            boolean fillData = false;
            // Without parameters the URL is used as is; with parameters, GET puts them in the
            // query string through HttpRequest.get with encoding turned off, while every other
            // method sends them later as a form body.
            if (params == null || params.isEmpty()) {
                req = new HttpRequest(serverLib.SVR_URL + command, method);
            } else {
                if ("GET".equals(method)) {
                    req = HttpRequest.get(serverLib.SVR_URL + command, params, false);
                } else {
                    req = new HttpRequest(serverLib.SVR_URL + command, method);
                    fillData = true;
                }

            }
            // Headers are set before form() below, because writing the form body opens the
            // connection output and headers cannot be added after that.
            req.accept("application/json");
            req.acceptCharset("UTF-8")
                    .followRedirects(true);
            // The cookie depends on both a loaded user and a session id, so requests made during
            // login or before any login carry no cookie.
            if (currentUser != null && sessionId != null) {
                req.header("Cookie", new HttpCookie("sessionId", sessionId).toString());
            }
            if (TRUSTCERTS) {
                req.trustAllCerts().trustAllHosts();
            }
            // Writing the form last keeps the body after all headers and certificate settings.
            if (fillData) {
                req.form(params);
            }
            // ok() is true only for status 200 and is the point where the exchange happens; a 204
            // reply is let through and then yields an empty body, so the method returns null.
            if (!req.ok() && req.code() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new CobraNetworkException(req.code(), "HTTP ERROR", req.message(), null);
            }
            JSONObject obj = null;
            String json = req.body();
            // The body is parsed only when it has content other than the text "null" in any letter
            // case; otherwise obj stays null and null is returned.
            if (json != null && !json.isEmpty() && !"null".equalsIgnoreCase(json)) {
                obj = new JSONObject(json);
                // Any reply with an "error" key ends in an exception. The theft code first posts
                // TheftModeDetectedEvent on the default EventBus and then falls through to the
                // generic -3000 exception with the server's code and message, while the
                // inactivated or removed codes get a fixed suspension message instead.
                if (obj.has("error")) {
                    JSONObject err = obj.optJSONObject("error");
                    String code = err.optString("code");
                    if ("error.theft.in.progress".equals(code)) {
                        EventBus.getDefault().post(new TheftModeDetectedEvent(this));
                    } else if ("error.login.failed.inactivated".equals(code) || "error.login.failed.removed".equals(code)) {
                        throw new CobraNetworkException(-3000, err.optString("code"), "Your contract has been suspended. Please contact support", null);
                    }
                    throw new CobraNetworkException(-3000, err.optString("code"), err.optString("message"), null);
                }
            }
            return obj;
        } catch (HttpRequest.HttpRequestException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-1000, x.getLocalizedMessage(), x);
        } catch (JSONException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-2000, x.getLocalizedMessage(), x);
        }

    }

    /**
     * Token-session check used by fleetdoServerRequest: when a user with a token is loaded and
     * more than 60 000 ms have passed, it calls login/expiration and, if that call fails in any
     * way, logs in again through loginUser with the stored credentials. It returns true on every
     * path that does not throw.
     */
    private boolean checkSession(String contentType) throws CobraNetworkException{
        Log.d(TAG, "checkSession called");
        boolean returnValue = true;
        try {
            if (currentUser != null && currentUser.getToken() != null) {
                long now = System.currentTimeMillis();
                if (now - lastSessionCheckTime > 60000) {
                    lastSessionCheckTime = now;
                    boolean valid = true;
                    try {
                        // Only whether the call throws matters; the reply is not read. Because
                        // lastSessionCheckTime was updated just before, the checkSession run
                        // inside this nested fleetdoServerRequest returns without probing again.
                        JSONObject obj = (JSONObject) fleetdoServerRequest("GET", "login/expiration", null, true, contentType);
                    } catch (Exception x) {
                        valid = false;
                    }
                    if (!valid) {
                        String u = currentUser.getUser();
                        String p = currentUser.getPassword();

                        // loginUser returns null only when fleetdoLogin refused empty credentials,
                        // so that is the case that produces "Session expired!"; that exception is
                        // then caught by the generic catch below and rethrown as -10000 with the
                        // same message.
                        User userResponse = loginUser(u, p, true);
                        if (userResponse == null) {
                            throw new CobraNetworkException(-10000, "Session expired!", null);
                        }
                        returnValue = true;
                    }

                }
            }
        } catch (HttpRequest.HttpRequestException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-1000, x.getLocalizedMessage(), x);
        } catch (NewTermsOfUseAvailable e){
            throw e;
        }
        catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-10000, x.getLocalizedMessage(), x);
        }
        return returnValue;
    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so the result always ends in
     * a newline; for example "a\r\nb" becomes "a\nb\n". The stream is closed in the finally block,
     * and a read error is logged and whatever text was read so far is returned.
     */
    private String convertStreamToString(java.io.InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "convertStreamToString IOException");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "convertStreamToString IOException");
            }
        }



        return sb.toString();
    }

    /**
     * Value of the "charset" header on fleet requests and the encoding used to turn the request
     * body into bytes.
     */
    private static final String DEFAULT_CHARSET = "utf-8";
    private static final String TAG_API_KEY = "apikey";
    private static final String TAG_CHARSET = "charset";
    /**
     * Header name for the byte length of a POST or PUT body in fleetdoServerRequest.
     */
    private static final String TAG_CONTENT_LENGHT = "Content-Length";
    /**
     * Header that carries currentUser's token on fleet calls made with flpTokenRequired set.
     */
    private static final String TAG_FLP_TOKEN = "X-FLP-TOKEN";
    /**
     * Formats only the calendar date; the time of day is always written as the literal midnight
     * text with a "Z" suffix, whatever the time inside the Date is.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'00:00:00.000'Z'";

    /**
     * Convenience overload that always uses FLEET_URL as the base by passing no override URL.
     */
    private Object fleetdoServerRequest(String method, String command, JSONObject params, boolean flpTokenRequired, String contentType) throws CobraNetworkException {
        return fleetdoServerRequest(method,command,params,flpTokenRequired,contentType,null);
    }

    /**
     * Sends one fleet API call and returns a JSONObject, a JSONArray, or null for an empty or
     * "null" body. params is typed Object so a JSONArray body can also be sent; it is written only
     * for POST and PUT. Status 451 becomes a terms-of-use exception, and any other status besides
     * 200 and 204 becomes an exception carrying that status.
     */
    private Object fleetdoServerRequest(String method, String command, Object params, boolean flpTokenRequired, String contentType, String baseUrlMandatoryForMIAA) throws CobraNetworkException {
        HttpURLConnection connection = null;
        JSONObject obj = null;

        // Fails with code -1 before any login, session check or connection is attempted.
        if (!serverLib.networkAvailable()) {
            throw CobraNetworkException.buildFromException(-1, null, null);
        }
        // Same saved-credentials login as doServerRequest but through the fleet login, so a
        // restarted app can call fleet endpoints without an explicit login first.
        if (currentUser == null && !performingLogin) {
            SharedPreferences prefs = CobraServerLibrary.getInstance().ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String u = prefs.getString("username", "");
            String p = prefs.getString("password", "");
            if (u != null && p != null && u.length() > 0 && p.length() > 0) {
                fleetdoLogin(u, p, true);

            }
        }
        try {

            // Runs the token-session check before every fleet call, always passing
            // "application/json" whatever content type the caller gave; its network exceptions
            // pass through the CobraNetworkException catch below unchanged.
            checkSession("application/json");

            String baseUrl;

            // The per-call base URL replaces FLEET_URL only when it is non-empty; null or "" falls
            // back to FLEET_URL.
            if (!TextUtils.isEmpty(baseUrlMandatoryForMIAA)){
                baseUrl = baseUrlMandatoryForMIAA;
            }
            else{
                baseUrl = serverLib.FLEET_URL;
            }

            String url = baseUrl + command;

            Log.d(TAG,"URL to call: " + url);
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setRequestProperty("Content-Type", contentType );
            connection.setRequestProperty(TAG_API_KEY, serverLib.FLEET_APIGEE_API_KEY);
            connection.setRequestProperty(TAG_CHARSET, DEFAULT_CHARSET);
            // Login, forgotten-password and terms-acceptance calls pass false because no token
            // exists yet; when true, currentUser must already be loaded.
            if (flpTokenRequired){
                connection.setRequestProperty(TAG_FLP_TOKEN, currentUser.getToken());
            }

            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // Content-Length is the UTF-8 byte count, not the character count that is logged; for
            // example a body holding one "è" is 1 character but 2 bytes. setDoOutput must come
            // before getOutputStream, and the body must be fully written before getResponseCode.
            if ("POST".equals(method) || "PUT".equals(method)){
                if (params != null) {
                    String urlParameters = params.toString();
                    Log.d(TAG, "Request POST content length: " + urlParameters.length());
                    byte[] postData = urlParameters.getBytes(DEFAULT_CHARSET);

                    connection.setRequestProperty(TAG_CONTENT_LENGHT, Integer.toString(postData.length));

                    connection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(postData);
                    wr.flush();
                    wr.close();
                }
            }
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, method + " result code: " + responseCode);
            // For 204 the input stream is empty, so response becomes "" and the method returns
            // null.
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                String response = null;
                InputStream  is = connection.getInputStream();
                if (is != null) {
                    response = convertStreamToString(is);
                    is.close();
                }
                Log.d(TAG, method + " response: " + response);

                if (TextUtils.isEmpty(response) || "null".equalsIgnoreCase(response)) {
                    return null;
                }else {
                    // JSONTokener.nextValue reads the first value to learn the reply type. An
                    // object goes through the same "error" handling as doServerRequest, an array
                    // is returned as is, and any other value (a bare number or string) falls
                    // through to the HTTP ERROR exception that carries the success status.
                    Object json = new JSONTokener(response).nextValue();
                    if (json instanceof JSONObject) {
                        Log.e("JSON", "Api: " + command +" ....è un json");
                        obj = new JSONObject(response);
                        if (obj.has("error")) {
                            JSONObject err = obj.optJSONObject("error");
                            String code = err.optString("code");
                            if ("error.theft.in.progress".equals(code)) {
                                EventBus.getDefault().post(new TheftModeDetectedEvent(this));
                            } else if ("error.login.failed.inactivated".equals(code) || "error.login.failed.removed".equals(code)) {
                                throw new CobraNetworkException(-3000, err.optString("code"), "Your contract has been suspended. Please contact support", null);
                            }
                            throw new CobraNetworkException(-3000, err.optString("code"), err.optString("message"), null);
                        }
                        return obj;
                    } else if (json instanceof JSONArray) {
                        Log.e("JSON", "Api: " + command +" ....è un json array");
                        return new JSONArray(response);
                    }
                }
            }
            else if(responseCode == 451){
                // we got the terms of use error!
                Log.d(TAG, "Codice 451");

                // A 451 body is read from the error stream, because getInputStream throws for
                // error statuses, and is handed to createTermsOfUseAvailableException together
                // with the original request body.
                String response = null;
                InputStream  is = connection.getErrorStream();
                if (is != null) {
                    response = convertStreamToString(is);
                    is.close();
                }
                Log.d(TAG, method + " response: " + response);

                throw createTermsOfUseAvailableException(responseCode, response,command,(JSONObject)params);
            }
            // other errors codes, or a reply that is neither a JSON object nor a JSON array
            throw new CobraNetworkException(responseCode, "HTTP ERROR", String.valueOf(responseCode), null);

        } catch (HttpRequest.HttpRequestException x) {
            // Network exceptions, including those built above, are rethrown unchanged so their
            // codes survive. I/O failures get -2000, the same code as bad JSON, and anything else
            // becomes -10000.
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-1000, x.getLocalizedMessage(), x);
        } catch (JSONException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-2000, x.getLocalizedMessage(), x);
        } catch (CobraNetworkException e) {
            throw e;
        }
        catch (IOException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-2000, x.getLocalizedMessage(), x);
        }
        catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-10000, x.getLocalizedMessage(), x);
        }

    }

    // builds the exception that prompts the terms of use page
    private NewTermsOfUseAvailable createTermsOfUseAvailableException(int responseCode, String response, String command, JSONObject params) throws CobraNetworkException {

        // Defaults that stay empty or false when the 451 body lacks the matching keys. A JSON
        // object body must hold a non-empty "token" and "version", otherwise -2000 is thrown; a
        // body that is not an object skips those checks and the exception is built with the empty
        // defaults.
        String termsOfUseVersion = "";
        String tempToken = "";
        String tempUsername = "";
        boolean alreadyAccepted = false;

        try {
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                Log.e("JSON", "Api: " + command + " ....è un json");
                JSONObject replayJson = new JSONObject(response);

                if (replayJson.has("token")) {
                    tempToken = replayJson.optString("token");
                }
                if (replayJson.has("version")) {
                    termsOfUseVersion = replayJson.optString("version");
                }
                if (replayJson.has("alreadyAccepted")) {
                    alreadyAccepted = replayJson.optBoolean("alreadyAccepted");
                }
                // The user name comes from the "username" key of the original request body, when
                // that body is a JSON object holding it; otherwise it stays empty.
                if (params != null && params.has("username")){
                    tempUsername = params.getString("username");
                }

                if (TextUtils.isEmpty(tempToken) || TextUtils.isEmpty(termsOfUseVersion)) {
                    throw new CobraNetworkException(-2000, "invalid Terms of use version", null);
                }
            }

        } catch (Exception ex){
            throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
        }

        // The exception is returned, not thrown, so fleetdoServerRequest can throw it from its own
        // frame.
        NewTermsOfUseAvailable e = new NewTermsOfUseAvailable(responseCode, "New Terms of use found", null);
        e.setTermsOfUseVersion(termsOfUseVersion);
        e.setTemporaryToken(tempToken);
        e.setAlreadyAccepted(alreadyAccepted);
        e.setTemporaryUsername(tempUsername);

        return e;
    }

    /**
     * Calls SI_URL + command with HTTP basic authentication (user name plus the encrypted,
     * Base64-encoded password) and 60-second timeouts, sending no session cookie. It does no
     * saved-credentials login, so currentUser must already be loaded, but its session probe still
     * goes through doServerRequest against the session API.
     */
    private JSONObject doSMIRequest(String method, String command, Map<?, ?> params) throws CobraNetworkException {
        cmdIndex++;
        if (!serverLib.networkAvailable()) {
            throw new CobraNetworkException(-1, null, null);
        }
        if (currentUser != null && sessionId != null) {
            long now = System.currentTimeMillis();
            if (now - lastSessionCheckTime > 60000) {
                lastSessionCheckTime = now;
                boolean valid = true;
                try {
                    JSONObject currentSession = doServerRequest ("GET", "session", null);
                    String currentSessionId = currentSession.optString("sessionId", null);
                    if (currentSessionId == null) {
                        valid = false;
                    }
                } catch (Exception x) {
                    valid = false;
                }
                if (!valid) {
                    boolean logged = doLogin (currentUser.getUser(), currentUser.getPassword(), true);
                    if (!logged) {
                        throw new CobraNetworkException(-10000, "Session expired!", null);
                    }
                }
            }
        }
        try {
            // Encrypts the stored password with key and Base64-encodes the result so it can be
            // sent as the basic-auth password; a null currentUser fails here and ends as -10000
            // through the last catch.
            String pwd = HttpRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(currentUser.getPassword().getBytes("UTF-8"), key, true));
            HttpRequest req;
            boolean fillData = false;
            if (params == null || params.isEmpty()) {
                req = new HttpRequest(serverLib.SI_URL + command, method);
            } else {
                if ("GET".equals(method)) {
                    req = HttpRequest.get(serverLib.SI_URL + command, params, false);
                } else {
                    req = new HttpRequest(serverLib.SI_URL + command, method);
                    fillData = true;
                }
            }
            req.accept("application/json");
            req.acceptCharset("UTF-8")
                    .followRedirects(true);
            // Both timeouts are in milliseconds: 60 000 gives each of connect and read 60 seconds.
            req.connectTimeout(60000);
            req.readTimeout(60000);
            req.basic(currentUser.getUser(), pwd);
            if (TRUSTCERTS) {
                req.trustAllCerts().trustAllHosts();
            }
            if (fillData) {
                req.form(params);
            }
            if (!req.ok() && req.code() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new CobraNetworkException(req.code(), "HTTP ERROR", req.message(), null);
            }
            JSONObject obj = null;
            String json = req.body();
            if (json != null && !json.isEmpty() && !"null".equalsIgnoreCase(json)) {
                obj = new JSONObject(json);
                if (obj.has("error")) {
                    JSONObject err = obj.optJSONObject("error");
                    String code = err.optString("code");
                    if ("error.theft.in.progress".equals(code)) {
                        EventBus.getDefault().post(new TheftModeDetectedEvent(this));
                    } else if ("error.login.failed.inactivated".equals(code) || "error.login.failed.removed".equals(code)) {
                        throw new CobraNetworkException(-3000, err.optString("code"), "Your contract has been suspended. Please contact support", null);
                    }
                    throw new CobraNetworkException(-3000, err.optString("code"), err.optString("message"), null);
                }
            }
            return obj;
        } catch (HttpRequest.HttpRequestException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-1000, x.getLocalizedMessage(), x);
        } catch (JSONException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-2000, x.getLocalizedMessage(), x);
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-10000, x.getLocalizedMessage(), x);
        }
    }

    /**
     * Logs in to the session API and, when asked, loads the contract list. It returns false
     * without a request for an empty user name or password, and true otherwise, even when the
     * reply has no "user" and nothing is loaded. performingLogin is set for the whole attempt and
     * cleared in finally, also when the request throws.
     */
    public boolean doLogin(String u, String pwd, boolean loadContracts) throws CobraNetworkException {
        boolean result = false;
        if (u != null && u.length() != 0 && pwd != null && pwd.length() != 0) {
            result = true;
            JSONObject reply;
            String pwdSha = null;
            String pwdXXTea = null;
            HashMap<String, String> prms = new HashMap<String, String>();
            String mac = "";
            performingLogin = true;
            try {
                // DEVEL_MODE posts to session/SSO with both a lowercase SHA-1 hex hash and the
                // encrypted password, plus the Bluetooth MAC address without colons; for example
                // "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF".
                if (CobraServerLibrary.DEVEL_MODE) {
                    try {
                        pwdSha = sha1Hash(pwd).toLowerCase();
                        pwdXXTea = HttpRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(pwd.getBytes("UTF-8"), key, true));
                        mac = BluetoothAdapter.getDefaultAdapter().getAddress().replaceAll("\\:", "");
                    } catch (Exception x) {
                        Log.e(TAG, x.getLocalizedMessage(), x);
                    }
                    prms.put("login", u);
                    prms.put("hashedPassword", pwdSha);
                    prms.put("encryptedPassword", pwdXXTea);
                    prms.put("application", "CONNECTED_CAR");
                    prms.put("version", FleetDefaultRestProtocolAdapter.APP_VERSION);
                    prms.put("os", "GOOGLE");
                    prms.put("BTMacAddress", mac);
                    reply = doServerRequest("POST", "session/SSO", prms);
                } else {
                    // An '@' counts only after the first character: "a@b" has index 1 and takes
                    // the encrypted-password branch, while "@b" has index 0 and takes the SHA-1
                    // branch.
                    if (u.indexOf("@") > 0) {
                        try {
                            pwdSha = HttpRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(pwd.getBytes("UTF-8"), key, true));
                            mac = BluetoothAdapter.getDefaultAdapter().getAddress().replaceAll("\\:", "");
                        } catch (Exception x) {
                            Log.e(TAG, x.getLocalizedMessage(), x);
                        }
                        prms.put("login", u);
                        prms.put("password", pwdSha);
                        prms.put("application", "MOBILE_OBD_UBI");
                        prms.put("version", FleetDefaultRestProtocolAdapter.APP_VERSION);
                        prms.put("os", "GOOGLE");
                        prms.put("BTMacAddress", mac);
                    } else {
                        // Plain user names send the lowercase SHA-1 hex of the password in the
                        // "password" field, together with a fixed application name and version.
                        pwdSha = sha1Hash(pwd).toLowerCase();
                        prms.put("login", u);
                        prms.put("password", pwdSha);
                        prms.put("application", "MOBILE_COBRA_AM");
                        prms.put("version", "2.2.0");
                        prms.put("os", "GOOGLE");
                    }
                    reply = doServerRequest("POST", "session", prms);
                }
                // A non-empty "user" in the reply marks success. The whole reply is mapped into
                // UserFleet, the user name returned by the server is kept as the smi user, and the
                // user field is replaced by the login name typed by the caller.
                String userLoaded = reply.optString("user", "");
                if (!userLoaded.isEmpty()) {
                    currentUser = serverLib.gson.fromJson(reply.toString(), UserFleet.class);
                    currentUser.setSmiUser(currentUser.getUser());
                    currentUser.setUser(u);
                    sessionId = reply.optString("sessionId", null);
                    currentUser.setSessionId(sessionId);
                    // Resetting the probe time right after login stops the next request from
                    // checking the new session at once.
                    lastSessionCheckTime = System.currentTimeMillis();
                    // loadContracts replaces the user's contract list through further
                    // doServerRequest calls, which skip the saved-credentials login because
                    // performingLogin is still true.
                    if (loadContracts) {
                        loadContracts();
                        try {
                            ArrayList<String> contractsList = new ArrayList<String>();
                            int numcontracts = currentUser.getNumOfContracts();
                            for (int i=0; i<numcontracts; i++) {
                                Contract c = currentUser.getContract(i);
                                contractsList.add(c.contractId);
                            }
                        } catch (Exception x) {
                            Log.e(TAG, x.getLocalizedMessage(), x);
                        }
                    }
                }
            } finally {
                performingLogin = false;
            }
        }
        return result;
    }

    /**
     * Logs in to the fleet API by posting {pass, apiKey, user} as JSON without a token header. On
     * a reply with a non-empty token it rebuilds currentUser, loads contracts, registers the
     * Firebase push token and loads module permissions. It returns false only for an empty user
     * name or password; other failures that are not network exceptions are just logged, and the
     * method still returns true.
     */
    public boolean fleetdoLogin(String u, String pwd, boolean loadContracts) throws CobraNetworkException
    {
        boolean result = false;
        if (u != null && u.length() != 0 && pwd != null && pwd.length() != 0) {
            result = true;
            JSONObject jsonobj;

            performingLogin = true;
            try {
                jsonobj = new JSONObject();
                jsonobj.put("pass", pwd);
                jsonobj.put("apiKey", serverLib.FLEET_API_KEY);
                jsonobj.put("user", u);

                // An empty reply makes reply null, so the next line throws and ends in the generic
                // catch, which only logs; currentUser then stays as it was.
                JSONObject reply = (JSONObject) fleetdoServerRequest("POST", "login", jsonobj, false, "application/json");
                String tokenTemp = reply.optString("token", "");

                // The reply's "timeZone" becomes the process-wide default time zone, which every
                // later SimpleDateFormat and Calendar without an explicit zone uses; it is applied
                // even when the token is empty.
                String tz = reply.optString("timeZone", null);
                if (tz != null) {
                    TimeZone.setDefault(TimeZone.getTimeZone(tz));
                }

                if (!tokenTemp.isEmpty()) {
                    currentUser = serverLib.gson.fromJson(reply.toString(), UserFleet.class);
                    currentUser.setUser(u);
                    currentUser.setToken(tokenTemp);
                    sessionId = reply.optString("sessionId", null);
                    lastSessionCheckTime = System.currentTimeMillis();
                    if (loadContracts) {
                        // Contract loading failures propagate, while errors in the
                        // push-registration block below are only logged and do not fail the login.
                        fleetloadContracts();
                        try {
                            ArrayList<String> contractsList = new ArrayList<String>();
                            int numcontracts = currentUser.getNumOfContracts();
                            for (int i = 0; i < numcontracts; i++) {
                                ContractFleet c = (ContractFleet) currentUser.getContract(i);
                                contractsList.add(c.ccn);
                            }

                            /* Update Firebase device token for a specific Contract */
                            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                            Log.d(TAG, "Refreshed token: " + refreshedToken);
                            // The Firebase token is stored locally before registration, so it is
                            // kept even when the registration request fails.
                            Utils.saveLocalPushMessageId(refreshedToken);
                            registerForNotifications(contractsList, refreshedToken);

                        } catch (Exception x) {
                            Log.e(TAG, x.getLocalizedMessage(), x);
                        }
                    }

                    // Permissions are fetched only when fleetloadContracts (or the reply) left a
                    // fleet or sub-fleet id; the same enabled-module list is then written onto
                    // every contract.
                    if (!TextUtils.isEmpty(currentUser.fleetId) || !TextUtils.isEmpty(currentUser.subFleetId)) {

                        List<String> listEnabledModule = getFLEETPermissionsEnabledModule(currentUser.fleetId, currentUser.subFleetId);
                        loadPermissionOnUserContract(listEnabledModule);
                    }
                }


            }
            catch (NewTermsOfUseAvailable e){
                // The terms-of-use exception keeps its type so the caller can show the terms;
                // other network exceptions below are replaced by -10000 with the same message and
                // no cause.
                throw e;
            }
            catch (CobraNetworkException e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-10000, e.getLocalizedMessage(), null);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            finally{
                performingLogin = false;
            }

        }
        return result;
    }

    /**
     * Replaces the privilege list of every contract of currentUser with a fresh list of the given
     * modules after passing them through Utils.addFakePremissions, so all contracts end with
     * identical privileges and earlier entries are dropped. A null list changes nothing, and
     * errors are logged at debug level.
     */
    private void loadPermissionOnUserContract(List<String> listEnabledModule){
        if (listEnabledModule != null){
            try {
                List<String> newModuleList = Utils.addFakePremissions(listEnabledModule);

                if (currentUser != null && currentUser.getNumOfContracts() > 0){
                    for (int indexContract =0; indexContract<=(currentUser.getNumOfContracts()-1); indexContract++){
                        currentUser.getContract(indexContract).privilegeList = new PrivilegeList();
                        currentUser.getContract(indexContract).privilegeList.privileges = new ArrayList<>();
                        for (String singleEnabledPermission : newModuleList){
                            currentUser.getContract(indexContract).privilegeList.privileges.add(singleEnabledPermission);
                        }
                    }
                }
            }catch (Exception e){
                Log.d(TAG, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Returns the names of modules whose "enabled" field is present, not null and true. With an
     * empty fleetId no request is made and an empty list is returned; otherwise the sub-fleet
     * query replaces the fleet query when subfleetId is non-empty. For example
     * [{"name":"A","enabled":true},{"name":"B","enabled":false},{"name":"C"}] yields ["A"].
     */
    @Override
    public List<String> getFLEETPermissionsEnabledModule(String fleetId, String subfleetId) throws CobraNetworkException{
        List<String> returnValue = null;

        JSONObject singlePermission;
        try {
            returnValue = new ArrayList<String>();

            String getUrl = null;
            if (!TextUtils.isEmpty(fleetId)){
                getUrl = "modules?fleetId="+fleetId;
                if (!TextUtils.isEmpty(subfleetId)){
                    getUrl = "modules?subfleetId="+subfleetId;
                }

                // The cast assumes the endpoint returns an array; an object reply raises
                // ClassCastException, which the catch below turns into -10000.
                JSONArray permissions = (JSONArray) fleetdoServerRequest("GET", getUrl, null, true, "application/json");

                if (permissions != null && permissions.length()>0){
                    for (int indexPermission = 0; indexPermission<=(permissions.length()-1); indexPermission++){

                        singlePermission = permissions.getJSONObject(indexPermission);
                        if (   singlePermission != null
                                && singlePermission.has("name")
                                && singlePermission.has("enabled")
                                && !singlePermission.isNull("enabled")){

                            // getBoolean also accepts the strings "true" and "false"; any other
                            // value throws and aborts the whole method with -10000.
                            if (singlePermission.getBoolean("enabled")){
                                returnValue.add(singlePermission.getString("name"));
                            }
                        }
                    }
                }
            }

        } catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
        }

        return returnValue;
    }


    /**
     * Registers the push token on the fleet API for the first contract id only, together with the
     * device maker and model, the default locale language and Utils.applicationID. An empty list
     * and any request failure both end as -2000 "sendPushNotification data error".
     */
    public void registerForNotifications(List<String> contractIds, String refreshedToken) throws CobraNetworkException{
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("token", refreshedToken);
            params.put("address", "CONNECTED_FLEET");
            params.put("type", "GOOGLE");
            params.put("info", Build.MANUFACTURER + " " + Build.MODEL);
            params.put("language", Locale.getDefault().getLanguage());
            params.put("contractList", contractIds.get(0));
            params.put("applicationUid", Utils.applicationID);

            // The leading "/" is appended directly to FLEET_URL, so the resulting path depends on
            // whether that base URL already ends in a slash.
            JSONObject reply = (JSONObject) fleetdoServerRequest("POST", "/pushNotification/sendPushNotification", params, true, "application/json");
            if (reply != null) {
                Log.d(TAG, "Response: " + reply.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw new CobraNetworkException(-2000, "sendPushNotification data error", e);
        }
    }

    /**
     * Builds "&contractList=a&contractList=b" and substring(14) drops the first "&contractList="
     * (1 + 12 + 1 = 14 characters), giving the single form value "a&contractList=b". An empty list
     * throws StringIndexOutOfBoundsException before any request.
     */
    @Override
    public void enableNotifications(List<String> contractIds, String regid) throws CobraNetworkException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", regid);
        params.put("address", "CONNECTED_FLEET");
        params.put("type", "GOOGLE");
        params.put("info", Build.MANUFACTURER + " " + Build.MODEL);
        String cs = "";
        for (String c : contractIds) {
            cs += "&contractList=" + c;
        }
        params.put("contractList", cs.substring(14));
        doServerRequest("PUT", "pushNotificationId/contracts/enabled", params);
    }

    /**
     * Same parameter building as enableNotifications, sent to the disabled endpoint; an empty list
     * likewise throws before any request.
     */
    @Override
    public void disableNotifications(List<String> contractIds, String regid) throws CobraNetworkException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", regid);
        params.put("address", "CONNECTED_FLEET");
        params.put("type", "GOOGLE");
        params.put("info", Build.MANUFACTURER + " " + Build.MODEL);
        String cs = "";
        for (String c : contractIds) {
            cs += "&contractList=" + c;
        }
        params.put("contractList", cs.substring(14));
        doServerRequest("PUT", "pushNotificationId/contracts/disabled", params);
    }

    /**
     * Returns the SHA-1 digest as 40 uppercase hex characters, two per byte, with negative bytes
     * printed unsigned (byte -1 gives "FF"); callers lowercase it. Any error is logged and null is
     * returned.
     */
    private String sha1Hash (String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            StringBuilder sb = new StringBuilder();
            for( byte b : bytes )
            {
                sb.append( String.format("%02X", b) );
            }
            hash = sb.toString();
        } catch (Throwable e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return hash;
    }

    /**
     * Builds one ContractFleet for currentUser from up to three fleet calls: the portal user,
     * vehicles/byOwner, and, when the portal user has "ccn" and the owner reply has "driverId" and
     * "vehicleId", the vehicle for the driver plus the contract details. Every exception,
     * including the -2000 "No contract data found", reaches the caller rewrapped as -10000.
     */
    @Override
    public List<Contract> loadUserContracts(boolean loadEvents, boolean storeContracts) throws CobraNetworkException {
        if (!serverLib.networkAvailable()) {
            throw CobraNetworkException.buildFromException(-1, null, null);
        }
        try {

            String userName;
            // Only spaces are escaped, as "%20"; every other character of the user name is put
            // into the path as it is.
            if (currentUser.getUser().contains(" ")){
                userName = currentUser.getUser().replace(" ", "%20");
            } else {
                userName = currentUser.getUser();
            }

            JSONObject portalUser = (JSONObject)fleetdoServerRequest("GET", "users/portalUser/"+userName, null, true, "application/json");

            if (portalUser == null) {
                throw new CobraNetworkException(-2000, "No contract data found", null);
            }

            currentUser.profile =       portalUser.optString("profile");
            currentUser.email =         portalUser.optString("email");
            currentUser.phone =         portalUser.optString("phoneNumber");

            ArrayList<Contract> contracts = new ArrayList<>();

            ContractFleet contractfleet = new ContractFleet();
            contractfleet.setByPortalUser(portalUser);

            JSONObject vehiclesObj = (JSONObject)fleetdoServerRequest("GET", "vehicles/byOwner", null, true, "application/json");

            contractfleet.setByVehicleOwner(vehiclesObj);

            // The driver id used in the path is the one left on contractfleet by setByPortalUser
            // and setByVehicleOwner.
            if (portalUser.has("ccn") && vehiclesObj.has("driverId") && vehiclesObj.has("vehicleId")) {

                JSONObject vehicles = (JSONObject)fleetdoServerRequest("GET", "vehicles/vehicle/driverId/" + contractfleet.driverId, null, true, "application/json");

                contractfleet.setByVehicle(vehicles);

                fleetloadContractDetails(currentUser, contractfleet);
            }

            contracts.add(contractfleet);

            // Storing updates both currentUser and the library's user object, then saves the user
            // cache, so a later start can reuse the list.
            if (storeContracts){
                currentUser.setContracts(contracts);
                serverLib.getUser().setContracts(contracts);
                CobraServerLibrary.getInstance().saveUserToCache();
            }

            return contracts;
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw new CobraNetworkException(-10000, x.getLocalizedMessage(), x);
        }
    }

    /**
     * Replaces currentUser's contracts with those of contract/list on the session API. Contracts
     * not under theft also get device details, their last 50 events and, when no PIN code is known
     * and the SMS count is negative, a fresh SMS credit; failures of the events and credit calls
     * are ignored. A reply without a "contract" key leaves an empty list.
     */
    private void loadContracts() throws CobraNetworkException {
        JSONObject contractsObj = doServerRequest("GET", "contract/list", null);
        if (contractsObj == null) {
            throw new CobraNetworkException(-2000, "No contract data found", null);
        }
        ArrayList<Contract> contracts = new ArrayList<Contract>();
        if (contractsObj.has("contract")) {
            JSONArray arr = contractsObj.optJSONArray("contract");
            for (int i=0; i<arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                Contract contract = serverLib.gson.fromJson(obj.toString(), Contract.class);
                if (!contract.isUnderTheft) {
                    loadContractDetails(currentUser, contract);
                    try {
                        EventsList lastEvents = loadDeviceEvents(contract, 50);
                        if (lastEvents != null) {
                            contract.lastEvents = lastEvents.events;
                        }
                    } catch (CobraNetworkException x) {
                    }
                    try {
                        if (contract.pinCode == null && contract.SMSCountAvailable < 0) {
                            contract.SMSCountAvailable = getSMSCredit(contract.deviceId);
                        }
                    } catch (Exception x1) {
                    }
                }
                contracts.add(contract);
            }
        }
        currentUser.setContracts(contracts);
    }

    /**
     * Loads the fleet contract for currentUser, only for portal users whose "driver" flag is true;
     * any other user ends in -10000 with no message. It sets profile, e-mail, phone and fleet id,
     * looks up the sub-fleet of the first vehicle of the driver, and builds one ContractFleet.
     * Network exceptions are rethrown as they are, and others become -10000.
     */
    private void fleetloadContracts() throws CobraNetworkException, JSONException, IOException {
        try {

            String userName;
            if (currentUser.getUser().contains(" ")){
                userName = currentUser.getUser().replace(" ", "%20");
            } else {
                userName = currentUser.getUser();
            }

            JSONObject portalUser = (JSONObject)fleetdoServerRequest("GET", "users/portalUser/"+userName, null, true, "application/json");

            if (portalUser.optBoolean("driver")){

                if (portalUser == null) {
                    throw new CobraNetworkException(-2000, "No contract data found", null);
                }

                currentUser.profile =       portalUser.optString("profile");
                currentUser.email =         portalUser.optString("email");
                currentUser.phone =         portalUser.optString("phoneNumber");

                currentUser.fleetId = portalUser.optString("fleetId");
                // Cleared before the lookup so a sub-fleet from an earlier login does not survive
                // when the lookup fails or returns none.
                currentUser.subFleetId = null;

                ArrayList<Contract> contracts = new ArrayList<>();

                ContractFleet contractfleet = new ContractFleet();
                contractfleet.setByPortalUser(portalUser);

                JSONObject vehiclesObj = (JSONObject)fleetdoServerRequest("GET", "vehicles/byOwner", null, true, "application/json");

                contractfleet.setByVehicleOwner(vehiclesObj);

                try {
                    JSONObject jsonDrivers = (JSONObject) fleetdoServerRequest("GET", "/drivers/vehicles/" + contractfleet.driverId, null, true, "application/json");
                    if (jsonDrivers != null && jsonDrivers.has("pageItems")){
                        JSONArray pageItems = jsonDrivers.getJSONArray("pageItems");
                        if (pageItems.length() > 0){
                            JSONObject jsonVehicle = pageItems.getJSONObject(0);
                            // isNull is checked first because optString on a JSON null returns the
                            // text "null", which would otherwise be stored as a sub-fleet id.
                            if (jsonVehicle.has("subFleetId") && !jsonVehicle.isNull("subFleetId") ){
                                currentUser.subFleetId = jsonVehicle.optString("subFleetId");
                            }
                        }
                    }
                }catch (Exception e){
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                if (portalUser.has("ccn") && vehiclesObj.has("driverId") && vehiclesObj.has("vehicleId")) {

                    // A failure to read the vehicle is only logged, so the contract details are
                    // still loaded with whatever the owner reply provided.
                    try {
                        JSONObject vehicles = (JSONObject) fleetdoServerRequest("GET", "vehicles/vehicle/driverId/" + contractfleet.driverId, null, true, "application/json");
                        contractfleet.setByVehicle(vehicles);
                    }catch (Exception ex){
                        Log.e(TAG, ex.getLocalizedMessage(), ex);
                    }
                    fleetloadContractDetails(currentUser, contractfleet);
                }

                contracts.add(contractfleet);

                currentUser.setContracts(contracts);
            }
            else{
                throw new CobraNetworkException(-10000, null, null);
            }

        }catch (CobraNetworkException ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw ex;
        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Fills a fleet contract with privacy status and last GPS position, whose failures propagate,
     * and then with the alert list, whose failures are only logged. c must be a ContractFleet,
     * since it is cast without a check.
     */
    public void fleetloadContractDetails(User u, Contract c) throws CobraNetworkException {
        JSONObject jobj;

        // Set device's privacy status info on the contract
        jobj = getFLEETCustomerPrivacyStatus();
        ((ContractFleet) c).setByPrivacyStatus(jobj);

        // Set device's last position info on the contract
        c.gpsPositionInfo = getLastDeviceGPSPosition(c, true, 1);

        try {
            // Set device's last alert info on the contract
            JSONArray jobjList = getFLEETCustomerAlertsInfos(null);
            ((ContractFleet) c).setByAlerts(jobjList);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }


    /**
     * Fills a session-API contract from device/<id>/data: configurations, special modes, speed
     * limit, geofence zone, battery and signal values, engine state, status dates and GPS
     * position. Configuration and special-mode errors are logged and skipped, while a failed
     * device-data request propagates.
     */
    @Override
    public void loadContractDetails(User u, Contract c) throws CobraNetworkException {
        JSONObject deviceDetailsObj = doServerRequest("GET", "device/" + c.deviceId + "/data", null);
        try {
            c.configurations = loadConfigurations(c.deviceId);
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
        }
        try {
            String[] specialModesArray = null;
            // specialMode is a "|"-separated list of MODE=FLAG pairs; for example
            // "GARAGE=Y|TRANSPORT=N|FORCED_UNSET=Y" sets garage on, transport off, and protection
            // deactivation on and available. Any flag other than exactly "N" counts as on.
            String specialModes = deviceDetailsObj.optString("specialMode", "").trim();
            if (specialModes.length() > 0) {
                specialModesArray = specialModes.split("\\|");
            }
            // Reset before parsing so protection deactivation counts as available only when the
            // current reply lists FORCED_UNSET.
            c.protectionDeactivationAvailable = false;
            if (specialModesArray != null && specialModesArray.length > 0) {
                for (int i=0; i<specialModesArray.length; i++) {
                    String sm = specialModesArray[i];
                    String[] sma = sm.split("=");
                    // Pairs without a value are skipped: both "GARAGE" and "GARAGE=" split into
                    // one element, because split drops trailing empty strings.
                    if (sma.length < 2) continue;
                    String mode = sma[0];
                    String onoff = sma[1];
                    if ("GARAGE".equals(mode)) {
                        c.garageModeActive = !"N".equals(onoff);
                    }
                    if ("TRANSPORT".equals(mode)) {
                        c.transportModeActive = !"N".equals(onoff);
                    }
                    if ("FORCED_UNSET".equals(mode)) {
                        c.protectionDeactivationActive = !"N".equals(onoff);
                        c.protectionDeactivationAvailable = true;
                    }
                }
            }
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
        }
        // optInt gives 0 when the key is missing, which makes speedLimitActive false further down.
        c.speedLimitSpeed = deviceDetailsObj.optInt("alertSpeed");
        c.zoneDefinitionExp = deviceDetailsObj.optString("zoneDefinitionExp", null);
        // The geofence counts as active whenever the "zoneDefinitionExp" key is present, since
        // only a missing key yields the null fallback.
        c.geofenceActive = c.zoneDefinitionExp != null;
        // optDouble returns NaN for missing or non-numeric values, so absent zone corners are
        // stored as NaN rather than 0.
        c.zone1Lat1 = deviceDetailsObj.optDouble("zone1Lat1");
        c.zone1Lon1 = deviceDetailsObj.optDouble("zone1Lon1");
        c.zone1Lat2 = deviceDetailsObj.optDouble("zone1Lat2");
        c.zone1Lon2 = deviceDetailsObj.optDouble("zone1Lon2");
        c.zone1Type = deviceDetailsObj.optString("zone1Type");
        if (c.geofenceActive) {
            c.currentGeoFence = CobraServerLibrary.getInstance().getActiveGeofence(c);
        }
        c.speedLimitActive = c.speedLimitSpeed != 0.0;
        c.vehicleBatteryValue = deviceDetailsObj.optDouble("vehicleBatteryValue");
        c.backupBatteryValue = deviceDetailsObj.optDouble("backupBatteryValue");
        c.gsmSignalLevel = deviceDetailsObj.optDouble("GSMSignalLevel");
        // Any engineLock value above 0 means locked, and engineStatus compares with "ON" ignoring
        // case.
        c.engineLockActive = deviceDetailsObj.optInt("engineLock") > 0;
        c.engineStatus = "ON".equalsIgnoreCase(deviceDetailsObj.optString("engineStatus"));
        c.isUnderTheft = deviceDetailsObj.optBoolean("isUnderTheft");
        c.deviceStatus = deviceDetailsObj.optString("deviceStatus");
        c.vehicleMileage = deviceDetailsObj.optDouble("vehicleMileage");
        c.engineLockStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("engineLockStatusDate"));
        c.engineStatusUpdateDate = Utils.parseStringDate(deviceDetailsObj.optString("engineStatusUpdateDate"));
        c.deviceDataDate = Utils.parseStringDate(deviceDetailsObj.optString("deviceDataDate"));
        c.geoFenceStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("zone1StatusDate"));
        c.specialModeStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("specialModeStatusDate"));
        c.speedLimitStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("speedLimitStatusDate"));
        c.speedStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("speedStatusDate"));
        c.mileageStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("mileageStatusDate"));

        c.garageModeExp = Utils.parseStringDate(deviceDetailsObj.optString("garageModeExp"));
        c.transportModeExp = Utils.parseStringDate(deviceDetailsObj.optString("transportModeExp"));
        c.forceUnsetModeExp = Utils.parseStringDate(deviceDetailsObj.optString("forceUnsetModeExp"));
        // An expiry date still in the future forces the matching mode on, even if the specialMode
        // flag said "N".
        if (c.garageModeExp != null && c.garageModeExp.getTime() > System.currentTimeMillis()) {
            c.garageModeActive = true;
        }
        if (c.transportModeExp != null && c.transportModeExp.getTime() > System.currentTimeMillis()) {
            c.transportModeActive = true;
        }
        if (c.forceUnsetModeExp != null && c.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
            c.protectionDeactivationActive = true;
        }
        try {
            // The fleet last-position call takes precedence; a null result or any exception falls
            // back to the position fields of the device data.
            GPSPositionInfo gpsi = getLastDeviceGPSPosition(c, false, 2000);
            if (gpsi != null) {
                c.gpsPositionInfo = gpsi;
            } else {
                c.fillGPSInfoFromDeviceData(deviceDetailsObj);
            }
        } catch (Exception x) {
            c.fillGPSInfoFromDeviceData(deviceDetailsObj);
        }
    }

    /**
     * Returns the device's configurations parsed from the "configuration" array, or null when the
     * reply body is empty.
     */
    @Override
    public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException {
        Vector<Configuration> v = null;
        JSONObject configsObj = doServerRequest("GET", "device/" + deviceId + "/configuration/list", null);
        if (configsObj != null) {
            JSONArray arr = configsObj.optJSONArray("configuration");
            v = new Vector<Configuration>();
            for (int i=0; i< arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                Configuration config = serverLib.gson.fromJson(obj.toString(), Configuration.class);
                v.add(config);
            }
        }
        return v;
    }

    /**
     * Asks for at most max events of type CONNECTED_CAR and maps the whole reply into EventsList;
     * an empty reply gives null.
     */
    @Override
    public EventsList loadDeviceEvents (Contract c, int max) throws CobraNetworkException {
        JSONObject eventsObj = doServerRequest("GET", "device/" + c.deviceId + "/events/" + max + "?type=CONNECTED_CAR", null);
        EventsList n = null;
        if (eventsObj != null) {
            n = serverLib.gson.fromJson(eventsObj.toString(), EventsList.class);
        }
        return n;
    }

    /**
     * Logs in through the fleet API and, when fleetdoLogin reports success, stores the password on
     * currentUser so checkSession can log in again later. If the reply carried no token,
     * currentUser is not replaced, so the user returned is whatever was loaded before, possibly
     * null; null is also returned for empty credentials.
     */
    @Override
    public User loginUser(String u, String p, boolean loadContracts) throws CobraNetworkException {
        boolean logged = fleetdoLogin(u, p, loadContracts);
        User user = null;
        if (logged) {
            if (currentUser != null) {
                currentUser.setPassword(p);
            }
            user = currentUser;
        }
        return user;
    }


    /**
     * Sends the old and new password as a JSON PUT to users/<user>/password without the token
     * header and ignores the reply; it returns true whenever no exception is thrown.
     */
    @Override
    public boolean changePwd (String oldPwd, String newPwd) throws CobraNetworkException {
        JSONObject jsonobj = new JSONObject();
        try
        {
            jsonobj.put("newPassword", newPwd);
            jsonobj.put("oldPassword", oldPwd);
        } catch (JSONException e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
        }
        fleetdoServerRequest("PUT", "users/"+ currentUser.getUser() + "/password", jsonobj, false, "application/json");
        return true;
    }

    /**
     * A null or empty list returns without a request. A network exception whose code equals 204 is
     * swallowed, and every other code, negative ones included, is rethrown.
     */
    @Override
    public void updateEventsStatus(List<String> eventIds, boolean toDelete) throws CobraNetworkException {
        if (eventIds == null || eventIds.size() == 0)
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("ids", eventIds);
        String status = toDelete ? "delete" : "read";
        try {
            doServerRequest("POST", "device/events/status/" + status, params);
        } catch (CobraNetworkException x) {
            if (x.getErrorCode() != HttpURLConnection.HTTP_NO_CONTENT) {	// Do not consider empty response an error
                throw x;
            }
        }
    }

    /**
     * Single-event form of updateEventsStatus: one id as the "ids" form value, with the same rule
     * that only an exception coded 204 is swallowed.
     */
    @Override
    public void updateEventStatus(String eventId, boolean toDelete) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", eventId);
        String status = toDelete ? "delete" : "read";
        try {
            doServerRequest("POST", "device/events/status/" + status, params);
        } catch (CobraNetworkException x) {
            if (x.getErrorCode() != HttpURLConnection.HTTP_NO_CONTENT) {	// Do not consider empty response an error
                throw x;
            }
        }
    }

    /**
     * Sends DC_SEC_LOCK when activating and DC_SEC_UNLOCK otherwise, parses the reply's
     * "commandStatus" object, and copies its SMS count onto the contract so the caller sees the
     * remaining credit.
     */
    @Override
    public CommandStatus setEngineLock(Contract c, boolean isActivate) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("deviceId", c.deviceId);
        JSONObject j = doServerRequest("POST", "command/family/" + (isActivate ? "DC_SEC_LOCK" : "DC_SEC_UNLOCK") + "/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
        }
        return cs;
    }

    /**
     * Resends all three special modes in one command. Each mode whose expiry lies in the future
     * gets its configured duration in minutes, capped by the minutes left when that is smaller and
     * positive; any other mode gets -1. For example a 7 200 000 ms garage duration is 120 minutes,
     * and with 45 minutes left it sends "GARAGE_DURATION=45 TRANSPORT_DURATION=-1
     * FORCED_UNSET_DURATION=-1".
     */
    @Override
    public CommandStatus setSpecialModes(Contract c) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        int garageModeDuration = -1;
        if (c.garageModeExp != null && c.garageModeExp.getTime() > System.currentTimeMillis()) {
            // Integer division truncates, so for example 90 000 ms becomes 1 minute.
            garageModeDuration = (int) (c.garageModeDuration / 60000);
            if (c.garageModeExp != null) {
                int min = Utils.getMinutesLeft(c.garageModeExp);
                if (min > 0 && min < garageModeDuration) {
                    garageModeDuration = min;
                }
            }
        }
        int transportModeDuration = -1;
        if (c.transportModeExp != null && c.transportModeExp.getTime() > System.currentTimeMillis()) {
            transportModeDuration = (int) (c.transportModeDuration / 60000);
            if (c.transportModeExp != null) {
                int min = Utils.getMinutesLeft(c.transportModeExp);
                if (min > 0 && min < transportModeDuration) {
                    transportModeDuration = min;
                }
            }
        }
        int protectionModeDuration = -1;
        if (c.forceUnsetModeExp != null && c.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
            protectionModeDuration = (int) (c.protectionDeactivationDuration / 60000);
            if (c.forceUnsetModeExp != null) {
                int min = Utils.getMinutesLeft(c.forceUnsetModeExp);
                if (min > 0 && min < protectionModeDuration) {
                    protectionModeDuration = min;
                }
            }
        }
        params.put("deviceId", c.deviceId);
        String args = "GARAGE_DURATION=" + garageModeDuration + " TRANSPORT_DURATION=" + transportModeDuration + " FORCED_UNSET_DURATION=" + protectionModeDuration;
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
            // The SMS count is copied before the quota check, so the contract shows the remaining
            // credit even when "quota.exceeded" is thrown with the localized message.
            if ("FAILURE".equals(cs.highStatus) && "QUOTA_EXCEEDED".equals(cs.status)) {
                throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
            }
        }
        return cs;
    }

    /**
     * Sends only GARAGE_DURATION: the minutes left until the given date, or -1 when the date is
     * null or already past.
     */
    @Override
    public CommandStatus setGarageMode(Contract c, Date garageModeActive) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        int garageModeDuration = -1;
        if (garageModeActive != null && garageModeActive.getTime() > System.currentTimeMillis()) {
            garageModeDuration = Utils.getMinutesLeft(garageModeActive);
        }
        params.put("deviceId", c.deviceId);
        String args = "GARAGE_DURATION=" + garageModeDuration;
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
            if ("FAILURE".equals(cs.highStatus) && "QUOTA_EXCEEDED".equals(cs.status)) {
                throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
            }
        }
        return cs;
    }

    /**
     * Sends only TRANSPORT_DURATION, computed like setGarageMode: the minutes until the date, or
     * -1 when it is null or past.
     */
    @Override
    public CommandStatus setTransportMode(Contract c, Date transportModeActive) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        int transportModeDuration = -1;
        if (transportModeActive != null && transportModeActive.getTime() > System.currentTimeMillis()) {
            transportModeDuration = Utils.getMinutesLeft(transportModeActive);
        }
        params.put("deviceId", c.deviceId);
        String args = "TRANSPORT_DURATION=" + transportModeDuration;
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
            if ("FAILURE".equals(cs.highStatus) && "QUOTA_EXCEEDED".equals(cs.status)) {
                throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
            }
        }
        return cs;
    }

    /**
     * Sends only the FORCE_UNSET_DURATION argument, with the minutes left until the date or -1
     * when it is null or past, and applies the same quota check as the other mode commands.
     */
    @Override
    public CommandStatus setProtectionMode(Contract c, Date unsetDerogationActive) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        int protectionDeactivationDuration = -1;
        if (unsetDerogationActive != null && unsetDerogationActive.getTime() > System.currentTimeMillis()) {
            protectionDeactivationDuration = Utils.getMinutesLeft(unsetDerogationActive);
        }
        params.put("deviceId", c.deviceId);
        String args = "FORCE_UNSET_DURATION=" + protectionDeactivationDuration;
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
            if ("FAILURE".equals(cs.highStatus) && "QUOTA_EXCEEDED".equals(cs.status)) {
                throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
            }
        }
        return cs;
    }

    /**
     * PUTs the ON or OFF switch as a query parameter with no body and a text/plain content type,
     * then applies the returned privacy status to the first contract. It needs a loaded
     * ContractFleet at index 0 and returns true whenever nothing throws.
     */
    @Override
    public boolean setPrivacyMode(boolean mode) throws CobraNetworkException {
        String setTo = mode ? "ON" : "OFF";
        JSONObject jobj = new JSONObject();

        jobj = (JSONObject) fleetdoServerRequest("PUT", "privacy/switch?mode="+setTo, null, true, "text/plain");

        // Set device's privacy status info on currentUser object
        ContractFleet c = (ContractFleet) currentUser.getContract(0);
        ((ContractFleet) c).setByPrivacyStatus(jobj);
        return true;
    }

    /**
     * Polls one command's status and saves its SMS count as "sms_count" in the default shared
     * preferences. apply() writes asynchronously, and the count is saved before the quota check,
     * so it is stored even when "quota.exceeded" is thrown.
     */
    @Override
    public CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandList", commandId);
        JSONObject j = doServerRequest("POST", "command/statuses", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(serverLib.ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sms_count", cs.SMSCountAvailable);
        editor.apply();
        if ("FAILURE".equals(cs.highStatus) && "QUOTA_EXCEEDED".equals(cs.status)) {
            throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
        }
        return cs;
    }


    /**
     * Reads the first entry of "pageItems" from the fleet lastPosition endpoint into a
     * GPSPositionInfoFleet. An empty list gives null, and errors while reading the list become
     * -10000.
     */
    @Override
    public GPSPositionInfo getLastDeviceGPSPosition(Contract c, boolean storeOnContract, long startingDelay) throws CobraNetworkException {
        GPSPositionInfoFleet gpsInfo = null, returnValue = null;
        JSONArray gpsreplay = null;

        JSONObject jobj = (JSONObject) fleetdoServerRequest("GET", "lastPosition", null, true, "application/json");
        gpsreplay = jobj.optJSONArray("pageItems");

        try {
            if (gpsreplay.length() == 0 || gpsreplay.getString(0) == "null"){
                returnValue = null;
            } else {
                JSONObject gpsReply = gpsreplay.getJSONObject(0);
                gpsInfo = new GPSPositionInfoFleet();
                if (gpsReply != null) {
                    gpsInfo.setByLastPosition(gpsReply);
                    returnValue = gpsInfo;
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw new CobraNetworkException(-10000, e.getMessage(), e);
        }

        return returnValue;
    }

    /**
     * Turns the contract's unread cached events into notification items, newest data taken from
     * c.lastEvents; null or empty events give an empty array.
     */
    @Override
    public NotificationListItem[] getUnreadEvents(Contract c) {
        ArrayList<Event> events = c.lastEvents;
        ArrayList<NotificationListItem> messages = new ArrayList<NotificationListItem>();

        if (events != null && !events.isEmpty()) {
            for (Event ev : events) {
                if (!ev.alreadyRead) {
                    NotificationListItem g = new NotificationListItem();
                    g.contractId = c.contractId;
                    g.code = ev.id;
                    g.eventDateTime = ev.creationDate;
                    g.eventType = 1;
                    g.isRead = ev.alreadyRead;
                    g.reason = ev.reason;
                    // A one-element array is passed so the translation helper can hand back a
                    // priority next to the text, read from priority[0] right after the call.
                    int[] priority = new int[1];
                    g.msg = Utils.getTranslatedAlertMessage(serverLib.ctx, ev.reason, priority);
                    g.priority = priority[0];

                    // A position is attached only when both coordinates are non-zero, so an event
                    // with latitude 0 and a real longitude shows no map.
                    if (ev.gpsLatitude != 0 && ev.gpsLongitude != 0) {
                        g.position = new LatLng (ev.gpsLatitude, ev.gpsLongitude);
                        g.showMap = ev.showMap;
                    }
                    if (ev.theftReason != null && !ev.theftReason.isEmpty()) {
                        // Reuses the same priority array, but g.priority was already copied from
                        // the reason's translation, so the theft reason cannot change it.
                        g.theftReason =  Utils.getTranslatedAlertMessage(serverLib.ctx, ev.theftReason, priority);

                    }
                    // A positive alertSpeed wins; otherwise the gpsSpeed text is parsed, and a
                    // non-numeric value throws NumberFormatException out of the method.
                    if (ev.alertSpeed > 0) {
                        g.speedAlert = ev.alertSpeed;
                    } else if (ev.gpsSpeed != null && !ev.gpsSpeed.isEmpty()) {
                        g.speedAlert = Double.parseDouble(ev.gpsSpeed);
                    }
                    if (!g.isRead) {
                        messages.add(g);
                    }
                }
            }
        }
        return messages.toArray(new NotificationListItem[0]);
    }

    /**
     * Same mapping as getUnreadEvents, but keeps only events already marked read.
     */
    @Override
    public NotificationListItem[] getReadEvents(Contract c) {
        ArrayList<Event> events = c.lastEvents;
        ArrayList<NotificationListItem> messages = new ArrayList<NotificationListItem>();
        if (events != null && !events.isEmpty()) {
            for (Event ev : events) {
                NotificationListItem g = new NotificationListItem();
                g.contractId = c.contractId;
                g.code = ev.id;
                g.eventDateTime = ev.creationDate;
                g.eventType = 1;
                g.isRead = ev.alreadyRead;
                g.reason = ev.reason;
                int[] priority = new int[1];
                g.msg = Utils.getTranslatedAlertMessage(serverLib.ctx, ev.reason, priority);
                g.priority = priority[0];
                if (ev.gpsLatitude != 0 && ev.gpsLongitude != 0) {
                    g.position = new LatLng(ev.gpsLatitude, ev.gpsLongitude);
                    g.showMap = ev.showMap;
                }
                if (ev.theftReason != null && !ev.theftReason.isEmpty()) {
                    g.theftReason = Utils.getTranslatedAlertMessage(serverLib.ctx, ev.theftReason, priority);
                }
                if (ev.alertSpeed > 0) {
                    g.speedAlert = ev.alertSpeed;
                } else if (ev.gpsSpeed != null && !ev.gpsSpeed.isEmpty()) {
                    g.speedAlert = Double.parseDouble(ev.gpsSpeed);
                }
                if (g.isRead) {
                    messages.add(g);
                }
            }
        }
        return messages.toArray(new NotificationListItem[0]);
    }

    /**
     * Sends DC_CAR_LOCK when arming and DC_CAR_UNLOCK otherwise, with an empty "arguments" field,
     * and copies the SMS count onto the contract.
     */
    @Override
    public CommandStatus setSystemArmed(Contract c, boolean isArm) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", c.deviceId);
        String args = "";
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/" + (isArm ? "DC_CAR_LOCK" : "DC_CAR_UNLOCK") + "/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
        }
        return cs;
    }

    /**
     * Sends DC_HORN_ON or DC_HORN_OFF with empty arguments and copies the SMS count onto the
     * contract.
     */
    @Override
    public CommandStatus setDissuasionSequence(Contract c, boolean isActivate) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", c.deviceId);
        String args = "";
        params.put("arguments", args);
        JSONObject j = doServerRequest("POST", "command/family/" + (isActivate ? "DC_HORN_ON" : "DC_HORN_OFF") + "/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
        }
        return cs;
    }

    /**
     * The speed is formatted as a Java double, so 90.0 with config 3 sends
     * "SPEED_ALERT_THRESHOLD=90.0 CONFIG_ID=3".
     */
    @Override
    public CommandStatus setSpeedLimit(Contract c, double speedValue, int configId) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", c.deviceId);
        String args = "SPEED_ALERT_THRESHOLD=" + speedValue + " CONFIG_ID=" + configId;
        params.put("arguments", args);
        String cmd = "DC_SPEED_LIMIT";
        JSONObject j = doServerRequest("POST", "command/family/" + cmd + "/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
        }
        return cs;
    }

    /**
     * A null geofence sends DC_DELETE_ZONE with no "arguments" field. Otherwise DC_SET_ZONE sends
     * the north-west corner as point 1 and the south-east corner as point 2, the alert type in
     * upper case, a fixed DELAY of 0 and the geofence id as CONFIG_ID.
     */
    @Override
    public CommandStatus setGeofence(Contract c, GeoFence geofence) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", c.deviceId);
        String args = "";
        String cmd = "DC_DELETE_ZONE";
        if (geofence != null) {
            double lat1 = geofence.nwLatitude;    // Max Lat
            double lon1 = geofence.nwLongitude;   //  Min Lon
            double lat2 = geofence.seLatitude;    // Min lat
            double lon2 = geofence.seLongitude;   // Max Lon
            cmd = "DC_SET_ZONE";
            args = "LATITUDE1="+lat1+" LONGITUDE1="+lon1+" LATITUDE2="+lat2+" LONGITUDE2="+lon2+
                    " ALERT_TYPE="+geofence.alertType.toUpperCase()+" DELAY=0 CONFIG_ID="+geofence.id;
            params.put("arguments", args);
        }
        JSONObject j = doServerRequest("POST", "command/family/" + cmd + "/send", params);
        CommandStatus cs = serverLib.gson.fromJson(j.optJSONObject("commandStatus").toString(), CommandStatus.class);
        if (cs != null) {
            c.SMSCountAvailable = cs.SMSCountAvailable;
        }
        return cs;
    }

    /**
     * Posts the push registration to the session API with the caller's language, using the same
     * substring(14) contract list as enableNotifications; an empty list throws before any request.
     */
    @Override
    public void registerForNotifications(List<String> contractIDs, String regId, String language) throws CobraNetworkException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", regId);
        params.put("address", "CONNECTED_CAR");
        params.put("type", "GOOGLE");
        params.put("info", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("language", language);
        String c = "";
        for (String s : contractIDs) {
            c += "&contractList="+s;
        }
        params.put("contractList", c.substring(14));
        doServerRequest("POST", "pushNotificationId/contracts", params);
    }

    /**
     * Posts a configuration's label, its flags as the strings "true" or "false", and each property
     * as its own form field, then returns the device's configurations from the reply, or null for
     * an empty reply.
     */
    @Override
    public List<Configuration> updateConfiguration(String deviceId, Configuration c) throws CobraNetworkException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("label", c.label);
        params.put("isSelected", "" + c.isSelected);
        params.put("isActivated", "" + c.isActivated);
        // Properties share the map with the fixed fields, so a property named "label" replaces the
        // label, and for duplicate keys the last one wins.
        for (Property p : c.propertyList.properties) {
            params.put(p.key, p.value);
        }
        List<Configuration> v = null;
        JSONObject result = doServerRequest("POST", "device/" + deviceId + "/configuration/update/" + c.id, params);
        if (result != null) {
            JSONArray arr = result.optJSONArray("configuration");
            v = new Vector<Configuration>();
            for (int i=0; i< arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                Configuration config = serverLib.gson.fromJson(obj.toString(), Configuration.class);
                v.add(config);
            }
        }
        return v;
    }

    /**
     * Deletes one configuration by id and returns the remaining list from the reply, or null for
     * an empty reply.
     */
    @Override
    public List<Configuration> deleteConfiguration(String deviceId, int id) throws CobraNetworkException {
        Vector<Configuration> v = null;
        JSONObject result = doServerRequest("DELETE", "device/" + deviceId + "/configuration/" + id, null);
        if (result != null) {
            JSONArray arr = result.optJSONArray("configuration");
            v = new Vector<Configuration>();
            for (int i=0; i< arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                Configuration config = serverLib.gson.fromJson(obj.toString(), Configuration.class);
                v.add(config);
            }
        }
        return v;
    }

    /**
     * Sends the reset request as JSON without a token; the security answers are added only when
     * both are non-null, so a single answer is never sent alone.
     */
    @Override
    public JSONObject forgotPassword(String userid, String answer1, String answer2) throws CobraNetworkException {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("login", userid);
        params.put("application", "CONNECTED_CAR");
        params.put("locale", Locale.getDefault().getLanguage());

        if (answer1 != null && answer2 != null) {
            params.put("answer1", answer1);
            params.put("answer2", answer2);
        }
        JSONObject j =  (JSONObject) fleetdoServerRequest("PUT", "users/" + userid + "/password/forget", new JSONObject(params), false, "text/plain");
        return j;
    }


    /**
     * Calls SI_URL forgottenPassword directly with a PUT form of a fixed "en" language and the
     * user name. Timeouts and certificate settings come before form(), which starts writing the
     * body. A reply other than 200 becomes an exception built from its status and body, and an
     * unparsable body becomes -2000.
     */
    @Override
    public JSONObject forgotPasswordSMI(String userid) throws CobraNetworkException {
        if (!serverLib.networkAvailable()) {
            throw new CobraNetworkException(-1, null, null);
        }
        HttpRequest req = new HttpRequest(serverLib.SI_URL + "forgottenPassword", "PUT");

        req.acceptCharset("UTF-8");
        req.accept("application/json");
        if (TRUSTCERTS) {
            req.trustAllCerts().trustAllHosts();
        }
        req.connectTimeout(60000);
        req.readTimeout(60000);
        req.form("lang", "en");
        req.form("username", userid);

        if (!req.ok()) {
            String resp = req.body();
            throw CobraNetworkException.buildFromException(req.code(), null, resp);
        }
        String resp = req.body();
        try {
            JSONObject obj = new JSONObject(resp);
            return obj;
        } catch (JSONException x) {
            Log.e(TAG, x.getLocalizedMessage(), x);
            throw CobraNetworkException.buildFromException(-2000, x, null);
        }

    }

    /**
     * PUTs to users/<email>/username/forget with no body and no token; the e-mail goes into the
     * path unencoded, and every failure is rewrapped as -10000.
     */
    @Override
    public JSONObject forgotUser(String email) throws CobraNetworkException {
        JSONObject jobj = new JSONObject();
        if (!serverLib.networkAvailable()) {
            throw new CobraNetworkException(-1, null, null);
        }
        try
        {
            jobj = (JSONObject) fleetdoServerRequest("PUT", "users/" + email + "/username/forget", null, false, "text/plain");

        }
        catch (Exception ex)
        {
            throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
        }
        return jobj;
    }

    /**
     * Parses "SMSCountAvailable" as a base-10 integer; a missing, empty or non-numeric value, or
     * an empty reply, gives null. For example "12" gives 12, while "12a" is logged and gives null.
     */
    @Override
    public Integer getSMSCredit(String deviceId) throws CobraNetworkException {
        Integer c = null;

        JSONObject j = doServerRequest("GET", "device/" + deviceId + "/sms/credit", null);
        if(j != null) {
            String q = j.optString("SMSCountAvailable", null);
            if(q != null && q.length() > 0) {
                try {
                    int count = Integer.parseInt(q, 10);
                    c = count;
                } catch (NumberFormatException x) {
                    Log.e(TAG, x.getLocalizedMessage(), x);
                }
            }
        }
        return c;
    }

    /**
     * Reads daily trip aggregates for the driver of the first contract and turns each into a
     * TripFleet whose start and stop date are both the start of that day, in the default time
     * zone.
     */
    @Override
    public List<TripFleet> getDeviceTrips(String deviceId, Integer lastTripId) throws CobraNetworkException {
        String ccn = ((ContractFleet)currentUser.getContract(0)).ccn;
        String driverId = ((ContractFleet)currentUser.getContract(0)).driverId;
        String vehicleId = ((ContractFleet)currentUser.getContract(0)).vehicleId;

        JSONObject objjj =  (JSONObject) fleetdoServerRequest("GET", "trips/report/aggregateTripDaily/DRIVER/" + driverId, null, true, "application/json");
        JSONArray arr = objjj.optJSONArray("pageItems");
        ArrayList<TripFleet> trips = new ArrayList<>();
        if (arr != null && arr.length() > 0) {

            int nt = arr.length();

            for (int i = 0; i < nt; i++) {
                JSONObject obj = arr.optJSONObject(i);
                TripFleet t = serverLib.gson.fromJson(obj.toString(), TripFleet.class);
                // Year, month and day are joined without zero padding; the lenient parse below
                // still accepts single-digit months and days, and the fixed time and "Z" in the
                // pattern match the literal suffix, so only the date is read.
                String aggregateDateTrip = t.year + "-" + t.month + "-" + t.day + "T00:00:00.000Z";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");

                try {
                    Date date = format.parse(aggregateDateTrip);
                    t.setStartDate(date);
                    t.setStopDate(date);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                // A missing "averageSpeed" gives 0, and the distance comes from the accumulated
                // distance mapped by gson.
                t.setAverageSpeed(obj.optDouble("averageSpeed", 0));
                t.setDistance(t.accumulatedDistance);

                trips.add(t);
            }
        }
        return trips;
    }

    /**
     * Reads a trip's location points from the session API; add(0, …) reverses the server order, so
     * the last point in the reply comes first.
     */
    @Override
    public List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException {
        String req = "device/"+deviceId+"/trip/"+tripId;
        JSONObject j = doServerRequest("GET", req, null);
        JSONArray arr = j.optJSONArray("location");
        ArrayList<TripEvent> events = new ArrayList<TripEvent>();
        if (arr != null && arr.length() > 0) {
            int nt = arr.length();
            for (int i=0; i<nt; i++) {
                JSONObject obj = arr.optJSONObject(i);
                TripEvent tripEvent = serverLib.gson.fromJson(obj.toString(), TripEvent.class);
                events.add(0, tripEvent);
            }
        }
        return events;
    }

    /**
     * Lists the trips of the first contract's vehicle between from and to. Both dates are
     * formatted in the default time zone with ".000Z" appended and URL-encoded into the query
     * string, which turns ':' into "%3A". The JSON object is passed along too, but
     * fleetdoServerRequest writes a body only for POST and PUT.
     */
    @Override
    public List<TripFleet> getTripsByMonth(Date from, Date to) throws CobraNetworkException {
        String vehicleId = ((ContractFleet)currentUser.getContract(0)).vehicleId;
        String req = "trips/tripList/"+vehicleId;
        JSONObject obj = new JSONObject();
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            obj.put("page", 0);
            obj.put("startDate", formatter.format(from) + ".000Z");
            obj.put("endDate", formatter.format(to) + ".000Z");
            obj.put("vehicleId", vehicleId);

            req += "?startDate="+ URLEncoder.encode(formatter.format(from) + ".000Z", "UTF-8");
            req += "&endDate="+URLEncoder.encode(formatter.format(to) + ".000Z", "UTF-8");
        }catch (JSONException e){

        } catch (Exception ex){
            Log.e( "ERROR", ex.getMessage());
        }

        JSONObject j =  (JSONObject) fleetdoServerRequest("GET", req, obj, true, "application/json");

        JSONArray arr = j.optJSONArray("pageItems");

        ArrayList<TripFleet> trips = new ArrayList<>();
        if (arr != null && arr.length() > 0) {
            int nt = arr.length();
            for (int i=0; i<nt; i++) {
                JSONObject obj2 = arr.optJSONObject(i);
                TripFleet trp = serverLib.gson.fromJson(obj2.toString(), TripFleet.class);
                // Each trip takes its data, "drivenDistance" and its start and end times read as
                // UTC; a failure at any step is logged and the trip is still added with the fields
                // set before it.
                try {
                    trp.setTripData(obj2);
                    trp.setDistance(obj2.getDouble("drivenDistance"));
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Date date = formatter.parse(obj2.optJSONObject("startPoint").optString("trackPointDate"));
                    trp.setStartDate(date);
                    Date date2 = formatter.parse(obj2.optJSONObject("endPoint").optString("trackPointDate"));
                    trp.setStopDate(date2);

                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
                trips.add(trp);
            }
        }
        return trips;
    }
    /**
     * Requests trip KPIs for the first contract's vehicle. Dates are written in GMT with a literal
     * ".000Z", the "FROM%20DATE" and "TO%20DATE" keys carry pre-encoded spaces, and a tripId is
     * appended only when given.
     */
    @Override
    public JSONArray getTripsKpiByDate(Date from, Date to, Integer tripId) throws CobraNetworkException {
        JSONArray returnArray = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String ccn = ((ContractFleet)currentUser.getContract(0)).ccn;
        String vehicleId = ((ContractFleet)currentUser.getContract(0)).vehicleId;

        String command = "trips/tripKpi?vehicleId="+vehicleId+ "&FROM%20DATE="+sdf.format(from) + "&TO%20DATE=" + sdf.format(to) + "&ccn=" + ccn;

        if (tripId != null) {
            command += "&tripId=" + tripId;
        }

        returnArray = (JSONArray) fleetdoServerRequest("GET", command, null, true, "application/json");

        return returnArray;
    }

    /**
     * Requests KPIs from the given date to the same day one month later; the JSON object is built
     * but not sent, because the call is a GET.
     */
    @Override
    public JSONArray getTripsKpi(Date date, String vehicleId) throws CobraNetworkException {
        String command = "trips/tripKpi";
        JSONArray returnArray = null;
        JSONObject jsonobj;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // increase month of one
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        String dateFrom=format.format(date);
        String dateTo=format.format(cal.getTime());

        jsonobj = new JSONObject();
        try
        {
            jsonobj.put("vehicleId", vehicleId);
            jsonobj.put("fromDate", dateFrom);
            jsonobj.put("toDate", dateTo);

        } catch (JSONException e)
        {

        }

        returnArray = (JSONArray) fleetdoServerRequest("GET", command + "?vehicleId=" + vehicleId + "&FROM%20DATE=" + dateFrom + "&TO%20DATE=" + dateTo, jsonobj, false, "application/json");
        return returnArray;
    }

    /**
     * Fetches the whole day's live track for the first contract's vehicle, takes realTrackPoints
     * from the first entry whose tripId matches, and maps them to TripEventFleet in reverse order.
     * No match gives an empty list; because optInt yields 0 for a missing id, tripId 0 also
     * matches entries without one.
     */
    @Override
    public List<TripEvent> getTripFleetDetails(String deviceId, Date dateFrom, int tripId) throws CobraNetworkException {
        String ccn = ((ContractFleet)currentUser.getContract(0)).ccn;
        String vehicleId = ((ContractFleet)currentUser.getContract(0)).vehicleId;

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

        JSONArray arrDetailPerDate = (JSONArray) fleetdoServerRequest("GET", "lastDayTrackLive/vehicleid/" + vehicleId + "?day=" + formatter.format(dateFrom) + "&filterStrategy=NO_FILTER", null, true, "application/json");
        JSONArray arrDetailPerTripId = null;


        int i;
        for(i=0; i<arrDetailPerDate.length(); i++){
            try{
                if (arrDetailPerDate.getJSONObject(i).optInt("tripId")==tripId){
                    arrDetailPerTripId = arrDetailPerDate.getJSONObject(i).getJSONArray("realTrackPoints");
                    break;
                }
            } catch(JSONException e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        final List<TripEvent> events = new ArrayList<TripEvent>();
        if (arrDetailPerTripId != null && arrDetailPerTripId.length() > 0) {
            int nt = arrDetailPerTripId.length();
            for (i=0; i<nt; i++) {
                JSONObject obj = arrDetailPerTripId.optJSONObject(i);
                TripEventFleet tripEventFleet = serverLib.gson.fromJson(obj.toString(), TripEventFleet.class);
                tripEventFleet.setDateTime(tripEventFleet.trackpointDate);
                tripEventFleet.setLatitude(tripEventFleet.lat);
                tripEventFleet.setLongitude(tripEventFleet.lon);
                tripEventFleet.setTripIndex(tripEventFleet.prog);

                events.add(0, (TripEvent) tripEventFleet);
            }
        }
        return events;
    }

    /**
     * Returns the device's pending command, or null when the reply body is empty.
     */
    @Override
    public ServerCommand getFirstCommand (String deviceId) throws CobraNetworkException {
        JSONObject j = doServerRequest("GET", "device/"+deviceId+"/command/available", null);
        return j != null ? serverLib.gson.fromJson(j.toString(), ServerCommand.class) : null;
    }

    /**
     * Marks the command delivered, sending its id both in the path and as a form field; the reply
     * is not used.
     */
    @Override
    public void deleteServerCommand(String commandId) throws CobraNetworkException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandId", commandId);
        JSONObject j = doServerRequest("PUT", "command/"+commandId+"/notification/delivered", params);
    }

    /**
     * Report-API customer call; lang is appended to the query without encoding.
     */
    @Override
    public JSONObject getSMICustomerInfos(String lang) throws CobraNetworkException {
        return doSMIRequest("GET", "customer?lang=" + lang, null);
    }

    @Override
    public JSONObject getFLEETCustomerInfos(String lang) throws CobraNetworkException
    {

        JSONObject jobj = null;
        // Fleet call with the token header; the lang argument is not sent.
        jobj = (JSONObject) fleetdoServerRequest("GET", "behaviour/last", null, true, "application/json");

        return jobj;
    }

    @Override
    public JSONObject getFLEETCustomerCommunityInfos(String lang) throws CobraNetworkException
    {

        JSONObject jobj = null;
        jobj = (JSONObject) fleetdoServerRequest("GET", "behaviour/bundle", null, true, "application/json");

        return jobj;
    }

    /**
     * Returns the reply's "pageItems" array, or null when the key is missing.
     */
    @Override
    public JSONArray getFLEETCustomerAlertsInfos(String lang) throws CobraNetworkException
    {
        JSONObject jobj = null;
        JSONArray jobjList = null;
        jobj = (JSONObject) fleetdoServerRequest("GET", "alerts", null, true, "application/json");
        jobjList = jobj.optJSONArray("pageItems");

        return jobjList;
    }

    /**
     * Fills the {userId} placeholder with the driver id and returns the reply array; every failure
     * becomes -2000.
     */
    @Override
    public JSONArray getFLEETLastTerms(String driverID) throws CobraNetworkException{
        JSONArray jobj = null;

        try {
            String serviceEndPoint = "tou/users/{userId}/agreements/termsOfUse";

            serviceEndPoint = serviceEndPoint.replace("{userId}", driverID);

            jobj = (JSONArray) fleetdoServerRequest("GET", serviceEndPoint, null, true, "application/json");
        }
        catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
        }
        return jobj;
    }

    /**
     * POST with no params, so no body and no Content-Length are sent; it returns "pageItems", or
     * null when that key is missing.
     */
    @Override
    public JSONArray getFLEETCustomerBoxStatusInfos(String lang) throws CobraNetworkException
    {
        JSONObject jobj = null;
        JSONArray jobjList = null;
        jobj = (JSONObject) fleetdoServerRequest("POST", "boxes/anomaly/latests", null, true, "application/json");
        jobjList = jobj.optJSONArray("pageItems");

        return jobjList;
    }

    /**
     * Posts a filter of event status and date range (yyyy-MM-dd), or an empty object when all
     * three are null, then enriches each item with two more calls per vehicle: last maintenance
     * date and mileage, and the current total mileage. N items therefore cost 1 + 2N requests, and
     * a JSON error while enriching aborts with -2000.
     */
    @Override
    public JSONArray getFLEETCustomerMaintenanceInfos(String lang, String notifiedUnsolved, java.util.Date startDate, java.util.Date endDate) throws CobraNetworkException {
        JSONObject jobj = null;

        JSONObject jsonobj = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try
        {
            if ((notifiedUnsolved==null) &&(startDate == null) && (endDate==null)){
                jsonobj = new JSONObject("{}");
            } else {
                jsonobj = new JSONObject();
                if (notifiedUnsolved!=null) {
                    JSONArray eventstatuses = new JSONArray();
                    eventstatuses.put(notifiedUnsolved);
                    jsonobj.put("eventStatuses", eventstatuses);
                }
                if (startDate != null) {
                    jsonobj.put("maintenanceFrom", formatter.format(startDate));
                }
                if (endDate != null) {
                    jsonobj.put("maintenanceTo", formatter.format(endDate));
                }
            }
        }catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        jobj = (JSONObject) fleetdoServerRequest("POST", "maintenances/events/event/history", jsonobj, true, "application/json");

        for (int i=0; i<jobj.optJSONArray("pageItems").length(); i++ ){
            JSONObject objItem = jobj.optJSONArray("pageItems").optJSONObject(i);
            JSONObject singleMaintenance = (JSONObject) fleetdoServerRequest("GET", "maintenances/maintenance/detail/vehicle/"+objItem.optString("vehicleId"), null, true, "application/json");
            JSONObject kmToeventMileageTh = (JSONObject) fleetdoServerRequest("GET", "realmileage/vehicleRealMileage/"+objItem.optString("vehicleId"), null, true, "application/json");
            try {
                jobj.optJSONArray("pageItems").optJSONObject(i).put("lastMaintenanceDate",singleMaintenance.optString("lastMaintenanceDate"));
                jobj.optJSONArray("pageItems").optJSONObject(i).put("lastMaintenanceMileage",singleMaintenance.optString("lastMaintenanceMileage"));
                jobj.optJSONArray("pageItems").optJSONObject(i).put("current_vehicle_mileage",kmToeventMileageTh.optString("total"));

            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
            }

        }

        return jobj.optJSONArray("pageItems");
    }

    /**
     * A failed request is only logged and leaves the empty object, so getJSONArray throws
     * JSONException and an empty array is returned instead.
     */
    @Override
    public JSONArray getFLEETVehicleAlertInfos()
            throws CobraNetworkException
    {
        JSONObject returnValue = new JSONObject();

        try {
            returnValue = (JSONObject) fleetdoServerRequest("GET", "/alerts/alert/canAlert/alertListByCriteria?alertStatus=1&alertClassification=Anomaly&size=10", null, true, "application/json");
        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
        }

        JSONArray jsonArray;
        try
        {
            jsonArray = returnValue.getJSONArray("pageItems");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }


    /**
     * Returns the privacy status object; fleetloadContractDetails applies it to the contract.
     */
    @Override
    public JSONObject getFLEETCustomerPrivacyStatus()
            throws CobraNetworkException
    {
        JSONObject jobj = null;

        jobj = (JSONObject) fleetdoServerRequest("GET", "privacy/status", null, true, "application/json");

        return jobj;
    }

    /**
     * Builds the search query from paging and optional filters; status is appended unencoded, and
     * dates use the fixed-midnight pattern, so only their calendar day is sent.
     */
    @Override
    public JSONObject getFLEETCustomerMissions(int size, int page, String status, java.util.Date from, java.util.Date to) throws CobraNetworkException {

        JSONObject obj;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
        String filter = "missions/assignments/search?size=" + size + "&page=" + page;

        if (status != null) {
            filter = filter + "&status=" + status;
        }
        if (from != null) {
            filter = filter + "&executionDateFrom=" + formatter.format(from);
        }
        if (to != null) {
            filter = filter + "&executionDateTo=" + formatter.format(to);
        }

        obj  = (JSONObject) fleetdoServerRequest("GET", filter, null, true, "application/json");

        return obj;
    }

    /**
     * Exposes the fleet request helper for endpoints that this class does not wrap.
     */
    @Override
    public Object getFLEETServerRequest(String method, String endPoint, org.json.JSONObject payload, boolean authRequired, String contentType) throws CobraNetworkException {
        return fleetdoServerRequest(method, endPoint, payload, authRequired, contentType);
    }


    /**
     * Report-API calls; ccn, language and any date range are appended to the path and query
     * without encoding.
     */
    @Override
    public JSONObject getMonthlyPolicyScores(String ccn, String iso) throws CobraNetworkException {
        return doSMIRequest("GET", "report/" + ccn + "/monthlyPolicyScores?lang=" + iso, null);
    }

    @Override
    public JSONObject getMonthlyMileage(String ccn, String iso) throws CobraNetworkException {
        return doSMIRequest("GET", "report/" + ccn + "/monthlyMileage?lang=" + iso, null);
    }

    @Override
    public JSONObject getDailyMileage(String ccn, String iso, String from, String to) throws CobraNetworkException {
        return doSMIRequest("GET", "report/"  +ccn + "/dailyMileage?lang=" + iso + "&start=" + from + "&end=" + to, null);
    }

    @Override
    public JSONObject getRoadTypeDayPart(String ccn, String iso, String from, String to) throws CobraNetworkException {
        return doSMIRequest("GET", "report/"  +ccn + "/roadTypeDayPart?lang=" + iso + "&start=" + from + "&end=" + to, null);
    }

    @Override
    public JSONObject getRoadType(String ccn, String iso, String from, String to) throws CobraNetworkException {
        return doSMIRequest("GET", "report/"  +ccn + "/roadType?lang=" + iso + "&start=" + from + "&end=" + to, null);
    }

    @Override
    public JSONObject getJourneyDistribution(String ccn, String iso, String from, String to) throws CobraNetworkException {
        return doSMIRequest("GET", "report/"  +ccn + "/journeyDistribution?lang=" + iso + "&start=" + from + "&end=" + to, null);
    }

    /**
     * Accepts the terms by posting the temporary token without a token header. performingLogin is
     * set during the call so fleetdoServerRequest does not try the saved-credentials login, and it
     * is cleared in finally. Network exceptions keep their codes, and anything else becomes
     * -10000.
     */
    public JSONObject setTermsOfUseAccepted(String tempToken) throws CobraNetworkException {
        JSONObject jobj = null;
        JSONObject jsonobj;
        try
        {
            jsonobj = new JSONObject();
            try
            {
                jsonobj.put("temporary_token", tempToken);
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
            }
            performingLogin = true;
            jobj = (JSONObject) fleetdoServerRequest("POST", "/tou/users/accept/termsOfUse", jsonobj, false, "application/json");

        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
            if (e instanceof CobraNetworkException) throw (CobraNetworkException) e;
            throw new CobraNetworkException(-10000, e.getLocalizedMessage(), e);
        } finally{
            performingLogin = false;
        }

        return jobj;
    }

    /**
     * Completes a login that was blocked by new terms: accepts them, and when the reply carries a
     * token rebuilds currentUser with the given name, password and token, then loads contracts and
     * module permissions. Unlike fleetdoLogin it neither sets the time zone nor registers for
     * push, and without a token the previous currentUser is returned unchanged.
     */
    @Override
    public UserFleet setTermsAccepted(String tempToken, String userName, String password) throws CobraNetworkException
    {

        try {

            JSONObject jobj = setTermsOfUseAccepted (tempToken);

            Log.d(TAG, "setTermsAccepted called successfully");

            String tokenTemp = jobj.optString("token", "");

            Log.d(TAG, "TOKEN length: " + tokenTemp.length());

            if (!tokenTemp.isEmpty())
            {
                currentUser = serverLib.gson.fromJson(jobj.toString(), UserFleet.class);

                currentUser.setUser(userName);
                currentUser.setPassword(password);
                currentUser.setToken(tokenTemp);
                Log.d(TAG, "USER username: " + userName);
                sessionId = jobj.optString("sessionId", null);
                lastSessionCheckTime = System.currentTimeMillis();

                fleetloadContracts();
                try
                {
                    ArrayList<String> contractsList = new ArrayList<String>();
                    int numcontracts = currentUser.getNumOfContracts();
                    for (int i = 0; i < numcontracts; i++) {
                        Contract c = currentUser.getContract(i);
                        contractsList.add(c.contractId);
                    }
                }
                catch (Exception x)
                {
                    Log.e(TAG, x.getLocalizedMessage(), x);
                }

                if (!TextUtils.isEmpty(currentUser.fleetId) || !TextUtils.isEmpty(currentUser.subFleetId)) {
                    loadPermissionOnUserContract(getFLEETPermissionsEnabledModule(currentUser.fleetId, currentUser.subFleetId));
                }
            }

        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            if (ex instanceof CobraNetworkException) throw (CobraNetworkException) ex;
            throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
        }

        return currentUser;
    }


    /**
     * Fetches the timeline detail of one vehicle for the day of dateFrom. Any failure, including
     * the -2000 for a bad date, is logged and null is returned.
     */
    @Override
    public JSONArray getFLEETTripsDetail(Date dateFrom, String vehicleID) throws CobraNetworkException {

        Log.d(TAG, "getFLEETTripsDetail called by date: " + dateFrom + " vehicleID: " + vehicleID);

        JSONArray returnValue = null;
        String url;

        try {
            url = "/trips/timelineDetail?";
            JSONObject jsonobj = new JSONObject();
            String dateToSend;

            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

                dateToSend = format.format(dateFrom);

                url = url.concat("vehicleId=").concat(vehicleID).concat("&date=").concat(dateToSend);

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
            }

            // Clears the login flag before and after the call so fleetdoServerRequest does not
            // skip its saved-credentials login because of a flag left set elsewhere.
            performingLogin = false;
            returnValue = (JSONArray) fleetdoServerRequest("GET", url, jsonobj, true, "application/json");

        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
        } finally{
            try {
                performingLogin = false;
            }
            catch(Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return returnValue;
    }

    @Override
    public JSONObject getFLEETLastTelemetry(String vehicleID) throws CobraNetworkException{
        JSONObject result = null;
        String url = null;

        try {

            // Failures are logged and give null rather than an exception.
            url = "trips/telemetry/last/vehicleid/" + vehicleID;

            result = (JSONObject) fleetdoServerRequest("GET", url, null, true, "application/json");

        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
        }

        return result;
    }

    @Override
    public JSONObject getFLEETTotalFuelConsumptionByVehicle(String vehicleID) throws CobraNetworkException{

        JSONObject result = null;
        String url = null;

        try {
            // Failures are logged and give null rather than an exception.
            url = "trips/telemetry/accumulated/vehicle/" + vehicleID;

            result = (JSONObject) fleetdoServerRequest("GET", url, null, true, "application/json");

            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage(), e);
            }
        return result;

    }

    /**
     * Reads the driver's daily aggregate for one day of the first contract; a null date sends no
     * request and returns null, as does any failure.
     */
    @Override
    public JSONObject getFLEETAggregateTripDailyByDriver(Date date) throws CobraNetworkException{

        JSONObject result = null;
        String url = null;

        try {

            if (date != null) {
                String driverId = ((ContractFleet) currentUser.getContract(0)).driverId;

                Calendar cFrom = Calendar.getInstance();
                cFrom.setTime(date);
                cFrom.set(cFrom.get(Calendar.YEAR), cFrom.get(Calendar.MONTH), cFrom.get(Calendar.DAY_OF_MONTH));
                cFrom.set(Calendar.MILLISECOND, 0);
                cFrom.set(Calendar.SECOND, 0);
                cFrom.set(Calendar.MINUTE, 0);
                cFrom.set(Calendar.HOUR, 0);
                String dateFrom = dateToString(cFrom.getTime());


                // DATE_FORMAT writes a fixed midnight, so only the calendar day matters: dateFrom
                // is the given day and dateTo the day after.
                cFrom.add(Calendar.DAY_OF_MONTH, 1);
                String dateTo = dateToString(cFrom.getTime());

                url = "trips/report/aggregateTripDaily/DRIVER/" + driverId + "?dateFrom=" + dateFrom + "&dateTo=" + dateTo;
                result = (JSONObject) fleetdoServerRequest("GET", url, null, true, "application/json");
            }


        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }

        return result;

    }

    /**
     * Formats a date with DATE_FORMAT, or returns null for a null date.
     */
    private String dateToString (Date date){
        String returnValue = null;

        Log.d(TAG, "dateToString called for " + date);
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            returnValue = format.format(date);
        }
        return returnValue;
    }

    /**
     * Sends one {deviceId, securedObjectId, ticketId} entry per child token of each secured
     * object, skipping null objects and those without children; for example two objects with 2 and
     * 1 tokens give 3 entries. The array is posted to the given base URL, and any failure is
     * logged and yields null.
     */
    @Override

    public JSONArray setFLEETDriverAuthenticationTokensReceived(String deviceId, List<SimpleComplexObject> securedObjects, String baseUrl) throws CobraNetworkException{
        Log.d(TAG, "setFLEETDriverAuthenticationTokensReceived called for securedobjects: " + securedObjects);

        JSONArray result = null;

        if (    securedObjects == null&&
                !securedObjects.isEmpty()){
            Exception exceptionToSend = new Exception("No tokens provided");
            throw new CobraNetworkException(-10000, exceptionToSend.getLocalizedMessage(), exceptionToSend);
        }

        try{
            JSONObject jObj;
            JSONArray  jArr = new JSONArray();
            try
            {
                for (SimpleComplexObject simpleComplexObject : securedObjects){
                    if (    simpleComplexObject!=null
                            && simpleComplexObject.getChildren()!=null
                            &&!simpleComplexObject.getChildren().isEmpty()){
                        for (String token : simpleComplexObject.getChildren()){
                            jObj = new JSONObject();
                            jObj.put("deviceId", deviceId);
                            jObj.put("securedObjectId", simpleComplexObject.getId());
                            jObj.put("ticketId", token);
                            jArr.put(jObj);
                        }
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
            }

            // Clears the login flag so fleetdoServerRequest is not kept from its saved-credentials
            // login; finally clears it again after the call.
            performingLogin = false;
            result = (JSONArray)fleetdoServerRequest("POST", "dr/notification/ticket/synchronized", jArr, true, "application/json", baseUrl);

        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
        }finally{
            try {
                performingLogin = false;
            }
            catch(Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        return result;
    }

    /**
     * Posts {userId, deviceId} to the given base URL and returns the reply object; every failure,
     * including a JSON build error, reaches the caller as -10000.
     */
    @Override
    public JSONObject setFLEETDriverAuthenticationDeviceId(String username, String deviceId, String baseUrl) throws CobraNetworkException {
        Log.d(TAG, "setFLEETDriverAuthenticationDeviceId called for username: " + username + " device ID: " + deviceId);

        JSONObject result = null;

        if (    TextUtils.isEmpty(username) &&
                !TextUtils.isEmpty(deviceId)){
            Exception exceptionToSend = new Exception("No tokens provided");
            throw new CobraNetworkException(-10000, exceptionToSend.getLocalizedMessage(), exceptionToSend);
        }

        try{
            JSONObject jArr = new JSONObject();
            try
            {
                jArr.put("userId", username);
                jArr.put("deviceId", deviceId);
            }
            catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new CobraNetworkException(-2000, e.getLocalizedMessage(), e);
            }

            // Clears the login flag before the call and again in finally, so a flag left set
            // elsewhere does not stop the saved-credentials login in fleetdoServerRequest.
            performingLogin = false;
            result = (JSONObject)fleetdoServerRequest("POST", "dr/notification/deviceid", jArr, true, "application/json", baseUrl);

        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
            throw new CobraNetworkException(-10000, e.getLocalizedMessage(), e);
        }finally{
            try {
                performingLogin = false;
            }
            catch(Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        return result;

    }
}
