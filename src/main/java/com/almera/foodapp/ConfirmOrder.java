/*
 * Checks a cart order against the server's totals before it is sent on. On creation the activity
 * ends at once if the cart table has no rows; otherwise it runs a LoadViewTask, and its completion
 * listener shows results only when the static sTaskOK flag is set. setOrder reads totals,
 * restaurant details and order details from the launching intent, sends them with sItemList
 * through ApiManager, and keeps the parsed reply in mOrderList; each failure ends the activity
 * with RESULT_CANCELED and an error title and message. mCheckResults then either forwards the
 * reply to OrderStatus, or lists changed prices and a totals footer and waits for the user to tap
 * confirm.
 */
package com.almera.foodapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends FragmentActivity {
	
	/**
	 * Intent extra key under which the whole mOrderList reply is handed to OrderStatus.
	 */
	public final static String SET_ORDER_RESPONSE = "com.almera.skyfood.SET_ORDER";
	
	private ApiManager mApiManager;
	private SkyFoodDbHelper mSkDbHelper;
	/**
	 * Replaced in setOrder by the array from the intent; [0] is shown as name, [1] as address and
	 * [2] is used as the logo value.
	 */
	private String[] mRestaurant = new String[2];
	private double mTotal;
	private double mDelivery;
	/**
	 * Currency prefix and suffix, taken from the reply's currPre and currPos, wrapped around every
	 * formatted price on screen.
	 */
	private String mCurrPre = "";
	private String mCurrPos = "";
	public String progressTitle;
	public String progressText;
	public LoadViewTask lwt;
	public final static String ACT = "Confirm";
	/**
	 * Static and shared by every instance; nothing in this class adds to it, it is passed as is to
	 * setOrderDetails.
	 */
	public static SparseArray<HashMap<String, String>> sItemList = new SparseArray<HashMap<String, String>>();
	private HashMap<String, String> mOrderList = new HashMap<String, String>();
	/**
	 * Rows of the price update list keyed 0..n-1 in display order; stays null until mCheckResults
	 * finds a total mismatch.
	 */
	private SparseArray<HashMap<String, String>> mUpdated;
	/**
	 * Static flag read by the setup task's listener; results are checked only while it is true.
	 */
	public static boolean sTaskOK = false;
	private Tracker mTracker;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.mCheckEnv();
        this.mApiManager = new ApiManager(this);
        this.mSkDbHelper = new SkyFoodDbHelper(this);
        // An empty cart ends the activity before the tracker or any task is created.
        int cnum = this.mSkDbHelper.checkCart(null, null);
        if (cnum < 1) {
        	this.finish();
        	return;
        }
        AnalyticsTracker at = (AnalyticsTracker) this.getApplication();
        this.mTracker = at.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
        this.mTracker.enableAdvertisingIdCollection(true);
	    this.progressTitle = this.getResources().getString(R.string.setting_up).toString();
		this.progressText = this.getResources().getString(R.string.setting_up_order).toString();
		lwt = new LoadViewTask(this, this.progressTitle, this.progressText, 5);
		lwt.execute();
		
		// When the setup task ends, the price check runs only if sTaskOK is true.
		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				if (sTaskOK) {
					mCheckResults();
				}
			}
		});
    }
    
    private void mCheckEnv() {
    	SkyFoodConfiguration config = new SkyFoodConfiguration();
		int mode = config.getMode(this);
		// Mode 0 adds the demo suffix, mode 1 the dev suffix; any other mode keeps the default
		// title.
		switch(mode) {
			case 0:
				this.setTitle(this.getResources().getString(R.string.title_activity_confirm_order).toString() + " - " + this.getResources().getString(R.string.app_mode_demo).toString());
				break;
			case 1:
				this.setTitle(this.getResources().getString(R.string.title_activity_confirm_order).toString() + " - " + this.getResources().getString(R.string.app_mode_dev).toString());
				break;
		}
    }
    
    public boolean setOrder() {
    	Bundle b = getIntent().getExtras();
    	// Missing totals default to 0.
    	this.mTotal = b.getDouble(OrderDetails.TOTAL_CART, 0);
    	this.mDelivery = b.getDouble(OrderDetails.TOTAL_DELIVERY, 0);
    	this.mRestaurant = b.getStringArray(OrderDetails.REST_DETAILS);
    	@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) b.getSerializable(OrderDetails.ORDER_DETAILS);
    	JSONObject json = this.mApiManager.setOrderDetails(data, ConfirmOrder.sItemList);
    	String toastTitle = this.getResources().getString(R.string.error_unknown_title).toString();
    	String toastError = this.getResources().getString(R.string.error_unknown).toString();
		// Checks run in order: a failed response check, then a reply that is an empty object, then
		// an "error" key; each ends the activity instead of returning true.
		if (this.mApiManager.checkResponse(json, getBaseContext())) {
			// An empty object "{}" has length 2, so it counts as no usable reply.
			if (json.toString().length() > 2) {
				if (json.has("error")) {
					toastTitle = this.getResources().getString(R.string.error_title).toString(); // sets error title.
					try {
						// If the error value cannot be read as a string, the generic unknown error
						// message is kept.
						toastError = json.getString("error");
					}
					catch (JSONException e) {
					}
					this.mFinishActivityWithError(toastTitle, toastError);
					return false;
				}
				try {
					this.mOrderList = this.mApiManager.parseOrderList(json);
				}
				catch (JSONException e) {
					this.mFinishActivityWithError(toastTitle, toastError);
				}
				return true;
			}
			this.mFinishActivityWithError(toastTitle, this.getResources().getString(R.string.error_unknown).toString());
			return false;
		}
		else {
			this.mFinishActivityWithError(toastTitle, toastError);
			return false;
		}
    }
    
    private void mFinishActivityWithError(String title, String msg) {
		Intent intent = new Intent();
		intent.putExtra(OrderDetails.ERROR_TITLE, title);
		intent.putExtra(OrderDetails.ERROR, msg);
		// The caller gets RESULT_CANCELED with the title and message under the OrderDetails keys,
		// and the shared static progress dialog is closed.
		setResult(RESULT_CANCELED, intent);
		this.finish();
		LoadViewTask.sProgressDialog.dismiss();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Checked again each time the activity resumes, so a cart emptied meanwhile closes this
    	// screen.
    	int i = this.mSkDbHelper.checkCart(null, null);
    	if (i < 1) {
    		this.finish();
    		return;
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Same cart check as in onResume, run when the activity becomes visible.
    	int i = this.mSkDbHelper.checkCart(null, null);
    	if (i < 1) {
    		this.finish();
    		return;
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The helper is closed whenever the screen leaves the foreground.
    	this.mSkDbHelper.close();
    }
    
    /**
	 * Returns back to the previous screen.
	 * 
	 * @param v View
	 * 
	 */
    public void backToDetails(View v) {
    	this.onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
    	super.onPause();
    	Intent i = new Intent();
    	// RESULT_OK with an empty intent lets the caller tell a plain back step from the
    	// RESULT_CANCELED error path.
    	this.setResult(RESULT_OK, i);
    	this.finish();
		this.mSkDbHelper.close();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	// Reloading the layout drops any update rows and footer already added, hence the rebuild
    	// below.
    	this.setContentView(R.layout.confirm_order);
    	// Only a shown price update list is built again; before the setup task ends, or once the
    	// order is on its way to OrderStatus, there is nothing to rebuild.
    	if (this.mUpdated != null) {
    		this.mCheckResults();
    	}
    }
	
    private void mCheckResults() {
    	this.setContentView(R.layout.confirm_order);
    	// Currency wrapping comes from the server reply, not from local settings.
    	this.mCurrPre = this.mOrderList.get("currPre");
		this.mCurrPos = this.mOrderList.get("currPos");
		// The totals are compared in whole cents. For example, 500.0 + 150.0 against "650" is
		// equal and the order is confirmed; any difference, even one cent, shows the update list
		// instead.
		double sum = this.mTotal + this.mDelivery;
		double finalSum = Double.parseDouble(this.mOrderList.get("total"));
		if (Math.round(sum * 100) != Math.round(finalSum * 100)) {
			this.mOverrideDefaultHeadText();
			this.mOverrideDefaultMessage();
			// A fresh list on each call, so a rebuild after rotation starts from key 0 again.
			this.mUpdated = new SparseArray<HashMap<String, String>>();
			double delivery = Double.parseDouble(this.mOrderList.get("total"));
			delivery -= Double.parseDouble(this.mOrderList.get("costDelivery"));
			// mSetUpdates must fill mUpdated before mListUpdates draws it.
			this.mSetUpdates();
			this.mListUpdates();
		    this.mTracker.setScreenName(this.getResources().getString(R.string.screen_confirm));
		    this.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		else {
			// Matching totals skip the update list and send the order straight on.
			this.mConfirmOrder();
		}
		// Dismissed in both branches, closing the setup task's progress dialog.
		LoadViewTask.sProgressDialog.dismiss();
    }
    
	/**
	 * Changes default text in the main screen header.
	 * 
	 */
	private void mOverrideDefaultHeadText() {
		String customfont = this.getResources().getString(R.string.custom_font).toString();
		Typeface tf = Typeface.createFromAsset(this.getAssets(), customfont);
		TextView tv = (TextView) findViewById(R.id.rest_name);
		tv.setText(this.mRestaurant[0]);
		tv.setTypeface(tf);
		tv = (TextView) findViewById(R.id.confirm_title);
		tv.setTypeface(tf);
		tv = (TextView) findViewById(R.id.rest_address);
		tv.setText(this.mRestaurant[1]);
		String appBuild = this.getResources().getString(R.string.app_build).toString();
		String logo = this.mRestaurant[2];
		
		// Only the "skyfood" and "kudanaklopu" builds show the restaurant's own logo; every other
		// build uses the bundled logo.
		if (!(appBuild.equals("skyfood")) && !(appBuild.equals("kudanaklopu"))) {
			logo = "custom_logo";
		}
		this.setRestaurantLogo(logo);
		
		SkyFoodConfiguration conf = new SkyFoodConfiguration();
		conf.setSkyFoodLogo(this);
		
		conf = null;
	}
	
	 /**
	  * Opens "Sky Food info" dialog
	  * 
	  */
	 public void openAboutDialog() {
	 	DisplayAboutDialog.newInstance().show(getSupportFragmentManager(), "DisplayAboutDialog");
	 }
	
	/**
	 * Sets restaurant logo.
	 * 
	 * @param logo String
	 * 
	 */
	private void setRestaurantLogo(String logo) {
		if (logo.equals("custom_logo")) {
			ImageView iconImg = (ImageView) this.findViewById(R.id.rest_logo);
			Drawable dImage =  this.getResources().getDrawable(R.drawable.logo_white_conf, this.getTheme());
			iconImg.setImageDrawable(dImage);
			dImage = null;
			iconImg = null;
		}
		else {
			// An empty string or the literal "null" means no logo, and the ImageView keeps its
			// layout image; a failed download that returns null does the same.
			if (!logo.equals("") && !logo.equals("null")) {
				FileDownload fd = new FileDownload(logo, this);
				Bitmap image = fd.getImage(null, null);
				fd = null;
				if (image != null) {
					ImageView iconImg = (ImageView) this.findViewById(R.id.rest_logo);
					iconImg.setImageBitmap(image);
					image = null;
					iconImg = null;
				}
			}
		}
		
	}
	
	/**
	 * Uploads new message to the screen of the confirm order text.
	 * 
	 */
	private void mOverrideDefaultMessage() {
		double dSum = this.mTotal + this.mDelivery;
		TextView tv = (TextView) findViewById(R.id.confirm_order_text);
		// ##old_price## becomes cart total plus delivery and ##new_price## the server total, each
		// formatted for the device language's locale and wrapped in currency.
		String text = this.getResources().getString(R.string.confirm_order_text).replace("##old_price##", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(dSum, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		text = text.replace("##new_price##", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(this.mOrderList.get("total")), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		tv.setText(text);
		text = null;
		tv = null;
	}
	
	/**
	 * Confirms the order: uploads "Please waiting..." screen and redirects the order
	 * for sending to restaurant.
	 * 
	 */
	private void mConfirmOrder() {
		this.progressTitle = this.getResources().getString(R.string.confirming).toString();
		this.progressText = this.getResources().getString(R.string.confirming_order).toString();
		// Starts a second progress task; when it ends, mConfirmOrderAction hands the order to
		// OrderStatus.
		lwt = new LoadViewTask(this, this.progressTitle, this.progressText, 0);
		lwt.execute();
		
		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				mConfirmOrderAction();
			}
		});
	}
	
	/**
	 * Confirms the order.
	 * 
	 */
	private void mConfirmOrderAction() {
		Intent i = new Intent(this, OrderStatus.class);
		// The full reply map travels as one extra; this activity is not finished, so it stays
		// beneath OrderStatus.
		i.putExtra(SET_ORDER_RESPONSE, this.mOrderList);
		startActivity(i);
		LoadViewTask.sProgressDialog.dismiss();
	}
	
	/**
	 * Button handler used after the user has seen the price updates.
	 */
	public void confirmOrder(View view) {
		this.mConfirmOrder();
	}
	
	/**
	 * Sets recent updates if any.
	 * 
	 */
	private void mSetUpdates() {
		// Next free key in mUpdated; a changed delivery cost takes key 0, so products then start
		// at 1.
		int dec = 0;
		if (this.mOrderList.containsKey("costDelivery")) {
			if (Double.parseDouble(this.mOrderList.get("costDelivery")) != this.mDelivery) {
				this.mAddDelivery();
				dec++;
			}
		}
		// The pipe is escaped because split takes a regular expression; each entry is split on ":"
		// and passed to checkProduct. For example "a|b" with only b's price changed and delivery
		// changed gives key 0 delivery and key 1 b.
		String[] prodData = this.mOrderList.get("productData").split("\\|");
		for (int i = 0; i < prodData.length; i++) {
			HashMap<String, String> hm = this.mSkDbHelper.checkProduct(prodData[i].split(":"), this);
			// Prices are compared as exact doubles; only a changed product is kept, with both
			// prices replaced by formatted strings.
			if (Double.parseDouble(hm.get("oldPrice")) != Double.parseDouble(hm.get("newPrice"))) {
				hm.put("newPrice", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(hm.get("newPrice")), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
				hm.put("oldPrice", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(hm.get("oldPrice")), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
				this.mUpdated.put(dec, hm);
				dec++;
			}
		}
	}
	
	/**
	 * Adds Delivery Cost if updated produce table.
	 * 
	 */
	private void mAddDelivery() {
		HashMap<String, String> map = new HashMap<String, String>();
		String delivCost = this.getResources().getString(R.string.delivery_cost_title).toString();
		map.put("name", delivCost);
		map.put("description", "");
		map.put("oldPrice", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(this.mDelivery, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		map.put("newPrice", this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(this.mOrderList.get("costDelivery")), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		// Key 0 matches the first key that mSetUpdates reserves by calling this before any
		// product.
		this.mUpdated.put(0, map);
		map = null;
	}
	
	/**
	 * Lists order updates.
	 * 
	 */
	private void mListUpdates() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.price_updates);
		// Reads keys 0..size-1 with get(i), which works because mSetUpdates stores keys without
		// gaps.
		for (int i = 0; i < this.mUpdated.size(); i++) {
			HashMap<String, String> hm = this.mUpdated.get(i);
			LinearLayout item = (LinearLayout) View.inflate(this, R.layout.confirm_item, null);
			TextView tv = (TextView) item.findViewById(R.id.item_name);
			tv.setText(hm.get("name"));
			tv = (TextView) item.findViewById(R.id.item_desc);
			tv.setText(hm.get("description"));
			tv = (TextView) item.findViewById(R.id.old_price);
			tv.setText(hm.get("oldPrice"));
			// OR-ing the flag adds the strikethrough while keeping the view's other paint flags.
			tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			tv = (TextView) item.findViewById(R.id.new_price);
			tv.setText(hm.get("newPrice"));
			ll.addView(item);
		}
		// The footer is appended after every update row.
		this.mAddConfirmationFooter();
	}
	
	/**
	 * Adds footer with total update cost. 
	 * 
	 */
	private void mAddConfirmationFooter() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.price_updates);
		LinearLayout footer = (LinearLayout) View.inflate(this, R.layout.confirm_footer, null);
		TextView tv = (TextView) footer.findViewById(R.id.old_total_cost);
		// Old total is cart plus delivery, struck through; the new total below is the server's
		// value.
		tv.setText(this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(this.mTotal + this.mDelivery, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv = (TextView) footer.findViewById(R.id.new_total_cost);
		tv.setText(this.mCurrPre + SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(this.mOrderList.get("total")), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + this.mCurrPos);
		ll.addView(footer);
	}

}
