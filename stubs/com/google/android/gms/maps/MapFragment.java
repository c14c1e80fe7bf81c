// Stand-in for Google Maps' MapFragment, which is not served: a plain map area and its GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(getActivity(), null);
    }

    /**
     * This is a different map from the returned MapView's own map; in the real fragment they are
     * one.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
