/*
 * Wraps the app's backend REST calls and one Yelp search behind static methods. Most public
 * methods start an AsyncTask. Its doInBackground builds a JSON body, sends it through the private
 * post or get helpers against the URL base, and parses a reply whose "status" field must equal
 * "success". It then hands a parsed result to a WebServiceAction in onPostExecute, on the UI
 * thread. registerUser, login and verifyAccount instead run on the calling thread and report
 * through their boolean return. The shared state is the URL base and AuthManager's current user,
 * whose access token verifyAccount stores and get and post later send as the accessToken header.
 */
package com.cyvovel.whim.utilities;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.cyvovel.whim.models.User;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.models.WhimLocation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static, and each request builds its own
 * DefaultHttpClient, so calls share only URL and the AuthManager user.
 */
public class WebServices {
    /**
     * Every request path is appended to this base, so paths passed to get and post start with "/".
     * The base is read from the system property whim.backend.
     */
    private static String URL = System.getProperty("whim.backend", "https://backend.example");

    /**
     *  Used for callback action with web services
     *
     * @param <T>
     *     Result type
     */
    public interface WebServiceAction<T> {
        /**
         * Called from onPostExecute, on the UI thread, once per request; depending on the method t
         * is a list, a Whim, a Boolean, or null.
         */
        void execute(T t);
    }

