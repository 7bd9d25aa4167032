/*
 * Shows one restaurant's menu as a tappable list, keeps the user's cart through SkyFoodDbHelper,
 * and sends screen views and add-to-cart hits to an analytics tracker. Depending on the app_build
 * string, onCreate either takes restData from the launching intent and calls mLoadMenu directly,
 * or starts a task whose completion runs fillRestData, which builds restData from restInfoCustom
 * and then calls mLoadMenu. The task started by mLoadMenu ends in mSetupResults, which parses
 * mMenuResponse into mItemList; mProcessMenu then turns that into list rows and fills static
 * tables of category names, option lists and minimum option prices, all indexed by row position.
 * Tapping a row either adds it straight to the cart or opens an options dialog, and that dialog's
 * positive click adds the item with its chosen options. The menu locale comes from a stored
 * preference on every onCreate, and the header's locale selector writes a new value and recreates
 * the activity.
 */
package com.almera.foodapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("ClickableViewAccessibility")
public class DisplayMenu extends FragmentActivity implements AddItemWithAdditionalOptions.NoticeDialogListener{
	public static final String ACT = "Menu";
	/**
	 * Key under which the header's locale selector writes the chosen menu locale into the
	 * conf_file_key preferences.
	 */
	private static final String MENU_LOCALE="MENU_LOCALE";
	
	private ListView mMenuListView;
	private String mMenuResponse;
	private String mCurrencyCode;
	private Tracker mTracker;
	public String progressText, webUrl;
	public String progressTitle;
	private ApiManager mApiManager;
	private SkyFoodDbHelper mSkDbHelper;
	/**
	 * Menu rows keyed by position 0..size-1; mProcessMenu reads them in that order and adds
	 * display fields, and mItemClicked looks them up by the list position that was tapped.
	 */
	private SparseArray<HashMap<String, String>> mItemList = new SparseArray<HashMap<String, String>>();

	/**
	 * Maps a header row's productId to its productName; addToTracker uses it to turn an item's
	 * categoryId into a category name.
	 */
	public static HashMap<Integer, String> sCategoryNames = new HashMap<Integer, String>();

	/**
	 * Outer index is the menu row position, the same index mItemClicked uses; parseAdditions is
	 * given that index for each item row that has options.
	 */
	public static SparseArray<SparseArray<SparseArray<HashMap<String, String>>>> sAdditionsList = new SparseArray<SparseArray<SparseArray<HashMap<String, String>>>>();

	/**
	 * Option group titles per row position, read alongside sAdditionsList when the options dialog
	 * is opened.
	 */
	public static SparseArray<ArrayList<String>> sAdditionsTitles = new SparseArray<ArrayList<String>>();

	/**
	 * Per-row minimum extra cost of options, applied to the discounted and the original price;
	 * both arrays are reallocated at the start of each mProcessMenu run.
	 */
	public static double[] sMinAddPrice, sMinAddPriceOrig;

	/**
	 * Shared by every method here and by the static applyLanguagePreference; mSetCurencyCode
	 * replaces it with a new instance on each onResume.
	 */
	public static SkyFoodConfiguration skConf = new SkyFoodConfiguration();

	/**
	 * Static, so it outlives this activity and starts as true. DisplayRestaurants sets it from the
	 * tapped restaurant's state; fillRestData only sets it to false.
	 */
	public static boolean isOpen = true;

	/**
	 * Comes from the intent or from fillRestData; mLoadMenu, the header, the cart and the tracker
	 * all read it, so it has to be set before mLoadMenu runs.
	 */
	public String[] restData;

	public Animation shake;

    public JSONObject infoResult;
    
	/**
	 * Holds the most recently started loader; each loading action replaces it with a new task.
	 */
	public LoadViewTask lwt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The locale is applied before setContentView, so the layout and the strings read after it
		// come from the chosen locale's resources.
		DisplayMenu.applyLanguagePreference(this);

		setContentView(R.layout.display_menu);
		mCheckEnv();
		mCheckConf();
		mApiManager = new ApiManager(this);
		mSkDbHelper = new SkyFoodDbHelper(this);

