package com.almera.foodapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the cart list: one row per cart line with name, description, price and info.
 * Rows keep the order of the array, because DisplayCart maps a tapped position to sItemList.
 * 
 * 
 */
public class ShoppingCartAdapter extends ArrayAdapter<ShoppingCart> {
	public Context context;
	public int layoutResourceId;
	public ShoppingCart data[] = null;

	/**
	 * Constructor for object creation
	 * 
	 * @param context
	 *            Context of activity from where method is called.
	 * @param layoutResourceId
	 *            xml layout resource id for one cart line.
	 * @param data
	 *            array of {@link ShoppingCart cart lines}
	 */
	public ShoppingCartAdapter(Context context, int layoutResourceId, ShoppingCart[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * Creates view that represents one cart line.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartHolder holder = null;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(layoutResourceId, parent, false);
			holder = new CartHolder();

			holder.name = (TextView) convertView.findViewById(R.id.cart_item_name);
			holder.description = (TextView) convertView.findViewById(R.id.cart_item_description);
			holder.price = (TextView) convertView.findViewById(R.id.cart_item_price);
			holder.info = (TextView) convertView.findViewById(R.id.cart_item_info);

			convertView.setTag(holder);
		} else {
			holder = (CartHolder) convertView.getTag();
		}

		ShoppingCart cartLine = data[position];

		holder.name.setText(cartLine.name);
		holder.description.setText(cartLine.description);
		holder.price.setText(cartLine.price);

		// If info is empty set text size to '0'
		if (cartLine.info != null && !cartLine.info.equals("")) {
			holder.info.setText(cartLine.info);
			holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		} else {
			holder.info.setText("");
			holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
		}

		return convertView;
	}

	/**
	 * Holder of one cart line.
	 */
	static class CartHolder {
		TextView name;
		TextView description;
		TextView price;
		TextView info;
	}
}
