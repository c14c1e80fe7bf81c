/*
 * Shows the user's whims in one list split into a "Pending" and an "Accepted" section. Tapping a
 * whim opens a dialog to accept or decline it. Each resume reloads both sections. Invited whims
 * are fetched first, and accepted ones only inside that callback, so the adapter's pending count
 * is set before accepted whims are appended behind it. The adapter maps list positions to whims
 * around two header rows, and both the click listener and row drawing depend on that mapping.
 * After a reply, the dialog calls back into its target fragment to reload the list.
 */
package com.cyvovel.whim.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvovel.whim.R;
import com.cyvovel.whim.fragments.dialogs.WhimDialog;
import com.cyvovel.whim.models.Whim;
import com.cyvovel.whim.utilities.Utilities;
import com.cyvovel.whim.utilities.WebServices;

import java.util.ArrayList;

public class WhimsFragment extends Fragment {
	
	private WhimsArrayAdapter adapter;
	private ListView listView;
	private RelativeLayout emptyView;

    public WhimsFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_whims, container, false);
        
        listView = (ListView) rootView.findViewById(R.id.listview);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.emptyView);
        // Stays hidden until the accepted fetch finds no whims in either section.
        emptyView.setVisibility(View.INVISIBLE);
        // The adapter starts with an empty list, and getWhims fills it on every resume.
        adapter = new WhimsArrayAdapter(getActivity().getApplicationContext(), new ArrayList<Whim>());
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				// Positions 0 and pending + 1 are the two section headers, which hold no whim, so
				// a tap on them does nothing.
				if (position == 0 || position == adapter.pending + 1) {
					return;
				}

				final Whim whim = adapter.getWhimForPosition(position);
				
				// The flag is true for rows below the Accepted header: with pending = 2, tapping
				// position 4 passes true. Targeting this fragment lets the dialog reach getWhims
				// after a reply.
				DialogFragment dialog = new ReplyDialog(whim, position > adapter.pending);
				dialog.setTargetFragment(WhimsFragment.this, 0);
				
				FragmentManager fm = getActivity().getSupportFragmentManager();
				dialog.show(fm, "whim");

			}
        	
        });
        
        return rootView;
    }
    
    public void onResume() {
    	super.onResume();
    	getWhims();
    }
    
    private void getWhims() {
    	
    	// Get invited
    	WebServices.WebServiceAction<ArrayList<Whim>> donePending = new WebServices.WebServiceAction<ArrayList<Whim>>() {

			public void execute(ArrayList<Whim> pending) {
				// Replaces the whole list with the invited whims. The pending count fixes where
				// the Accepted header sits, at position pending + 1.
				adapter.whims.clear();
				adapter.whims.addAll(pending);
				adapter.pending = pending.size();
				adapter.notifyDataSetChanged();
				
				// Get accepted
		    	WebServices.WebServiceAction<ArrayList<Whim>> done = new WebServices.WebServiceAction<ArrayList<Whim>>() {

					public void execute(ArrayList<Whim> accepted) {
						
						// Appended after the pending whims so they land below the "Accepted"
						// header, in place of any that an earlier reload appended.
						adapter.whims.subList(adapter.pending, adapter.whims.size()).clear();
						adapter.whims.addAll(accepted);
						
						// When both sections are empty, the empty view takes the place of the
						// list.
						if (adapter.whims.size() == 0) {
							listView.setVisibility(View.INVISIBLE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							emptyView.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
						}
						
						adapter.notifyDataSetChanged();

					}
					
		    	};

		    	// Started only once the invited whims have arrived, so accepted whims are appended
		    	// behind a pending count that is already set.
		    	WebServices.getAcceptedWhims(done, getActivity());
				
			}
    		
    	};

    	WebServices.getInvitedWhims(donePending, getActivity());
    	
    }
    
    /**
     * Accepts or declines its whim for the WhimsFragment that it targets. A named class with an
     * empty constructor, so that the fragment manager can recreate it.
     */
    public static class ReplyDialog extends WhimDialog {

    	public ReplyDialog() {
    	}

    	ReplyDialog(Whim whim, boolean pending) {
    		super(whim, pending);
    	}

    	/**
    	 * Reads the target fragment when a button is pressed, before the dialog is dismissed. The
    	 * returned action reloads that fragment's list when the web service runs it.
    	 */
    	private WebServices.WebServiceAction<Whim> done() {
    		final WhimsFragment whims = (WhimsFragment) getTargetFragment();
    		return new WebServices.WebServiceAction<Whim>() {

    			public void execute(Whim result) {
    				// Refresh the list of whims
    				whims.getWhims();
    			}

    		};
    	}

    	@Override
    	public void declinePressed() {
    		WebServices.declineWhim(whim, done(), getActivity());
    		Log.d("TEST", "Declined");
    	}

    	@Override
    	public void acceptPressed() {
    		WebServices.acceptWhim(whim, done(), getActivity());
    		Log.d("TEST", "Accepted");
    	}
    }
    
    private class WhimsArrayAdapter extends ArrayAdapter<Whim> {

		private final Context context;
	    /**
	     * Holds the same list object given to the ArrayAdapter constructor. The first pending
	     * entries are invited whims and the rest are accepted ones.
	     */
	    private ArrayList<Whim> whims;
	    /**
	     * Number of invited whims at the front of the list, which also places the Accepted header.
	     */
	    private int pending;
	    
	    public WhimsArrayAdapter(Context context, ArrayList<Whim> whims) {
	        super(context, R.layout.item_whim, whims);
	        this.context = context;
	        this.whims = whims;
	    }

	    /**
	     * Counts two extra rows for the headers: with 2 pending and 3 accepted whims it returns 7.
	     */
	    @Override
	    public int getCount() {
	    	// Make room for section headers
	    	return whims.size() + 2;
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = null;
	        
	        // Header rows get their own layout and no whim lookup.
	        if (position == 0 || position == pending + 1) {
	        	
	        	rowView = inflater.inflate(R.layout.section_header, parent, false);
	        	TextView textView = (TextView) rowView.findViewById(R.id.title);
	    		
	    		if (position == 0) {
	    			textView.setText("Pending");
	    		} else {
	    			textView.setText("Accepted");
	    		}
	        	
	        } else {

	        	Whim whim = getWhimForPosition(position);
	        	
	        	rowView = inflater.inflate(R.layout.item_whim, parent, false);
	        	
	    		TextView name = (TextView) rowView.findViewById(R.id.name);
	    		TextView time = (TextView) rowView.findViewById(R.id.time);
	    		TextView going = (TextView) rowView.findViewById(R.id.going);
	    		
	    		name.setText(whim.location.name);
	    		String timeString = Utilities.dateToTimeString(whim.time);
	    		time.setText(timeString);
	    		// Shows text such as "3/5 going", built from the whim's own counts.
	    		going.setText(whim.getGoing() + "/" + whim.getNumInvited() + " going");
	    		
	        }
	        
	        return rowView;
	    }
		
		/**
		 * Positions 1 to pending skip one header, and later positions skip both. With pending = 2,
		 * position 2 gives index 1 and position 4 gives index 2. Callers must not pass a header
		 * position.
		 */
		private Whim getWhimForPosition(int position) {
			Whim whim = null;
			if (position <= pending) {
				whim = whims.get(position - 1);
			} else {
				whim = whims.get(position - 2);
			}
			return whim;
		}
		
	}
    
}
