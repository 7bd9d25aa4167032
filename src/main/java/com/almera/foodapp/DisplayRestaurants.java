package com.almera.foodapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the restaurants found for the place chosen on Main, filtered by name as the user types.
 * A tap opens DisplayMenu for that restaurant.
 */
public class DisplayRestaurants extends FragmentActivity {
	public static final String ACT = "Restaurants";

	/**
	 * Method spinner position from Main. Static because ApiManager.findMenuByRestId reads it
	 * after this screen has started the menu.
	 */
	public static int sMethod = 0;

	public String progressTitle, progressText;
	public LoadViewTask lwt;

	private Tracker mTracker;
	private ApiManager mApiManager;
	private SkyFoodDbHelper mSkDbHelper;
	private ListView mRestListView;
	private RestaurantAdapter mRestAdapter;

	/**
	 * Postcode, postcode ID, city ID and method position, as Main sends them.
	 */
	private String[] mSearch;

	/**
	 * Filled by findRestaurants off the main thread and read only after the task completes.
	 * Each row keeps its RESTAURANT_DATA, since filtering changes the list positions.
	 */
	private ArrayList<Restaurant> mRestaurants = new ArrayList<Restaurant>();
	private HashMap<Restaurant, String[]> mRestData = new HashMap<Restaurant, String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_restaurants);

		mApiManager = new ApiManager(this);
		mSkDbHelper = new SkyFoodDbHelper(this);

		AnalyticsTracker application = (AnalyticsTracker) getApplication();
		mTracker = application.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
		mTracker.enableAdvertisingIdCollection(true);

		sMethod = getIntent().getIntExtra("METHOD", 0);
		mSearch = getIntent().getStringArrayExtra("SEARCH");

		mOverrideDefaultHeadText();
		mLoadRestaurants();
	}

	/**
	 * The header names the country, the city, or the city and postcode that were searched.
	 */
	private void mOverrideDefaultHeadText() {
		String[] headerParams = getIntent().getStringArrayExtra("HEADER_PARAMS");
		String place = "";

		if (headerParams != null) {
			// In the country and city cases index 1 holds only the postcode prompt, so it is left out.
			if (getIntent().getIntExtra("COUNTRY_CASE", 0) == 1 || getIntent().getIntExtra("CITY_CASE", 0) == 1) {
				place = headerParams[0];
			} else {
				place = headerParams[0] + ", " + headerParams[1];
			}
		}

		String customFont = getResources().getString(R.string.custom_font).toString();
		Typeface typeFace = Typeface.createFromAsset(getAssets(), customFont);

		TextView header = (TextView) findViewById(R.id.rest_list_header);
		header.setText(getResources().getString(R.string.restaurants_in, place));
		header.setTypeface(typeFace);
	}

	/**
	 * Starts the type 11 task, which calls findRestaurants in the background. The list is filled
	 * on the main thread once it completes.
	 */
	private void mLoadRestaurants() {
		progressTitle = getResources().getString(R.string.searching).toString();
		progressText = getResources().getString(R.string.searching_restaurants).toString();

		lwt = new LoadViewTask(this, progressTitle, progressText, 11);
		lwt.execute();

		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				mSetupResults();
			}
		});
	}

	/**
	 * Network and parsing only, no view work: it runs off the main thread. Logos are downloaded
	 * here as well.
	 */
	public void findRestaurants() {
		ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
		HashMap<Restaurant, String[]> restData = new HashMap<Restaurant, String[]>();

		if (mSearch != null && mSearch.length > 3) {
			int method = 0;
			try {
				method = Integer.parseInt(mSearch[3]);
			} catch (NumberFormatException e) {
			}

			JSONObject response = mApiManager.findRestaurants(mSearch[0], mSearch[1], mSearch[2], method, "");

			if (mApiManager.checkResponse(response, getBaseContext())) {
				try {
					SparseArray<HashMap<String, String>> restList = mApiManager.parseRestaurants(response);

					for (int i = 0; i < restList.size(); i++) {
						HashMap<String, String> values = restList.valueAt(i);
						Restaurant rest = mGetRestaurant(values);
						restaurants.add(rest);
						restData.put(rest, mGetRestData(values));
					}
				} catch (JSONException e) {
					// A malformed answer or an error object leaves the list empty.
				}
			}
		}

		mRestaurants = restaurants;
		mRestData = restData;
	}

	/**
	 * Builds one list row from a parsed restaurant. None of the string fields may be null.
	 */
	private Restaurant mGetRestaurant(HashMap<String, String> values) {
		Bitmap logo = null;
		String logoUrl = mGetValue(values, "logo_web");

		if (!logoUrl.equals("") && !logoUrl.equals("null")) {
			FileDownload fdl = new FileDownload(logoUrl, this);
			logo = fdl.getImage(null, null);
		}

		// Collection-only restaurants say so first; a loyalty description follows on a new line.
		String info = "";
		if (mGetValue(values, "delivery_supported").equals("0")) {
			info = getResources().getString(R.string.collection_only).toString();
		}
		if (!mGetValue(values, "loyalty").equals("")) {
			info += (info.length() > 0 ? "\r\n" : "") + mGetValue(values, "loyalty");
		}

		String working = mGetValue(values, "working");
		String promo = mGetValue(values, "promotions").trim();
		String position = (mGetValue(values, "postcode") + " " + mGetValue(values, "city")).trim();

		return new Restaurant(logo, mGetValue(values, "name"), mGetValue(values, "address"), promo, info, working, position);
	}

	/**
	 * RESTAURANT_DATA for DisplayMenu, in the order fillRestData documents: 0 id, 1 name,
	 * 2 address, 3 unused, 4 minimum order value, 5 its display text, 6 delivery, 7 cash,
	 * 8 card terminal, 9 promotions, 10 logo.
	 */
	private String[] mGetRestData(HashMap<String, String> values) {
		String[] data = new String[11];

		data[0] = mGetValue(values, "id");
		data[1] = mGetValue(values, "name");
		// Same form as parseRestInfo: "Main St 1, Town 11000".
		data[2] = mGetValue(values, "address") + ", " + mGetValue(values, "city") + " " + mGetValue(values, "postcode");
		data[3] = "";
		data[4] = mGetValue(values, "minimum_order_value");
		data[5] = mGetValue(values, "minimum_order_value_string");
		data[6] = mGetValue(values, "delivery_supported");
		data[7] = mGetValue(values, "cash_supported");
		data[8] = mGetValue(values, "card_terminal_supported");
		data[9] = mGetValue(values, "promotions").trim();
		data[10] = mGetValue(values, "logo_web");

		return data;
	}

	/**
	 * parseRestaurants leaves out "promotions" and "loyalty" in some cases; missing keys give "".
	 */
	private String mGetValue(HashMap<String, String> values, String key) {
		String value = values.get(key);
		return (value == null) ? "" : value;
	}

	/**
	 * Invoked when the LoadViewTask is finished, fills the list or shows the notice.
	 */
	private void mSetupResults() {
		mRestListView = (ListView) findViewById(R.id.restaurant_list);

		// The adapter gets its own copy, because its filter empties and refills the list it is given.
		mRestAdapter = new RestaurantAdapter(this, R.layout.display_restaurant_item, new ArrayList<Restaurant>(mRestaurants));
		mRestListView.setAdapter(mRestAdapter);
		mRestListView.setEmptyView(findViewById(R.id.restaurant_list_empty));

		mRestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mRestaurantClicked(mRestAdapter.getItem(position));
			}
		});

		EditText filter = (EditText) findViewById(R.id.rest_filter);
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mRestAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		if (mRestaurants.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.no_restaurants_found).toString(), Toast.LENGTH_LONG).show();
		}

		LoadViewTask.sProgressDialog.dismiss();
	}

	/**
	 * DisplayMenu.isOpen is static and nothing there sets it back to true, so it is set here for
	 * every restaurant opened. "pre-order" counts as open.
	 */
	private void mRestaurantClicked(Restaurant rest) {
		if (rest == null || !mRestData.containsKey(rest)) {
			return;
		}

		DisplayMenu.isOpen = !rest.working.equals("closed");

		Intent intent = new Intent(this, DisplayMenu.class);
		intent.putExtra("RESTAURANT_DATA", mRestData.get(rest));
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mSkDbHelper == null) {
			mSkDbHelper = new SkyFoodDbHelper(this);
		}
		mSkDbHelper.setupCartPreview(this);
	}

	/**
	 * Refreshes the cart preview and sends the screen view to the tracker
	 */
	@Override
	public void onResume() {
		super.onResume();

		mSkDbHelper.setupCartPreview(this);

		mTracker.setScreenName(getResources().getString(R.string.screen_restaurants));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closed but kept; onStart and onResume use the same helper again.
		mSkDbHelper.close();
	}

	/***
	 * Event listener for the cart preview
	 *
	 * @param view - the clicked object
	 ***/
	public void displayCart(View view) {
		progressTitle = getResources().getString(R.string.loading).toString();
		progressText = getResources().getString(R.string.loading_cart).toString();

		lwt = new LoadViewTask(this, progressTitle, progressText, 0);
		lwt.execute();

		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				mCartAction();
			}
		});
	}

	/**
	 * Opens the cart when it has items, otherwise a toast says it is empty.
	 */
	private void mCartAction() {
		if (mSkDbHelper.checkCart(null, null) > 0) {
			startActivity(new Intent(getBaseContext(), DisplayCart.class));
		} else {
			String message = getResources().getString(R.string.cart_empty);
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		}

		LoadViewTask.sProgressDialog.dismiss();
	}
}
