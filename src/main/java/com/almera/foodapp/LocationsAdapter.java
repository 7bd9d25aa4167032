package com.almera.foodapp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the delivery postcode spinner. An entry starting with "###" is the heading of a
 * place: it is shown without the marks and cannot be selected. The entries under it are its
 * postcodes, and the spinner's selected item stays the raw entry, which OrderDetails uses as the
 * key into the delivery costs.
 * 
 * 
 */
public class LocationsAdapter extends ArrayAdapter<String> {
	private static final String HEADING_PREFIX = "###";

	/**
	 * Constructor for object creation
	 * 
	 * @param context
	 *            Context of activity from where method is called.
	 * @param layoutResourceId
	 *            xml layout resource id of the selected entry; its root must be a TextView.
	 * @param data
	 *            prompt, then each heading followed by its postcodes
	 */
	public LocationsAdapter(Context context, int layoutResourceId, String[] data) {
		super(context, layoutResourceId, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getView(position, convertView, parent);
		label.setText(mGetLabel(position));
		return label;
	}

	/**
	 * Headings are bold in the drop down. Views are recycled, so postcodes are set back to normal.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position, convertView, parent);
		label.setText(mGetLabel(position));
		label.setTypeface(null, mIsHeading(position) ? Typeface.BOLD : Typeface.NORMAL);
		return label;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Only headings are disabled; the prompt at position 0 and every postcode can be selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !mIsHeading(position);
	}

	private boolean mIsHeading(int position) {
		String entry = getItem(position);
		return entry != null && entry.startsWith(HEADING_PREFIX);
	}

	/**
	 * "###Beograd" is shown as "Beograd"; other entries are shown as they are.
	 */
	private String mGetLabel(int position) {
		String entry = getItem(position);
		if (entry == null) {
			return "";
		}
		return mIsHeading(position) ? entry.substring(HEADING_PREFIX.length()) : entry;
	}
}
