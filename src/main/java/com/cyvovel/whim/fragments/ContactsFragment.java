/*
 * Shows the user's contacts in a searchable, selectable list and lets them invite the chosen ones.
 * The contacts are fetched only while the current user is marked available; otherwise the list is
 * emptied and an empty view is shown. Tapping contacts toggles selection and drives an invite
 * button that is added at the bottom on the first selection and removed when none are left.
 * Long-pressing toggles a contact's favorite status, and the availability radio buttons post the
 * new state, then reload the list.
 */
package com.cyvovel.whim.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.cyvovel.whim.R;
import com.cyvovel.whim.activities.WhimCreationActivity;
import com.cyvovel.whim.adapters.ContactsArrayAdapter;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.StaticContext;
import com.cyvovel.whim.utilities.Utilities;
import com.cyvovel.whim.utilities.WebServices;
import com.cyvovel.whim.vendor.SegmentedGroup;

import java.util.ArrayList;

public class ContactsFragment extends Fragment implements View.OnClickListener {
	
	private ContactsArrayAdapter adapter;
	private EditText searchBar;
	private ListView listView;
	private RelativeLayout emptyView;
	private Button inviteButton;
	/**
	 * Not set in this class; onResume needs it set before it sees the clear flag.
	 */
	public ViewPager pager;
	private SegmentedGroup sg;
	private RadioButton available, notAvailable;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.listview);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.emptyView);
		emptyView.setVisibility(View.INVISIBLE);
		
		sg = (SegmentedGroup)rootView.findViewById(R.id.segmented);
		available = (RadioButton) rootView.findViewById(R.id.available);
		notAvailable = (RadioButton) rootView.findViewById(R.id.not_available);
		available.setOnClickListener(this);
		notAvailable.setOnClickListener(this);
		
		// A null inviteButton means no invite button is on screen; the item click handler creates
		// it.
		inviteButton = null;

		
		setupListView(listView);
		searchBar = (EditText) rootView.findViewById(R.id.searchBox);
		setupSearchBar();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		refreshContacts();
		
		return rootView;
	}
	
	/**
	 * Before swapping in new data, any active search is undone and applied again afterwards, so
	 * the list saved for clearing the search is the new one rather than stale data.
	 */
	private void refreshContacts() {
		if (AuthManager.sharedManager().currentUser.available) {
			sg.setTintColor(getResources().getColor(R.color.dark_green));
			available.setChecked(true);
			
			WebServices.WebServiceAction<ArrayList<User>> done = new WebServices.WebServiceAction<ArrayList<User>>() {
		    	public void execute(ArrayList<User> data){
		    		// The empty view and the list are shown in turn based on the fetched data.
		    		if (data.size() == 0) {
		    			listView.setVisibility(ListView.INVISIBLE);
		    			emptyView.setVisibility(RelativeLayout.VISIBLE);
		    		} else {
		    			listView.setVisibility(ListView.VISIBLE);
		    			emptyView.setVisibility(RelativeLayout.INVISIBLE);
		    		}
		    		// An active search is undone first and applied again after, so the list that
		    		// it keeps for clearing the search is the new one.
		    		adapter.filter("");
		    		adapter.replaceContents(data);
		    		adapter.filter(searchBar.getText().toString());
		    		adapter.notifyDataSetChanged();
		    	}
		    };
		    // With no network only an alert is shown, and the list keeps its previous contents.
		    if (!Utilities.isNetworkAvailable()) {
				Utilities.alertDialog(this.getActivity(), "No internet connection available", "Ok");
			}
			else {
				WebServices.getConnections(done, this.getActivity());
			}
		}
		else {
			sg.setTintColor(getResources().getColor(R.color.red));
			notAvailable.setChecked(true);
			adapter.filter("");
			adapter.replaceContents(new ArrayList<User>());
			adapter.filter(searchBar.getText().toString());
			adapter.notifyDataSetChanged();
			listView.setVisibility(ListView.INVISIBLE);
			emptyView.setVisibility(RelativeLayout.VISIBLE);
		}
		
	}
	
	private void setupSearchBar() {
		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				adapter.filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}
	
	private void setupListView(ListView listview) {
		// The adapter starts empty and is filled by the callback in refreshContacts.
		adapter = new ContactsArrayAdapter(this.getActivity().getApplicationContext(), new ArrayList<User>());
		listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				//could be a header 
				if (position != 0 && 
						position != adapter.getNumFavorites() + 1 && 
						position != adapter.getNumFavorites() + adapter.getNumWhim() + 2) {
					
					
					adapter.selectIndex(position);
					adapter.notifyDataSetChanged();
					
					RelativeLayout myLayout = (RelativeLayout)ContactsFragment.this.getView().findViewById(R.id.main);
					// The button is null only when nothing was selected before this tap, so this
					// tap made exactly one selection, which is why the text says 1.
					if (inviteButton == null) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						inviteButton = new Button(ContactsFragment.this.getActivity().getApplicationContext());
						inviteButton.setLayoutParams(params);
						inviteButton.setBackgroundColor(getResources().getColor(R.color.medium_grey));
						inviteButton.setTextColor(getResources().getColor(R.color.light_grey));
						inviteButton.setText("Invite 1 friends");
						inviteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!Utilities.isNetworkAvailable()) {
									Utilities.alertDialog(ContactsFragment.this.getActivity(), "No internet connection available", "Ok");
								}
								else {
									Intent intent = new Intent(ContactsFragment.this.getActivity(), WhimCreationActivity.class);
									ArrayList<String> toSend = new ArrayList<String>();
									for (User user : adapter.getSelectedUsers()) {
										toSend.add(user.toJSON().toString());
									}
									intent.putExtra("users", toSend);
									startActivity(intent); 
								}
							}
						});
					
						myLayout.addView(inviteButton);
						final float scale = getResources().getDisplayMetrics().density;
						// Converts 48 dp to pixels and rounds to the nearest pixel, e.g. density
						// 2.0 gives (int) 96.5 = 96, so the last rows are not hidden behind the
						// button.
						int padding_in_px = (int) (48 * scale + 0.5f);
						listView.setPaddingRelative(0, 0, 0, padding_in_px);
					}
					else {
						inviteButton.setText("Invite " + adapter.getSelectedUsers().size() + " friends");
						
						// Makes the button visible again if it was hidden while still attached.
						if (inviteButton.getVisibility() == View.GONE) {
							inviteButton.setVisibility(View.VISIBLE);
							
							TranslateAnimation animate = new TranslateAnimation(0, 0, 0, 0);
							animate.setDuration(250);
							animate.setFillAfter(true);
							inviteButton.startAnimation(animate);
						}
						else if (adapter.getSelectedUsers().size() == 0) {
							TranslateAnimation animate = new TranslateAnimation(0, 0, 0, inviteButton.getHeight());
							animate.setDuration(250);
							animate.setFillAfter(true);
							inviteButton.startAnimation(animate);
							inviteButton.setVisibility(View.GONE);
							myLayout.removeView(inviteButton);
							inviteButton = null;
							listView.setPaddingRelative(0, 0, 0, 0);
						}
					}
					
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows hold no contact, as in onItemClick.
				if (position == 0 ||
						position == adapter.getNumFavorites() + 1 ||
						position == adapter.getNumFavorites() + adapter.getNumWhim() + 2) {
					return false;
				}
				final User user = adapter.getUserForPosition(position);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							WebServices.WebServiceAction<Void> done = new WebServices.WebServiceAction<Void>() {
						    	public void execute(Void data){}
						    };
						    
						    // The request's result is ignored; the local flag is flipped right
						    // away without waiting for it.
						    WebServices.addFavorite(user, done, ContactsFragment.this.getActivity());
						    user.favorite = !user.favorite;
						    
						    //refresh the data we're viewing
						    adapter.filter("");
						    ArrayList<User> temp = new ArrayList<User>();
						    for (User contact : adapter.getContacts()) {
						    	temp.add(contact);
						    }
						    // Re-sorting moves the contact into or out of the favorites section
						    // and recounts the sections.
						    adapter.replaceContents(temp);
						    adapter.filter(searchBar.getText().toString());
						    adapter.notifyDataSetChanged();
						    
						    
							break;
	
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactsFragment.this.getActivity());
				String verb = (user.favorite) ? "Remove " : "Add ";
				String suffix = (user.favorite) ? " from favorites?" : " to favorites?";
				builder.setMessage(verb + user.firstName + " " + user.lastName + suffix).setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
				
				// Consumed, so the long press does not also toggle the contact's selection.
				return true;
			}
		
		});
	}
	
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
	    super.setMenuVisibility(menuVisible);
	
	    // searchBar is null until onCreateView has run; otherwise the keyboard is hidden whenever
	    // the menu visibility changes.
	    if (searchBar != null) {
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
	    }
	}
	
	
	//gets the flags from static context when we come back
	//if clear all:
	//clear all selections and invites
	@Override
	public void onResume() {
		super.onResume();
		
		// When the clear flag is set, selections are cleared, the invite button is removed and the
		// pager returns to its first page.
		if (StaticContext.getFlag("clear")) {
			adapter.clearSelections();
			StaticContext.writeFlag("clear");
			
			RelativeLayout myLayout = (RelativeLayout)ContactsFragment.this.getView().findViewById(R.id.main);
			TranslateAnimation animate = new TranslateAnimation(0, 0, 0, inviteButton.getHeight());
			animate.setDuration(250);
			animate.setFillAfter(true);
			inviteButton.startAnimation(animate);
			inviteButton.setVisibility(View.GONE);
			myLayout.removeView(inviteButton);
			inviteButton = null;
			listView.setPaddingRelative(0, 0, 0, 0);
			
			pager.setCurrentItem(0);
			
		}
	}


	//switch availability
	@Override
	public void onClick(View v) {
		// No-op callback; the server's answer to the availability post is not used.
		WebServices.WebServiceAction<Void> done = new WebServices.WebServiceAction<Void>() {
	    	public void execute(Void data){}
	    };
	    
		switch(v.getId()) {
			case R.id.not_available:
				WebServices.postAvailability(false, done, this.getActivity());
				// The local user is updated and saved before refreshContacts, which reads the
				// available flag to choose between fetching and clearing.
				AuthManager.sharedManager().currentUser.available = false;
				AuthManager.sharedManager().saveCurrentUser();
				refreshContacts();
				break;
			case R.id.available:
				WebServices.postAvailability(true, done, this.getActivity());
				AuthManager.sharedManager().currentUser.available = true;
				AuthManager.sharedManager().saveCurrentUser();
				refreshContacts();
				break;
		}
	}

}
