/*
 * Builds a modal dialog that shows one restaurant's details from a string-keyed map passed in the
 * fragment arguments. The static factory puts the map and a base URL into a Bundle and stores the
 * host context in a static field. onCreate reads them back and replaces that context with the
 * current activity, and onDestroy clears it. onCreateDialog fills the name and address, then
 * appends optional sections (promotion and loyalty text, opening hours, a sorted delivery-postcode
 * table) to the rest_details container; each one is left out when its data is empty or fails to
 * parse.
 */
package com.almera.foodapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayRestaurantDetails extends DialogFragment{
    public static final String ACT = "Restaurant Details";
    /**
     * Values are plain strings, but some ("promotions", "loyalty", "times") hold JSON text that is
     * parsed through mApiManager when the sections are built.
     */
    public HashMap<String, String> restaurant = new HashMap<String, String>();
    public LayoutInflater inflater;
    public View convertView;
    /**
     * Container that mSetDescriptions, mSetWorkHours and mSetDeliveryCodes append to, so it must
     * be looked up before any of them runs.
     */
    public LinearLayout restDetails;
    private ApiManager mApiManager;
	/**
	 * Static, so it is shared by every instance: set by newInstance, overwritten in onCreate,
	 * cleared in onDestroy, and read by mOverrideText, mSetWorkHours, mSetDeliveryTableRow and the
	 * close listener.
	 */
	@SuppressLint("StaticFieldLeak")
	public static Context sContext;
    /**
     * Base URL that starts the short-code help link built in mOverrideText.
     */
    private String mUrl;

    // Static factory which creates and returns an instance of DisplayRestaurantDetails class
    public static DisplayRestaurantDetails newInstance(HashMap<String, String> iRestInfo, Context iContext, String iUrl){
        // The map goes into the Bundle as a Serializable, so a recreated fragment can read it back
        // in onCreate; a Context cannot be bundled, so it goes into the static field instead.
        DisplayRestaurantDetails lDrd = new DisplayRestaurantDetails();
        sContext = iContext;
        // Supply member variables as arguments
        Bundle lArgs = new Bundle();
		// These keys must match the ones read in onCreate.
		lArgs.putSerializable("restInfo", iRestInfo);
		lArgs.putString("url", iUrl);
        lDrd.setArguments(lArgs);
		return lDrd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The host again, so a recreated dialog doesn't use a destroyed activity
		sContext = getActivity();
        // Created with the fresh activity context and used later for stringToJson and the
        // delivery-postcode parsers.
        this.mApiManager = new ApiManager(sContext);
        // Get the arguments passed to this fragment
        this.restaurant = (HashMap<String, String>)getArguments().getSerializable("restInfo");
		this.mUrl = getArguments().getString("url");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Released, so the static field doesn't keep the host alive
		sContext = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder lDialogBuilder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        this.inflater = getActivity().getLayoutInflater();
        // Inflate the view
        this.convertView = this.inflater.inflate(R.layout.rest_info, null);
        lDialogBuilder.setView(this.convertView);
	     
	    // Set overal information static variables
	    String[] lTextSectionsLeft = {"name", "address"};
        int lFieldId;
	    
	    // Populate and style displayed in the middle of modal which are left aligned
	    for(String i : lTextSectionsLeft){
	    	// mGetFieldId maps "name" and "address" to their layout ids, and mOverrideText then
	    	// takes its plain-text branch for both.
	    	lFieldId = this.mGetFieldId(i);
	    	this.mOverrideText(this.convertView, i, lFieldId);
	    }
	    
	    // Save rest info wrapper for easier future referance
	    this.restDetails = (LinearLayout)this.convertView.findViewById(R.id.rest_details);
	    // Set restaurant's descriptions
	    try {
			// The sections are appended in this order: descriptions, then hours, then delivery
			// codes. A JSONException thrown part way through a helper skips that helper's addView,
			// so only that section is left out.
			this.mSetDescriptions(new String[]{"promotions", "loyalty"});
		} catch (JSONException e) {
		}
	    // Set work hours in the inflated part of the view 
	    LayoutInflater lInfator = getActivity().getLayoutInflater();
        // Inflated without a parent, so it appears only if mSetWorkHours finds data and adds it to
        // restDetails.
        LinearLayout lTimesElements = (LinearLayout)lInfator.inflate(R.layout.rest_info_times, null);
        try{
        	this.mSetWorkHours(lTimesElements);
        } catch(JSONException e){
		}
        // Set delivery codes if exist
        LinearLayout lDelivieryCodeElements = (LinearLayout)lInfator.inflate(R.layout.rest_info_delivery_codes, null);
        try{
        	this.mSetDeliveryCodes(lDelivieryCodeElements);
        } catch(JSONException e){
		}
	     
	    // Define action for close button
	    lDialogBuilder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
	    	// A neutral button closes the AlertDialog by default; this listener also dismisses
	    	// LoadViewTask's static progress dialog.
	    	@Override
	    	public void onClick(DialogInterface dialog, int id) {
	    		LoadViewTask lwt = ((DisplayMenu) DisplayRestaurantDetails.sContext).lwt;
	    		// Dismiss the shared progress dialog
	    		LoadViewTask.sProgressDialog.dismiss();
	    	}
	    });
	    
	    // Obtain the shared Tracker instance
        AnalyticsTracker application = (AnalyticsTracker) getActivity().getApplication();
        // The cast requires the application object to be an AnalyticsTracker.
        Tracker mTracker = application.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
        // Enable advertising ID collection
        mTracker.enableAdvertisingIdCollection(true);
        // Set screen tracking
        String lScreenName = this.getResources().getString(R.string.screen_restaurant_info);
        mTracker.setScreenName(lScreenName);
        // One screen-view hit is sent each time the dialog is created, so a recreated dialog sends
        // another.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
	    // Return the configure dialog
	    return lDialogBuilder.create();
	 }

    // Override some text, by setting onther font, changing what user see (short_code) and clickable link for short_code field
    private void mOverrideText(View iView, String iField, int iFieldId){
    	TextView lTextObj = (TextView)iView.findViewById(iFieldId);
    	String lTypeFace = this.getResources().getString(R.string.custom_font).toString();
        // The font file path comes from the custom_font string resource, and the typeface is
        // loaded from assets on every call.
        Typeface lFont = Typeface.createFromAsset(getActivity().getAssets(), lTypeFace);
    	
    	String lFinalText = "";
    	String lCleanUrl = "";
    	
    	// Fix restaurant's short code
    	if(iField.equals("short_code")){
    		// Build and parse url
	        lCleanUrl = "<a href='" + this.mUrl + this.sContext.getResources().getString(R.string.customer_service).toString() + Locale.getDefault().getLanguage();
	        // Spaces in the name become '+' for the query string, so a name "Green Bowl" gives
	        // place_name=Green+Bowl. The link ends with the short code and a #faq_3 fragment, and
	        // its visible text is the rest_shortcode label followed by the code.
	        lCleanUrl += "&place_name=" + this.restaurant.get("name").replaceAll(" ", "+");
	        lCleanUrl += "&place_short_code="+this.restaurant.get(iField)+"#faq_3'>";
    		
    		lFinalText = lCleanUrl + this.getActivity().getResources().getString(R.string.rest_shortcode)+" "+this.restaurant.get(iField);
    		lFinalText += "</a>";
    		
    		lTextObj.setClickable(true);
    	    // The movement method makes the anchor produced by Html.fromHtml respond to taps.
    	    lTextObj.setMovementMethod(LinkMovementMethod.getInstance());
    		
    		lTextObj.setText(Html.fromHtml(lFinalText));
    		lTextObj.setLinkTextColor(this.getActivity().getResources().getColor(R.color.text_highlight));
    	} else {
    		// Set original text
    		lFinalText = this.restaurant.get(iField);
    		// The yes/no flags are turned into words by mGetAnswer, and the minimum order value is
    		// prefixed with its label; other fields show their raw value.
    		if(iField.equals("delivery_supported")){
    			lFinalText = this.getActivity().getResources().getString(R.string.delivery_supported)+" "+this.mGetAnswer(lFinalText);
    		} else if(iField.equals("cash_supported")){
    			lFinalText = this.getActivity().getResources().getString(R.string.cash_supported)+" "+this.mGetAnswer(lFinalText);
    		} else if(iField.equals("card_terminal_supported")){
    			lFinalText = this.getActivity().getResources().getString(R.string.card_terminal_supported)+" "+this.mGetAnswer(lFinalText);
    		} else if(iField.equals("minimum_order_value_string")){
    			lFinalText = this.getActivity().getResources().getString(R.string.minimal_order_value)+" "+lFinalText;
    		}
    		lTextObj.setText(lFinalText);
    	}
    	
    	// Set chosen font
    	lTextObj.setTypeface(lFont);
    }
    
	/**
	 * "1" gives yes, "0" gives no, and any other string, such as "" or "2", gives unknown. A null
	 * value throws at equals.
	 */
	private String mGetAnswer(String iVal) {
		String lStr = this.getActivity().getResources().getString(R.string.unknown);
		if(iVal.equals("1")){
			lStr = this.getActivity().getResources().getString(R.string.yes);
		} else if(iVal.equals("0")){
			lStr = this.getActivity().getResources().getString(R.string.no);
		}
		
		return lStr;
	}

	// Return id from layout xml for each field we want to display / style
    private int mGetFieldId(String i) {
    	// Only "name" and "address" map to layout ids; every other key returns -404.
    	int lResultId = -404;
    	if(i.equals("name")){
    		lResultId = R.id.rest_name;
    	} else if(i.equals("address")){
    		lResultId = R.id.rest_full_address;
    	} else if(i.equals("short_code") || i.equals("minimum_order_value_string") || i.equals("delivery_supported") ||
    			i.equals("cash_supported") || i.equals("card_terminal_supported")){
    		lResultId = -404;
    	}
    	
    	return lResultId;
	}

    // Set description
	private void mSetDescriptions(String[] iDescription) throws JSONException {
		// The first key's JSON is an object of entries keyed "0", "1" and so on, each with a
		// description; the second is a single object with a description. For example, "Half price"
		// and "Free drink" join as "Half price\r\n\r\nFree drink".
		String lDescriptionCollection = "";
		JSONObject lDesArray = new JSONObject();
		JSONObject lDesElement = new JSONObject();
		
		for(int i = 0; i < iDescription.length; i++){
			lDesArray = this.mApiManager.stringToJson(this.restaurant.get(iDescription[i]));
			if(lDesArray.length() > 0){
				if(i == 0){
					for(int k = 0; k < lDesArray.length(); k++){
						// Entries are looked up by string index, so they must be numbered without
						// gaps from "0"; a missing key makes getJSONObject throw JSONException.
						lDesElement = lDesArray.getJSONObject(k+"");
						lDescriptionCollection += lDescriptionCollection.length() > 1 ? "\r\n\r\n" : "";
						lDescriptionCollection += lDesElement.getString("description");
					}
				} else {
					lDescriptionCollection += lDescriptionCollection.length() > 1 ? "\r\n\r\n" : "";
					lDescriptionCollection += lDesArray.getString("description");
				}
			}
		}
		// The section is added only when some text was collected and it is not the literal "null".
		if(lDescriptionCollection != null && !lDescriptionCollection.equals("") && !lDescriptionCollection.equals("null")){
			LayoutInflater inflater = getActivity().getLayoutInflater();
			LinearLayout lDesPart = (LinearLayout)inflater.inflate(R.layout.rest_info_description, null);
			
			TextView lTitle = (TextView)lDesPart.findViewById(R.id.promo_title);
			if((lDescriptionCollection != null && !lDescriptionCollection.equals("") && !lDescriptionCollection.equals("null"))){
				// Set chosen font
				String lTypeFace = this.getResources().getString(R.string.custom_font).toString();
		        Typeface lFont = Typeface.createFromAsset(getActivity().getAssets(), lTypeFace);
		        
				lTitle.setText(lDescriptionCollection);
				lTitle.setTypeface(lFont);
			} else {
				lTitle.setText("");
				lTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
			}
			
			// All the text goes in the title view; the description view is emptied and set to size
			// 0 so it takes no visible space.
			TextView lDesc = (TextView)lDesPart.findViewById(R.id.promo_desc);
			lDesc.setText("");
			lDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
			// Display left aligned content
			this.restDetails.addView(lDesPart);
		}
	}

	// Set work hours
	private void mSetWorkHours(View iInfatedPart) throws JSONException{
		// Expects an object keyed "0", "1" and so on; each entry holds a title and start/stop
		// values for working, delivery and order times.
		JSONObject lArray = this.mApiManager.stringToJson(this.restaurant.get("times"));
		
		// Set chosen font
		TextView lTitle = (TextView)iInfatedPart.findViewById(R.id.work_times_title);
		String lTypeFace = this.getResources().getString(R.string.custom_font).toString();
        Typeface lFont = Typeface.createFromAsset(getActivity().getAssets(), lTypeFace);
        lTitle.setTypeface(lFont);
		
		Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		
		if(lArray.length() > 0){
			JSONObject lElement = new JSONObject();
			// One map is reused, but all six keys are overwritten on each pass, so every row sees
			// only its own entry.
			HashMap<String, String> lTableRowItem = new HashMap<String, String>();
			TableRow lTableRow;
			for(int k = 0; k < lArray.length(); k++){
				// getString throws JSONException for a missing key, which ends the loop before the
				// section is added.
				lElement = lArray.getJSONObject(k+"");
				lTableRowItem.put("working_start", lElement.getString("working_start"));
				lTableRowItem.put("working_stop", lElement.getString("working_stop"));
				lTableRowItem.put("delivery_start", lElement.getString("delivery_start"));
				lTableRowItem.put("delivery_stop", lElement.getString("delivery_stop"));
				lTableRowItem.put("order_start", lElement.getString("order_start"));
				lTableRowItem.put("order_stop", lElement.getString("order_stop"));
				
				// Index k picks one of the fixed rows times_0 to times_6 in the inflated layout.
				lTableRow = (TableRow)iInfatedPart.findViewById(this.mGetTableRowId(k));
				
				// Fix the name of he field
				String lDisplayName = lElement.getString("title");
				// The first two entries are labelled today and tomorrow; later ones use the
				// entry's own title.
				if(k == 0){
					lDisplayName = this.sContext.getResources().getString(R.string.today).toString();
				} else if(k == 1){
					lDisplayName = this.sContext.getResources().getString(R.string.tomorrow).toString();
				}
				this.mSetTimeTableRow(lTableRow, lTableRowItem, lDisplayName);
			}
			
			// Display left aligned content
			this.restDetails.addView(iInfatedPart);
		}
	}
	
	// Fill out time table row elements with respect to received data structure
	private void mSetTimeTableRow(TableRow iTableRow, HashMap<String, String> iTableContent, String iDisplayName) {
		// Builds four cells in this order: the day label, then the working, order and delivery
		// ranges, read from the keys "<part>_start" and "<part>_stop".
		String[] lPartsToAdd = new String[]{"day", "working", "order", "delivery"};
		String lTimeCollection = null;
		TextView lTableRowElement;
		
		// Set cell dimensions
		LayoutParams lCellProp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		// One LayoutParams with width 0 and weight 1 is shared by all four cells, so they get
		// equal widths; the margin is in pixels.
		lCellProp.setMargins(5, 0, 0, 0);
		
		for(int t = 0; t < lPartsToAdd.length; t++){
			// Create text element within table cell
			lTableRowElement = new TextView(this.getActivity());
			// Set time content for the day row
			lTimeCollection = lPartsToAdd[t].equals("day") ? iDisplayName : this.mSetFromToHours(iTableContent.get(lPartsToAdd[t]+"_start").trim(), iTableContent.get(lPartsToAdd[t]+"_stop").trim());
			// Set cell content
			lTableRowElement.setText(lTimeCollection);
			
			// Set cell look and feel
			lTableRowElement.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			lTableRowElement.setTextColor(this.getActivity().getResources().getColor(R.color.text_primary));
			// The single-argument setTextSize uses sp units.
			lTableRowElement.setTextSize(11);
			lTableRowElement.setLayoutParams(lCellProp);
			
			// Append date to the date container
			iTableRow.addView(lTableRowElement);
		}
	}

	// Format the from -> to hours string
	private String mSetFromToHours(String iFromStr, String iToStr) {
		// The inputs are already trimmed by the caller. For example, "09:00:00" and "17:30:00"
		// give "09:00 - 17:30", and an empty stop time gives "09:00 - ".
		String lFinalVal = "";
		// Truncate 00:00:00 to 00:00 if value exists
		iFromStr = (!iFromStr.equals(null) && !iFromStr.equals("")) ? iFromStr.substring(0, 5) : iFromStr;
		iToStr = (!iToStr.equals(null) && !iToStr.equals("")) ? iToStr.substring(0, 5) : iToStr; 
		
		lFinalVal = iFromStr+" - "+iToStr;
		
		return lFinalVal;
	}

	// Parse response and create table with available delivery codes and data (only) if available.
	private void mSetDeliveryCodes(View iInfatedPart) throws JSONException{
		// Codes are sorted in String order, so for example "10000" comes before "2000".
		String[] lCodes = this.mApiManager.parseDeliveryPostCodes(this.restaurant.get("delivery_postcodes"));
		Arrays.sort(lCodes);
		// Maps each code to a "minOrder|cost" string. Token 0 is the minimum order and token 1 the
		// delivery cost.
		HashMap<String, String> lHashMapDeliveryCodes = this.mApiManager.parseDeliveryPostCodesDetails(this.restaurant.get("delivery_postcodes_details"));
		String lMinOrderVal = this.restaurant.get("minimum_order_value");
		String lDeliverCostVal = this.restaurant.get("delivery_cost");
		
		// Set chosen font
		TextView lTitle = (TextView)iInfatedPart.findViewById(R.id.delivery_codes_title);
		String lTypeFace = this.getResources().getString(R.string.custom_font).toString();
        Typeface lFont = Typeface.createFromAsset(getActivity().getAssets(), lTypeFace);
        lTitle.setTypeface(lFont);
        
        boolean lDeliveryCostDesc = false;
        TextView lSubTitle = (TextView)iInfatedPart.findViewById(R.id.delivery_codes_subtitle);
        // With calculation method "2" the subtitle shows the cost description and every cost cell
        // shows "/"; otherwise the subtitle is removed from layout with GONE.
        if(this.restaurant.get("delivery_price_calculation_method").trim().equals("2")){
	        // Display delivery cost description
	        lSubTitle.setText(this.restaurant.get("delivery_cost_description").trim());
	        lDeliveryCostDesc = true;
        } else {
        	lSubTitle.setVisibility(View.GONE);
        }
        
		// The table section is added only when at least one postcode exists.
		if(lCodes.length > 0){
			TableLayout lTableCodes = (TableLayout)iInfatedPart.findViewById(R.id.delivery_codes);
			// This array is reused for every row; mSetDeliveryTableRow reads its values into new
			// TextViews right away.
			String[] lCodeData = new String[3];
			String[] lCodeDataTokens;
			TableRow lTableRowElement = new TableRow(this.getActivity());
			
			for(int i = 0; i < lCodes.length; i++){
				lCodeData[0] = lCodes[i];
				// split takes a regex, so the pipe is escaped. Each code must have an entry in the
				// details map.
				lCodeDataTokens = lHashMapDeliveryCodes.get(lCodes[i]).split("\\|");
				
				// Display delivery cost
				if(lDeliveryCostDesc){
					lCodeData[1] = this.mGetFieldValue("/", "/");
				} else {
					lCodeData[1] = this.mGetFieldValue(lCodeDataTokens[1], lDeliverCostVal);
				}
				
				// Display minimum order value
				lCodeData[2] = this.mGetFieldValue(lCodeDataTokens[0], lMinOrderVal);
				
				// Set content for each row
				this.mSetDeliveryTableRow(lTableRowElement, lCodeData);
				// Display row
				lTableCodes.addView(lTableRowElement);
				// A fresh row is created for the next code because the previous one now belongs to
				// the table.
				lTableRowElement = new TableRow(this.getActivity());
			}
			
			// Display left aligned content
			this.restDetails.addView(iInfatedPart);
		}
	}
	
	/**
	 * Parses the first value as a double and formats it with the locale for the device language.
	 * If parsing fails or the value is null, it retries once with the backup and "/" as the new
	 * backup, so the recursion stops at depth two. For example, ("", "3.5") formats 3.5, and ("/",
	 * "/") returns "/".
	 */
	private String mGetFieldValue(String iPrimeVal, String iBackUpVal) {
		String lFinalVal = "/";
		
		try{
			lFinalVal = SkyFoodTextFormatter.sFormatPrice(Double.parseDouble(iPrimeVal), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage()));
		} catch(NumberFormatException exc){
			if(!iBackUpVal.equals("/")){
				lFinalVal = this.mGetFieldValue(iBackUpVal, "/");
			}
		} catch(NullPointerException exc){
			if(!iBackUpVal.equals("/")){
				lFinalVal = this.mGetFieldValue(iBackUpVal, "/");
			}
		}
		
		return lFinalVal;
	}

	/**
	 * The code column has weight 2 and is left-aligned; the other columns have weight 1 and are
	 * centred, so with three columns the code takes half the width (2 of 4).
	 */
	private void mSetDeliveryTableRow(TableRow iTr, String[] iTextContent) {
		for(int i = 0; i < iTextContent.length; i++){
			TextView lContentCol = new TextView(this.getActivity());
            // From API 23 the themed getColor overload is used with sContext's theme, so sContext
            // must still be set here.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                lContentCol.setTextColor(this.getActivity().getResources().getColor(R.color.green));
            } else {
                lContentCol.setTextColor(this.getActivity().getResources().getColor(R.color.green,sContext.getTheme()));
            }
			
			lContentCol.setTextSize(11);
			
			// Set column content
			lContentCol.setText(iTextContent[i]);
			
			LayoutParams lColProp;
			// Style row and set column alignment
			if(i == 0){
				lContentCol.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				lColProp  = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
			} else {
				lContentCol.setGravity(Gravity.CENTER);
				lColProp  = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			}			
			lColProp.setMargins(5, 0, 0, 0);
			
			lContentCol.setLayoutParams(lColProp);
			iTr.addView(lContentCol);
		}
	}

	/**
	 * Maps indices 0 to 6 to the seven fixed rows of rest_info_times; any other index returns
	 * times_0.
	 */
	private int mGetTableRowId(int i) {
		int lRowId = 0;
		
		switch (i) {
			case 0:
				lRowId = R.id.times_0;
				break;
			case 1:
				lRowId = R.id.times_1;
				break;
			case 2:
				lRowId = R.id.times_2;
				break;
			case 3:
				lRowId = R.id.times_3;
				break;
			case 4:
				lRowId = R.id.times_4;
				break;
			case 5:
				lRowId = R.id.times_5;
				break;
			case 6:
				lRowId = R.id.times_6;
				break;
			default:
				lRowId = R.id.times_0;
				break;
		}
		
		
		return lRowId;
	}
}
