/*
 * Lets the user choose a place and a time for a whim with a group of invited users, then sends the
 * whim to the server. When the location client connects, the first term's nearby places are
 * fetched, and tab or search-box input fetches them again. Each result fills both the numbered
 * list and numbered map markers. Tapping a row centers the map on that place and shows a create
 * button, which opens a time picker. The picked time, the selected place and the invited users
 * become whim JSON passed to WebServices; on success the activity writes a "clear" flag and
 * finishes.
 */
package com.cyvovel.whim.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvovel.whim.R;
import com.cyvovel.whim.fragments.dialogs.IntervalTimePickerDialog;
import com.cyvovel.whim.models.JSONModel;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.models.WhimLocation;
import com.cyvovel.whim.utilities.StaticContext;
import com.cyvovel.whim.utilities.Utilities;
import com.cyvovel.whim.utilities.WebServices;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as both the connection and the failure listener of its
 * LocationClient.
 */
public class WhimCreationActivity extends ActionBarActivity implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{
	private GoogleMap googleMap;
	private ListView locations;
	private LocationsArrayAdapter adapter;
	/**
	 * Tab positions index this array, so the tabs appear in this order and tab N searches
	 * terms[N].
	 */
	private final static String[] terms = 
		{"Coffee", "Drinks", "Food"};
	private LocationClient mLocationClient;

