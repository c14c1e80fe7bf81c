/*
 * Calls WebServices methods directly and checks their callbacks and the backend's stored state.
 * result turns a callback call into a blocking return, setUp signs in and creates one whim, and
 * readBack fetches it again by _id so a test can see whether its change was stored.
 */
package com.cyvovel.whim.utilities;

import static com.cyvovel.whim.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvovel.whim.Device;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.models.WhimLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web services that no screen calls, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private Whim whim;

    @SuppressWarnings("unchecked")
    private static <T> T result(Consumer<WebServices.WebServiceAction<T>> call) throws Exception {
        final AtomicReference<Object[]> box = new AtomicReference<Object[]>();
        call.accept(t -> box.set(new Object[] {t}));
        waitFor(() -> box.get() != null);
        return (T) box.get()[0];
    }

    @Before
    public void setUp() throws Exception {
        Device.setUp(new String[0][]);
        Device.signIn("Charles", "Boyle", "4155550701");
        final Whim toCreate = new Whim(new JSONObject("{time: '2030-01-02T03:04:05.000Z', invited: [],"
                + " location: {name: 'Taqueria Sol', yelp: 'taqueria-sol', address: '2288 Mission St'}}"));
        whim = result(done -> WebServices.createWhim(toCreate, done, null));
    }

    private Whim readBack() throws Exception {
        ArrayList<Whim> whims = result(done -> WebServices.getAcceptedWhims(done, null));
        // Gives null when no accepted whim has this _id.
        for (Whim each : whims) if (each._id.equals(whim._id)) return each;
        return null;
    }

    @Test
    public void postDeviceTokenStoresTheDevice() throws Exception {
        WebServicesTest.<Void>result(done -> WebServices.postDeviceToken("device-1", done, null));
        // deviceOf returns the JSON body the app posted to /user/device.
        JSONObject device = Device.backend().deviceOf("4155550701");
        assertEquals("android", device.getString("platform"));
        assertEquals("device-1", device.getString("token"));
    }

    @Test
    public void setWhimLocationChangesThePlace() throws Exception {
        WhimLocation place = new WhimLocation();
        place.name = "Civic Diner";
        place.address = "50 Grove St";
        assertEquals(whim, WebServicesTest.<Whim>result(done -> WebServices.setWhimLocation(whim, place, done, null)));
        assertEquals("Civic Diner", readBack().location.name);
    }

    @Test
    public void setWhimTimeChangesTheTime() throws Exception {
        // A whole number of seconds, so it survives the backend's seconds-only time format and
        // compares equal when read back.
        Date time = new Date(1900000000000L);
        assertEquals(whim, WebServicesTest.<Whim>result(done -> WebServices.setWhimTime(whim, time, done, null)));
        assertEquals(time, readBack().time);
    }

    @Test
    public void anUnknownTokenIsRefused() throws Exception {
        AuthManager.sharedManager().currentUser.accessToken = "unknown";
        // A refused createWhim hands null, while a refused getConnections hands an empty list.
        assertNull(WebServicesTest.<Whim>result(done -> WebServices.createWhim(whim, done, null)));
        ArrayList<User> connections = result(done -> WebServices.getConnections(done, null));
        assertEquals(0, connections.size());
    }
}
