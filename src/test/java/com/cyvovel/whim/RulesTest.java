/*
 * Tests the models and utilities without the backend. Each test starts from a reset AuthManager
 * whose current user stands at Device's coordinates. The fixed users differ in one thing each
 * (favourite, on whim, check-in age, distance, or phone only), so each one lands in a known order
 * and section.
 */
package com.cyvovel.whim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvovel.whim.activities.MainActivity;
import com.cyvovel.whim.adapters.ContactsArrayAdapter;
import com.cyvovel.whim.fragments.dialogs.IntervalTimePickerDialog;
import com.cyvovel.whim.fragments.dialogs.SelectTimeDialog;
import com.cyvovel.whim.models.JSONModel;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.models.WhimLocation;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.StaticContext;
import com.cyvovel.whim.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private User favorite, near, stale, far, amy, bob;

    /**
     * A latitude of 0 means the user is not on a whim and has no location. Any other value puts
     * them on a whim at that latitude and Device's longitude.
     */
    private static User user(String first, String phone, boolean favorite, double latitude, int minutesAgo) {
        User user = new User();
        user.firstName = first;
        user.lastName = "Doe";
        user.phone = phone;
        user.favorite = favorite;
        user.available = true;
        user.checkin = new DateTime().minusMinutes(minutesAgo);
        user.whim = latitude != 0;
        user.location = user.whim ? new JSONModel.Coordinate(latitude, Device.LONGITUDE) : null;
        return user;
    }

    @Before
    public void setUp() throws Exception {
        Device.restartApp();
        // Distances and distance-based order are computed from this location; the tests clear it
        // to reach the unknown-distance cases.
        AuthManager.sharedManager().currentUser.location = new JSONModel.Coordinate(Device.LATITUDE, Device.LONGITUDE);
        favorite = user("Zed", "+14155550801", true, 0, 0);
        // near is on a whim at the device's own spot and just checked in. stale is at the same
        // spot but checked in 120 minutes ago. far is 0.02 degrees of latitude north.
        near = user("Nia", "+14155550802", false, Device.LATITUDE, 0);
        stale = user("Sam", "+14155550803", false, Device.LATITUDE, 120);
        far = user("Fay", "+14155550804", false, Device.LATITUDE + 0.02, 0);
        amy = user("Amy", "+14155550805", false, 0, 0);
        bob = user("Bob", "+14155550806", false, 0, 0);
    }

    @Test
    public void usersSortFavoritesThenByWhimWeightThenByFirstName() {
        List<User> users = new ArrayList<User>(Arrays.asList(bob, far, amy, stale, favorite, near));
        // The reverse order puts the highest-ranked user first.
        Collections.sort(users, Collections.reverseOrder());
        // The favourite comes first, then the whim users (near before the older stale, then the
        // distant far), then the phone-only users by first name.
        assertEquals(Arrays.asList(favorite, near, stale, far, amy, bob), users);

        // Two whim users with the same spot and check-in time compare equal even though their
        // first names differ.
        assertEquals(0, near.compareTo(user("Ned", "+14155550807", false, Device.LATITUDE, 0)));
        AuthManager.sharedManager().currentUser.location = null;
        // Without a current location, near and far compare equal in both directions.
        assertEquals(0, near.compareTo(far));
        assertEquals(0, far.compareTo(near));
    }

    @Test
    public void adapterPlacesSectionsAndFilters() {
        ContactsArrayAdapter adapter = new ContactsArrayAdapter(RuntimeEnvironment.getApplication(), new ArrayList<User>());
        adapter.replaceContents(new ArrayList<User>(Arrays.asList(bob, stale, favorite, amy, near)));
        // The 5 users plus 3 section headers make 8 rows.
        assertEquals(8, adapter.getCount());
        String[] rows = new String[8];
        for (int i = 0; i < 8; i++) {
            // Positions 0, 2 and 5 are headers and show their text in R.id.title; user rows show
            // it in R.id.name.
            rows[i] = ((TextView) adapter.getView(i, null, null).findViewById(i == 0 || i == 2 || i == 5 ? R.id.title : R.id.name)).getText().toString();
        }
        assertEquals("[Favorites, Zed Doe, On Whim, Nia Doe, Sam Doe, On Phone, Amy Doe, Bob Doe]", Arrays.toString(rows));
        // List positions are mapped past the headers: position 4 is the second whim user and 6 is
        // the first phone-only user.
        assertEquals(stale, adapter.getUserForPosition(4));
        assertEquals(amy, adapter.getUserForPosition(6));

        ImageView staleIcon = (ImageView) adapter.getView(4, null, null).findViewById(R.id.icon);
        // A check-in two hours old shows the unavailable circle.
        assertEquals(R.drawable.circle_unavailable, shadowOf(staleIcon.getDrawable()).getCreatedFromResId());
        AuthManager.sharedManager().currentUser.location = null;
        View nearRow = adapter.getView(3, null, null);
        // With no current location, the distance text reads "Unknown miles away" rather than a
        // number.
        assertEquals("Unknown miles away", ((TextView) nearRow.findViewById(R.id.distance)).getText().toString());

        adapter.filter("amy");
        // "a" still matches Nia, Sam and Amy right after "amy", so each filter runs against the
        // full list and not the previous result.
        adapter.filter("a");
        // getContacts holds only the matching users, without headers.
        assertEquals(Arrays.asList(near, stale, amy), adapter.getContacts());
        // Digits from a phone number match too: "0806" finds only Bob.
        adapter.filter("0806");
        assertEquals(Arrays.asList(bob), adapter.getContacts());
        // An empty filter brings back all 8 rows, and the section counts stay 1 and 2.
        adapter.filter("");
        assertEquals(8, adapter.getCount());
        assertEquals(1, adapter.getNumFavorites());
        assertEquals(2, adapter.getNumWhim());
    }

    @Test
    public void datesReadAndShow() {
        // The string is read as ISO-8601 UTC with milliseconds and gives epoch milliseconds.
        assertEquals(1893553445678L, Utilities.stringToDate("2030-01-02T03:04:05.678Z").getTime());
        // An empty string gives the current time rather than null.
        assertTrue(Math.abs(Utilities.stringToDate("").getTime() - System.currentTimeMillis()) < 1000);
        // A date without a time part gives null.
        assertNull(Utilities.stringToDate("2030-01-02"));

        // Times use a 12-hour clock with a lowercase am/pm and no leading zero, and midnight shows
        // as 12.
        assertEquals("12:05 am", Utilities.dateToTimeString(new DateTime(2030, 1, 2, 0, 5).toDate()));
        assertEquals("12:30 pm", Utilities.dateToTimeString(new DateTime(2030, 1, 2, 12, 30).toDate()));
        assertEquals("3:05 pm", Utilities.dateToTimeString(new DateTime(2030, 1, 2, 15, 5).toDate()));
    }

    @Test
    public void phonesAndDistances() {
        assertEquals("+14155550101", Utilities.phoneToInternational("(415) 555-0101"));
        // Both forms become the same +1 number with digits only.
        assertEquals("+14155550101", Utilities.phoneToInternational("+1 415 555 0101"));
        assertEquals(0.0, Utilities.distance(37.7749, -122.4194, 37.7749, -122.4194), 0);
        assertEquals(0.0, Utilities.distance(37.7043, -122.4193, 37.7043, -122.4193), 0);
        // This pair of points is about 559 km apart, so 347.4 shows that distance returns miles.
        assertEquals(347.4, Utilities.distance(37.7749, -122.4194, 34.0522, -118.2437), 0.5);
        // Results are rounded to two decimals: 3218 m is 1.9996 mi, which gives 2.0, and 209 m is
        // 0.1299 mi, which gives 0.13.
        assertEquals(2.0, Utilities.metersToMiles(3218), 0);
        assertEquals(0.13, Utilities.metersToMiles(209), 0);
    }

    @Test
    public void yelpPlaceWithoutAddressOrCoordinates() throws Exception {
        WhimLocation place = new WhimLocation();
        // The location object is present but empty, so address and totalAddress stay null,
        // latitude stays 0, and distance is -1.
        place.importYelpJSON(new JSONObject("{id: 'x', name: 'Nowhere Cafe', location: {}}"));
        assertEquals("Nowhere Cafe", place.name);
        assertNull(place.address);
        assertNull(place.totalAddress);
        assertEquals(0, place.location.latitude, 0);
        assertEquals(-1, place.distance);

        place.importYelpJSON(new JSONObject("{id: 'y', name: 'Elsewhere'}"));
        // JSON without a location object changes nothing, not even the name.
        assertEquals("Nowhere Cafe", place.name);
    }

    @Test
    public void usersAndWhimsSurviveJSON() throws Exception {
        near.accessToken = "token";
        near._id = "id-1";
        User copy = new User(near.toJSON());
        assertEquals("+14155550802 id-1 Nia Doe token true",
                copy.phone + " " + copy._id + " " + copy.firstName + " " + copy.lastName + " " + copy.accessToken + " " + copy.available);
        // The whim flag is not carried through JSON.
        assertFalse(copy.whim);
        // A name with only a last part fills firstName with it.
        assertEquals("Doe", new User(new JSONObject("{name: {last: 'Doe'}}")).firstName);
        Whim bare = new Whim(new JSONObject("{creator: {name: {first: 'Rosa'}}}"));
        // A whim without an invited list counts zero invited.
        assertEquals("Rosa 0", bare.creator.firstName + " " + bare.getNumInvited());

        Whim whim = new Whim(new JSONObject("{time: '2030-01-02T03:04:05.000Z', invited: [], accepted: [], declined: [],"
                + " location: {name: 'Civic Diner', yelp: 'civic-diner', address: '50 Grove St', coordinates: [37.5, -122.5]}}"));
        whim.invited.add(near);
        // Time, invited users and the place, with its coordinates in [latitude, longitude] order,
        // all survive a round trip through JSON.
        Whim back = new Whim(whim.toJSON());
        assertEquals(whim.time, back.time);
        assertEquals("Nia", back.invited.get(0).firstName);
        assertEquals("Civic Diner 50 Grove St 37.5 -122.5", back.location.name + " " + back.location.address + " "
                + back.location.location.latitude + " " + back.location.location.longitude);
    }

    @Test
    public void savedUserIsReadAtANewStart() throws Exception {
        // A fresh manager after restartApp starts unauthenticated.
        assertFalse(AuthManager.sharedManager().isAuthenticated());
        near.accessToken = "token";
        AuthManager.sharedManager().save(near);
        AuthManager.sharedManager().saveCurrentUser();
        // Only what was written by saveCurrentUser is left after the restart, and it is read back
        // as the current user.
        Device.restartApp();
        User saved = AuthManager.sharedManager().currentUser;
        assertTrue(AuthManager.sharedManager().isAuthenticated());
        assertEquals("Nia token +14155550802", saved.firstName + " " + saved.accessToken + " " + saved.phone);
    }

    @Test
    public void flagsToggle() {
        assertFalse(StaticContext.getFlag("clear"));
        // writeFlag flips the flag on each call rather than setting it, so the second write clears
        // it.
        StaticContext.writeFlag("clear");
        assertTrue(StaticContext.getFlag("clear"));
        StaticContext.writeFlag("clear");
        assertFalse(StaticContext.getFlag("clear"));
    }

    @Test
    public void timePickersSnapToQuarterHours() {
        // No user is signed in, so the activity shows the sign-in layout and acts only as a
        // context and fragment host here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final int[] set = new int[2];
        IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                set[0] = hourOfDay;
                set[1] = minute;
            }
        }, 10, 0, false);
        dialog.show();
        // The dialog's picker is looked up by the platform's own "timePicker" id.
        TimePicker picker = (TimePicker) dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));

        final Time[] chosen = new Time[1];
        SelectTimeDialog select = new SelectTimeDialog() {
            public void createPressed(Time time) {
                chosen[0] = time;
            }
        };
        select.show(activity.getSupportFragmentManager(), "time");
        shadowOf(Looper.getMainLooper()).idle();
        // SelectTimeDialog's picker has the id txt_your_name.
        TimePicker selectPicker = (TimePicker) select.getView().findViewById(R.id.txt_your_name);

        for (TimePicker each : new TimePicker[] {picker, selectPicker}) {
            each.setHour(10);
            each.setMinute(31);
            // 31 is one step past 30, so it snaps up to 45.
            assertEquals(45, (int) each.getMinute());
            each.setMinute(44);
            // 44 snaps down to 30.
            assertEquals(30, (int) each.getMinute());
            each.setMinute(46);
            // 46 is one step past 45, so it gives 60, which wraps to 0.
            assertEquals(0, (int) each.getMinute());
            // The hour is unchanged when the minute wraps to 0.
            assertEquals(10, (int) each.getHour());
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button reports the snapped time, hour 10 and minute 0.
        assertEquals("10:0", set[0] + ":" + set[1]);
    }
}
