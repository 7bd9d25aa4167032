package com.almera.foodapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;

public class DisplayCart extends FragmentActivity {
	/*
	 * Class to show what's in the cart and total value of the cart
	 * Has an ability to remove an item 
	 */
	public static final String ACT = "Cart";

	/**
	 * Rows are read by keys 0 to size()-1, so they must be stored under contiguous keys from 0.
	 * The list is static and shared, so it is cleared before each full reload and on back.
	 */
	public static SparseArray<HashMap<String, String>> sItemList = new SparseArray<HashMap<String, String>>();

	public static double sTotalCart;

	public static double sMinOrder;

	public static String sMinOrderString;

	private String mCurrencyCode;

	private ListView mCartListView;

	private Tracker mTracker;

	private SkyFoodDbHelper mSkDbHelper;

	public String progressTitle, progressText;

	public LoadViewTask lwt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_cart);

		mCheckEnv();

		AnalyticsTracker application = (AnalyticsTracker) getApplication();
		mTracker = application.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
		mTracker.enableAdvertisingIdCollection(true);

		// Clear the cart details - just in case
		mSetupResults();
	}

	/**
	 * If the database holds no cart rows, the activity closes before anything is shown.
	 */
	private void mSetupResults() {
		sItemList.clear();
		mSkDbHelper = new SkyFoodDbHelper(DisplayCart.this);

		if(mSkDbHelper.checkCart(null, null) > 0) {
			mGetCart();
		}else {
			finish();
		}
	}

	private void mCheckEnv() {
		int appMode = new SkyFoodConfiguration().getMode(DisplayCart.this);

		if(appMode == 0) {
			setTitle(getResources().getString(R.string.title_activity_display_cart).toString() + " - " + getResources().getString(R.string.app_mode_demo).toString());
		} else if (appMode == 1) {
			setTitle(getResources().getString(R.string.title_activity_display_cart).toString() + " - " + getResources().getString(R.string.app_mode_dev).toString());
		} 
	}

	/**
	 * The list is filled only when the type 3 task reports completion.
	 */
	private void mGetCart() {
		progressTitle = getResources().getString(R.string.loading).toString();
		progressText = getResources().getString(R.string.loading_cart).toString();

		lwt = new LoadViewTask(DisplayCart.this, progressTitle, progressText, 3);
		lwt.execute();

		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete(){
			@Override
			public void setMyTaskComplete() {
				// Now that the task is completed, let's show the loaded data
				mSetUpShoppingCart();
			}
		});
	}

	@Override
	public void onBackPressed() {
		sItemList.clear();
		super.finish();
	}

	/**
	 * The list is rebuilt each time the screen returns. mCurrencyCode is set here, before a row
	 * can be tapped, because removeFromTracker sends it with each removal.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(mSkDbHelper.checkCart(null, null) > 0) {
			mSetUpShoppingCart();

			mTracker.setScreenName(getResources().getString(R.string.screen_cart));

			mSetCurencyCode();

			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}else {
			finish();
		}        
	}

	private void mSetCurencyCode() {
		mCurrencyCode = new SkyFoodConfiguration().getCurrencyCode(DisplayCart.this);
	}

	@Override
	public void onStart() {
		super.onStart();

		if(mSkDbHelper.checkCart(null, null) > 0) {
			mSetUpShoppingCart();
		}else {
			finish();
		}
	}

	/**
	 * The helper created in mSetupResults is closed on every pause; onStart and onResume keep
	 * using the same object.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mSkDbHelper.close();
	}

	public void goBack(View v) {
		super.finish();
	}

	/**
	 * Setting the layout again discards the old list view, so the rows must be reloaded, and the
	 * loading task runs again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Set the layout file to be used on screen orientation change
		setContentView(R.layout.display_cart);

		mSetupResults();
	}

	/**
	 * A quantity of "1" shows the name alone; "3" shows "3 x Pizza". A deliverySupported of "0"
	 * adds the collection-only note. specialInfo starts on a new line only when that note comes
	 * before it. Both fields must be non-null.
	 */
	private void mSetUpShoppingCart() {
		mSkDbHelper.getCartContent(DisplayCart.this);

		if(sItemList.size()>0) {			
			ShoppingCart[] mCartLayoutEntry = new ShoppingCart[sItemList.size()];

			int i;

			for(i = 0; i < sItemList.size(); i++) {
				// Set up data array for cart view
				HashMap<String, String> resultCartContent = sItemList.get(i);

				mCartLayoutEntry[i] = new ShoppingCart(
						("1".equals(resultCartContent.get("quantity")) ? "" : resultCartContent.get("quantity") + " x ") + resultCartContent.get("productName"),
						resultCartContent.get("productDesc"),
						resultCartContent.get("displayPrice"),
						(resultCartContent.get("deliverySupported").equals("0") ? getResources().getString(R.string.collection_only).toString() + " " + getResources().getString(R.string.restaurant_does_not_deliver_item).toString() : "").toString() +
						(resultCartContent.get("specialInfo").length() > 0 ? (resultCartContent.get("deliverySupported").equals("0") ? "\r\n" : "") +  resultCartContent.get("specialInfo") : "")
						);
			}

			// Get the layout file
			ShoppingCartAdapter shoppingCartAdapter = new ShoppingCartAdapter(this, R.layout.display_cart_item, mCartLayoutEntry);

			mCartListView = (ListView) findViewById(R.id.shopping_cart);

			// Set up the cart listener and adapter
			mCartListView.setAdapter(shoppingCartAdapter);

			// The tapped position is used as the key into sItemList, so the adapter order must
			// match the list keys. After a removal the list is rebuilt, and removing the last item
			// finishes the activity.
			mCartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Remove the item from the cart based on selected position and quantity in D/B
					HashMap<String, String> resultCartContent = sItemList.get(position);

					// Based on given position, find product ID
					// Check D/B for quantity/item and update or delete - based on quantity
					removeFromCart(resultCartContent.get("productDbId"));
					// Remove confirmation toast
					Toast.makeText(getBaseContext(), "1 " + resultCartContent.get("productName") + " " + getResources().getString(R.string.removed_from_cart) , Toast.LENGTH_SHORT).show();
					// Clear the cart
					sItemList.clear();
					// Regenerate it after removal
					mSetUpShoppingCart();
				}
			});

			// The header (name, address, delivery note, logo) comes from the first row only.
			overrideDefaultHeadText(sItemList.get(0));
		}else {
			super.finish();
		}

		// This runs on both branches, so the progress dialog is closed whether the list was built
		// or the activity is finishing.
		LoadViewTask.sProgressDialog.dismiss();
	}

	private void overrideDefaultHeadText(HashMap<String, String> pItemList) {

		// Get default font type as set in the config
		String customFont = getResources().getString(R.string.custom_font).toString();

		Typeface typeFace = Typeface.createFromAsset(getAssets(), customFont);

		TextView restName = (TextView)findViewById(R.id.rest_name);	
		restName.setText(pItemList.get("restName"));
		restName.setTypeface(typeFace);

		TextView cartTitle = (TextView)findViewById(R.id.cart_title);	
		cartTitle.setTypeface(typeFace);


		TextView restAddress = (TextView)findViewById(R.id.rest_address);
		restAddress.setText(pItemList.get("restAddr"));
		if(pItemList.get("restDelivery").equals("0")) {
			TextView restAdditionalInfo = (TextView)findViewById(R.id.rest_additional_info);
			restAdditionalInfo.setText(getResources().getString(R.string.collection_only).toString());
			// Making the font smaller
			restAdditionalInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}	

		String mLogoUrl; 

		// get logo either from DB or default logo
		// if we're not at one of the following, set default logo; otherwise, get logo of the restaurant
		if((!getResources().getString(R.string.app_build).toString().equals("skyfood") && !getResources().getString(R.string.app_build).toString().equals("kudanaklopu"))) {
			mLogoUrl = "custom_logo";
		}else {
			mLogoUrl = pItemList.get("logo");
		}

		setRestaurantLogo(mLogoUrl);

		new SkyFoodConfiguration().setSkyFoodLogo(DisplayCart.this);
	}

	// Method to open a dialog
	public void openAboutDialog () {
		DisplayAboutDialog.newInstance().show(getSupportFragmentManager(),"DisplayAboutDialog");	
	}

	/**
	 * "custom_logo" selects the bundled drawable. "" or "null" leaves the view unchanged, and any
	 * other value is downloaded. A null bitmap also leaves the current image.
	 */
	private void setRestaurantLogo(String pLogoUrl) {
		if(pLogoUrl.equals("custom_logo")) {
			// Getting default transparent logo
			ImageView dbLogo = (ImageView) findViewById ( R.id.rest_logo );
			dbLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_white_conf, getTheme()));
		}else if((pLogoUrl.equals("")) || pLogoUrl.equals("null")){
			// No Logo available - empty field in D/B or error
		}else {
			// Logo URL
	        FileDownload fileDownload = new FileDownload(pLogoUrl, DisplayCart.this);

	        Bitmap bmp = fileDownload.getImage(null, null);

	        if (bmp != null) {
	            ImageView logo = (ImageView) findViewById(R.id.rest_logo);
	            logo.setImageBitmap(bmp);
	        }
		}
	}

	/**
	 * Index 1 of prepareItem's result is the quantity, and indices 2 to 6 feed the tracker. A null
	 * result closes the activity. A quantity of 1 deletes the row; any other quantity is decreased
	 * by one.
	 */
	private void removeFromCart(String productRefId) {
		// get the item details and current quantity from D/B
		String[] mCartItemQuantity = mSkDbHelper.prepareItem(productRefId, this);
		if (mCartItemQuantity == null) {
			super.finish();
			return;
		}

		// check if there's only one product left
		if (Integer.parseInt(mCartItemQuantity[1]) == 1) {
			// get D/B reference and delete the whole product from D/B
			mSkDbHelper.deleteFromCart(productRefId);
		} else {
			// subtract 1 from quantity
			mSkDbHelper.subtractFromCart(mCartItemQuantity);
		}

		// This reads restName from sItemList row 0, which still holds the rows from before the
		// removal because the click handler clears the list only after removeFromCart returns.
		removeFromTracker(mCartItemQuantity);
	}

	// Send data related to activity to tracker
	public void removeFromTracker(String[] action) {
		Product product = new Product()
				.setId(action[2])
				.setName(action[3])
				.setVariant(action[4]) 
				.setPrice(Double.parseDouble(action[5]))
				.setQuantity(1)
				.setBrand(sItemList.get(0).get("restName")) 	
				.setCategory(action[6]);

		ProductAction productAction = new ProductAction(ProductAction.ACTION_REMOVE)
				.setProductActionList(getResources().getString(R.string.remove)); 

		// Add the product data to the event.
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product) 
				.setProductAction(productAction);

		mTracker.set("&cu", mCurrencyCode);

		// Send the data
		mTracker.send(builder.build());
	}

	/**
	 * A type 0 task runs first, and OrderDetails opens only when it completes.
	 */
	public void moveToDetails(View v) {
		progressTitle = getResources().getString(R.string.preparing).toString();
		progressText = getResources().getString(R.string.preparing_order).toString();

		lwt = new LoadViewTask(DisplayCart.this, progressTitle, progressText, 0);
		lwt.execute();

		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete(){
			@Override
			public void setMyTaskComplete() {
				// Now that the task is completed, move on to the order details
				mDetailsAction();
			}
		});
	}

	/**
	 * The progress dialog is dismissed after the activity starts, as the last step of the task
	 * callback.
	 */
	private void mDetailsAction() {
		// Starting a new activity
		Intent intent = new Intent(this, OrderDetails.class);

		// Pass an empty bundle to next class
		Bundle b = new Bundle();

		intent.putExtras(b) ;

		startActivity(intent);

		LoadViewTask.sProgressDialog.dismiss();
	}
}
