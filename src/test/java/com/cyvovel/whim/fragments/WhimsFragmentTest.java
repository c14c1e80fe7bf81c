/*
 * Drives MainActivity's second pager page, the whims list, with the whim dialog it opens and
 * SelectTimeDialog. Whims are made on the backend through invite, the page is brought back to load
 * them, and clicking a row opens the dialog tagged "whim", which must survive recreation and whose
 * Accept and Decline move whims between the Pending and Accepted sections. SelectTimeDialog is
 * checked alone by overriding createPressed to catch the Time it hands on.
 */
package com.cyvovel.whim.fragments;

import static com.cyvovel.whim.Device.call;
import static com.cyvovel.whim.Device.rows;
import static com.cyvovel.whim.Device.screen;
import static com.cyvovel.whim.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.cyvovel.whim.Device;
import com.cyvovel.whim.R;
import com.cyvovel.whim.activities.MainActivity;
import com.cyvovel.whim.fragments.dialogs.SelectTimeDialog;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.Utilities;
import com.google.android.gms.maps.MapView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The Whims page as MainActivity shows it, the whim dialog, and SelectTimeDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WhimsFragmentTest {
    /**
     * Static, so the tests sign in with +14155550601, 602 and so on.
     */
    private static int users;
    private ActivityController<MainActivity> controller;
    private String myPhone, rosa;
    /**
     * Fixed per test, one hour ahead, so invite and the expected rows use the same instant.
     */
    private final Date time = new Date(System.currentTimeMillis() + 3600 * 1000);

    @Before
    public void setUp() throws Exception {
        Device.setUp(new String[][] {{"Rosa Diaz", "415 555 0501"}});
        rosa = Device.account("Rosa", "Diaz", "4155550501");
        myPhone = "+14155550" + (600 + ++users);
        Device.signIn("Jake", "Peralta", myPhone);
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        waitFor(() -> controller.get().findViewById(R.id.pager) != null);
    }

    private View page() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    }

    /**
     * A null latitude leaves coordinates out, since org.json's put drops a key whose value is
     * null, giving the whim no position; the address is always "1 <place> St".
     */
    private void invite(String token, String place, Double latitude, String phone, String first, String last)
            throws Exception {
        JSONObject location = new JSONObject().put("name", place).put("yelp", place).put("address", "1 " + place + " St")
                .put("coordinates", latitude == null ? null : new JSONArray().put(latitude).put(Device.LONGITUDE));
        JSONObject invited = new JSONObject().put("phone", phone).put("name", new JSONObject().put("first", first).put("last", last));
        call("/whims", token, new JSONObject().put("time", Utilities.dateToString(time)).put("location", location)
                .put("invited", new JSONArray().put(invited)));
    }

    private ListView list() {
        return (ListView) page().findViewById(R.id.listview);
    }

    private View openWhim(int position) {
        list().performItemClick(null, position, 0);
        // The dialog fragment is committed through posted work, so the looper is idled before
        // reading its view.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return shownWhim();
    }

    private View shownWhim() {
        // Throws NullPointerException when no fragment tagged "whim" exists.
        return ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("whim")).getView();
    }

    @Test
    public void listsPendingAndAcceptedWhimsAndAnswersThem() throws Exception {
        waitFor(() -> page().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

        // Rosa invites Jake at Device.LATITUDE (0.0 miles) and with no coordinates; Jake creates
        // the third, which the backend lists among his accepted whims as its creator.
        invite(rosa, "Taqueria Sol", Device.LATITUDE, myPhone, "Jake", "Peralta");
        invite(rosa, "Noodle House", null, myPhone, "Jake", "Peralta");
        invite(AuthManager.sharedManager().currentUser.accessToken, "Civic Diner", 37.78, "+14155550501", "Rosa", "Diaz");
        controller.pause().resume();
        String at = Utilities.dateToTimeString(time);
        // Civic Diner shows 0/1 because Rosa is invited but has not accepted.
        waitFor(() -> rows(list()).equals("Pending\nTaqueria Sol " + at + " 0/1 going\nNoodle House " + at + " 0/1 going\n"
                + "Accepted\nCivic Diner " + at + " 0/1 going\n"));
        assertEquals(View.VISIBLE, list().getVisibility());

        String shown = "Taqueria Sol\n1 Taqueria Sol St\n0.0 miles away\nRosa Diaz\nJake P, \nDecline\nAccept\n";
        // Position 1 is the first pending row, Taqueria Sol.
        assertEquals(shown, screen(openWhim(1)));
        controller.recreate();
        View dialog = shownWhim();
        assertEquals(shown, screen(dialog));
        MapView map = (MapView) dialog.findViewById(R.id.whim_map);
        assertEquals("Taqueria Sol", map.getMap().markers.get(0).title);
        dialog.findViewById(R.id.accept).performClick();
        // Accepting moves Jake from invited to accepted, so Taqueria Sol shows 1/1 and, created
        // first, precedes Civic Diner.
        waitFor(() -> rows(list()).startsWith("Pending\nNoodle House " + at + " 0/1 going\nAccepted\nTaqueria Sol " + at + " 1/1 going\n"));

        View placeless = openWhim(1);
        assertTrue(screen(placeless).startsWith("Noodle House\n1 Noodle House St\nUnknown distance\n"));
        placeless.findViewById(R.id.decline).performClick();
        waitFor(() -> rows(list()).equals("Pending\nAccepted\nTaqueria Sol " + at + " 1/1 going\nCivic Diner " + at + " 0/1 going\n"));
        // Rosa created both first whims, listed in creation order, so index 1 is Noodle House.
        JSONObject declined = call("/whims/accepted", rosa, null).getJSONArray("response").getJSONObject(1);
        assertEquals(myPhone, declined.getJSONArray("declined").getJSONObject(0).getString("phone"));

        // Rows are Pending 0, Accepted 1, Taqueria Sol 2; an accepted whim's dialog hides both
        // buttons.
        dialog = openWhim(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.accept).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.decline).getVisibility());
    }

    @Test
    public void selectTimeDialogHandsOnTheChosenTime() {
        // One-element array so the anonymous class can store the Time it receives.
        final Time[] chosen = new Time[1];
        SelectTimeDialog dialog = new SelectTimeDialog() {
            @Override
            public void createPressed(Time time) {
                chosen[0] = time;
            }
        };
        dialog.show(controller.get().getSupportFragmentManager(), "time");
        // getView is only set once the show transaction has run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TimePicker picker = (TimePicker) dialog.getView().findViewById(R.id.txt_your_name);
        picker.setCurrentHour(18);
        picker.setCurrentMinute(30);
        dialog.getView().findViewById(R.id.create).performClick();
        assertEquals(18, chosen[0].hour);
        assertEquals(30, chosen[0].minute);
    }
}
