/*
 * Models a place that can be read from two JSON shapes. importJSON reads the server's form (yelp,
 * name, address, and coordinates as [latitude, longitude]), and toJSON writes that same form back.
 * importYelpJSON reads a Yelp business object and also fills totalAddress, which
 * Utilities.getCoordinateFromAddress geocodes, and distance. Fields that the chosen import does
 * not touch keep their previous values.
 */
package com.cyvovel.whim.models;

import com.cyvovel.whim.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhimLocation extends JSONModel {
    public String name;
    public String yelpID;
    public String address;
    public String totalAddress;
    public String hours;
    public String rating;
    public String price;
    public Coordinate location;
    /**
     * Set to -1 when the Yelp response has no distance.
     */
    public int distance;

    /**
     * The Constructors
     */
    public WhimLocation() {};
    public WhimLocation(JSONObject json) {
        super(json);
    }

    /**
     * Imports the location's fields from JSON
     */
    @Override
    public JSONModel importJSON(JSONObject json) {
        try {
            this.yelpID = json.has("yelp") ? json.getString("yelp") : null;
            this.name = json.has("name") ? json.getString("name") : null;
            this.address = json.has("address") ? json.getString("address") : null;

            if (json.has("coordinates")) {
                double lat = json.getJSONArray("coordinates").getDouble(0);
                double lon = json.getJSONArray("coordinates").getDouble(1);
                this.location = new Coordinate(lat, lon);
            } else {
                this.location = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return this;
    }

    public JSONModel importYelpJSON(JSONObject json) {
        try {
            // Without a location object nothing is changed, not even the name.
            if (json.has("location")) {
                if (json.has("name")) {
                    this.name = json.getString("name"); }
                if (json.has("rating")) {
                    this.rating = json.getString("rating_img_url"); }
                if (json.has("id")) {
                    this.yelpID = json.getString("id"); }
                JSONObject location = json.getJSONObject("location");
                if (location.has("address")) {
                    // Keeps only the first address line. A missing city, state_code or postal_code
                    // is left blank.
                    this.address = location.getJSONArray("address").getString(0);
                    // Example: address line A with city C, state S and postal code P gives "A C, S
                    // P".
                    this.totalAddress = this.address + " " +
                            location.optString("city") + ", " +
                            location.optString("state_code") + " " +
                            location.optString("postal_code");
                }
                if (location.has("coordinate")) {
                    double lat = location.getJSONObject("coordinate").getDouble("latitude");
                    double lon = location.getJSONObject("coordinate").getDouble("longitude");
                    this.location = new Coordinate(lat, lon);
                } else { this.location = new Coordinate(0,0); }
                if (json.has("distance")) { this.distance = json.getInt("distance"); }
                else { this.distance = -1; }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return this;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Missing text fields are sent as empty strings rather than dropped.
            json.put("name", Utilities.blankIfEmpty(this.name));
            json.put("yelp", Utilities.blankIfEmpty(this.yelpID));
            json.put("address", Utilities.blankIfEmpty(this.address));
            // Coordinates go out as [latitude, longitude], matching what importJSON reads.
            if (location != null) {
                JSONArray coordinates = new JSONArray();
                coordinates.put(this.location.latitude);
                coordinates.put(this.location.longitude);
                json.put("coordinates", coordinates);
            } else {
                // Putting null removes the key in org.json, so the output then has no coordinates
                // entry.
                json.put("coordinates", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