		// Shake animation for the cart
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AnalyticsTracker appTracker = (AnalyticsTracker) getApplication();
		mTracker = appTracker.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);

		// Enable Advertising Features
		mTracker.enableAdvertisingIdCollection(true);
		String builtType = getResources().getString(R.string.app_build).toString();
		// These two builds receive the restaurant from the previous screen; any other build value
		// is treated as a single-restaurant app that fetches its own data.
		if(builtType.equals("skyfood") || builtType.equals("kudanaklopu")){
			// Sky Food or Kuda Na Klopu: restaurant data comes from the previous screen
			this.restData = getIntent().getExtras().getStringArray("RESTAURANT_DATA");
			mLoadMenu();
		} else {
			// Custom apps, download the restaurant data first
			didItGoWell = mFormCustomApplicationData();
		}
	}
	
	/**
	 * Static and takes any Context, so it changes the resources of whichever context it is given,
	 * with the stored menu locale taking priority over the build's default.
	 */
	public static void applyLanguagePreference(Context context)
	{
		String menuLocalePref = skConf.getMenuLocale(context);
		String newLocale = menuLocalePref;

		// A null or empty stored preference falls back to the restaurant_locale string resource.
		if(menuLocalePref == null || menuLocalePref.length() == 0) {
			newLocale = context.getResources().getString(R.string.restaurant_locale);
		}

		Configuration currentConfig = context.getResources().getConfiguration();

		// A copy of the current configuration gets the new locale, and updateConfiguration then
		// applies it to this context's Resources together with the display metrics.
		Configuration newConfig = new Configuration(currentConfig);
		newConfig.setLocale(new Locale(newLocale));

		context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
	}

	/**
	 *  Shows the progress dialog and loads the menu from the remote server
	 */
	private void mLoadMenu() {
		progressTitle = getResources().getString(R.string.loading).toString();
		// The ##rest_name## placeholder is replaced with restData[1], which fails if restData has
		// not been set yet.
		progressText = getResources().getString(R.string.loading_menu).toString().replace("##rest_name##", restData[1]);

		lwt = new LoadViewTask(this, progressTitle, progressText, 2);
		lwt.execute();
		// When the task completes, the callback runs mSetupResults, which parses mMenuResponse.
		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				mSetupResults();
			}
		});
	}

	/**
	 * Invoked when the LoadViewTask is finished, sets up the list
	 */
	private void mSetupResults() {
		// webUrl is read again on each setup, so the details dialog gets the current configured
		// value.
		mSetConf();

		// If parsing fails, mItemList keeps its previous contents and the no-menu message is shown.
		// On first load that is empty, so no menu is built, but the header and cart preview are
		// still set up.
		try {
			mItemList = mApiManager.parseRestMenu(mApiManager.stringToJson(mMenuResponse), this);
		} catch (JSONException e) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.error_rest_no_menu), Toast.LENGTH_LONG).show();
		}

		// With no rows the list is not built, but the header text, cart check and cart preview
		// below still run.
		if (mItemList.size() > 0) {
			mProcessMenu();
		}

		mOverrideDefaultHeadText(restData);
		// The cart timestamp is checked before the preview is built, so the preview reflects any
		// change that check makes.
		mSkDbHelper.checkCartTimestamp(this);
		mSkDbHelper.setupCartPreview(this);
		LoadViewTask.sProgressDialog.dismiss();
	}

	private void mSetConf() {
		webUrl = skConf.getStringValue(DisplayMenu.this, "web_url");
	}

	/**
	 * Builds the menu rows from mItemList and fills the list view
	 */
	private void mProcessMenu() {
		// New Java double arrays start at zero, so a row keeps 0 unless parseAdditions, which
		// receives the row index, stores a value for it.
		sMinAddPrice = new double[mItemList.size()];
		sMinAddPriceOrig = new double[mItemList.size()];

		// data in string[][] order as follows
		// array[n][0] - header/item name
		// array[n][1] - description
		// array[n][2] - price
		// array[n][3] - price (in case this is an item, not absolutely necessary for headers)
		String[][] data = new String[mItemList.size()][6];

		RestMenu[] rm = new RestMenu[mItemList.size()];

		for(int i = 0; i < mItemList.size(); i++)
		{
			boolean isItem;
			HashMap<String, String> detailedItem = mItemList.get(i);

			// Only "1" marks a sellable item; any other value is handled as a category header and
			// recorded in sCategoryNames.
			if(detailedItem.get("isItem").equals("1"))
			{
				isItem = true;

				// An additions value of "{}" means the item has no options, so both minimum prices
				// are set to 0 explicitly.
				if(!detailedItem.get("additions").equals("{}"))
				{
					try {
						mApiManager.parseAdditions(detailedItem.get("additions"), i);
					} catch (JSONException e) {
						// Its options can't be read, so the row is still listed but, like a
						// header, can't be tapped.
						isItem = false;
					}
				} else {
					sMinAddPrice[i] = 0;
					sMinAddPriceOrig[i] = 0;
				}
			} else {
				isItem = false;
				sMinAddPrice[i] = 0;
				sMinAddPriceOrig[i] = 0;
				sCategoryNames.put(Integer.parseInt(detailedItem.get("productId")), detailedItem.get("productName"));
			}

			double price;

			// The shown price includes the cheapest options, for example priceWithDiscount "8.50"
			// plus a minimum of 1.50 gives 10.00, formatted for the default language and wrapped
			// in currPre and currPos.
			if(sMinAddPrice[i] != 0){
				price = Double.parseDouble(detailedItem.get("priceWithDiscount")) + sMinAddPrice[i];
				detailedItem.put("displayPrice", detailedItem.get("currPre")
						+ SkyFoodTextFormatter.sFormatPrice(price,
								SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()))
								+ detailedItem.get("currPos"));
				mItemList.put(i, detailedItem);
			}

			// A struck-through original price is kept only when it is higher, for example price 10
			// plus original minimum 2 gives 12, which is above 10, so origPrice is stored for
			// mGetMenuData to show.
			if(sMinAddPriceOrig[i] != 0 && (Double.parseDouble(detailedItem.get("price")) + sMinAddPriceOrig[i])
					> (Double.parseDouble(detailedItem.get("priceWithDiscount")) + sMinAddPrice[i])){
				price = Double.parseDouble(detailedItem.get("price")) + sMinAddPriceOrig[i];
				detailedItem.put("origPrice", detailedItem.get("currPre")
						+ SkyFoodTextFormatter.sFormatPrice(price,
								SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()))
								+ detailedItem.get("currPos"));
				mItemList.put(i, detailedItem);
			}

			// Both the adapter row and the string row are built after displayPrice and origPrice
			// were updated, so they show the prices that include options.
			rm[i] = mGetMenuData(detailedItem, isItem);
			data[i] = mGetItemData(detailedItem, isItem);
		}

		RestMenuAdapter rma = new RestMenuAdapter(this, R.layout.display_menu_item, rm);

		mMenuListView = (ListView) findViewById(R.id.restaurant_menu);
		mMenuListView.setAdapter(rma);

		mMenuListView.setOnItemClickListener( new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mItemClicked(position);
			}
		});

		// The closed notice appears after the list is filled, so a closed restaurant's menu can
		// still be browsed.
		if(!isOpen) mDisplayClosedNotice();
	}

	/**
	 * Only informs the user; the OK button just closes the dialog, and mCartAction checks isOpen
	 * again before the cart can be opened.
	 */
	private void mDisplayClosedNotice(){
		// Build and display the AlertDialog with the required message - store closed

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.error_rest_closed)
		.setTitle(R.string.notice_tile)
		.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { /*cancels the dialog*/ }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/***
	 * Build and return a custom RestMenu object
	 * 
	 * @param mValues - HashMap<String, String> containing data to build the object from
	 * @param isItem - (boolean) true for an item and false for a header
	 * @return RestMenu
	 */
	private RestMenu mGetMenuData(HashMap<String, String> mValues, boolean isItem){
		String discount = "", oldPrice = "", specialMessage = "";
		Bitmap logo = null;

		// The discount is truncated to a whole number: "12.7" becomes "12", while "0", negative
		// values, "null" and "" leave the discount text empty.
		if(mValues.containsKey("discount")){
			if(!mValues.get("discount").equals("null") && !mValues.get("discount").equals("")){
				int disocunt = (int) Double.parseDouble(mValues.get("discount"));
				if(disocunt > 0 ) discount = (String.valueOf(disocunt));
			}
		}

		// A "0" adds the collection-only notice, and any specialInfo text is added after it,
		// separated by CRLF.
		if(mValues.get("deliverySupported").equals("0")) 
			specialMessage = getResources().getString(R.string.collection_only).toString() + " " + getResources().getString(R.string.restaurant_does_not_deliver_category).toString();

		if(!mValues.get("specialInfo").equals("")){
			specialMessage += (specialMessage.length() > 0 ? "\r\n" : "") + mValues.get("specialInfo");
		}

		// For items, origPrice from mProcessMenu takes priority; otherwise a higher base price is
		// shown as the old price, so price 10 against priceWithDiscount 8 gives currPre + "10.00"
		// + currPos.
		if(!mValues.get("isItem").equals("0")) {
			if(mValues.containsKey("origPrice")){
				oldPrice = mValues.get("origPrice");
			} else if(Double.parseDouble(mValues.get("price")) > Double.parseDouble(mValues.get("priceWithDiscount")))
				oldPrice = mValues.get("currPre") + String.format("%.2f", Double.parseDouble(mValues.get("price"))) + mValues.get("currPos");
		}
		
		// Only rows that have a photo_web key get an image; for all other rows the RestMenu
		// receives a null logo.
		if(mValues.containsKey("photo_web")){
			FileDownload fdl = new FileDownload(mValues.get("photo_web"), this);
			logo = fdl.getImage(skConf.getApiCountry(this) + restData[0] , mValues.get("productId"));
		}

		RestMenu restMenu = new RestMenu(isItem, mValues.get("productName"), mValues.get("description"), mValues.get("displayPrice"), oldPrice, discount, specialMessage, logo);

		return restMenu;
	}

	/**
	 * Build and return a String[] with the data of a menu row
	 * 
	 * @param mValues - HashMap<String, String> containing data to build the String array form
	 * @param isItem - (boolean) true for an item and false for a header
	 * @return String[]
	 */
	private String[] mGetItemData(HashMap<String, String> mValues, boolean isItem){
		// Nine slots, of which 0-2 are always filled and 3-5 only for items; header rows leave
		// slots 3-5 null.
		String[] saReturn = new String[9];

		saReturn[0] = mValues.get("productName");
		saReturn[1] = mValues.get("description");
		saReturn[2] = mValues.get("displayPrice");

		if(isItem){
			saReturn[3] = mValues.get("price");
			saReturn[4] = mValues.get("additions");
			saReturn[5] = mValues.get("productId");
		}

		return saReturn;
	}

	/**
	 * Event listener for item click events
	 * 
	 * @param position - position of the item clicked by the user
	 */
	private void mItemClicked(int position){

		// The position maps straight to mItemList because the adapter rows were built in the same
		// index order.
		HashMap<String, String> mValues = mItemList.get(position);

		String restIdWhere = "rest_id LIKE ?";
		String[] restIdArgs = {restData[0]};
		
		// The result is treated as the number of cart rows for this restaurant's id; zero clears
		// the cart, which also happens when the cart is already empty.
		int c = mSkDbHelper.checkCart(restIdWhere, restIdArgs);
		
		if(c < 1) {
			// If user is ordering from a different restaurant, purge the cart
			mSkDbHelper.clearCart();
		}
		
		// Items with options go through the dialog, and the cart is updated in
		// onDialogPositiveClick; items without options are added immediately.
		if(!mValues.get("additions").equals("{}"))
		{
			SparseArray<SparseArray<HashMap<String, String>>> addsList = sAdditionsList.get(position);
			ArrayList<String> addsTitles = sAdditionsTitles.get(position);
			
			DialogFragment addItemWithAdditionalOptions = AddItemWithAdditionalOptions.newInstance(addsList, addsTitles, mValues, restData);

			addItemWithAdditionalOptions.show(getSupportFragmentManager(), "AddItemWithAdditionalOptions");
			
		} else {

			// Adds the item with empty additions, an empty note, false, and no extra price, and
			// then shakes the cart icon.
			mSkDbHelper.addToCart(this, mValues, restData, "", "", false, "");

			animateCart();
		}
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {		
		// The dialog's arguments hold the selected options, the item map, the restaurant data, the
		// note and the total item price as a string.
		HashMap<String, String> mSelectedOptions = (HashMap<String, String>) dialog.getArguments().getSerializable("addedAdditions");
		HashMap<String, String> itemData = (HashMap<String, String>) dialog.getArguments().getSerializable("item");
		String[] restData = (String[]) dialog.getArguments().getSerializable("restData");
		String note = dialog.getArguments().getString("additionsDecs");
		String addPriceString = dialog.getArguments().getString("itemPrice");
		
		int size = mSelectedOptions.size();
		
		String[] mOptions = new String[size];
		Iterator<Map.Entry<String, String>> it = mSelectedOptions.entrySet().iterator();
		int i = 0;
		
		while(it.hasNext()) {
			Map.Entry<String, String> pair = it.next();

			// This looks up the value for the entry's own key, so it is the same as the entry's
			// value; the array is filled in the HashMap's iteration order.
			mOptions[i] = mSelectedOptions.get(pair.getKey().toString());
			
			i++;
		}
		
		// Sorting makes the result independent of HashMap order, so the same set of options always
		// gives the same string.
		Arrays.sort(mOptions);
	    
		StringBuilder sb = new StringBuilder();
		
		for(i = 0; i < mOptions.length; i++){
			sb.append(mOptions[i]);
			
			// Commas go only between entries: ["Cheese","Ham"] gives "Cheese,Ham", one option
			// gives it alone, and no options gives "".
			if(i != (mOptions.length - 1)) sb.append(",");
		}
	    
	    String additionsStr = sb.toString();
		
	    // Add to the cart
		mSkDbHelper.addToCart(this, itemData, restData, additionsStr, note, true, addPriceString);

		animateCart();
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	/**
	 * Apply shake animation to the cart image
	 */
	public void animateCart(){
		// Needs cart_container in the current layout; findViewById returning null here would throw
		// on startAnimation.
		RelativeLayout view = (RelativeLayout) findViewById(R.id.cart_container); 
		view.startAnimation(shake);
	}

	/**
	 *  Refreshes the cart preview and sends the screen view to the tracker
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The cart preview is refreshed on every resume, so changes made on the cart screen show
		// up when the user returns.
		mSkDbHelper.checkCartTimestamp(this);
		mSkDbHelper.setupCartPreview(this);

		mTracker.setScreenName(getResources().getString(R.string.screen_menu));

		// The currency code is read before the screen view is sent, and addToTracker attaches it
		// to hits.
		mSetCurencyCode();
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/*** Inserts the currency code to be used wit all hits - reads from conf file */
	private void mSetCurencyCode() {
		// This replaces the shared static configuration object for every user of
		// DisplayMenu.skConf.
		skConf = new SkyFoodConfiguration();
		mCurrencyCode = skConf.getCurrencyCode(this);
	}

	@Override
	public void onStart(){
		super.onStart();

		mSkDbHelper.checkCartTimestamp(this);
		mSkDbHelper.setupCartPreview(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// The helper is closed on every pause, while onStart, onResume and the cart actions go on
		// calling it afterwards.
		mSkDbHelper.close();
	}

	/**
	 * Event listener for go back button & event
	 * @param v - the clicked view
	 */
	public void goBack(View v){
		// The back button has been pressed

		String tmpBuildFlag = getResources().getString(R.string.app_build).toString();

		// Single-restaurant builds return RESULT_FIRST_USER to the caller, and the two
		// multi-restaurant builds finish without setting a result; v is not read, so null is
		// accepted.
		if(!tmpBuildFlag.equals("skyfood") && !tmpBuildFlag.equals("kudanaklopu"))
			setResult(RESULT_FIRST_USER);

		super.finish();
	}

	@Override
	public void onBackPressed() {
		String tmpBuildFlag = getResources().getString(R.string.app_build).toString();

		// Does the same as goBack, so the hardware back key and the on-screen button end the same
		// way.
		if(!tmpBuildFlag.equals("skyfood") && !tmpBuildFlag.equals("kudanaklopu"))
			setResult(RESULT_FIRST_USER);

		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The layout is inflated again and mSetupResults rebuilds the list from the mMenuResponse
		// already held, without fetching it again.
		setContentView(R.layout.display_menu);

		mSetupResults();
		mSkDbHelper.checkCartTimestamp(this);
		mSkDbHelper.setupCartPreview(this);
	}

	// ============================================ ITEM EVENT HANDLERS === - ===== == = 

	/** Sets the restaurant name, address, delivery notice, logo and menu locale selector in the heading
	 * 
	 * @param params - restaurant data; [1] name, [2] address, [6] delivery supported, [10] logo
	 * */
	private void mOverrideDefaultHeadText(String[] params){
		String customFont = getResources().getString(R.string.custom_font).toString();
		Typeface titleFont = Typeface.createFromAsset(getAssets(), customFont);

		TextView title = (TextView) findViewById(R.id.rest_name);
		title.setText(params[1]);
		title.setTypeface(titleFont);

		TextView subtitle = (TextView) findViewById(R.id.rest_address);
		subtitle.setText(params[2]);

		// "0" in restData[6] shows the collection-only notice in a small 10sp text; other values
		// keep the layout's default.
		if(params[6].equals("0"))
		{
			TextView tv = (TextView) findViewById(R.id.rest_additional_info);
			tv.setText(getResources().getString(R.string.collection_only).toString());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		// Set restaurant logo
		setRestaurantLogo(params[10]);
		skConf.setSkyFoodLogo(this);
		setMenuLocaleOption(this);
	}

	public void openAboutDialog(){
		DialogFragment aboutDialog = DisplayAboutDialog.newInstance();
		aboutDialog.show(getSupportFragmentManager(), "DisplayAboutDialog");
	}


	// =========================================== ACTION BAR/HEADING METHODS === - ===== == = 

	public boolean didItGoWell = false;

	/***
	 * Event listener for the CART button
	 * 
	 * @param view - the clicked object
	 ***/
	public void displayCart(View view){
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
	 * Opens the cart if the restaurant is open and the cart has items, otherwise shows a notice
	 */
	public void mCartAction(){
		int mCartCount;

		// Null selection and arguments count the whole cart, whichever restaurant the rows belong
		// to.
		mCartCount = mSkDbHelper.checkCart(null, null);

		// The closed check comes first, so a closed restaurant shows the notice even when the cart
		// has items.
		if(!isOpen){
			String message = getResources().getString(R.string.error_rest_closed);
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		} else if (mCartCount > 0 ){
			startActivity(new Intent(getBaseContext(), DisplayCart.class));
		} else {
			String message = getResources().getString(R.string.cart_empty);
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		}

		// The progress dialog is dismissed on all three branches.
		LoadViewTask.sProgressDialog.dismiss();
	}

	private void setRestaurantLogo(String logoUrl)
	{
		// An empty string or "null" leaves the layout's default logo, and a failed download
		// returning null does too.
		if(logoUrl.equals("custom_logo"))
		{
			ImageView mImageView = (ImageView) this.findViewById(R.id.rest_logo);

			mImageView.setImageDrawable(getResources().getDrawable(R.drawable.logo_white_conf, getTheme()));
		} else if (!logoUrl.equals("") && !logoUrl.equals("null")) { 
			FileDownload fdl = new FileDownload(logoUrl, this);

			Bitmap img = fdl.getImage(null, null);

			if(img != null) {
				ImageView ima = (ImageView) this.findViewById(R.id.rest_logo);
				ima.setImageBitmap(img);
			}
		}
		
	}
	
	public void setMenuLocaleOption(Activity act) {
		String lang = act.getResources().getString(R.string.alternative_menu_language);

		TextView tvSelector = (TextView) act.findViewById(R.id.menu_locale_selection_text);
		
		// With no alternative language configured, the selector is hidden and has no listener.
		if("".equals(lang)) {
			tvSelector.setVisibility(View.GONE);
		} else {
			// The selector toggles: when the alternative is already active it offers
			// restaurant_locale, and otherwise it offers the alternative.
			if(lang.equals(skConf.getMenuLocale(DisplayMenu.this))) {
				tvSelector.setText(act.getResources().getString(R.string.restaurant_locale));
			} else {
				tvSelector.setText(lang);
			}
			
			tvSelector.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Store the selected menu locale and reload the activity
					String preferenceFile = DisplayMenu.this.getString(R.string.conf_file_key);
					SharedPreferences sp = DisplayMenu.this.getBaseContext().getSharedPreferences(preferenceFile, MODE_PRIVATE);
					SharedPreferences.Editor spEditor = sp.edit();
					
					// Stores the label currently shown, which is the locale being switched to, and
					// commit writes it synchronously before the recreate.
					spEditor.putString(MENU_LOCALE, (String)((TextView)v).getText());
					spEditor.commit();
					
					// recreate runs onCreate again, which applies the new locale through
					// applyLanguagePreference.
					DisplayMenu.this.recreate();
				}
			});
		}
	}

	/*** Fetches the menu from the server ***/
	public void getMenu(){
		JSONObject response = mApiManager.findMenuByRestId(restData[0]);

		// Thanks to short-circuiting, mMenuResponse is assigned only when checkResponse passes; a
		// length of 2 or less, such as "{}", counts as no menu.
		if(!mApiManager.checkResponse(response, getBaseContext()) || (mMenuResponse = response.toString()).length() <= 2){
			runOnUiThread(new Runnable(){
				public void run(){
					// The Toast is posted with runOnUiThread, so it is shown on the UI thread
					// whichever thread calls getMenu.
					Toast.makeText(DisplayMenu.this, getResources().getString(R.string.error_rest_no_menu).toString(), Toast.LENGTH_LONG).show();
				}
			});

			LoadViewTask.sProgressDialog.dismiss();
			// Finishes the activity when no menu is available, after the progress dialog is
			// dismissed.
			super.finish();
		}
	}

	public void addToTracker(HashMap<String, String> info, String option, String additionalCosts){
		double price = 0.0;

		// A blank additionalCosts falls back to the discounted base price; otherwise the passed
		// string must parse as a double.
		if (additionalCosts.trim().equals("")) {
			price = Double.parseDouble(info.get("priceWithDiscount"));
		} else {
			price = Double.parseDouble(additionalCosts);
		}

		Product eCProduct = new Product()
		.setId(info.get("productId"))
		.setName(info.get("productName"))
		.setVariant(option)
		.setPrice(price)
		.setQuantity(1)
		.setBrand(restData[1])
		.setCategory(sCategoryNames.get(Integer.parseInt(info.get("categoryId"))));

		ProductAction eCAction = new ProductAction(ProductAction.ACTION_ADD)
		.setProductActionList(getResources().getString(R.string.add2cart));

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
		.addProduct(eCProduct)
		.setProductAction(eCAction);

		// The currency is set on the tracker itself, so it also applies to later hits.
		mTracker.set("&cu", mCurrencyCode);

		mTracker.send(builder.build());
	}

	   
	public void restaurantDetails(View view){

		// Offline, the tap does nothing and no feedback is shown.
		if(mApiManager.isConnected(this.getBaseContext())) {
	    	   
	    	progressTitle = getResources().getString(R.string.loading).toString();
			progressText = getResources().getString(R.string.loading_details).toString().replace("##rest_name##", restData[1]);

		   	lwt = new LoadViewTask(this, progressTitle, progressText, 0);
	    	lwt.execute();

		   	lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
	    		@Override
	    		public void setMyTaskComplete() {
	    			mRestAction();
	    		}
			});
	  	}	    	
	}
	
	private void mRestAction() {
    	// Queries by restaurant id alone, with the other search parameters left empty and zero.
    	infoResult = mApiManager.findRestaurants("", "", "", 0, restData[0]);

    	if(mApiManager.checkResponse(infoResult, this.getBaseContext()))
    	{
    		try {
        		HashMap<String, String> mRestInfo = mApiManager.parseRestInfo(infoResult);

    			FragmentManager fm = this.getSupportFragmentManager();
    			DialogFragment dialogFragment = DisplayRestaurantDetails.newInstance(mRestInfo, this, webUrl);
    			
    			dialogFragment.show(fm, "DisplayRestaurantDetails");
    			// Once shown, the details dialog cannot be dismissed with back or an outside tap.
    			dialogFragment.setCancelable(false);
    			
    		} catch (JSONException e1) {
    			Toast.makeText(getBaseContext(), getResources().getString(R.string.error_problem), Toast.LENGTH_LONG).show();
			}
    	}
    	// Dismissed on success, on a parse error and when checkResponse fails.
    	LoadViewTask.sProgressDialog.dismiss();
	}


	// =========================================== CUSTOM APPLICATION METHODS === - ===== == = 
	// ONLY IF RUNNING A CUSTOM APPLICATION

	/***
	 * Called if the App build is neither skyfood nor kudanaklopu
	 * Starts the task that loads the restaurant data
	 ***/
	private boolean mFormCustomApplicationData() {
		progressTitle = getResources().getString(R.string.loading).toString();
		progressText = getResources().getString(R.string.loading_details).toString().replace("##rest_name##", getResources().getString(R.string.restaurant_name).toString());
		
	   	// Completion runs fillRestData, which reads restInfoCustom.
	   	lwt = new LoadViewTask(this, progressTitle, progressText, 10);
	   	lwt.execute();

	   	lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				fillRestData();
			}
	    });
	   	
	   	
	   	// Evaluated right after the task is started, so it reports whether restData is already
	   	// set, not the fetch result.
	   	return (this.restData != null ? true : false);
	}
	
	/*
	 * 
	 * Custom application only
	 * 
	 */
	public HashMap<String, String> restInfoCustom;
	
	public void fetchRestData() {
		// Uses the build's configured restaurant id; if checkResponse fails or parsing throws,
		// restInfoCustom stays as it was, null at first.
		infoResult = mApiManager.findRestaurants("", "", "", 0, this.getResources().getString(R.string.restaurant_id).toString());
		
    	if(mApiManager.checkResponse(infoResult, this.getBaseContext()))
    	{
    		try {
				restInfoCustom =  mApiManager.parseRestInfo(infoResult);
    		} catch (JSONException e1) {
			}
    	}
	}
	
	
	private void fillRestData(){
		
		// Null or empty restaurant info leads to the non-cancelable unavailable dialog instead of
		// loading a menu.
		if(restInfoCustom != null && restInfoCustom.size() > 0) {
    		// restaurant_data - String[] indexes are following
			// 0 - rest_id, 1 - name (title), 2 - address (subtitle), 3 - unused, 4 - min. order value, 5 - min. order display,
			// 6 - delivery, 7 - cash payment, 8 - card terminal, 9 - promotions, 10 - logo
    		
			
    		this.restData = new String[11];
    		
    		this.restData[0] = this.getResources().getString(R.string.restaurant_id).toString();
    		this.restData[1] = restInfoCustom.get("name");
    		this.restData[2] = restInfoCustom.get("address");
    		this.restData[3] = "";
    		this.restData[4] = restInfoCustom.get("minimum_order_value");
    		this.restData[5] = restInfoCustom.get("minimum_order_value_string");
    		this.restData[6] = restInfoCustom.get("delivery_supported");
    		this.restData[7] = restInfoCustom.get("cash_supported");
    		this.restData[8] = restInfoCustom.get("card_terminal_supported");
    		this.restData[9] = restInfoCustom.get("promotions").trim();
    		// A marker value that setRestaurantLogo recognises and replaces with the bundled
    		// drawable.
    		this.restData[10] = "custom_logo";
    		
    		try{
    			// A missing is_open key makes get return null and equals throw; the catch leaves
    			// isOpen unchanged, and no value here sets it back to true.
    			if(restInfoCustom.get("is_open").equals("closed")){
    				DisplayMenu.isOpen = false;
    			}
    		} catch (NullPointerException e){
   
    		}
    		
    		// Download and display menu
    		LoadViewTask.sProgressDialog.dismiss();
    		mLoadMenu();
    	} else {
    		 displayNoServiceAvailable();
    		 LoadViewTask.sProgressDialog.dismiss();
    	}		
	}
	
	public void displayNoServiceAvailable(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.system_looks_unavailable)
		.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			// goBack ignores its view argument, so passing null still sets the custom-build result
			// and finishes.
			public void onClick(DialogInterface dialog, int id) { DisplayMenu.this.goBack(null); }
		});
		AlertDialog diag = builder.create();
		// Not cancelable, so the OK button is the only way to close it and leave.
		diag.setCancelable(false);

		diag.show();
	}

	// =========================================== CONFIGURATION FILE METHODS === - ===== == = 
	/***
	 * Configuration file is created when missing and will be populated with default data
	 */
	private void mCheckConf()
	{
		// When checkConfiguration reports no configuration, it is saved with the default locale
		// and build name from resources.
		if(!skConf.checkConfiguration(this)){
			skConf.save(this, 
					getResources().getString(R.string.restaurant_locale).toString(), 
					getResources().getString(R.string.app_build).toString());
		}
	}

	@Deprecated
	private void mCheckEnv() { }
}
