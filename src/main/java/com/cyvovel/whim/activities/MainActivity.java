/*
 * Runs the sign-in screen until the user is verified, then swaps in a two-page pager. Each button
 * click reads the form, calls the matching blocking web service on a background thread, and
 * updates the status line on the main thread. Only a successful verify, or an already
 * authenticated user at creation, reaches start(). start() records a check-in at the last GPS fix
 * and syncs contacts, and the pages appear only once that sync calls back.
 */
package com.cyvovel.whim.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvovel.whim.R;
import com.cyvovel.whim.fragments.ContactsFragment;
import com.cyvovel.whim.fragments.WhimsFragment;
import com.cyvovel.whim.models.JSONModel;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.WebServices;

/**
 * Signs the user in with a phone number and a code, then shows the Contacts and Whims pages.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A user already signed in never sees the sign-in layout, so its views and click listeners
		// are not set up.
		if (AuthManager.sharedManager().isAuthenticated()) {
			start();
		} else {
			setContentView(R.layout.activity_sign_in);
			findViewById(R.id.register).setOnClickListener(this);
			findViewById(R.id.login).setOnClickListener(this);
			findViewById(R.id.verify).setOnClickListener(this);
		}
	}

	//register, log in or verify; the web services block, so they run in the background
	@Override
	public void onClick(final View v) {
		// The phone is read here on the main thread, because the background method must not touch
		// views.
		final String phone = text(R.id.phone);
		// The execute arguments arrive as params in this order: first name [0], last name [1],
		// code [2].
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				switch (v.getId()) {
					case R.id.register:
						return WebServices.registerUser(params[0], params[1], phone, null, MainActivity.this);
					case R.id.login:
						return WebServices.login(phone, null, MainActivity.this);
					// Any id other than register or login is treated as verify; only these three
					// buttons have this listener.
					default:
						return WebServices.verifyAccount(phone, params[2], null, MainActivity.this);
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				TextView status = (TextView) findViewById(R.id.status);
				if (!success) {
					// The message starts with the clicked button's own label, so the Log in button
					// yields "Log in failed. …".
					status.setText(((Button) v).getText() + " failed. Please check and try again.");
				} else if (v.getId() == R.id.verify) {
					start();
				} else {
					status.setText("Enter the code sent to " + phone);
				}
			}

		}.execute(text(R.id.first_name), text(R.id.last_name), text(R.id.code));
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * Checks in at the device's last known location and syncs the phone's contacts, then shows the
	 * pages.
	 */
	private void start() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Without a GPS fix the check-in is skipped and the user's location is left unchanged.
		if (location != null) {
			AuthManager.sharedManager().currentUser.location =
					new JSONModel.Coordinate(location.getLatitude(), location.getLongitude());
			// The check-in result is ignored, and it is not ordered with the contact sync below.
			WebServices.checkIn(new WebServices.WebServiceAction<Boolean>() {
				public void execute(Boolean checkedIn) {}
			}, this);
		}

		// The pager layout replaces the sign-in layout only inside this callback, after contacts
		// have synced.
		WebServices.syncConnections(new WebServices.WebServiceAction<Void>() {
			public void execute(Void data) {
				showPages();
			}
		}, this);
	}

	private void showPages() {
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		final ContactsFragment contacts = new ContactsFragment();
		// The contacts page is one instance made here, so it can be given the pager; the Whims
		// page is built anew whenever the adapter asks for it.
		contacts.pager = pager;

		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return position == 0 ? contacts : new WhimsFragment();
			}

			@Override
			public int getCount() {
				// This must match the two positions that getItem and getPageTitle handle.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "Contacts" : "Whims";
			}
		});
	}
}
