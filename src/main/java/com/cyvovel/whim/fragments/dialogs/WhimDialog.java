/*
 * Abstract dialog that shows one whim: its place on a map with a marker, the place's name and
 * address, and its distance from the current user. It also shows the creator, who is invited and
 * who has accepted, plus accept and decline buttons that call the subclass's hooks and dismiss the
 * dialog. The whim passed to the constructor is also written as JSON into the fragment arguments.
 * A dialog recreated through the empty constructor rebuilds the whim in onCreateView before any
 * view uses it. The embedded MapView has the dialog's lifecycle calls forwarded to it.
 */
package com.cyvovel.whim.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvovel.whim.R;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WhimDialog extends DialogFragment {

	private Button accept;
    private Button decline;
    private GoogleMap googleMap;
    private MapView mapView;
    
    /**
     * When true, the accept and decline buttons are hidden.
     */
    private boolean pending;
    /**
     * Null after recreation until onCreateView reads it back from the arguments.
     */
    protected Whim whim;
	
	public WhimDialog() {
	}
	
	public WhimDialog(Whim whim, boolean pending) {
		this.pending = pending;
		this.whim = whim;
		// Kept in the arguments as well, so that the fragment manager can recreate the dialog.
		JSONObject json = whim.toJSON();
		// A JSONException here is only printed, and the stored JSON then holds whatever was added
		// before it.
		try {
			json.put("_id", whim._id).put("creator", whim.creator.toJSON());
			json.put("accepted", users(whim.accepted)).put("declined", users(whim.declined));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle arguments = new Bundle();
		// Stored as a string, because a Bundle cannot hold a JSONObject directly.
		arguments.putString("whim", json.toString());
		arguments.putBoolean("pending", pending);
		setArguments(arguments);
	}
	
	/**
	 * Serialises each user with toJSON in list order; an empty list gives an empty array.
	 */
	private static JSONArray users(ArrayList<User> users) {
		JSONArray array = new JSONArray();
		for (User user : users) { array.put(user.toJSON()); }
		return array;
	}
	
	@Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Set once the dialog's window exists, so it opens and closes with the DialogAnimation
	    // style.
	    getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
	 }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// A recreated dialog reads its whim back from the arguments.
    	if (whim == null) {
    		pending = getArguments().getBoolean("pending");
    		try {
    			whim = new Whim(new JSONObject(getArguments().getString("whim")));
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// A window feature must be requested before content is added, so this runs before the
    	// layout is inflated into the dialog.
    	this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_whim, container);
        
        TextView name = (TextView) view.findViewById(R.id.whim_name);
        TextView address = (TextView) view.findViewById(R.id.whim_address);
        TextView distance = (TextView) view.findViewById(R.id.whim_distance);
        TextView invited = (TextView) view.findViewById(R.id.invited);
        TextView accepted = (TextView) view.findViewById(R.id.accepted);
        TextView created = (TextView) view.findViewById(R.id.created);
        
        mapView = (MapView) view.findViewById(R.id.whim_map);
        // The MapView needs onCreate before it can be used, and it receives the dialog's saved
        // state.
        mapView.onCreate(savedInstanceState);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        googleMap = mapView.getMap();
        
        googleMap.setMyLocationEnabled(true);
        
        MapsInitializer.initialize(getActivity());
        
        accept = (Button) view.findViewById(R.id.accept);
        decline = (Button) view.findViewById(R.id.decline);
        
        name.setText(whim.location.name);
        address.setText(whim.location.address);
        
        User currentUser = AuthManager.sharedManager().currentUser;

        LatLng locationCords = null;
        // A place at exactly 0,0 is treated as having no coordinates for the distance text.
        if (whim.location.location != null && (whim.location.location.latitude != 0 || whim.location.location.longitude != 0)) {
        	locationCords = whim.location.location;
        }

        // If either end is unknown, a message is shown instead of a number.
        if (locationCords == null || currentUser.location == null) {
        	distance.setText("Unknown distance");
        } else {
        	double dist = Utilities.distance(currentUser.location.latitude, currentUser.location.longitude, locationCords.latitude, locationCords.longitude);
        	distance.setText(Double.toString(dist) + " miles away");
        }
        
        created.setText(whim.creator.firstName + " " + whim.creator.lastName);
        
        // Each invitee is listed as first name plus last-name initial, each followed by ", ". For
        // example, Ann Lee and Bo with no last name give "Ann L, Bo , ".
        String invitedText = "";
        for (User user : whim.invited) {
        	String firstChar = "";
        	if (!user.lastName.equals("")) {
        		firstChar = user.lastName.charAt(0) + "";
        	}
        	invitedText = invitedText + user.firstName + " " + firstChar + ", ";
        }
        invited.setText(invitedText);
        
        // Built the same way as the invited list.
        String acceptedText = "";
        for (User user : whim.accepted) {
        	String firstChar = "";
        	if (!user.lastName.equals("")) {
        		firstChar = user.lastName.charAt(0) + "";
        	}
        	acceptedText = acceptedText + user.firstName + " " + firstChar + ", ";
        }
        accepted.setText(acceptedText);
        
        setupButtons();
        setupMap();
        
        return view;
    }
    
    private void setupButtons() {
    	accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The subclass hook runs before the dismiss, while the dialog is still attached.
				acceptPressed();
				getDialog().dismiss();
			}
    	});
    	
    	decline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				declinePressed();
				getDialog().dismiss();
			}
    	});
    	
    	// Set for whims opened from the Accepted section, which then show no reply buttons.
    	if (pending) {
    		decline.setVisibility(View.GONE);
    		accept.setVisibility(View.GONE);
    	}
    }
    
    private void setupMap() {
    	// A place without coordinates gets no marker.
    	if (whim.location.location == null) {
    		return;
    	}
    	
    	// Add marker
    	MarkerOptions marker = new MarkerOptions()
    	.position(new LatLng(whim.location.location.latitude, whim.location.location.longitude))
    	.title(whim.location.name);
    	googleMap.addMarker(marker);
    	
    	// Zoom in
    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(whim.location.location.latitude, whim.location.location.longitude), 14);
    	googleMap.animateCamera(cameraUpdate);
    }
    
    // Everything below just makes the map work properly
    
    @Override
    public void onResume() {
        // The MapView requires the host's lifecycle calls to draw and release the map. It resumes
        // before the dialog and pauses, is destroyed and trims memory after it.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    
    /**
     * Called on a button press just before dismissal; implementations act on the protected whim.
     */
    public abstract void declinePressed();
    public abstract void acceptPressed();
}
