package com.almera.foodapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for the country dialog: one row per country with its flag and name. Rows keep the
 * order of the array, so the dialog can read the locale by position.
 * 
 * 
 */
public class SkyFoodCountryListAdapter extends ArrayAdapter<SkyFoodCountryList> {
	public Context context;
	public int layoutResourceId;
	public SkyFoodCountryList data[] = null;

	/**
	 * Constructor for object creation
	 * 
	 * @param context
	 *            Context of activity from where method is called.
	 * @param layoutResourceId
	 *            xml layout resource id for one country row.
	 * @param data
	 *            array of {@link SkyFoodCountryList countries}
	 */
	public SkyFoodCountryListAdapter(Context context, int layoutResourceId, SkyFoodCountryList[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * Creates view that represents one country.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryHolder holder = null;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(layoutResourceId, parent, false);
			holder = new CountryHolder();

			holder.flag = (ImageView) convertView.findViewById(R.id.country_flag);
			holder.name = (TextView) convertView.findViewById(R.id.country_name);

			convertView.setTag(holder);
		} else {
			holder = (CountryHolder) convertView.getTag();
		}

		SkyFoodCountryList country = data[position];

		holder.flag.setImageDrawable(country.flag);
		holder.name.setText(country.name);

		return convertView;
	}

	/**
	 * Holder of one country row.
	 */
	static class CountryHolder {
		ImageView flag;
		TextView name;
	}
}