    /**
     *  Get all of users connections
     *
     * @param done
     *     On done be executed
     */
    public static void getConnections(final WebServiceAction<ArrayList<User>> done, final Context context) {
        // Failures never reach the caller as null: a non-success status, a parse error or a
        // network error all yield an empty list.
        new AsyncTask<String, Void, ArrayList<User>>() {

            @Override
            protected ArrayList<User> doInBackground(String... params) {
                ArrayList<User> connections;
                try {
                    // If the request throws inside get, its response stays null and getEntity
                    // raises NullPointerException, which lands in the catch below.
                    HttpEntity resEntity = WebServices.get("/connections", context);
                    String entityString = EntityUtils.toString(resEntity);
                    JSONObject json = new JSONObject(entityString);

                    // getString throws JSONException when "status" is absent, which the catch
                    // treats like any other failure.
                    if (json.getString("status").equals("success")) {
                        JSONArray contacts = json.getJSONArray("response");

                        connections = new ArrayList<User>();
                        // Each array element becomes one User through its JSON constructor; an
                        // empty array gives an empty list, the same as a failure.
                        for (int i = 0; i < contacts.length(); i++) {
                            User toAdd = new User(contacts.getJSONObject(i));
                            connections.add(toAdd);

                        }
                    } else {
                        connections = new ArrayList<User>();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connections = new ArrayList<User>();
                }
                return connections;
            }

            @Override
            protected void onPostExecute(ArrayList<User> response) {
                // onPostExecute runs on the UI thread, so the callback may update views directly.
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Sync contacts
     *
     * @param done
     *     On done be executed
     */
    public static void syncConnections(final WebServiceAction<Void> done, final Context context) {
        // The Boolean result is computed but onPostExecute passes null, so done only signals that
        // the attempt finished.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {

                // Contacts are read through the application context from StaticContext; the passed
                // context is used only by post for the no-internet dialog.
                JSONArray contacts = Utilities.getAllContacts(StaticContext.getAppContext());
                Boolean success;
                try {
                    // contacts is a JSONArray and post serialises its body with toString, so this
                    // request body is a JSON array rather than an object.
                    HttpEntity resEntity = post("/connections/sync", contacts, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = true;
                    else
                        success = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean response) {
                done.execute(null);
            }

        }.execute("");

    }

    /**
     * Add a user to favorites
     *
     * @param user
     *     User to add
     * @param done
     *     On done be executed
     */
    public static void addFavorite(final User user, final WebServiceAction<Void> done, final Context context) {

        // Posts user.toJSON() as the body; like syncConnections, done receives null whether or not
        // the server reported success.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean success;

                try {
                    HttpEntity resEntity = post("/connections/favorite", user.toJSON(), true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = true;
                    else
                        success = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                return success;

            }

            @Override
            protected void onPostExecute(Boolean response) {
                done.execute(null);
            }

        }.execute("");

    }

    /**
     * Make a new Whim invite
     *
     * @param whim
     *     Whim to add
     * @param done
     *     On done be executed
     */
    public static void createWhim(final Whim whim, final WebServiceAction<Whim> done, final Context context) {
        // done gets a new Whim built from the server's "response" object, not the argument, so
        // fields the server fills in appear only on the returned instance.
        new AsyncTask<String, Void, Whim>() {

            @Override
            protected Whim doInBackground(String... params) {
                Whim toReturn;
                try {
                    HttpEntity resEntity = post("/whims", whim.toJSON(), true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));
                    // A non-success status and any exception both leave toReturn null, so callers
                    // must null-check the callback value.
                    if (json.getString("status").equals("success")) {
                        toReturn = new Whim(json.getJSONObject("response"));
                    } else {
                        toReturn = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    toReturn = null;
                }

                return toReturn;
            }

            @Override
            protected void onPostExecute(Whim response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Get invited whims
     *
     * @param done
     *     On done be executed
     */
    public static void getInvitedWhims(final WebServiceAction<ArrayList<Whim>> done, final Context context) {
        // Same shape as getConnections, but exceptions are swallowed without a stack trace; done
        // always receives a list, empty on failure.
        new AsyncTask<String, Void, ArrayList<Whim>>() {

            @Override
            protected ArrayList<Whim> doInBackground(String... params) {
                ArrayList<Whim> toReturn;
                try {
                    HttpEntity resEntity = WebServices.get("/whims/invited", context);
                    String entityString = EntityUtils.toString(resEntity);
                    JSONObject json = new JSONObject(entityString);

                    if (json.getString("status").equals("success")) {
                        JSONArray whims = json.getJSONArray("response");
                        toReturn = new ArrayList<>();

                        for (int i = 0; i < whims.length(); i++)
                            toReturn.add(new Whim(whims.getJSONObject(i)));
                    } else {
                        toReturn = new ArrayList<>();
                    }
                } catch (Exception e) {
                    toReturn = new ArrayList<>();
                }

                return toReturn;
            }

            @Override
            protected void onPostExecute(ArrayList<Whim> response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Gets current whims that the user has accepted
     *
     * @param done
     *     On done be executed
     */
    public static void getAcceptedWhims(final WebServiceAction<ArrayList<Whim>> done, final Context context) {
        // Identical to getInvitedWhims except for the /whims/accepted path.
        new AsyncTask<String, Void, ArrayList<Whim>>() {

            @Override
            protected ArrayList<Whim> doInBackground(String... params) {
                ArrayList<Whim> toReturn;
                try {
                    HttpEntity resEntity = WebServices.get("/whims/accepted", context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success")) {
                        JSONArray whims = json.getJSONArray("response");
                        toReturn = new ArrayList<>();

                        for (int i = 0; i < whims.length(); i++)
                            toReturn.add(new Whim(whims.getJSONObject(i)));
                    } else {
                        toReturn = new ArrayList<>();
                    }
                } catch (Exception e) {
                    toReturn = new ArrayList<>();
                }

                return toReturn;
            }

            @Override
            protected void onPostExecute(ArrayList<Whim> response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Sets the whim's location
     *
     * @param whim
     *     Whim whose location to set
     * @param location
     *     WhimLocation to set
     * @param done
     *     On done be executed
     */
    public static void setWhimLocation(final Whim whim, final WhimLocation location,
            final WebServiceAction<Whim> done, final Context context) {
        // On success done receives the same whim object that was passed in, unchanged locally; the
        // new location is only sent to the server, and null means the request or status check
        // failed.
        new AsyncTask<String, Void, Whim>() {

            @Override
            protected Whim doInBackground(String... params) {
                // Starts as null so every failure path, including exceptions thrown after the
                // request, returns null.
                Whim success = null;

                JSONObject postParameters = new JSONObject();
                try {
                    // The body is {"whimID": ..., "location": {...}}, with the location nested as
                    // its own JSON object.
                    postParameters.put("whimID", whim._id);
                    postParameters.put("location", location.toJSON());

                    HttpEntity resEntity = post("/whims/location", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = whim;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onPostExecute(Whim response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Sets the whim's time
     *
     * @param whim
     *     Whim whose time to set
     * @param time
     *     Date for the time
     * @param done
     *     On done be executed
     */
    public static void setWhimTime(final Whim whim, final Date time, final WebServiceAction<Whim> done,
            final Context context) {
        // Returns the passed whim on success and null otherwise, as setWhimLocation does.
        new AsyncTask<String, Void, Whim>() {

            @Override
            protected Whim doInBackground(String... params) {
                Whim success = null;

                JSONObject postParameters = new JSONObject();
                try {
                    // Formats in the device's default time zone and locale; zzz appends the short
                    // zone name, so the server receives local wall-clock time plus its zone label
                    // rather than UTC.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
                    String dateString = dateFormat.format(time);

                    postParameters.put("whimID", whim._id);
                    postParameters.put("time", dateString);

                    HttpEntity resEntity = post("/whims/time", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = whim;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onPostExecute(Whim response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Accept whim
     *
     * @param whim
     *     Whim to accept
     * @param done
     *     On done be executed
     */
    public static void acceptWhim(final Whim whim, final WebServiceAction<Whim> done, final Context context) {

        // Sends only the whim's _id; on success done gets the same whim back, otherwise null.
        new AsyncTask<String, Void, Whim>() {

            @Override
            protected Whim doInBackground(String... params) {
                Whim success = null;

                JSONObject postParameters = new JSONObject();
                try {
                    postParameters.put("whimID", whim._id);

                    HttpEntity resEntity = post("/whims/accept", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));
                    if (json.getString("status").equals("success"))
                        success = whim;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onPostExecute(Whim response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Decline whim
     *
     * @param whim
     *     Whim to decline
     * @param done
     *     On done be executed
     */
    public static void declineWhim(final Whim whim, final WebServiceAction<Whim> done, final Context context) {
        // Mirror of acceptWhim against /whims/decline.
        new AsyncTask<String, Void, Whim>() {

            @Override
            protected Whim doInBackground(String... params) {
                Whim success = null;

                JSONObject postParameters = new JSONObject();
                try {
                    postParameters.put("whimID", whim._id);

                    HttpEntity resEntity = post("/whims/decline", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = whim;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onPostExecute(Whim response) {
                done.execute(response);
            }

        }.execute("");

    }

    /**
     * Registers a new user to backened
     *
     * @param firstname
     *     First name
     * @param lastname
     *     last name
     * @param phone
     *     Phone number
     * @param done
     *     On done be executed
     */
    public static boolean registerUser(final String firstname, final String lastname, final String phone,
            final WebServiceAction<Void> done, Context context) {
        // Runs the request on the caller's thread and blocks until it returns; the outcome is the
        // return value and done is never invoked.
        boolean success = false;

        JSONObject postParameters = new JSONObject();
        // Only JSONException and IOException are caught; a ClientProtocolException rethrown by
        // post is an IOException, so it also yields false.
        try {
            postParameters.put("firstname", firstname);
            postParameters.put("lastname", lastname);
            postParameters.put("phone", phone);
            // Sent without the accessToken header, as login and verify are.
            HttpEntity resEntity = post("/register", postParameters, false, context);
            JSONObject json = new JSONObject(EntityUtils.toString(resEntity));
            if (json.getString("status").equals("success")) {
                success = true;
            }

        } catch (JSONException je) {
            je.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;

    }

    /**
     * Login a users phone
     *
     * @param phone
     *     Users phone
     * @param done
     *     On done be executed
     */
    public static boolean login(final String phone, final WebServiceAction<Void> done, Context context) {
        // Synchronous like registerUser: true only when the server answers with status success;
        // done is not used.
        boolean success = false;

        JSONObject postParameters = new JSONObject();
        try {
            postParameters.put("phone", phone);
            HttpEntity resEntity = post("/login", postParameters, false, context);
            JSONObject json = new JSONObject(EntityUtils.toString(resEntity));
            if (json.getString("status").equals("success"))
                success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Confirms the phone with the received code and, on success, installs the server's user data
     * and access token into AuthManager's current user. It runs on the calling thread; done is not
     * called and the result is the return value.
     */
    public static boolean verifyAccount(final String phone, final String code,
            final WebServiceAction<User> done, Context context) {
        boolean success = false;

        JSONObject postParameters = new JSONObject();
        // The current user is fetched before the request and changed in place, so other holders of
        // this object see the new fields.
        User currentUser = AuthManager.sharedManager().currentUser;
        try {
            postParameters.put("phone", phone);
            postParameters.put("code", code);
            HttpEntity resEntity = post("/verify", postParameters, false, context);
            JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

            if (json.getString("status").equals("success")) {
                // Expects response.token.value and response.user; a missing key throws
                // JSONException and returns false before the save calls run.
                JSONObject token = json.getJSONObject("response").getJSONObject("token");
                JSONObject user = json.getJSONObject("response").getJSONObject("user");
                currentUser.importJSON(user);
                // Set after importJSON and before both save calls, so the persisted user carries
                // the token that get and post later send as the accessToken header.
                currentUser.accessToken = token.getString("value");
                AuthManager.sharedManager().save(currentUser);
                AuthManager.sharedManager().saveCurrentUser();
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Posts the user's current location to the backened as a check-in
     *
     * @param done
     *     On done be executed
     */
    public static void checkIn(final WebServiceAction<Boolean> done, final Context context) {
        // Read on the calling thread when checkIn is called; its location is read later, in the
        // background.
        final User currentUser = AuthManager.sharedManager().currentUser;

        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean success;

                JSONObject postParameters = new JSONObject();
                try {
                    // A null location makes this line throw, and the catch reports false to the
                    // callback.
                    postParameters.put("latitude", currentUser.location.latitude);
                    postParameters.put("longitude", currentUser.location.longitude);

                    HttpEntity resEntity = post("/user/checkin", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    if (json.getString("status").equals("success"))
                        success = true;
                    else
                        success = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                return success;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Unlike syncConnections or postAvailability, done here receives the actual
                // success flag.
                done.execute(result);

            }

        }.execute("");
    }

    /**
     * Post device token to backened
     *
     * @param token
     *     Device token
     * @param done
     *     On done be executed
     */
    public static void postDeviceToken(final String token, final WebServiceAction<Void> done, final Context context) {
        // Registers the given token together with platform, OS release and device model; done
        // receives null whatever the outcome.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean success;

                JSONObject postParameters = new JSONObject();
                try {
                    postParameters.put("platform", "android");
                    postParameters.put("os", Build.VERSION.RELEASE);
                    // Manufacturer and model are joined by " - " into one string.
                    postParameters.put("model", Build.MANUFACTURER + " - " + Build.MODEL);
                    postParameters.put("token", token);

                    HttpEntity resEntity = post("/user/device", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));
                    // Logs the full parsed reply under the TEST tag before the status check.
                    Log.d("TEST", "postDeviceToken response is: " + json.toString());
                    if (json.getString("status").equals("success"))
                        success = true;
                    else
                        success = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean response) {
                done.execute(null);
            }

        }.execute("");

    }

    /**
     * Posts if the user is currently available for whims
     *
     * @param available
     *     Is user available
     * @param done
     *     On done be executed
     */
    public static void postAvailability(final boolean available, final WebServiceAction<Void> done,
            final Context context) {
        // Posts {"availability": true} or {"availability": false}; done receives null whatever the
        // server answers.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean success;

                JSONObject postParameters = new JSONObject();
                try {
                    postParameters.put("availability", available);

                    HttpEntity resEntity = post("/user/availability", postParameters, true, context);
                    JSONObject json = new JSONObject(EntityUtils.toString(resEntity));

                    Log.d("TEST", json.toString());
                    if (json.getString("status").equals("success"))
                        success = true;
                    else
                        success = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean response) {
                done.execute(null);
            }

        }.execute("");

    }

    /**
     * Does nothing yet
     */
    public static void getLocationByID() {
    }

    /**
     * Search Yelp for businesses near the passed in location then execute result
     *
     * @param location
     *     Location used to determine how locations near
     * @param done
     *     On done be executed
     * @param searchTerm
     *     Keyword to limit results
     */
    public static void getLocations(final Location location, final WebServiceAction<ArrayList<WhimLocation>> done,
            final String searchTerm) {
        Log.d("TEST", "Here");
        // Talks to Yelp through YelpAPI rather than the post and get helpers, so no accessToken
        // header is sent and no no-internet dialog is shown from this class.
        new AsyncTask<String, Void, ArrayList<WhimLocation>>() {

            @Override
            protected ArrayList<WhimLocation> doInBackground(String... params) {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                YelpAPI yelpAPI = new YelpAPI();
                // The location argument is "lat,long" built by string concatenation; for latitude
                // 40.5 and longitude -73.25 it is "40.5,-73.25".
                String search = yelpAPI.searchForBusinessesByLocation(searchTerm, "" + latitude + "," + longitude);

                ArrayList<WhimLocation> toReturnArray;
                try {
                    // A null or malformed search reply throws here; the catch returns an empty
                    // list.
                    JSONObject jsonobj = new JSONObject(search);
                    JSONArray businesses = jsonobj.getJSONArray("businesses");
                    toReturnArray = new ArrayList<WhimLocation>();
                    for (int i = 0; i < businesses.length(); i++) {
                        JSONObject yelpJSONObj = businesses.getJSONObject(i);
                        WhimLocation whimLocation = new WhimLocation();
                        // Each business is mapped by importYelpJSON into a fresh WhimLocation.
                        whimLocation.importYelpJSON(yelpJSONObj);
                        toReturnArray.add(whimLocation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toReturnArray = new ArrayList<WhimLocation>();
                }
                return toReturnArray;
            }

            @Override
            protected void onPostExecute(ArrayList<WhimLocation> response) {
                done.execute(response);
            }

        }.execute("");
    }

    /**
     * Helper method for post requests and will include auth headers
     *
     * @param url
     *     Address of request minus base URL
     * @param postParameters
     *     Data sent in request, Can be obejct or json array
     * @param includeAccessToken
     *     Whether to include access header token
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static HttpEntity post(String url, Object postParameters, boolean includeAccessToken, Context context)
            throws ClientProtocolException,
            IOException {
        // Logs the request body for /user/device only; no other path is logged.
        if (url.equals("/user/device")) {
            Log.d("TEST", postParameters.toString());
        }
        HttpClient httpClient = new DefaultHttpClient();

        HttpResponse response = null;
        HttpPost post = new HttpPost(URL + url);

        // register, login and verify pass false; every other post caller passes true, and the
        // token is read from AuthManager at call time.
        if (includeAccessToken)
            post.setHeader("accessToken", AuthManager.sharedManager().currentUser.accessToken);

        post.setHeader("Content-Type", "application/json");
        // postParameters may be a JSONObject or JSONArray, and its toString becomes the body, sent
        // with a UTF-8 charset; a null argument sends a POST with only the headers.
        if (postParameters != null)
            post.setEntity(new StringEntity(postParameters.toString(), "UTF8"));

        // ClientProtocolException is a subclass of IOException, so it must be caught first. Only
        // the IOException branch shows the no-internet dialog. Both throw on to the caller, as no
        // response came.
        try {
            response = httpClient.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            // Called from doInBackground; the dialog is shown on the UI thread with whatever
            // context the caller passed.
            Utilities.noInternetDialog(context);
            throw e;
        }

        // Only reached when execute returned, so response is non-null here; the HTTP status code
        // is not checked, and callers judge success from the JSON "status" field.
        HttpEntity resEntity = response.getEntity();
        return resEntity;
    }

    /**
     * Helper method for get requests and will include auth headers
     *
     * @param url
     *     Address of request minus base URL
     */
    private static HttpEntity get(String url, Context context) {
        // Unlike post, get always sends the access token and never rethrows: network errors are
        // caught here and leave response null.
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
        HttpGet getReq = new HttpGet(URL + url);
        getReq.setHeader("accessToken", AuthManager.sharedManager().currentUser.accessToken);
        // deviceTime carries the default time zone ID, such as "Europe/London", not a timestamp.
        getReq.setHeader("deviceTime", TimeZone.getDefault().getID());
        getReq.setHeader("Content-Type", "application/json");

        try {
            response = httpClient.execute(getReq);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Utilities.noInternetDialog(context);
        }

        // When execute failed, response is null and this line throws NullPointerException; every
        // caller wraps get in catch (Exception) and falls back to an empty list.
        HttpEntity resEntity = response.getEntity();
        return resEntity;
    }

}
