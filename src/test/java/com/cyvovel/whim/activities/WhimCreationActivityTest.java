/*
 * Each test opens the whim-creation screen for two invited users on a device with no contacts,
 * after the places for the first tab have loaded. The tests then check the list rows, the map's
 * markers and camera, tab switching, a typed search and picking a place.
 */
package com.cyvovel.whim.activities;

import static com.cyvovel.whim.Device.screen;
import static com.cyvovel.whim.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvovel.whim.Device;
import com.cyvovel.whim.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Whim creation: the places near the device in each tab, a typed search, and picking a place.
 */
@RunWith(RobolectricTestRunner.class)
public class WhimCreationActivityTest {
    private WhimCreationActivity activity;
    private ListView list;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // No phone contacts are needed here, only the GPS fix and the backend.
        Device.setUp(new String[0][]);
        ArrayList<String> users = new ArrayList<String>();
        // Users are passed as JSON strings under "users"; the second one has no _id.
        users.add(new JSONObject("{phone: '+14155550401', _id: 'a1', name: {first: 'Rosa', last: 'Diaz'}}").toString());
        users.add(new JSONObject("{phone: '+14155550402', name: {first: 'Hank', last: 'Moss'}}").toString());
        Intent intent = new Intent().putExtra("users", users);
        activity = Robolectric.buildActivity(WhimCreationActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The tests read the map's markers and camera straight from the map as fields.
        map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The first tab loads three places in the background; every test starts after they arrive.
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void opensWithTabsAndTheCoffeePlacesNearby() throws Exception {
        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Coffee Drinks Food", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());

        View row = list.getAdapter().getView(0, null, list);
        // A row shows its number, name, address and distance, one per line.
        assertEquals("1\nSteam Espresso Bar\n2 Hayes St\n0.13 miles away\n", screen(row));
        final ImageView rating = (ImageView) row.findViewById(R.id.rating);
        // The rating image loads later than the row's text, so it is waited for.
        waitFor(() -> rating.getDrawable() != null);
        assertEquals(3, map.markers.size());
        assertEquals("Steam Espresso Bar", map.markers.get(0).title);
        assertEquals(37.7775, map.markers.get(0).position.latitude, 1e-9);
        // The overview zoom is 12.
        assertEquals(12.0f, map.camera.zoom, 0);

        bar.selectTab(bar.getTabAt(1));
        // After switching to the second tab, the markers are replaced once its places arrive, so
        // the test waits on the first marker's title.
        waitFor(() -> "The Copper Still".equals(map.markers.isEmpty() ? null : map.markers.get(0).title));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void searchesForATypedTerm() throws Exception {
        EditText search = (EditText) activity.findViewById(R.id.searchBox);
        search.setText("noodle");
        // The keyboard's search action starts the search with the box's text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(screen(list.getAdapter().getView(0, null, list)).contains("Noodle House"));
    }

    @Test
    public void tappingAPlaceMovesTheMapAndOffersToCreate() {
        // Position 1 is the second place; a null view is enough to start the click handling.
        list.performItemClick(null, 1, 0);
        assertEquals(37.7597, map.camera.target.latitude, 1e-9);
        // Picking a place centres the map on it and zooms to 16.
        assertEquals(16.0f, map.camera.zoom, 0);
        // The create button is the third child of list_container, and its label names the place.
        Button create = (Button) ((ViewGroup) activity.findViewById(R.id.list_container)).getChildAt(2);
        assertEquals("Create Whim at The Daily Grind", create.getText().toString());
    }
}
