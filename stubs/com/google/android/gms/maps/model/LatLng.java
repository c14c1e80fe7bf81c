// Stand-in for Google Maps' LatLng, which is not served; not final, so that the app's
// JSONModel.Coordinate can extend it.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Does no clamping or wrapping, unlike the real LatLng.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
