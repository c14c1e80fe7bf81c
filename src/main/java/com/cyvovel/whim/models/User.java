/*
 * Models a user read from server JSON and ranks users for sorting. importJSON fills the fields,
 * and toJSON writes back only phone, _id, name, accessToken and available. compareTo checks the
 * favorite flag first, then the whim flag, which importJSON sets exactly when coordinates are
 * present. Two whim users are then ranked by a weight built from their distance to AuthManager's
 * current user, timeSinceCheckin and buttonFactor. Each whim user's location is read without a
 * null check.
 */
package com.cyvovel.whim.models;

import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.Utilities;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class User extends JSONModel implements Comparable<User>, Serializable {
    public String phone;
    public DateTime checkin;
    public String lastName;
    public String firstName;
    public Coordinate location;
    public String accessToken;
    public String distance;
    public boolean available, whim, favorite;

    /**
     * The Constructors
     */
    public User(JSONObject json) {super(json);}
    public User() {}

    /**
     * Imports the user's fields from JSON
     */
    @Override
    public JSONModel importJSON(JSONObject json) {
        try {
            this.phone = json.has("phone") ? json.getString("phone") : null;
            this._id = json.has("_id") ? json.getString("_id") : null;
            this.accessToken = json.has("accessToken") ? json.getString("accessToken") : null;
            this.favorite = json.has("favorite") ? json.getBoolean("favorite") : false;
            if (json.has("name")) {
                JSONObject name = json.getJSONObject("name");
                this.firstName = name.has("first") ? name.getString("first") : "";
                this.lastName = name.has("last") ? name.getString("last") : "";
                // A name with only a last part moves it into firstName, so {"last": "X"} gives
                // first "X" and last "". Without a name key, both names keep their earlier values.
                if (this.firstName.length() == 0) { this.firstName = this.lastName; this.lastName = ""; }
            }
            if (json.has("coordinates")) {
                // Coordinates are read as [latitude, longitude], index 0 first.
                double lat = json.getJSONArray("coordinates").getDouble(0);
                double lon = json.getJSONArray("coordinates").getDouble(1);
                this.location = new Coordinate(lat, lon);
                this.whim = true;
            } else {
                this.location = null;
                this.whim = false;
            }
            // A missing checkin becomes the epoch, so timeSinceCheckin is very large and
            // buttonFactor returns 1.
            this.checkin = json.has("checkin") ? new DateTime(Utilities.stringToDate(json.getString("checkin"))) : new DateTime(0);
            this.available = json.has("available") ? json.getBoolean("available") : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", Utilities.blankIfEmpty(phone));
            json.put("_id", Utilities.blankIfEmpty(_id));

            JSONObject name = new JSONObject();
            name.put("first", this.firstName);
            name.put("last", this.lastName);
            json.put("name", name);
            // A null accessToken or name part is put as null, which org.json treats as removing
            // that key.
            json.put("accessToken", this.accessToken);
            json.put("available", this.available);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Inherited from Comparable<User>
     * Favorites first, then users with a whim (weighted by distance and checkin time), then by first name.
     */
    public int compareTo(User that) {
        int i;
        // Whim flags and names are consulted only when neither user is a favorite, and two
        // favorites compare equal. Returns 1 when only this user is a favorite.
        if (favorite && that.favorite) {
            i = 0;
        } else if (favorite && !that.favorite) {
            i = 1;
        } else if (!favorite && that.favorite) {
            i = -1;
        } else if (that.whim && !whim) {
            return -1;
        } else if (that.whim && whim) {
            AuthManager am = AuthManager.sharedManager();
            // Without a location for the current user, any two whim users compare equal.
            if (am.currentUser.location == null) { return 0; }
            // Miles times 1609.34 gives meters, truncated. Because distance rounds to 0.01 mile,
            // the values move in steps of about 16 m.
            int thisDistance = Double.valueOf(Utilities.distance(location.latitude, location.longitude, am.currentUser.location.latitude, am.currentUser.location.longitude)*1609.34).intValue();
            int thatDistance = Double.valueOf(Utilities.distance(that.location.latitude, that.location.longitude, am.currentUser.location.latitude, am.currentUser.location.longitude)*1609.34).intValue();

            int thisTime = this.timeSinceCheckin()+1;
            int thatTime = that.timeSinceCheckin()+1;
            double thisButton = this.buttonFactor()+1;
            double thatButton = that.buttonFactor()+1;

            // Each +1 keeps a divisor above zero. Example: a user 804 m away who checked in 9
            // minutes ago and is available gets (1/805)*(60/(10*1.1)) ≈ 0.0068. Nearer, fresher
            // users weigh more and so compare greater.
            double thisWeight = (1/(double) (thisDistance+1))*(60/(thisTime*thisButton));
            double thatWeight = (1/(double) (thatDistance+1))*(60/(thatTime*thatButton));

            // Identical weights compare equal, so that the order holds both ways.
            return Double.compare(thisWeight, thatWeight);
        } else if (whim && !that.whim) {
            return 1;
        } else {
            // Compares that name to this one, so an ascending sort places names in reverse
            // alphabetical order.
            return that.firstName.compareTo(this.firstName);
        }
        return i;
    }

    /**
     * Miscellaneous functions
     */
    public double buttonFactor() {
        int time = this.timeSinceCheckin();
        double factor;
        // Over 60 minutes the factor is 1, and an available user checked in under 60 minutes ago
        // gets 0.10. Every other case uses (120/(time+1))^1.5; for example, 15 minutes gives
        // 7.5^1.5 ≈ 20.5, which shrinks the weight of a recent, unavailable checkin.
        if (time > 60) {
            factor = 1;
        } else if (this.available && (time < 60)) {
            factor = 0.10;
        } else {
            factor = Math.pow(120.0 * (1.0 / (time + 1)), 1.5);
        }
        return factor;
    }

    public int timeSinceCheckin() {
        DateTime now = new DateTime();
        long diffInMillis = now.getMillis() - this.checkin.getMillis();

        // Counts whole minutes, truncated; a checkin in the future gives a negative count.
        int mins  = (int) (diffInMillis/1000/60);
        return mins;
    }
}
