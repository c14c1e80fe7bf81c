/*
 * Declares the JSON read/write contract for models. The JSON constructor fills the object by
 * calling the subclass's importJSON, and toJSON produces the reverse form. Coordinate lets a
 * model's position go straight to the map.
 */
package com.cyvovel.whim.models;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Base of the models that the backend sends and receives as JSON
 */
public abstract class JSONModel {
    /**
     * The backend's id for the record. It is null until imported or set.
     */
    public String _id;

    /**
     * The Constructors
     */
    public JSONModel() {}
    public JSONModel(JSONObject json) {
        // importJSON runs before the subclass's field initializers, so any field a subclass
        // initializes would overwrite the value imported here.
        importJSON(json);
    }

    public abstract JSONModel importJSON(JSONObject json);

    public abstract JSONObject toJSON();

    /**
     * A latitude and longitude, usable wherever the map takes a LatLng
     */
    public static class Coordinate extends LatLng {
        public Coordinate(double latitude, double longitude) {
            super(latitude, longitude);
        }
    }
}
