package com.almera.foodapp;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter Class for displaying Menu of the restaurant. Class extends
 * ArrayAdapter and uses view holder concept for access to menu item views.
 * 
 * 
 */
public class RestMenuAdapter extends ArrayAdapter<RestMenu> {
	public Context context;
	public int layoutResourceId;
	public RestMenu data[] = null;
	private static final String DISCOUNT_PREFIX = "-";
	private static final String DISCOUNT_SUFFIX = "%";

	/**
	 * Constructor for object creation
	 * 
	 * @param context
	 *            Context of activity from where method is called.
	 * @param layoutResourceId
	 *            xml layout resource id that should be loaded.
	 * @param data
	 *            array of {@link RestMenu restMenuItem}
	 */
	public RestMenuAdapter(Context context, int layoutResourceId, RestMenu[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * Creates view that represents one Menu Item/Category. It always inflates
	 * one of two layouts (menu_item or category_item) based on whether this
	 * item is a menu item or just a category, then fills a new holder with
	 * values from array data.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every row, because items and categories use different layouts
		// and a recycled view may be of the other kind. Holder fields of the other kind stay null.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (data[position].item) {
			convertView = mInflater.inflate(R.layout.display_menu_item, null);
		} else {
			convertView = mInflater.inflate(R.layout.display_menu_category, null);
		}

		MenuHolder holder = new MenuHolder();
		holder.name = (TextView) convertView.findViewById(R.id.item_name);
		holder.description = (TextView) convertView.findViewById(R.id.item_desc);
		if (data[position].item) {
			holder.price = (TextView) convertView.findViewById(R.id.item_price);
			holder.origPrice = (TextView) convertView.findViewById(R.id.item_price_orig);
			holder.photo = (ImageView) convertView.findViewById(R.id.food_image);
		} else {
			holder.promo = (TextView) convertView.findViewById(R.id.promo);
			holder.info = (TextView) convertView.findViewById(R.id.category_additional_info);
		}
		convertView.setTag(holder);

		RestMenu tempMenu = data[position];
		
		holder.name.setText(tempMenu.name);
		if (!tempMenu.item) {
			String mCusFont = parent.getResources().getString(R.string.custom_font).toString();
			Typeface tf = Typeface.createFromAsset(context.getAssets(), mCusFont);
			holder.name.setTypeface(tf);
			// Promo "15" shows as "-15%". An empty or "null" promo leaves the sticker off.
			if (!tempMenu.promo.equals("") && !tempMenu.promo.equals("null")) {
				holder.promo.setText(DISCOUNT_PREFIX  + tempMenu.promo + DISCOUNT_SUFFIX);
				holder.promo.setBackgroundResource(R.drawable.sticker);
			}
			// If info is empty sets text size to 0.
			if (!tempMenu.info.equals("")) {
				holder.info.setText(tempMenu.info);
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			} else {
				holder.info.setText("");
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
			}
		}
		holder.description.setText(tempMenu.description);

		if (tempMenu.item) {
			holder.price.setText(tempMenu.price);

			// Check if there is promotion in price.
			if (tempMenu.origPrice.length() > 0) {
				holder.origPrice.setText(tempMenu.origPrice);
				holder.origPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				holder.origPrice.setPaintFlags(holder.origPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.origPrice.setText("");
				holder.origPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
			}

			if (tempMenu.photo != null) {
				holder.photo.setImageBitmap(tempMenu.photo);
			}
		}
		return convertView;
	}

	/**
	 * Disable clicking on closed restaurant menu item. Check what is status of
	 * Restaurant by referencing DisplayMenu activity.
	 * 
	 */
	public boolean isEnabled(int position) {
		// Categories are never clickable, and items are clickable only while DisplayMenu.isOpen is
		// true.
		return (data[position].item && DisplayMenu.isOpen) ? true : false;
	}

	/**
	 * Holder of menu item.
	 * 
	 * 
	 */
	static class MenuHolder {
		TextView name;
		TextView description;
		TextView info;
		TextView promo;
		TextView price;
		TextView origPrice;
		ImageView photo;
	}
}
