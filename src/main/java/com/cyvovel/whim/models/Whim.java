/*
 * Models an invitation read from server JSON. importJSON builds the creator and the invited,
 * accepted and declined user lists through userArray and User's own import, and also sets a
 * WhimLocation and a time. toJSON sends only the time, the invited users and the location back to
 * the server. The count helpers read the three lists.
 */
package com.cyvovel.whim.models;

import com.cyvovel.whim.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Whim extends JSONModel {
    public User creator;
    public ArrayList<User> invited, accepted, declined;
    public Date time;
    public WhimLocation location;



    /**
     * The Constructors
     */
    public Whim(JSONObject json) {
        super(json);
    }

    /**
     * Imports the whim's fields from JSON
     */
    @Override
    public JSONModel importJSON(JSONObject json) {
        try {
            this._id = json.has("_id") ? json.getString("_id") : null;
            this.location = json.has("location") ? new WhimLocation(json.getJSONObject("location")) : null;
            this.creator = json.has("creator") ? new User(json.getJSONObject("creator")) : null;
            // A missing list is an empty one, so the counts and toJSON can read it.
            this.invited = json.has("invited") ? userArray(json.getJSONArray("invited")) : new ArrayList<User>();
            this.accepted = json.has("accepted") ? userArray(json.getJSONArray("accepted")) : new ArrayList<User>();
            this.declined = json.has("declined") ? userArray(json.getJSONArray("declined")) : new ArrayList<User>();
            // Reassigns location, so the value built above is replaced.
            this.location = json.has("location") ? new WhimLocation(json.getJSONObject("location")) : null;
            // A missing or unparseable time falls back to the current time, since stringToDate
            // returns null on a parse error.
            this.time = (json.has("time") ? Utilities.stringToDate(json.getString("time")) : null);
            if (this.time == null) { this.time = new Date(); }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    private ArrayList<User> userArray(JSONArray array) {
        ArrayList<User> users = new ArrayList<User>();
        try {
            // A malformed element ends the loop: users built before it are kept and later ones are
            // dropped.
            for (int i = 0; i < array.length(); i++) {
                User user = new User(array.getJSONObject(i));
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return users;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Only time, invited and location are sent. A null location throws and leaves the JSON
            // holding only the keys put before it.
            json.put("time", Utilities.blankIfEmpty(Utilities.dateToString(time)));
            JSONArray invited = new JSONArray();
            // Each invited user is sent in the reduced form that User.toJSON writes.
            for (User user : this.invited) { invited.put(user.toJSON()); }
            json.put("invited", invited);
            json.put("location", this.location.toJSON());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Miscellaneous
     */
    public int getNumInvited() { return this.invited.size() + this.accepted.size() + this.declined.size(); }
    public int getGoing() { return this.accepted.size(); }
}
