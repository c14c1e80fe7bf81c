/*
 * Drives MainActivity's first pager page, the contacts list, against accounts made on the backend,
 * and follows a selection through WhimCreationActivity to the saved whim. setUp gives five
 * contacts, three of them with accounts, signs in under a fresh phone and waits until all eight
 * rows show. Each test then acts on the list, its dialogs or the Invite button, and checks both
 * the rows on screen and what call reads back from the backend. Positions refer to that eight-row
 * layout: 0 Favorites, 1 Terry, 2 On Whim, 3 Rosa, 4 Gina, 5 On Phone, 6 Adrian, 7 Hank.
 */
package com.cyvovel.whim.fragments;

import static com.cyvovel.whim.Device.call;
import static com.cyvovel.whim.Device.rows;
import static com.cyvovel.whim.Device.screen;
import static com.cyvovel.whim.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvovel.whim.Device;
import com.cyvovel.whim.R;
import com.cyvovel.whim.activities.MainActivity;
import com.cyvovel.whim.activities.WhimCreationActivity;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.StaticContext;
import com.cyvovel.whim.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Contacts page as MainActivity shows it, and a whim created from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private ActivityController<MainActivity> controller;
    private ListView list;
    /**
     * Static so it keeps counting across test instances: the tests sign in as +14155550301, 302
     * and so on, a phone no earlier test in this class has used.
     */
    private static int users;
    /**
     * me is the signed-in user's access token and rosa the one Device.account returned; both go to
     * call to read or change the backend directly.
     */
    private String me, myPhone, rosa;

    @Before
    public void setUp() throws Exception {
        // Only Rosa, Gina and Terry get accounts below, which is why Adrian and Hank can only show
        // under On Phone.
        Device.setUp(new String[][] {{"Gina Linetti", "415 555 0202"}, {"Hank Moss", "415 555 0203"},
                {"Rosa Diaz", "415 555 0201"}, {"Terry Jeffords", "415 555 0205"}, {"Adrian Pimento", "415 555 0204"}});
        rosa = Device.account("Rosa", "Diaz", "4155550201");
        // Rosa checks in at Device.LATITUDE and LONGITUDE, which the expected 0.0 miles ties to
        // the device's own position; Gina checks in elsewhere and turns unavailable, giving the
        // second icon.
        call("/user/checkin", rosa, new JSONObject().put("latitude", Device.LATITUDE).put("longitude", Device.LONGITUDE));
        String gina = Device.account("Gina", "Linetti", "4155550202");
        call("/user/checkin", gina, new JSONObject().put("latitude", 37.80).put("longitude", -122.40));
        call("/user/availability", gina, new JSONObject().put("availability", false));
        // Terry never checks in, so the backend sends him without coordinates and his row has no
        // distance.
        Device.account("Terry", "Jeffords", "4155550205");
        myPhone = "+14155550" + (300 + ++users);
        Device.signIn("Amy", "Santiago", myPhone);
        me = AuthManager.sharedManager().currentUser.accessToken;
        // Makes Terry a favorite before the activity starts, so the first list already shows him
        // under Favorites; the backend's favorite call toggles, so a repeat would undo it.
        call("/connections/favorite", me, new JSONObject().put("phone", "+14155550205"));

        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        waitFor(() -> controller.get().findViewById(R.id.pager) != null);
        list = (ListView) page().findViewById(R.id.listview);
        // Eight is three section headers plus five contacts, so reaching it means the connections
        // have loaded.
        waitFor(() -> list.getAdapter().getCount() == 8);
    }

    private View page() {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // so this gets position 0; looking it up on each call keeps it on the current fragment's
        // view.
        return controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
    }

    /**
     * getTouchables skips views that are not VISIBLE, so a hidden Invite button comes back as
     * null, which the assertNull checks rely on.
     */
    private Button inviteButton() {
        for (View view : page().getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().startsWith("Invite")) return (Button) view;
        }
        return null;
    }

    @Test
    public void listsContactsUnderTheirSections() {
        String rows = rows(list);
        // Gina's distance is matched loosely since it depends on how far 37.80,-122.40 lies from
        // the device.
        assertTrue(rows, rows.matches("Favorites\nTerry Jeffords\nOn Whim\nRosa Diaz 0\\.0 miles away\n"
                + "Gina Linetti [0-9.]+ miles away\nOn Phone\nAdrian Pimento\nHank Moss\n"));
        // A null convertView makes the adapter inflate a fresh row for positions 3 and 4, Rosa and
        // Gina.
        ImageView rosa = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.icon);
        ImageView gina = (ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.icon);
        assertEquals(R.drawable.circle_available, shadowOf(rosa.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_unavailable, shadowOf(gina.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameOrPhone() {
        EditText search = (EditText) page().findViewById(R.id.searchBox);
        search.setText("ros");
        // Section headers stay even when their section is empty.
        assertEquals("Favorites\nOn Whim\nRosa Diaz 0.0 miles away\nOn Phone\n", rows(list));
        search.setText("0203");
        assertEquals("Favorites\nOn Whim\nOn Phone\nHank Moss\n", rows(list));
        // Filtered rows are Favorites 0, On Whim 1, On Phone 2, Hank 3, so this favorites Hank,
        // who has no account.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted, so the list is redrawn before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Favorites\nHank Moss\nOn Whim\nOn Phone\n", rows(list));
        search.setText("");
        // Hank moved rather than being copied, so the count is still eight and he now follows
        // Terry.
        assertEquals(8, list.getAdapter().getCount());
        assertTrue(rows(list), rows(list).startsWith("Favorites\nTerry Jeffords\nHank Moss\nOn Whim\nRosa"));
    }

    @Test
    public void availabilityIsPostedSavedAndShown() throws Exception {
        // Going unavailable hides the list as INVISIBLE, not GONE, behind the empty view.
        page().findViewById(R.id.not_available).performClick();
        assertEquals(View.VISIBLE, page().findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(controller.get().getResources().getColor(R.color.red),
                ((ColorDrawable) page().findViewById(R.id.not_available).getBackground()).getColor());
        // Rosa syncs Amy as her contact because the backend's connections answer carries available
        // only for the caller's contacts that have accounts; seeing false there proves the app
        // posted the change.
        call("/connections/sync", rosa, new JSONArray().put(new JSONObject().put("phone", myPhone)
                .put("name", new JSONObject().put("first", "Amy").put("last", "Santiago"))));
        waitFor(() -> call("/connections", rosa, null).toString().contains("\"available\":false"));
        Device.restartApp();
        // Read after a restart, so the flag must have been stored on the device, not only posted.
        assertFalse(AuthManager.sharedManager().currentUser.available);

        page().findViewById(R.id.available).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 8);
        assertEquals(controller.get().getResources().getColor(R.color.dark_green),
                ((ColorDrawable) page().findViewById(R.id.available).getBackground()).getColor());
    }

    @Test
    public void longPressTogglesFavorite() throws Exception {
        // Position 0 is the Favorites header: the listener returns false and raises no dialog.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Rosa Diaz to favorites?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(list), rows(list).startsWith("Favorites\nTerry Jeffords\nRosa Diaz 0.0 miles away\nOn Whim\nGina"));
        // Splitting on "favorite":true gives one piece more than its count, so 3 means two
        // favorites, Terry and Rosa; waitFor retries while the toggle is on its way.
        waitFor(() -> call("/connections", me, null).toString().split("\"favorite\":true").length == 3);

        // Rosa is now row 2, after Favorites and Terry, and the dialog offers removal.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Rosa Diaz from favorites?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(list), rows(list).startsWith("Favorites\nTerry Jeffords\nOn Whim\nRosa Diaz"));
        waitFor(() -> call("/connections", me, null).toString().split("\"favorite\":true").length == 2);
    }

    @Test
    public void selectedFriendsAreInvitedToANewWhim() throws Exception {
        // A tap toggles selection: Rosa and Hank give two friends, and tapping both again empties
        // it and hides the button.
        list.performItemClick(null, 3, 0);
        list.performItemClick(null, 7, 0);
        assertEquals("Invite 2 friends", inviteButton().getText().toString());
        list.performItemClick(null, 3, 0);
        list.performItemClick(null, 7, 0);
        assertNull(inviteButton());

        list.performItemClick(null, 3, 0);
        list.performItemClick(null, 1, 0);
        inviteButton().performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ArrayList<String> users = (ArrayList<String>) intent.getSerializableExtra("users");
        assertEquals(2, users.size());
        // Paused and stopped as if the creation screen covered it, so the restart below exercises
        // the return.
        controller.pause().stop();

        // Robolectric records started activities without launching them, so the creation screen is
        // built from the captured Intent.
        WhimCreationActivity creation = Robolectric.buildActivity(WhimCreationActivity.class, intent).setup().get();
        ListView places = (ListView) creation.findViewById(R.id.list);
        // The backend sorts search results by distance, so row 0 is the nearest place.
        waitFor(() -> places.getAdapter().getCount() == 3);
        places.performItemClick(null, 0, 0);
        Button create = null;
        for (View view : creation.findViewById(R.id.list_container).getTouchables()) {
            if (view instanceof Button) create = (Button) view;
        }
        assertEquals("Create Whim at Steam Espresso Bar", create.getText().toString());
        create.performClick();
        // Picks the hour one hour back, minute 0, a time of day already past.
        Calendar anHourAgo = Calendar.getInstance();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(anHourAgo.get(Calendar.HOUR_OF_DAY), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> creation.isFinishing());
        assertEquals("Whim created. Have fun!", ShadowToast.getTextOfLatestToast());

        // The backend lists a creator's own whims as accepted and keeps them in creation order, so
        // the last is the new one.
        JSONArray whims = call("/whims/accepted", me, null).getJSONArray("response");
        JSONObject whim = whims.getJSONObject(whims.length() - 1);
        assertEquals("Steam Espresso Bar", whim.getJSONObject("location").getString("name"));
        assertEquals(2, whim.getJSONArray("invited").length());
        Date time = Utilities.stringToDate(whim.getString("time"));
        // Requires the passed time of day to land within the next 24 hours: picking 13:00 at 14:20
        // must give tomorrow 13:00, about 22 h 40 min ahead.
        assertTrue(time.after(new Date()) && time.getTime() - System.currentTimeMillis() < 24 * 3600 * 1000);

        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        // After moving the pager to page 1 and coming back, the selection must be dropped, the
        // clear flag false, page 0 current and the contacts still listed.
        controller.restart().resume();
        assertNull(inviteButton());
        assertFalse(StaticContext.getFlag("clear"));
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(rows(list), rows(list).contains("Rosa Diaz"));
    }
}
