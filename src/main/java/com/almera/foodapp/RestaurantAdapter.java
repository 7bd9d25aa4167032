package com.almera.foodapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Array Adaper for displaying restaurants that is extended with Filters for
 * Restaurants.
 * 
 * Public methods of this class are {@link getFilter} and {@link getView}.
 * 
 * 
 */
public class RestaurantAdapter extends ArrayAdapter<Restaurant> {
	public Context context;
	public int layoutResourceId;
	private ArrayList<Restaurant> restaurantList;
	/**
	 * Private copy of the full list. restaurantList is the list shared with ArrayAdapter, which
	 * publishResults clears, so every filter pass starts from this copy.
	 */
	private ArrayList<Restaurant> originalList;
	private RestaurantFilter filter;

	private static final String DISCOUNT_SUFFIX = "%";

	/**
	 * Constructor for creation of object. Adds all restaurants to both arrays
	 * because on creation both arrays (restaurantList and originalList) have
	 * same data.
	 * 
	 * @param context
	 *            of the activity
	 * @param textViewResourceId
	 *            resource id for one item in list
	 * @param resources
	 *            all restaurants to display
	 */
	public RestaurantAdapter(Context context, int textViewResourceId, ArrayList<Restaurant> resources) {
		super(context, textViewResourceId, resources);

		this.layoutResourceId = textViewResourceId;
		this.context = context;
		this.restaurantList = resources;

		originalList = new ArrayList<Restaurant>();
		originalList.addAll(restaurantList);
	}

	/**
	 * Returns initialized filter for this adapter, if it is not initialized yet
	 * (handled with check on that moment).
	 */
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new RestaurantFilter();
		}
		return filter;
	}

	/**
	 * Creates view that represents one restaurant.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RestaurantHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new RestaurantHolder();

			holder.logo = (ImageView) convertView.findViewById(R.id.rest_logo);
			holder.name = (TextView) convertView.findViewById(R.id.rest_name);
			holder.address = (TextView) convertView.findViewById(R.id.rest_address);
			holder.working = (TextView) convertView.findViewById(R.id.rest_open);
			holder.promo = (TextView) convertView.findViewById(R.id.promo);
			holder.info = (TextView) convertView.findViewById(R.id.rest_additional_info);
			holder.position = (TextView) convertView.findViewById(R.id.rest_position);

			convertView.setTag(holder);
		} else {
			holder = (RestaurantHolder) convertView.getTag();
		}

		Restaurant temp = restaurantList.get(position);

		if (temp.logo != null) {
			holder.logo.setImageBitmap(temp.logo);
		}
		holder.name.setText(temp.name);

		holder.address.setText(temp.address);
		holder.position.setText(temp.position);

		// If info is empty set text size to '0'
		if (!temp.info.equals("")) {
			holder.info.setText(temp.info);
			holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		} else {
			holder.info.setText("");
			holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
		}

		// If promo is empty delete sticker.
		if (temp.promo.trim().equals("") || temp.promo.equals("0") || temp.promo.equals("null")) {
			holder.promo.setText("");
			holder.promo.setBackgroundColor(Color.TRANSPARENT);
		} else {
			holder.promo.setText(DISCOUNT_SUFFIX);
			holder.promo.setBackgroundResource(R.drawable.sticker);
		}

		// Red for closed, orange for pre-order, and dark green for anything else.
		if (temp.working.equals("closed")) {
			holder.working.setText(context.getResources().getString(R.string.display_closed));
			holder.working.setTextColor(Color.RED);
		} else if (temp.working.equals("pre-order")) {
			holder.working.setText(context.getResources().getString(R.string.display_pre_order));
			holder.working.setTextColor(Color.parseColor("#f39400"));
		} else {
			holder.working.setText(context.getResources().getString(R.string.display_open));
			holder.working.setTextColor(Color.parseColor("#004016"));
		}

		return convertView;
	}

	/**
	 * Class that handles filtering of the restaurant list.
	 * 
	 * 
	 */
	private class RestaurantFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Case-insensitive prefix match on the name: "pi" matches "Pizza Roma" but not "Roma
			// Pizza". An empty or null query returns originalList itself.
			if (constraint != null)
				constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<Restaurant> filteredItems = new ArrayList<Restaurant>();

				for (int i = 0, l = originalList.size(); i < l; i++) {
					Restaurant rest = originalList.get(i);

					// Search only over first N characters where N is the length
					// of the
					// search query string. The search is case insensitive.
					int N = constraint.length();
					String firstNCharsOfResValue = rest.name.toString().toLowerCase();
					if (N <= firstNCharsOfResValue.length()
							&& firstNCharsOfResValue.startsWith(constraint.toString()))
						filteredItems.add(rest);
				}

				result.count = filteredItems.size();
				result.values = filteredItems;

			} else {
				synchronized (this) {
					result.values = originalList;
					result.count = originalList.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			// The adapter's own list is emptied and refilled one by one from the result, so
			// getView and the adapter count agree on the filtered rows. originalList is never
			// cleared here.
			restaurantList = (ArrayList<Restaurant>) results.values;
			notifyDataSetChanged();
			clear();
			for (int i = 0, l = restaurantList.size(); i < l; i++)
				add(restaurantList.get(i));
			notifyDataSetInvalidated();
		}

	}

	/**
	 * Restaurant Holder for View holder pattern.
	 */
	static class RestaurantHolder {
		ImageView logo;
		TextView name;
		TextView address;
		TextView info;
		TextView promo;
		TextView working;
		TextView position;
	}
}