	private Button createButton;
	/**
	 * Set only by locationClicked; createWhim relies on it being set, which holds because the
	 * create button exists only after a row has been tapped.
	 */
	private WhimLocation selectedLocation;
	/**
	 * Built from the "users" intent extra, one User per JSON string, and sent as the whim's
	 * invited list.
	 */
	private ArrayList<User> invited;
	private EditText searchBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_whim_creation);
		mLocationClient = new LocationClient(this, this, this);

		initilizeMap();
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setStackedBackgroundDrawable(
    			new ColorDrawable(getResources().getColor(R.color.medium_grey)));

		// Null means the create button has not been added yet; locationClicked uses this to add
		// the button only once.
		createButton = null;
		
		// A single listener is shared by every tab; getNearbyLocations does nothing until the
		// location client is connected, so selections made before that have no effect.
		ActionBar.TabListener tab = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				getNearbyLocations(terms[tab.getPosition()]);
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
			}
		};
		for(int i = 0; i < terms.length; i++){
			actionBar.addTab(
				    actionBar.newTab()
				            .setText(terms[i])
				            .setTabListener(tab));
		}

		// The launching intent must supply "users" as a serializable list of JSON strings.
		ArrayList<String> bundled = (ArrayList<String>)
				getIntent().getSerializableExtra("users");
		invited = new ArrayList<User>();

		for(String json : bundled){
			User user = null;
			try {
				user = new User(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			invited.add(user);
		}
		locations = (ListView) findViewById(R.id.list);
		// The adapter starts with an empty list; getNearbyLocations later refills this same list
		// object through adapter.locations.
		adapter = new LocationsArrayAdapter(
			getApplicationContext(), new ArrayList<WhimLocation>());
		locations.setAdapter(adapter);
		locations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                	locationClicked(position);
                                }
            }
		);
		searchBar = (EditText) findViewById(R.id.searchBox);
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public void search(String term){
		getNearbyLocations(term);
		getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Turns the picked hour and minute into a full date, today or tomorrow, and posts the whim.
	 * Seconds and milliseconds keep the values from Calendar.getInstance. For example, picking
	 * 9:00 at 21:30 gives 9:00 the next day.
	 */
	private void createWhim(Time time){

		JSONObject whimData = new JSONObject();
		JSONArray invitedJSON = new JSONArray();
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.HOUR_OF_DAY, time.hour);
		calendar.set(Calendar.MINUTE, time.minute);
		
		// A time already past today means the same time tomorrow
		if(calendar.getTime().getTime() < (new Date()).getTime()){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Each invited user is serialized again with toJSON rather than reusing the incoming JSON
		// strings.
		for(User user : invited){
			invitedJSON.put(user.toJSON());
		}
		try {
			whimData.put("time", Utilities.dateToString(calendar.getTime()));
			whimData.put("location", selectedLocation.toJSON());
			whimData.put("invited", invitedJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Whim whim = new Whim(whimData);
		
		// Runs once the server call completes: shows a toast, writes the "clear" flag through
		// StaticContext, and closes this activity.
		WebServices.WebServiceAction<Whim> done = 
				new WebServices.WebServiceAction<Whim>(){
			public void execute(Whim result){
				Toast.makeText(getApplicationContext(), "Whim created. Have fun!",
						Toast.LENGTH_SHORT).show();
				StaticContext.writeFlag("clear");
				finish();
			}
		};

		WebServices.createWhim(whim, done, this);
	}

	/**
	 * The list position indexes adapter.locations directly, because the adapter displays that list
	 * in order.
	 */
	private void locationClicked(int position){
		selectedLocation = adapter.locations.get(position);
		JSONModel.Coordinate coord = selectedLocation.location;
		// A place with no coordinate, or with latitude 0, is geocoded from its address instead.
		if(selectedLocation.location == null || selectedLocation.location.latitude == 0){
			coord = Utilities.getCoordinateFromAddress(selectedLocation);
		}
		// Zoom 16 focuses on the single place, closer than the zoom of 12 used for the overview of
		// nearby results.
		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(new LatLng(coord.latitude, coord.longitude))
		.zoom(16.0f)
		.build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		RelativeLayout myLayout = (RelativeLayout)findViewById(R.id.list_container);
		// The first tap creates the button and pins it to the bottom of the list container; later
		// taps only change its label.
		if(createButton == null){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			createButton = new Button(getApplicationContext());
			createButton.setLayoutParams(params);
			createButton.setBackgroundColor(getResources().getColor(R.color.medium_grey));
			createButton.setTextColor(getResources().getColor(R.color.light_grey));
			createButton.setText("Create Whim at " + selectedLocation.name);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createTimeDialog();
				}
			});

			myLayout.addView(createButton);
			
			// Keep the last list rows visible above the button
			int padding_in_dp = 48;
			final float scale = 
					getResources().getDisplayMetrics().density;
			int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

			locations.setPaddingRelative(0, 0, 0, padding_in_px);
		} else{
			createButton.setText("Create Whim at " + selectedLocation.name);
		}
	}

	/**
	 * The dialog starts at the current hour and minute 0; the chosen time is passed on to
	 * createWhim.
	 */
	private void createTimeDialog(){
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Time only carries the hour and minute; createWhim reads nothing else from it.
				Time time = new Time();
				time.hour = hourOfDay;
				time.minute = minute;
				time.second = 0;
				createWhim(time);
			}
		};
		Calendar c = Calendar.getInstance();
		IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(this, listener, 
				c.get(Calendar.HOUR_OF_DAY), 
				0, false);
		dialog.show();
	}

	/**
	 * Does nothing unless the client is connected and has a last known location; otherwise it only
	 * logs. The camera moves to the user right away, while the callback replaces the list and
	 * markers when results arrive.
	 */
	private void getNearbyLocations(String term){

		if(mLocationClient.isConnected()){
			Location location = mLocationClient.getLastLocation();
			if(location == null){
				Log.d("TEST", "Location is null");
			} else{
				WebServices.getLocations(location, 
					new WebServices.WebServiceAction<ArrayList<WhimLocation>> () {
						public void execute(ArrayList<WhimLocation> result){
							// The list and the map are cleared before refilling, so results from
							// earlier searches don't remain.
							adapter.locations.clear();
							googleMap.clear();
							adapter.locations.addAll(result);
							adapter.notifyDataSetChanged();
							// i counts every result, including skipped ones, so marker number k
							// matches row k (position + 1) even when some places lack coordinates.
							int i = 0;
							for(WhimLocation loc : result){
								i++;
								if(loc.location == null){
									continue;
								}

								Bitmap iconBmp = textAsBitmap(i+"", 80);
								MarkerOptions markerOptions = new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(iconBmp))
								.position(new LatLng(loc.location.latitude, loc.location.longitude))
								.title(loc.name);
								googleMap.addMarker(markerOptions);									
								googleMap.setMyLocationEnabled(true);	
							}
						}
					}, term);

				CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(), 
						location.getLongitude()))
				.zoom(12.0f)
				.build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}

	}
	/**
	 * Draws a 120x120 marker icon: a filled circle of radius 60 in the accent color, with the text
	 * in white centered horizontally at x = 60.
	 */
	public Bitmap textAsBitmap(String text, float textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(0xFFCA5369);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline sits the font's ascent below the top plus 13 pixels, truncated to a whole
		// pixel, which places the digits near the vertical middle.
		float baseline = (int) (-paint.ascent() + 13f);
		int width = 120;

		int height = 120;
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawCircle(60, 60, 60, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, 60, baseline, paint);
		return image;
	}

	/**
	 * function to load map. If map is not created it
	 * will create it for you
	 * */
	private void initilizeMap() {
		// Looks up the map fragment only while no map is held, so onResume can retry when an
		// earlier call found none.
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Connecting here makes onConnected run again each time the activity returns to the
		// foreground, which reloads the first term's places.
		mLocationClient.connect();
	}

	@Override
	protected void onStop(){
		mLocationClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnected(Bundle bundle) {
		// The first fetch always uses terms[0], whichever tab is selected.
		getNearbyLocations(terms[0]);
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Keeps its own reference to the same list given to ArrayAdapter, so the activity can change
	 * adapter.locations and then call notifyDataSetChanged.
	 */
	private class LocationsArrayAdapter extends ArrayAdapter<WhimLocation> {
		final Context context;
		private ArrayList<WhimLocation> locations;
		/**
		 * Maps a rating image URL to its decoded bitmap, shared across rows.
		 */
		private Map<String, Bitmap> 		ratingPics;

		public LocationsArrayAdapter(Context context, 
				ArrayList<WhimLocation> locations) {
			super(context, R.layout.item_location, locations);
			this.context = context;
			this.locations = locations;
			// Written by the download tasks and read while rows are drawn, so synchronized.
			ratingPics = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		}

		/**
		 * Reads the size from the shared list so that it tracks changes made through
		 * adapter.locations.
		 */
		public int getCount(){
			return locations.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final WhimLocation location = locations.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.item_location, parent, false);
			TextView name = (TextView) rowView.findViewById(R.id.name);
			TextView address = (TextView) rowView.findViewById(R.id.address);
			TextView distance = (TextView) rowView.findViewById(R.id.distance);
			TextView number = (TextView) rowView.findViewById(R.id.number);

			name.setText(location.name);
			address.setText(location.address);
			// A distance of -1 means unknown; any other value is in meters and shown converted to
			// miles.
			if(location.distance != -1){
				double dist = Utilities.metersToMiles(location.distance);
				distance.setText(Double.toString(dist) + " miles away");
			}
			else{
				distance.setText("Unknown distance");
			}
			// Row numbers are 1-based, matching the numbers on the map markers.
			number.setText((position+1) + "");

			final ImageView imageView = (ImageView) rowView.findViewById(R.id.rating);

			// Rating images are downloaded once and cached by URL
			if(ratingPics.containsKey(location.rating)){
				imageView.setImageBitmap(ratingPics.get(location.rating));
			}
			else{
				AsyncTask<String,Void,Bitmap> task = 
						new AsyncTask<String,Void,Bitmap>(){
					@Override
					protected Bitmap doInBackground(String... params) {
						Bitmap bmp = null;
						try {
							URL url = new URL(location.rating);
							try (InputStream in = url.openConnection().getInputStream()) {
								bmp = BitmapFactory.decodeStream(in);
							}
							// The bitmap is cached under its URL from the background thread, so
							// later rows find it.
							ratingPics.put(location.rating, bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return bmp;
					}
					@Override
					protected void onPostExecute(final Bitmap bmp){
						// Runs on the UI thread and sets the image on the row view captured when
						// getView ran.
						imageView.setImageBitmap(bmp);
					}
				};
				task.execute("");
			}
			return rowView;
		}
	}

}
