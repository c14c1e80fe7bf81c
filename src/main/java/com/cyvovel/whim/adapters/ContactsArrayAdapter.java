/*
 * Backs a contact list that shows three fixed sections, favorites, contacts on Whim and contacts
 * only on the phone, each opened by a header row. The list is kept sorted by replaceContents,
 * which also counts the first two sections; getView, getUserForPosition and the fragment's click
 * handlers all turn a list position into a contact index from those two counts. A search keeps the
 * full list aside in allContacts and shows only the matches, and an empty query puts the full list
 * and its counts back. Selections are held in a separate list, so they survive searches and
 * re-sorting.
 */
package com.cyvovel.whim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvovel.whim.R;
import com.cyvovel.whim.models.User;
import com.cyvovel.whim.utilities.AuthManager;
import com.cyvovel.whim.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class ContactsArrayAdapter extends ArrayAdapter<User> implements Filterable {

	private final Context context;
	/**
	 * Users toggled by selectIndex; lookups use indexOf and contains, so they rely on User
	 * equality rather than list position.
	 */
	private ArrayList<User> selectedUsers;
	/**
	 * contacts is the list being shown and is the same list handed to ArrayAdapter; allContacts
	 * holds the unfiltered list only while a search is active and is null otherwise.
	 */
	private ArrayList<User> contacts, allContacts;
	/**
	 * numFavorites and numWhim size the first two sections of the shown list; allFavorites and
	 * allWhim keep the unfiltered counts while a search is active.
	 */
	private int numWhim, numFavorites, allFavorites, allWhim;
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();	

	public ContactsArrayAdapter(Context context, ArrayList<User> contacts) {
		super(context, R.layout.contact_whim, contacts);
		this.context = context;
		setContacts(contacts);
		numWhim = 0;
		numFavorites = 0;
		selectedUsers = new ArrayList<User>();
	}
	
	
	/**
	 * An empty query restores the saved list only if a search was active; a non-empty query shows
	 * the matches from the saved full list.
	 */
	public void filter(String query) {
		//store unsearched contacts in allContacts
		if (query.length() == 0 && allContacts != null) {
			this.getContacts().clear();
			this.getContacts().addAll(allContacts);
			
			numWhim = allWhim;
			numFavorites = allFavorites;
			
			//now reset
			allContacts = null;
			allWhim = 0;
			allFavorites = 0;
			
		}
		else if (query.length() > 0) {
			// The full list is saved only on the first non-empty query, so each later keystroke
			// filters the whole list again rather than the previous result.
			if (allContacts == null) {
				allContacts = new ArrayList<User>();
				allContacts.addAll(getContacts());
				getContacts().clear();
				
				allWhim = getNumWhim();
				allFavorites = getNumFavorites();
			}
			
			ArrayList<User> tempContacts = new ArrayList<User>();
			for (User contact : allContacts) {
				// The phone number is matched as typed, with its case kept; the full name "first
				// last" is matched ignoring case.
				if (contact.phone.contains(query) || ((contact.firstName+ " " + contact.lastName).toLowerCase(Locale.getDefault())).contains(query.toLowerCase(Locale.getDefault()))) {
					tempContacts.add(contact);
				}
			}
			// replaceContents re-sorts the matches and recounts the sections, so headers stay
			// correct for the filtered list.
			this.replaceContents(tempContacts);
		}
		this.notifyDataSetChanged();
	}

	
	/**
	 * Skips the headers above the position. With 2 favorites and 3 Whim contacts: positions 1–2
	 * give indices 0–1, position 3 is a header, 4–6 give 2–4, 7 is a header, and 8 gives index 5.
	 * A header position passed in here returns a wrong contact or throws.
	 */
	public User getUserForPosition(int position) {
		User ret;
		if (position <= this.getNumFavorites()) {
			ret = this.getContacts().get(position-1);
		}
		else if (position <= this.getNumWhim() + this.getNumFavorites() + 1) {
			ret = this.getContacts().get(position-2);
		}
		else {
			ret = this.getContacts().get(position-3);
		}
		return ret;
	}
	
	
	/**
	 * Toggles the contact at a list position and returns true if it is now selected, false if it
	 * was removed.
	 */
	public boolean selectIndex(int position) {
		boolean ret;
		User temp = getUserForPosition(position); 
		if (this.getSelectedUsers().indexOf(temp) != -1) {
			this.getSelectedUsers().remove(this.getSelectedUsers().indexOf(temp));
			ret = false;
		}
		else {
			this.getSelectedUsers().add(temp);
			ret = true;
		}
		
		return ret;
	}
	
	public void clearSelections() {
		selectedUsers.clear();
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		// The three header rows are always counted, so an empty list still shows three rows.
		return this.getContacts().size() + 3;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		
		// The header positions are the same ones getUserForPosition steps over: 0, numFavorites +
		// 1 and numFavorites + numWhim + 2.
		if (position == 0 || position == this.getNumFavorites() + 1 || position == this.getNumFavorites() + this.numWhim + 2) {
			rowView = inflater.inflate(R.layout.section_header, parent, false);
			TextView sectionTitle = (TextView) rowView.findViewById(R.id.title);
			
			if (position == 0) {
				sectionTitle.setText("Favorites");
			}
			else if (position == this.getNumFavorites() + 1) {
				sectionTitle.setText("On Whim");
			}
			else {
				sectionTitle.setText("On Phone");
			}
		}
		else {
			User curContact = this.getUserForPosition(position);
			if (curContact.whim) {
				rowView = inflater.inflate(R.layout.contact_whim, parent, false);
				TextView contactName = (TextView) rowView.findViewById(R.id.name);
				TextView distance = (TextView) rowView.findViewById(R.id.distance);
				contactName.setText(curContact.firstName + " " + curContact.lastName);
				
				User currentUser = AuthManager.sharedManager().currentUser;
				// -1 stands for an unknown distance when either user has no location.
				double dist = -1;
				if (curContact != null && currentUser != null && curContact.location != null && currentUser.location != null) {
					dist = Utilities.distance(curContact.location.latitude, curContact.location.longitude, currentUser.location.latitude, currentUser.location.longitude);
				}
				
				String milesText;
				if (dist == -1) {
					milesText = "Unknown";
				} else {
					milesText = Double.toString(dist);
				}

				distance.setText(milesText + " miles away");
				
				// Unavailable contacts, or those whose timeSinceCheckin is over 60, get the
				// unavailable icon instead of the layout's default.
				if (!curContact.available || curContact.timeSinceCheckin() > 60) {
					ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.circle_unavailable);
				}
								
				if (this.getSelectedUsers().contains(curContact)) {
					rowView.setBackgroundColor(this.getContext().getResources().getColor(R.color.medium_grey));
					contactName.setTextColor(this.getContext().getResources().getColor(R.color.light_grey));
				}
				else {
					rowView.setBackgroundColor(this.getContext().getResources().getColor(R.color.white));
					contactName.setTextColor(this.getContext().getResources().getColor(R.color.medium_grey));
				}
			}
			else {
				rowView = inflater.inflate(R.layout.contact_mobile, parent, false);
				TextView contactName = (TextView) rowView.findViewById(R.id.name);
				ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
				
				contactName.setText(curContact.firstName + " " + curContact.lastName);
				
				if (this.getSelectedUsers().contains(curContact)) {
					rowView.setBackgroundColor(this.getContext().getResources().getColor(R.color.medium_grey));
					contactName.setTextColor(this.getContext().getResources().getColor(R.color.light_grey));
					icon.setImageResource(R.drawable.mobile_phone_32_2);
				}
				else {
					rowView.setBackgroundColor(this.getContext().getResources().getColor(R.color.white));
					contactName.setTextColor(this.getContext().getResources().getColor(R.color.medium_grey));
					icon.setImageResource(R.drawable.mobile_phone_32);
				}
			}
		}
		return rowView;
	}
	

	
	//sets the contents of this adapter, trashing all contents previously there
	public void replaceContents(ArrayList<User> data) {
		this.getContacts().clear();
		this.getContacts().addAll(data);
		// The section counts below assume that this sort puts all favorites first, then the Whim
		// contacts, then the rest.
		Collections.sort(this.getContacts(), Collections.reverseOrder());
		
		int on_whim = 0;
		int is_favorite = 0;
		for (int i = 0; i < this.getContacts().size(); ++i) {
			// Favorite is checked first, so a favorite who is also on Whim counts only toward
			// favorites.
			if (this.getContacts().get(i).favorite) {
				++is_favorite;
			}
			else if (this.getContacts().get(i).whim) {
				++on_whim;
			}
		}
		
		this.numWhim = on_whim;
		this.numFavorites = is_favorite;
		
		this.notifyDataSetChanged();
	}
	
	//adds multiple contacts to list, trashes no contents previously there
	public void addContacts(ArrayList<User> data) {
		this.getContacts().addAll(data);
		this.notifyDataSetChanged();
	}
	
	//just one
	public void addContact(User singleContact) {
		// Appends without sorting; only the section counts are adjusted.
		this.getContacts().add(singleContact);
		
		if (singleContact.favorite) {
			this.numFavorites++;
		}
		else if (singleContact.whim) {
			this.numWhim++;
		}
		
	}


	public ArrayList<User> getContacts() {
		return contacts;
	}


	public void setContacts(ArrayList<User> contacts) {
		this.contacts = contacts;
	}


	public ArrayList<User> getSelectedUsers() {
		return selectedUsers;
	}
		
	public int getNumWhim() {
		return numWhim;
	}
	
	public int getNumFavorites() {
		return numFavorites;
	}

}
