/*
 * Binds contacts to RecyclerView rows with alphabetical section headers. Before each bind,
 * getFirstLetters rebuilds a map from each upper-cased first letter to the position of the first
 * contact starting with it. A row shows its header only when it sits at that position. Releasing a
 * touch on a row passes its contact to the fragment's listener.
 */
package com.lanneno.adaps;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanneno.Ghostbox;
import com.lanneno.R;
import com.lanneno.fragments.Fragment_Contacts;
import com.lanneno.myitems.Contact;
import com.lanneno.myitems.RoundedTransformation;
import com.lanneno.myitems.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * @category Adapter
 * 
 */

public class Ad_Contacts extends
		RecyclerView.Adapter<Ad_Contacts.ViewHolder> {

	/**
	 * Keys keep list order, and each value is the index of the first contact with that initial.
	 */
	private LinkedHashMap<String, Integer> mMapIndex;

	List<Contact> mValues;

	Fragment_Contacts.RListener mListener;
	
	/**
	 * Initials sorted alphabetically, rebuilt together with the map on each bind.
	 */
	private String[] mSections;
	private ArrayList<String> mSectionList;
	
	public Ad_Contacts(List<Contact> items,
			Fragment_Contacts.RListener listener) { 
		mValues = items;
		mListener = listener;
		
	}

	/**
	 * An empty first name adds no entry, and a null first name throws.
	 */
	private void getFirstLetters(){

		// The map is rebuilt from the whole list on every bind, so it follows changes to the list
		// at the cost of one full pass per row bound.
		mMapIndex = new LinkedHashMap<String, Integer>();
		for (int x = 0; x < mValues.size(); x++) {
			String fname = mValues.get(x).getFname();
			if(fname.length() > 0){
				String ch = fname.substring(0, 1);
				ch = ch.toUpperCase();

				// HashMap will prevent duplicates
				if(!mMapIndex.containsKey(ch)){
					mMapIndex.put(ch, x);
				}
			}
		}

		Set<String> sectionLetters = mMapIndex.keySet();

		// create a list from the set to sort
		mSectionList = new ArrayList<String>(
				sectionLetters);

		Collections.sort(mSectionList);

		mSections = new String[mSectionList.size()];

		mSectionList.toArray(mSections);

	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_contact, parent, false);

		return new ViewHolder(view);

	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		
		if(mValues.get(position) != null){
			
			getFirstLetters();
			String section = getSection(mValues.get(position));
				
			// An empty first name gives section "", which is never a key, so that row is not
			// bound, gets no picture and keeps whatever a recycled holder showed.
			if(mMapIndex.get(section) != null){
				
				// The header shows only at the first index of the letter: with "anna", "Bob",
				// "alex", row 2 has section A, which maps to 0, so row 2 gets no header.
				holder.bind(mValues.get(position), section, mMapIndex.get(section) == position);
				
				Picasso.with(Ghostbox.getContext())
				.load(Utils.VAR_HTTP + "ghostbox/" + mValues.get(position).getProfilePic())
				.transform(new RoundedTransformation(250, 0)).into(holder.it_pic);
			}
			
		}

		// Returning true consumes the gesture. Pressing greys the row, release restores white and
		// reports the contact, and cancel only restores white.
		holder.it_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					holder.it_layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
					break;
				case MotionEvent.ACTION_UP:
					// position is fixed when the row is bound, so the contact reported is the one
					// at that index in the list at the moment of release.
					mListener.onRListenerInteraction(mValues.get(position));
					holder.it_layout.setBackgroundColor(Color.parseColor("#ffffff"));
					break;
				case MotionEvent.ACTION_CANCEL:
					holder.it_layout.setBackgroundColor(Color.parseColor("#ffffff"));
					break;
				}
				return true;
			}
		});
		
	}
	
	/**
	 * Uses the same upper-cased first character as the map keys, so lookups in onBindViewHolder
	 * match.
	 */
	private String getSection(Contact cont) {
		return cont.getFname().equals("") ? ""
				: cont.getFname().substring(0, 1).toUpperCase();
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView it_pic;
		public final LinearLayout sections;	

		public final RelativeLayout it_layout;
		public final TextView it_fname, it_sections;

		public JSONObject mItem;

		public Contact contact;

		public ViewHolder(View itemView) {
			super(itemView);

			mView = itemView;
			
			sections = (LinearLayout) mView.findViewById(R.id.itinb_section);

			it_layout = (RelativeLayout) mView.findViewById(R.id.itinb_container);
			it_pic = (ImageView) mView.findViewById(R.id.itinb_profilepic);
			it_fname = (TextView) mView.findViewById(R.id.itinb_username);
			it_sections = (TextView) mView.findViewById(R.id.section_title);

		}

		/**
		 * Both the header text and its container are shown or hidden together, so a hidden header
		 * takes no space.
		 */
		public void bind(Contact contact, String pSection, boolean bShowSection) {

			it_fname.setText(contact.getFname() + " " + contact.getLname());
			it_sections.setText(pSection);

			it_sections.setVisibility(bShowSection?View.VISIBLE:View.GONE);
			sections.setVisibility(!bShowSection?View.GONE:View.VISIBLE);

		}

	}

}
