/*
 * Keeps the app's shopping cart, and a favourites table, in a local SQLite database, and pushes
 * cart contents into the screens that show it. Each public method opens the database, runs its
 * query or change, and closes it again, so calls do not share an open handle. Reads do more than
 * return data: they fill static fields on DisplayCart, OrderDetails and ConfirmOrder, and set text
 * and visibility on views of the Activity passed in, choosing which by comparing that activity's
 * getLocalClassName() with the ACT_ constants. Adding goes through addToCart, which normalises the
 * options, calls findItem, then either inserts a row or raises a quantity, refreshes the footer
 * through setupCartPreview and stamps the cart time. Cart freshness lives in a SharedPreferences
 * file as a timestamp and a country, and checkCartTimestamp and checkCartCountry empty the cart
 * when either no longer fits.
 */
package com.almera.foodapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class SkyFoodDbHelper extends SQLiteOpenHelper {

	public static final String ACT = "DbHelper";

	/**
	 * Fully qualified activity names. The methods below compare them with the calling activity's
	 * getLocalClassName() to decide which screen's static fields and views they touch.
	 */
	public static final String MAIN_PACKAGE = "com.almera.foodapp";
	public static final String ACT_MAIN = MAIN_PACKAGE + ".Main";
	public static final String ACT_REST = MAIN_PACKAGE + ".DisplayRestaurants";
	public static final String ACT_CART = MAIN_PACKAGE + ".DisplayCart";
	public static final String ACT_ORDER = MAIN_PACKAGE + ".OrderDetails";
	public static final String ACT_CONFIRM = MAIN_PACKAGE + ".ConfirmOrder";

	/**
	 * Inner class that defines the table contents
	 */
	public static abstract class CartHandler implements BaseColumns {

		/**
		 * Each row is one cart line. The restaurant columns are copied onto every row, so any
		 * single row can supply the restaurant details, the minimum order and the currency for the
		 * whole cart.
		 */
		public static final String TABLE_NAME = "shopping_cart";

		public static final String COLUMN_REST_ID = "rest_id";
		public static final String COLUMN_REST_NAME = "rest_name";
		public static final String COLUMN_REST_ADDRESS = "rest_address";
		public static final String COLUMN_REST_RATING = "rest_ratings";
		public static final String COLUMN_REST_DELIVERY = "rest_delivery";
		public static final String COLUMN_REST_CASH = "rest_cash";
		public static final String COLUMN_REST_CARD = "rest_card";
		public static final String COLUMN_REST_MINORDER = "rest_minorder";
		public static final String COLUMN_REST_MINORDERSTRING = "rest_minorder_string";
		public static final String COLUMN_REST_LOGO = "rest_logo";

		public static final String COLUMN_CATEGORY_ID = "category_id";
		public static final String COLUMN_CATEGORY_NAME = "category_name";

		public static final String COLUMN_ITEM_ID = "item_id";
		public static final String COLUMN_ITEM_NAME = "name";
		public static final String COLUMN_ITEM_OPTS = "options";
		public static final String COLUMN_ITEM_OPTS_DESC = "options_desc";
		public static final String COLUMN_ITEM_DESC = "description";
		public static final String COLUMN_ITEM_DELIVERY = "item_delivery";
		public static final String COLUMN_ITEM_SPECIALINFO = "special_info";
		/**
		 * Text shown for the price. mAddNewItem builds it from the currency parts and the price,
		 * or copies the product's displayPrice; nothing here reads it back.
		 */
		public static final String COLUMN_ITEM_DISPP = "display_price";
		/**
		 * Unit price kept as text and turned into a number with Double.parseDouble wherever totals
		 * are made, so it must hold a plain decimal such as "3.50".
		 */
		public static final String COLUMN_ITEM_PRICE = "price";
		public static final String COLUMN_ITEM_QTTY = "quantity";
		public static final String COLUMN_ITEM_CURR_PRE = "currPre";
		public static final String COLUMN_ITEM_CURR_POS = "currPos";

	}

	/**
	 * Inner class that defines the table contents
	 */
	public static abstract class FavouritesHandler implements BaseColumns {

		/**
		 * Favourites table. onUpgrade does not drop it, so its rows survive a change of
		 * DATABASE_VERSION.
		 */
		public static final String TABLE_NAME = "fav_rests";

		public static final String COLUMN_REST_ID = "rest_id";
		public static final String COLUMN_REST_NAME = "name";
		public static final String COLUMN_REST_ADDR = "address";
		public static final String COLUMN_REST_RATE = "rating";
		public static final String COLUMN_COUNTRY = "country";
		public static final String COLUMN_CITY = "city";
		public static final String COLUMN_LOGO = "logo";
	}

	// If you change the database schema, you must increment the database
	// version.
	public static final int DATABASE_VERSION = 2;
	/**
	 * File name SQLiteOpenHelper uses for the database in the app's private storage.
	 */
	public static final String DATABASE_NAME = "SkyFoodData.db";

	/**
	 * Building blocks for the CREATE statements. The type strings start with a space, so "price" +
	 * TEXT_TYPE gives "price TEXT".
	 */
	private static final String COMMA_SEP = ", ";
	private static final String TEXT_TYPE = " TEXT";
	private static final String INTEGER_TYPE = " INTEGER";

	/**
	 * Key in the cart SharedPreferences file for the time of the last successful add or reset, in
	 * milliseconds since the epoch.
	 */
	private static final String CART_TIMESTAMP = "timestamp";
	/**
	 * Key in the same file for the country the cart belongs to. mUpdateCartCountry and
	 * checkCartCountry both use this constant, so the two always refer to the same entry.
	 */
	private static final String CART_COUNTRY = " country";
	static final String LATEST_EXPANSION_CART = CartHandler.COLUMN_CATEGORY_NAME;

	/**
	 * IF NOT EXISTS matters because onUpgrade calls onCreate after dropping only the cart. Without
	 * it, the CREATE for the still-present favourites table would fail.
	 */
	public static final String SQL_CREATE_CART = "CREATE TABLE IF NOT EXISTS "
			+ CartHandler.TABLE_NAME + " ("
			+ CartHandler._ID + INTEGER_TYPE + " NOT NULL PRIMARY KEY" + COMMA_SEP
			+ CartHandler.COLUMN_REST_ID + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_NAME + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_ADDRESS + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_RATING + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_DELIVERY + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_CASH + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_CARD + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_MINORDER + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_MINORDERSTRING + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_REST_LOGO + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_CATEGORY_ID + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_CATEGORY_NAME + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_ID + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_NAME + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_DESC + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_DELIVERY + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_SPECIALINFO + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_OPTS+ TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_OPTS_DESC + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_QTTY + INTEGER_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_PRICE + TEXT_TYPE+ COMMA_SEP
			+ CartHandler.COLUMN_ITEM_DISPP + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_CURR_PRE + TEXT_TYPE + COMMA_SEP
			+ CartHandler.COLUMN_ITEM_CURR_POS + TEXT_TYPE
			+ ")";

	/**
	 * Same guard as the cart table, so running onCreate again leaves existing favourites
	 * untouched.
	 */
	public static final String SQL_CREATE_FAVS = "CREATE TABLE IF NOT EXISTS "
			+ FavouritesHandler.TABLE_NAME + " ("
			+ FavouritesHandler._ID + INTEGER_TYPE + " NOT NULL PRIMARY KEY" + COMMA_SEP
			+ FavouritesHandler.COLUMN_REST_ID + INTEGER_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_REST_NAME + TEXT_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_REST_ADDR + TEXT_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_REST_RATE + TEXT_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_COUNTRY + TEXT_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_CITY + TEXT_TYPE + COMMA_SEP
			+ FavouritesHandler.COLUMN_LOGO + TEXT_TYPE
			+ ")";

	private static final String SQL_DELETE_CART =
			"DROP TABLE IF EXISTS " + CartHandler.TABLE_NAME;
	private static final String SQL_DELETE_FAVS =
			"DROP TABLE IF EXISTS " + FavouritesHandler.TABLE_NAME;
	/**
	 * Removes every cart row but keeps the table and its schema, unlike SQL_DELETE_CART.
	 */
	static final String SQL_CLEAR_CART = "DELETE FROM " + CartHandler.TABLE_NAME;
	static final String SQL_CLEAR_FAVS = "DELETE FROM " + FavouritesHandler.TABLE_NAME;
	static final String SQL_COUNT = "SELECT COUNT(*) FROM ";

	/**
	 * The database is opened lazily on the first get...Database() call. If the stored schema
	 * version differs from DATABASE_VERSION, SQLiteOpenHelper runs onUpgrade or onDowngrade at
	 * that point.
	 */
	public SkyFoodDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates both tables on a fresh install, and again from onUpgrade, where only the missing
		// cart table is actually created.
		db.execSQL(SQL_CREATE_CART);
		db.execSQL(SQL_CREATE_FAVS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discard the cart data and start over
		db.execSQL(SQL_DELETE_CART);
		// The cart has just been dropped, so this recreates it empty; the favourites table is kept
		// as it was.
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Treats a lower version the same as a higher one, resetting the cart, instead of
		// SQLiteOpenHelper's default downgrade, which throws.
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Counts the cart rows that match a caller-supplied WHERE clause and its arguments. A null
	 * selection counts every row, so the result is the number of cart lines, not the sum of
	 * quantities.
	 */
	public int checkCart(String selection, String[] selectionArgs) {

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(
				CartHandler.TABLE_NAME,							// The table to query
				new String[] {CartHandler._ID},	// The columns to return
				selection,                						// The columns for the WHERE clause
				selectionArgs,            						// The values for the WHERE clause
				null,                     						// don't group the rows
				null,                     						// don't filter by row groups
				CartHandler._ID + " ASC" 							// The sort order
				);
		// Only the _ID column is fetched, because only the number of rows is needed.
		int count = cursor.getCount();
		cursor.close();
		db.close();

		return count;
	}

	/**
	 * Finds the quantity already in the cart for this product, option set and category. It returns
	 * that row's quantity when exactly one row matches, 0 when none match and -1 when several do.
	 * For example, productId "12", options "null" and categoryId "3" matching one row of quantity
	 * 2 gives 2. The options must already be normalised by mCheckAdditions, so an empty choice is
	 * looked up as the text "null", as it was stored. LIKE with no wildcard characters acts as an
	 * ASCII case-insensitive equality test in SQLite.
	 */
	public int findItem(HashMap<String, String> myProductMap, String myCheckedOptions) {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				CartHandler.TABLE_NAME, 													// The table to query
				new String[]{CartHandler._ID, CartHandler.COLUMN_ITEM_QTTY}, 			// columns to return
				CartHandler.COLUMN_ITEM_ID+" LIKE ? AND "
						+CartHandler.COLUMN_ITEM_OPTS+" LIKE ? AND "
						+CartHandler.COLUMN_CATEGORY_ID+" LIKE ?", 						// columns for WHERE clause
				new String[]{ 																// values for WHERE clause
						myProductMap.get("productId"),
						myCheckedOptions,
						myProductMap.get("categoryId") },
						null, 																		// don't group rows
						null, 																		// don't filter by row groups
						CartHandler._ID + " ASC" 											// the sort order
				);

		// Stays -1 when more than one row matches. addToCart then adds nothing and shows an error.
		int result = -1;
		int count = cursor.getCount();
		if (count == 1) {
			cursor.moveToFirst();
			result = cursor.getInt(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_QTTY));
		} else if (count == 0) {
			result = 0;
		}
		cursor.close();
		db.close();

		return result;
	}

	/**
	 * Recomputes the footer preview from every cart row: the total number of units and the total
	 * cost, formatted for the default locale. On Main and DisplayRestaurants it also shows the
	 * cart bar when the total is positive and hides it when the cart is empty.
	 */
	public void setupCartPreview(Activity context) {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				CartHandler.TABLE_NAME,     // which table to query
				new String[] {	            // which columns to return
						CartHandler._ID,
						CartHandler.COLUMN_ITEM_PRICE,
						CartHandler.COLUMN_ITEM_QTTY,
						CartHandler.COLUMN_ITEM_CURR_PRE,
						CartHandler.COLUMN_ITEM_CURR_POS
				},
				null,   // rows to return; null means all rows
				null, 	// the values for the WHERE clause
				null,   // don't group the rows
				null,   // don't filter by row groups
				CartHandler._ID + " ASC"  // The sort order
				);

		// Check quantity
		int myCartQuantity = cursor.getCount();
		// These views are absent on screens whose layout lacks a cart footer, which is why both
		// are null-checked before any text is set.
		TextView numberOfItems = (TextView) context.findViewById(R.id.numberof_items);
		TextView total = (TextView) context.findViewById(R.id.cart_total);
		if (myCartQuantity > 0) {
			cursor.moveToFirst();
			// Calculate total value
			String myCurrencyPre = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_PRE));
			String myCurrencyPos = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_POS));
			int itemcount = 0;
			double total_items = 0;
			double cart_item_price;
			int cart_item_quantity;
			// Example: rows of (2 x "3.50") and (1 x "4.00") give total_items 11.0 and itemcount
			// 3.
			for (int i=0; i<myCartQuantity; i++) {
				cursor.moveToPosition(i);
				cart_item_quantity = cursor.getInt(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_QTTY));
				cart_item_price = Double.parseDouble(cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_PRICE)));
				total_items += cart_item_quantity * cart_item_price;
				// Adds quantities rather than rows, so the footer counts units, not cart lines.
				itemcount += cursor.getInt(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_QTTY));
			}
			// When every price is zero the total stays 0, and the views keep whatever text they
			// showed before.
			if (total_items > 0 && numberOfItems != null && total != null) {
				numberOfItems.setText(""+itemcount);
				total.setText(myCurrencyPre + SkyFoodTextFormatter.sFormatPrice(total_items, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()))+myCurrencyPos);
				// show the cart container
				if (context.getLocalClassName().equals(ACT_MAIN) || context.getLocalClassName().equals(ACT_REST)) {
					LinearLayout cartContainer = (LinearLayout) context.findViewById(R.id.cart_container);
					cartContainer.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// An empty cart shows 0 in the default currency from resources, because there is no
			// row to read a currency from.
			if (numberOfItems != null && total != null) {
				numberOfItems.setText("0");
				total.setText(
						context.getResources().getString(R.string.default_currency_pre)
						+SkyFoodTextFormatter.sFormatPrice(0.00, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()))
						+context.getResources().getString(R.string.default_currency_pos)
						);
			}
			// cart is empty: hide the cart container on Main and DisplayRestaurants
			if (context.getLocalClassName().equals(ACT_MAIN) || context.getLocalClassName().equals(ACT_REST)) {
				// Catches the NullPointerException thrown when the screen's layout has no
				// cart_container, so an empty cart does not crash these screens.
				try {
					LinearLayout cartContainer = (LinearLayout) context.findViewById(R.id.cart_container);
					cartContainer.setVisibility(View.GONE);
				} catch (NullPointerException errorNull) {
					errorNull.printStackTrace();
				}
			}
		}
		cursor.close();
		db.close();
	}

	/**
	 * Loads every cart row into the static state of the screen that called. DisplayCart gets its
	 * item list, total and minimum order. OrderDetails gets delivery, payment and currency flags,
	 * its item list, the undeliverable-items list and the restaurant id. ConfirmOrder gets its
	 * item list. Each row goes through mFetchItemData, which also adds to the running total, and
	 * the finished total is written into that screen's total view.
	 */
	public void getCartContent(Activity context) {
		//get db handler in writeable mode
		SQLiteDatabase db = getWritableDatabase();

		// Query shopping cart table to get a cursor to the content
		Cursor cursor = db.query(
				CartHandler.TABLE_NAME, // which table to query
				mGetFullProjection(), 		// which columns to return
				null,   // rows to return; null means all rows
				null, 	// the values for the WHERE clause
				null,   // don't group the rows
				null,   // don't filter by row groups
				CartHandler._ID + " ASC"  // The sort order
				);

		// With an empty cart the block below is skipped, leaving the static lists and totals from
		// the previous call untouched.
		int myCartQuantity = cursor.getCount();
		// If cart has items then start to populate
		if (myCartQuantity > 0) {

			// Currency, minimum order and restaurant flags are read from the first row only, since
			// every row carries the same restaurant columns.
			cursor.moveToFirst();

			// Setup some common interface elements
			String myCurrencyPre = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_PRE));
			String myCurrencyPos = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_POS));

			// If called by DisplayCart then do not update restaurants
			if (context.getLocalClassName().equals(ACT_CART)) {
				// Retrieve data for the minimum order amount and set/reset the total order sum
				if (DisplayCart.sMinOrder == 0) {
					// The minimum order is loaded only while sMinOrder is still 0, so once set it
					// keeps its value across later refreshes of DisplayCart.
					DisplayCart.sMinOrder = Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_MINORDER)));
					DisplayCart.sMinOrderString = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_MINORDERSTRING));
				}
				// Reset before the loop because mFetchItemData adds each line's cost with +=;
				// without it every refresh would add the whole cart on top of the last total.
				DisplayCart.sTotalCart = 0;
			}
			// Otherwise get the restaurant info and reset the total order sum
			else {
				// Any caller other than DisplayCart, ConfirmOrder included, refreshes the
				// OrderDetails restaurant fields and resets its total.
				OrderDetails.sDeliverySupported = cursor.getInt(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_DELIVERY));
				OrderDetails.sCashSupported = cursor.getInt(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_CASH));
				OrderDetails.sCardSupported = cursor.getInt(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_CARD));
				OrderDetails.sTotalCart = 0;
				OrderDetails.sCurrPre = myCurrencyPre;
				OrderDetails.sCurrPos = myCurrencyPos;
				OrderDetails.sMinOrder = Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_MINORDER)));
				OrderDetails.sMinOrderString = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_MINORDERSTRING));
			}
			// Reset the strings (list of not deliverable items)
			OrderDetails.sUnableToDeliver = new SparseArray<String>();
			// Item list will only be polulated in the calling activity object
			if (context.getLocalClassName().equals(ACT_CONFIRM)) {
				// The list is recreated before filling, so items removed from the cart since the
				// last call do not linger.
				ConfirmOrder.sItemList = new SparseArray<HashMap<String, String>>();
			} else if (context.getLocalClassName().equals(ACT_ORDER)) {
				OrderDetails.sItemList = new SparseArray<HashMap<String, String>>();
			} else if (context.getLocalClassName().equals(ACT_CART)) {
				DisplayCart.sItemList = new SparseArray<HashMap<String, String>>();
			}
			// Now get each item from cart
			HashMap<String, String> ItemInfo;
			// Keys are cursor positions 0 to n-1 in _ID order, so list order follows insertion
			// order in the table.
			for (int i=0; i<myCartQuantity; i++) {
				// Cursor goes to current cart item row
				cursor.moveToPosition(i);
				// Get the info for the current item
				ItemInfo = mFetchItemData(cursor, context, context.getLocalClassName());
				// Now add all data into the array list
				if (context.getLocalClassName().equals(ACT_CART)) {
					DisplayCart.sItemList.put(i, ItemInfo);
				} else if (context.getLocalClassName().equals(ACT_ORDER)) {
					OrderDetails.sItemList.put(i, ItemInfo);
				} else {
					// Every caller other than DisplayCart and OrderDetails fills
					// ConfirmOrder.sItemList.
					ConfirmOrder.sItemList.put(i, ItemInfo);
				}
			}
			// Only DisplayCart and OrderDetails keep a running total, fed by mFetchItemData. A
			// ConfirmOrder caller therefore shows the OrderDetails total in order_total_cost.
			String myCartTotal;
			if (context.getLocalClassName().equals(ACT_CART)) {
				if (DisplayCart.sTotalCart > 0) {
					// Set total order amount
					myCartTotal = context.getResources().getString(R.string.label_total) + " "
							+ myCurrencyPre	+ SkyFoodTextFormatter.sFormatPrice(DisplayCart.sTotalCart, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + myCurrencyPos;
					((TextView) context.findViewById(R.id.cartfoot_total)).setText(myCartTotal);
				}
			} else {
				if (OrderDetails.sTotalCart > 0) {
					// Set total order amount
					myCartTotal = myCurrencyPre	+ SkyFoodTextFormatter.sFormatPrice(OrderDetails.sTotalCart, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + myCurrencyPos;
					((TextView) context.findViewById(R.id.order_total_cost)).setText(myCartTotal);
				}
			}
		}
		// If called by OrderDetails then get the restaurant id
		if (context.getLocalClassName().equals(ACT_ORDER)) {
			// Reads from the row where the loop left the cursor, which is the last cart row.
			OrderDetails.sPlaceId = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_ID)));
		}
		cursor.close();
		db.close();
	}

	/**
	 * Lists every cart column. getCartContent and mFetchItemData read columns through
	 * getColumnIndexOrThrow, so dropping a name here makes those reads throw
	 * IllegalArgumentException.
	 */
	private String[] mGetFullProjection() {
		return new String[] {
				CartHandler._ID,
				CartHandler.COLUMN_REST_ID,
				CartHandler.COLUMN_REST_NAME,
				CartHandler.COLUMN_REST_MINORDER,
				CartHandler.COLUMN_REST_MINORDERSTRING,
				CartHandler.COLUMN_REST_ADDRESS,
				CartHandler.COLUMN_REST_RATING,
				CartHandler.COLUMN_REST_DELIVERY,
				CartHandler.COLUMN_REST_CASH,
				CartHandler.COLUMN_REST_CARD,
				CartHandler.COLUMN_REST_LOGO,
				CartHandler.COLUMN_CATEGORY_ID,
				CartHandler.COLUMN_CATEGORY_NAME,
				CartHandler.COLUMN_ITEM_ID,
				CartHandler.COLUMN_ITEM_NAME,
				CartHandler.COLUMN_ITEM_DESC,
				CartHandler.COLUMN_ITEM_DELIVERY,
				CartHandler.COLUMN_ITEM_SPECIALINFO,
				CartHandler.COLUMN_ITEM_OPTS,
				CartHandler.COLUMN_ITEM_OPTS_DESC,
				CartHandler.COLUMN_ITEM_DISPP,
				CartHandler.COLUMN_ITEM_PRICE,
				CartHandler.COLUMN_ITEM_QTTY,
				CartHandler.COLUMN_ITEM_CURR_PRE,
				CartHandler.COLUMN_ITEM_CURR_POS
		};
	}

	/**
	 * Turns the cursor's current row into a map of string values keyed by names such as
	 * "productId" and "displayPrice". As side effects it adds the line cost to the calling
	 * screen's total, and for OrderDetails it also records distinct category ids and items that
	 * cannot be delivered. The cursor must already be positioned on a row.
	 */
	private HashMap<String, String> mFetchItemData(Cursor cursor, Activity context, String callingActivity) {

		HashMap<String, String> ItemInfo = new HashMap<String, String>();

		// Total amount
		int quantity = cursor.getInt(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_QTTY));
		String price = cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_PRICE));
		String currPre = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_PRE));
		String currPos = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_CURR_POS));
		if (callingActivity.equals(ACT_CART)) {
			// Line cost is quantity times unit price. For example, 3 x "2.5" adds 7.5.
			DisplayCart.sTotalCart += quantity * Double.parseDouble(price);
		} else if (callingActivity.equals(ACT_ORDER)) {
			OrderDetails.sTotalCart += quantity * Double.parseDouble(price);
			// Check and add the category if not already listed
			String catId = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_CATEGORY_ID));
			// containsValue keeps each category id only once. New keys are the current size, so
			// they run 0, 1, 2 as entries are added.
			if (!OrderDetails.sCategoryIds.containsValue(catId)) {
				OrderDetails.sCategoryIds.put(OrderDetails.sCategoryIds.size(), catId);
			}
		}

		// Restaurant details fetch
		ItemInfo.put("productDbId", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler._ID)));
		ItemInfo.put("restId", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_ID)));
		ItemInfo.put("restName", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_NAME)));
		ItemInfo.put("restAddr", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_ADDRESS)));
		ItemInfo.put("restRating", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_RATING)));
		// The delivery flag is an INTEGER column; getString returns it as text such as "1".
		ItemInfo.put("restDelivery", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_DELIVERY)));

		// Product detals fetch
		ItemInfo.put("productId",  cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_ID)));
		ItemInfo.put("productName", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_NAME)));
		ItemInfo.put("deliverySupported", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_DELIVERY)));
		ItemInfo.put("specialInfo", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_SPECIALINFO)));
		ItemInfo.put("categoryId", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_CATEGORY_ID)));
		ItemInfo.put("categoryName", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_CATEGORY_NAME)));
		ItemInfo.put("logo", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_REST_LOGO)));

		// Format description
		String productDesc = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_DESC));
		String addDesc = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_OPTS_DESC));
		if (addDesc != null && addDesc.length() > 0) {
			productDesc += "\r\n" + addDesc;
		} else {
			// A missing options description becomes "", so the "additions" entry is never null.
			addDesc = "";
		}
		// See if item is deliverable at all
		if ( callingActivity.equals(ACT_ORDER) && cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_DELIVERY)).equals("0") ) {
			String newProductOrder = "* "+quantity+" x "+cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_NAME))
					+ ( productDesc.equals("") ? "" : "*"+productDesc);
			OrderDetails.sUnableToDeliver.put(OrderDetails.sUnableToDeliver.size(), newProductOrder);
		}
		// Additional order details
		ItemInfo.put("additionsCodes", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_OPTS)));
		ItemInfo.put("additions", addDesc);
		ItemInfo.put("productDesc", productDesc);
		// Price
		ItemInfo.put("quantity", ""+quantity);
		// Unlike the stored unit price, the display price is the line total: quantity times unit
		// price, formatted for the locale and wrapped in the currency prefix and suffix.
		ItemInfo.put("displayPrice", currPre
				+ SkyFoodTextFormatter.sFormatPrice(quantity * Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_PRICE))), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()))
				+ currPos);
		// The unit price is kept as raw text so callers can redo the arithmetic.
		ItemInfo.put("price", cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_PRICE)));
		ItemInfo.put("currPre", currPre);
		ItemInfo.put("currPos", currPos);

		return ItemInfo;
	}

	/**
	 * Adds one unit of a product with the chosen options to the cart, then refreshes the footer
	 * and shows a toast. On success it also stamps the cart time and calls addToTracker, which
	 * casts the context to DisplayMenu, so a successful add needs a DisplayMenu caller.
	 */
	public void addToCart(
			Activity context,
			HashMap<String, String> currentProduct,
			String[] currentRestaurant,
			String checkedOptions,
			String displayCheckedOptions,
			boolean custom_price,
			String sFullPrice) {

		// Normalising first means a blank option choice is stored and searched as the same text
		// "null", so repeated adds find the existing row instead of inserting another.
		checkedOptions = mCheckAdditions(checkedOptions);
		int result = findItem(currentProduct, checkedOptions);
		boolean myMenuAction = false;
		// Several matching rows leave myMenuAction false, so the error toast is shown and nothing
		// is written.
		if (result == -1) {
			// in case of multiple items found nothing is added
		} else if (result == 0) { // item does not exist - add new row
			myMenuAction = mAddNewItem(currentProduct, currentRestaurant, checkedOptions, displayCheckedOptions, custom_price, sFullPrice);
		} else { // Increase quantity of the existing item
			// Passes the existing quantity so the update can write quantity + 1.
			myMenuAction = mAddExistingItem(result, currentProduct, checkedOptions);
		}

		// Update cart preview at footer
		setupCartPreview(context);

		String toastString;
		if (myMenuAction) {
			// The success message is the product name followed by the added-to-cart string.
			toastString = currentProduct.get("productName") + " " + context.getResources().getString(R.string.added_to_cart);
			// Update timestamp for cart
			mUpdateCartTimestamp(context);
			// Add to tracker
			((DisplayMenu) context).addToTracker(currentProduct, displayCheckedOptions, sFullPrice);
		} else {
			// The error string carries a "##replace_me##" placeholder, which is replaced with the
			// product name.
			toastString = context.getResources().getString(R.string.error_adding2cart).replace("##replace_me##", currentProduct.get("productName"));
		}
		// Show toast confirmation
		Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inserts a new cart row with quantity 1. The restaurant array is read by position: 0 id, 1
	 * name, 2 address, 3 rating, 4 minimum order, 5 minimum order text, 6 delivery, 7 cash, 8 card
	 * and 10 logo. It therefore needs at least 11 entries, and index 9 is not read. The category
	 * name comes from DisplayMenu.sCategoryNames keyed by the parsed categoryId, which must be
	 * numeric or Integer.parseInt throws. Returns true when the insert succeeds.
	 */
	private boolean mAddNewItem(HashMap<String, String> currentProduct, String[] currentRestaurant, String checkedOptions, String displayCheckedOptions, boolean custom_price, String sFullPrice) {

		//get db handler in writeable mode
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(CartHandler.COLUMN_REST_ID, currentRestaurant[0]);
		values.put(CartHandler.COLUMN_REST_NAME, currentRestaurant[1]);
		values.put(CartHandler.COLUMN_REST_ADDRESS, currentRestaurant[2]);
		values.put(CartHandler.COLUMN_REST_RATING, currentRestaurant[3]);
		values.put(CartHandler.COLUMN_REST_DELIVERY, currentRestaurant[6]);
		values.put(CartHandler.COLUMN_REST_CASH, currentRestaurant[7]);
		values.put(CartHandler.COLUMN_REST_CARD, currentRestaurant[8]);
		values.put(CartHandler.COLUMN_REST_MINORDER, currentRestaurant[4]);
		values.put(CartHandler.COLUMN_REST_MINORDERSTRING, currentRestaurant[5]);
		values.put(CartHandler.COLUMN_REST_LOGO, currentRestaurant[10]);

		values.put(CartHandler.COLUMN_ITEM_ID, currentProduct.get("productId"));
		values.put(CartHandler.COLUMN_ITEM_NAME, currentProduct.get("productName"));
		values.put(CartHandler.COLUMN_ITEM_DESC, currentProduct.get("description"));
		values.put(CartHandler.COLUMN_ITEM_DELIVERY, currentProduct.get("deliverySupported"));
		values.put(CartHandler.COLUMN_ITEM_SPECIALINFO, currentProduct.get("specialInfo"));
		values.put(CartHandler.COLUMN_CATEGORY_ID, currentProduct.get("categoryId"));
		values.put(CartHandler.COLUMN_CATEGORY_NAME,
				DisplayMenu.sCategoryNames.get(
						Integer.parseInt(currentProduct.get("categoryId")))
				);

		values.put(CartHandler.COLUMN_ITEM_OPTS, checkedOptions);
		values.put(CartHandler.COLUMN_ITEM_OPTS_DESC, displayCheckedOptions);
		values.put(CartHandler.COLUMN_ITEM_QTTY, 1);

		//Pay attention to price use for new entries
		if (custom_price) {
			values.put(CartHandler.COLUMN_ITEM_PRICE, sFullPrice);
			values.put(CartHandler.COLUMN_ITEM_DISPP, currentProduct.get("currPre") + sFullPrice + currentProduct.get("currPos"));
		} else {
			values.put(CartHandler.COLUMN_ITEM_PRICE, currentProduct.get("priceWithDiscount"));
			values.put(CartHandler.COLUMN_ITEM_DISPP, currentProduct.get("displayPrice"));
		}
		values.put(CartHandler.COLUMN_ITEM_CURR_PRE, currentProduct.get("currPre"));
		values.put(CartHandler.COLUMN_ITEM_CURR_POS, currentProduct.get("currPos"));

		boolean myReturn = false;
		// SQLiteDatabase.insert returns -1 when the row could not be written, and that becomes a
		// false result.
		long myInsert = db.insert(
				CartHandler.TABLE_NAME,
				null,
				values
				);
		if (myInsert != -1) {
			myReturn = true;
		}
		db.close();

		return myReturn;
	}

	/**
	 * Raises the quantity of an existing line by one, using the count findItem returned. For
	 * example, 2 becomes 3. The WHERE clause mirrors findItem so the same row is hit.
	 */
	private boolean mAddExistingItem(int quantity, HashMap<String, String> currentProduct, String checkedOptions) {
		//get db handler in writeable mode
		SQLiteDatabase db = this.getWritableDatabase();
		// Just update the satisfied conditions row
		ContentValues values = new ContentValues();
		int qtty = quantity+1;
		values.put(CartHandler.COLUMN_ITEM_QTTY, qtty);
		// The match is on product id, options and category, as in findItem.
		int affectedRows = db.update(
				CartHandler.TABLE_NAME,
				values,
				CartHandler.COLUMN_ITEM_ID+" LIKE ? AND "+CartHandler.COLUMN_ITEM_OPTS+" LIKE ? AND "+CartHandler.COLUMN_CATEGORY_ID+" LIKE ?",
				new String[] {currentProduct.get("productId"), checkedOptions, currentProduct.get("categoryId")});
		boolean myReturn = false;
		if (affectedRows == 1) { // very important to ensure a single row is updated
			myReturn = true;
		}
		db.close();

		return myReturn;
	}

	/**
	 * commit() writes the preference synchronously, so the new time is on disk before
	 * checkCartTimestamp can run again.
	 */
	private void mUpdateCartTimestamp(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.cart_file_key), Context.MODE_PRIVATE).edit();
		editor.putLong(CART_TIMESTAMP, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Stores the country that checkCartCountry compares against on its next call.
	 */
	private void mUpdateCartCountry(String country, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.cart_file_key), Context.MODE_PRIVATE).edit();
		editor.putString(CART_COUNTRY, country);
		editor.commit();
	}

	/**
	 * Empties the cart if more than an hour has passed since the last stamp, then stamps the
	 * current time. A missing stamp defaults to 0, so a first run always clears and stamps.
	 * Math.abs also triggers a clear when the stored time lies over an hour in the future.
	 * Example: last add at 10:00 and a check at 11:30 is 90 minutes apart, so the cart is cleared.
	 */
	public void checkCartTimestamp(Context context) {
		long hour = DateUtils.HOUR_IN_MILLIS;

		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.cart_file_key), Context.MODE_PRIVATE);

		// Clear the cart if it is older than an hour
		if (Math.abs(System.currentTimeMillis() - prefs.getLong(CART_TIMESTAMP, 0L)) > hour) {
			clearCart();
			mUpdateCartTimestamp(context);
		}
	}

	/**
	 * With no stored country the default "" differs from any non-blank country, so the first call
	 * with a country clears the cart and records that country.
	 */
	public void checkCartCountry(String country, Context context) {
		String restored = context.getSharedPreferences(
				context.getString(R.string.cart_file_key), Context.MODE_PRIVATE)
				.getString(CART_COUNTRY, "");

		// The cart is cleared and the given country stored only when it differs from the stored one.
		if (!restored.trim().equals(country.trim())) {
			clearCart();
			mUpdateCartCountry(country, context);
		}
	}

	/**
	 * Fetches one cart row by its _ID and returns seven strings for it, in the order noted on each
	 * assignment below. When no row has that id, it empties the whole cart, shows an error toast
	 * and returns null, so callers must check for null. subtractFromCart expects element 0 (row
	 * id) and element 1 (quantity) from this array.
	 */
	public String[] prepareItem(String itemDbId, Activity myActivity) {

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(
				CartHandler.TABLE_NAME, 		 // The table to query
				new String[] {   // The columns to return
						CartHandler._ID,
						CartHandler.COLUMN_ITEM_QTTY,
						CartHandler.COLUMN_ITEM_ID,
						CartHandler.COLUMN_ITEM_NAME,
						CartHandler.COLUMN_ITEM_OPTS_DESC,
						CartHandler.COLUMN_ITEM_PRICE,
						CartHandler.COLUMN_CATEGORY_NAME
				},
				CartHandler._ID+" LIKE ?",   // The columns for the WHERE clause
				new String[] {itemDbId},     // The values for the WHERE clause
				null,                        // don't group the rows
				null,                        // don't filter by row groups
				CartHandler._ID + " ASC" 	 // The sort order
				);

		final int myItemsQuantity = cursor.getCount();
		String[] returnData = new String[7];
		if (myItemsQuantity == 0) {
			// Empty cart - fail safe
			clearCart();
			Toast.makeText(
					myActivity.getBaseContext(),
					myActivity.getResources().getString(R.string.error_unknown), Toast.LENGTH_SHORT)
					.show();
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			// _ID is the primary key, so at most one row matches and the loop leaves the cursor on
			// it.
			for (int i=0; i<myItemsQuantity; i++) {
				cursor.moveToPosition(i);
			}
			// Return data
			returnData[0] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler._ID)); // DB id to be retrieved for current item
			returnData[1] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_QTTY)); // quantity
			returnData[2] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_ID)); // product id
			returnData[3] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_NAME)); // product name
			returnData[4] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_OPTS_DESC)); // product options
			returnData[5] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_ITEM_PRICE)); // product price
			returnData[6] = cursor.getString(cursor.getColumnIndexOrThrow(CartHandler.COLUMN_CATEGORY_NAME)); // category name

			cursor.close();
			return returnData;
		}
	}

	/**
	 * Replaces a blank or whitespace-only option string with the text "null" and returns any other
	 * string unchanged, untrimmed. Cart rows and lookups thereby share one non-empty key for "no
	 * options". The argument must not be null, since trim() is called on it.
	 */
	private String mCheckAdditions(String options)
	{
		if (options.trim().length() < 1) {
			options = "null";
		}

		return options;
	}

	/**
	 * Compares a product already in the cart with a new price. checkData holds the product id at
	 * 0, the options at 2 and the new price at 3. When exactly one row matches the id and options,
	 * it returns "name" as "quantity x product name", "description" with any options text
	 * appended, "oldPrice" as the line total and "newPrice" as passed. Otherwise the map is empty.
	 * The category is not part of this match, unlike findItem.
	 */
	public HashMap<String, String> checkProduct(String[] checkData, Activity myActivity) {

		String quantity;
		String name;
		String description;
		String oldPrice;
		String myQuery;
		String[] args;
		// Writes the normalised options back into the caller's array, so the caller sees "null" in
		// place of a blank entry afterwards.
		checkData[2] = mCheckAdditions(checkData[2]);

		HashMap<String, String> returnData = new HashMap<String, String>();

		SQLiteDatabase db = getReadableDatabase();
		// Initially query for product conditions verification
		myQuery = CartHandler.COLUMN_ITEM_ID+" LIKE ? AND "
						+CartHandler.COLUMN_ITEM_OPTS+" LIKE ?";
		// After mCheckAdditions the options are never blank, so the trimmed options are what gets
		// bound here.
		args = new String[] {checkData[0],checkData[2].trim().length()<1?"":checkData[2].trim()};

		Cursor cursor = db.query(
				CartHandler.TABLE_NAME,  // The table to query
				new String[] {           // The columns to return
						CartHandler._ID,
						CartHandler.COLUMN_ITEM_ID,
						CartHandler.COLUMN_ITEM_QTTY,
						CartHandler.COLUMN_ITEM_NAME,
						CartHandler.COLUMN_ITEM_OPTS,
						CartHandler.COLUMN_ITEM_PRICE,
						CartHandler.COLUMN_ITEM_DESC,
						CartHandler.COLUMN_ITEM_OPTS_DESC
				},
				myQuery,                   				// The columns for the WHERE clause
				args,            										//	The values for the WHERE clause
				null,                     					// don't group the rows
				null,                     					// don't filter by row groups
				null 																// The sort order
				);
		// Retrieve data
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			quantity = cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_QTTY));
			name = quantity + " x " + cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_NAME));
			returnData.put("name", name);
			description = cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_DESC));
			oldPrice = cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_OPTS_DESC));
			if (!oldPrice.trim().equals("")) {
				description = description + "\r\n " + oldPrice;
			}
			returnData.put("description", description);

			oldPrice = cursor.getString(cursor.getColumnIndex(CartHandler.COLUMN_ITEM_PRICE));
			// Example: unit price "4.5" and quantity "2" give Double's string "9.0", not a
			// formatted price.
			String total = "" + Double.parseDouble(oldPrice)*Integer.parseInt(quantity);
			returnData.put("oldPrice", total);
			returnData.put("newPrice", checkData[3]);
		}
		cursor.close();
		db.close();

		return returnData;
	}

	/**
	 * Deletes the cart line with the given _ID. getReadableDatabase normally returns the same
	 * writable database as getWritableDatabase, which is what allows the delete.
	 */
	public void deleteFromCart(String itemDbId)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(CartHandler.TABLE_NAME, CartHandler._ID+" LIKE ?", new String[] {itemDbId});
		db.close();
	}

	/**
	 * Sets the line's quantity to one less than the value passed in data[1], for the row whose _ID
	 * is in data[0]; "3" becomes 2. It does not remove the row; removal is done by deleteFromCart.
	 */
	public void subtractFromCart(String[] data)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(CartHandler.COLUMN_ITEM_QTTY, Integer.parseInt(data[1])-1);
		db.update(
				CartHandler.TABLE_NAME,
				values,
				CartHandler._ID+" LIKE ?",
				new String[] {data[0]}
				);
		db.close();
	}

	/**
	 * Removes every cart line but leaves the favourites and the cart table itself in place.
	 * checkCartTimestamp, checkCartCountry and prepareItem use it to reset the cart.
	 */
	public void clearCart() {
		// clear all the cart
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(SQL_CLEAR_CART);
		db.close();
	}
}
