/*
 * Gives the tests one place to prepare the device and to drive and read the app. setUp must run
 * before an activity is built: it starts the backend, resets the sign-in state, and installs the
 * contacts and GPS fix that the app reads at start. call talks to the backend directly, skipping
 * the app. waitFor pumps the main looper, so results posted from background tasks get applied.
 */
package com.cyvovel.whim;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.WhimBackend;

import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.WebServices;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part of a run under Robolectric: the stand-in backend, a contacts provider, a last
 * known location, and ways to wait for the app's background calls and to read its screen.
 */
public final class Device {
    /**
     * These are used both as the device's GPS fix and as the current user's location in RulesTest.
     */
    public static final double LATITUDE = 37.7793, LONGITUDE = -122.4193;

    /** The stand-in backend, started once; the app's settings point at it. */
    public static WhimBackend backend() throws Exception {
        return WhimBackend.shared();
    }

    /** Forgets the signed-in user in memory, as a new start of the app does. */
    public static void restartApp() throws Exception {
        // Clears the private singleton field, so the next sharedManager() call builds a fresh
        // manager.
        Field manager = AuthManager.class.getDeclaredField("sharedMyManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** The phone's contacts, each a name and a number, and its last known location. */
    public static void setUp(final String[][] contacts) throws Exception {
        // Starts the backend before any app call is made.
        backend();
        restartApp();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        // Registers the provider under the contacts authority. The rows are set on the created
        // instance, and its query reads them later.
        Robolectric.buildContentProvider(Contacts.class).create(info).get().contacts = contacts;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        Context context = RuntimeEnvironment.getApplication();
        // Only the GPS provider is given a fix, which is the provider that MainActivity.start asks
        // for.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Registers and verifies a user through the app's own web services, signing it in. */
    public static void signIn(String first, String last, String phone) throws Exception {
        WebServices.registerUser(first, last, phone, null, null);
        WebServices.verifyAccount(phone, backend().codeFor(phone), null, null);
    }

    /** Signs up another person on the stand-in backend directly and returns its access token. */
    public static String account(String first, String last, String phone) throws Exception {
        call("/register", null, new JSONObject().put("firstname", first).put("lastname", last).put("phone", phone));
        // The verification code is taken from the backend, so no message has to be received.
        JSONObject verified = call("/verify", null, new JSONObject().put("phone", phone).put("code", backend().codeFor(phone)));
        return verified.getJSONObject("response").getJSONObject("token").getString("value");
    }

    /** One call to the stand-in backend; a POST when there is a body. */
    public static JSONObject call(String path, String token, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend().url + path).openConnection();
        // The token goes in a request header named accessToken.
        if (token != null) connection.setRequestProperty("accessToken", token);
        if (body != null) {
            // Turning on output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws instead of returning the error body.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 25 ms sleep each give about five seconds, plus idle time, before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks queued on the main looper, such as AsyncTask.onPostExecute and
            // web-service callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The text of every shown TextView under view, one a line. */
    public static String screen(View view) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their labels and input appear; empty text
        // adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The shown text of each row of list, one row a line. */
    public static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, and its lines are joined with spaces
            // so one row fills one line.
            rows.append(screen(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' ')).append('\n');
        }
        return rows.toString();
    }

    /** The phone's contacts provider, answering the phone numbers query. */
    public static class Contacts extends ContentProvider {
        String[][] contacts;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and arguments are ignored: every query returns all
            // contacts in these two columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            // Each contact must be exactly {name, number} to match the two columns.
            for (String[] contact : contacts) cursor.addRow(contact);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type, insert, delete and update return null or 0 and
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
