/*
 * Runs the landing screen. A splash task checks the stored configuration and loads cities in the
 * background. The two builds compared in onPostExecute then swap in the main layout with three
 * linked spinners (search method, city, postcode); every other build goes straight to the menu
 * screen. Choosing a method rebuilds the city list from mCities, and choosing a city fetches
 * postcodes into mPosts and rebuilds the postcode list. The last city and postcode ids are saved
 * to and restored from shared preferences. Searches, cart display, country changes and mode
 * switches each run a LoadViewTask whose completion listener does the follow-up work and dismisses
 * the task's static progress dialog.
 */
package com.almera.foodapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends FragmentActivity implements DisplayCountriesDialog.NoticeDialogListener, DisplayCustomDialog.NoticeDialogListener {

    public static final String ACT = "Main";

    /**
     * SOURCE and CUSTOM tell mStartMenu how to launch the menu: SOURCE starts it plainly, and any
     * other value becomes the request code of a start for result.
     */
    public static final int SOURCE      = 0;
    public static final int CUSTOM      = 1;
    /**
     * mCheckApiVersion compares the server's reported version with this value and opens an update
     * dialog when they differ.
     */
    public static final int APP_API_VERSION = 2;

    /**
     * Static, so every method here and every other class reads the same instance; its saved
     * country and mode decide what mCheckConfiguration reports.
     */
    public static SkyFoodConfiguration skConf = new SkyFoodConfiguration();

    /**
     * Neither field is assigned in this class. displayHelp uses sWebUrl as the URL prefix, and
     * sSelectedCountry picks the flag and is passed to the cart country check.
     */
    public static String sWebUrl;
    public static String sSelectedCountry;

    /**
     * selectedLocale comes from resources for every build but one; that build fills it from the
     * country dialog. saveConfiguration persists it.
     */
    public String selectedLocale, applicationBuild;
    /**
     * The raw cities response is kept so mSetLocationsSpinner can parse it again when mCities is
     * still null.
     */
    public JSONObject citiesResponse;
    /**
     * findByPost resets all three ids to empty and fills cityId and postCodeId from the maps.
     * mRestaurantAction picks the search case from which of them are empty, and saveSelection
     * stores cityId and postCodeId.
     */
    public String postCodeId, postCode, cityId;
    /**
     * These are read from preferences by retreiveSavedSelection. The spinner builders compare them
     * with map values to preselect the matching name.
     */
    public String savedPostCodeId, savedCityId;
    public String mProgressTitle, mProgressText;
    /**
     * Position of the method spinner at the moment a search starts. It is sent as the last SEARCH
     * entry.
     */
    public int searchType;
    /**
     * The most recent LoadViewTask. Each use replaces it and attaches its completion listener
     * after execute().
     */
    public LoadViewTask lwt;
    public Typeface tf;

    private Tracker mTracker;
    private ApiManager mApiManager;
    private ProgressDialog mProgressDialog;
    private SkyFoodDbHelper mSkDbHelper;
    private ViewSwitcher mViewSwitcher;
    /**
     * The key is the method spinner position, and each map goes from city display name to city id.
     * A null value means no usable cities response.
     */
    private SparseArray<HashMap<String, String>> mCities;
    /**
     * Postcode display name to postcode id for the current city and method. It is null until a
     * fetch succeeds, and cleared when the method or the fetch changes.
     */
    private HashMap<String, String> mPosts;

    /**
     * Spinner positions where 0 is always the prompt entry. They survive layout rebuilds so the
     * lists can be restored.
     */
    private int mSelectedLocation = 0;
    private String mSelectedLocationName =  "";
    private int mSelectedPost = 0;
    private String mSelectedPostCode = "";
    private int mSelectedMethod = 0;
    /**
     * When false, the next method-spinner callback keeps the city and postcode positions instead
     * of zeroing them. It is then set back to true.
     */
    private boolean mResetSpinners = true;
    /**
     * Counts taps in secretKeyClicked. onStart resets it.
     */
    private int mSkCounter;
    /**
     * The mode last passed to switchMode. overrideModeVisuals and changeMode read it.
     */
    private int mMode;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applicationBuild = getResources().getString(R.string.app_build).toString();
    mApiManager = new ApiManager(this);
    mSkDbHelper = new SkyFoodDbHelper(this);
    // Every build except this one reads a fixed locale from resources; this build gets
    // selectedLocale from the country dialog instead.
    if (!applicationBuild.equals("skyfood")) {
        selectedLocale = getResources().getString(R.string.restaurant_locale);
    }
    //-- Keep screen on, so it doesnt time out
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    //--
    // Obtain the shared Tracker instance.
    AnalyticsTracker application =
            (AnalyticsTracker) getApplication();
    mTracker = application.getTracker( AnalyticsTracker.TrackerName.APP_TRACKER);
    mTracker.enableAdvertisingIdCollection(true);

    // execute() runs onPreExecute at once on this thread, which sets the splash view;
    // configuration checks and city loading follow in the background.
    new SplashScreen().execute();

}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the two builds with the search screen rebuild it. setContentView discards the old
        // spinners, so they are rebuilt from the stored positions. mResetSpinners is cleared first
        // so the method callback that follows does not zero the city and postcode choices.
        if (applicationBuild.equals("skyfood") || applicationBuild.equals("kudanaklopu")) {
            setContentView(R.layout.main);
            disablePolicy();
            mOverrideDefaultFont();
            mSkDbHelper.setupCartPreview(this);
            mResetSpinners = false;
            mSetMethodSpinner();
            mSetLocationsSpinner();
            mSetPostsSpinner();
        }
    }

@Override
public void onResume() {
    super.onResume();

    // The cart preview is redrawn from the database each time the screen resumes.
    mSkDbHelper.setupCartPreview(this);

    // A landing screen view is reported only for the two builds that show the search screen.
    if (getResources().getString(R.string.app_build).toString().equals("skyfood") || getResources().getString(R.string.app_build).toString().equals("kudanaklopu")) {
        mTracker.setScreenName(getResources().getString(R.string.screen_landing));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

    @Override
    public void onStart() {

        super.onStart();
        // The tap count restarts each time the screen becomes visible, so the eight taps must fall
        // within one visit.
        mSkCounter = 0;

        // The helper is recreated if it is missing. setupCartPreview is then called on it either
        // way.
        if (mSkDbHelper == null) {
            mSkDbHelper = new SkyFoodDbHelper(this);
        }
        mSkDbHelper.setupCartPreview(this);
    }

    @Override
    public void onPause() {
    super.onPause();
    // The helper's database is closed on every pause; onStart and onResume call setupCartPreview
    // again when the screen returns.
    mSkDbHelper.close();

    if (mProgressDialog != null) {
        mProgressDialog.dismiss();
    }

}


    /**
     * Applies the country and mode touches to the main layout: flag icon, custom typeface,
     * environment sub heading, and hiding country selection for one build. The main layout must
     * already be set, because each findViewById result is used without a null check.
     */
    private void mOverrideDefaultFont() {

        Integer the_flag = null;

        // No flag is set while no country is chosen, so the layout's own image stays.
        if( sSelectedCountry != null && !sSelectedCountry.equals( "" )) {
            the_flag = mGetFlag();
        }

        if( the_flag != null ) {
            ImageView country_flag_hook;
            country_flag_hook = (ImageView)findViewById(R.id.country_choice);
            country_flag_hook.setImageDrawable( ContextCompat.getDrawable(this, the_flag));
        }


        TextView fontHook = (TextView) findViewById(R.id.app_font);
        fontHook.setTypeface( tf );


        fontHook = (TextView) findViewById(R.id.find_restaurants);
        fontHook.setTypeface( tf );

        fontHook = (TextView) findViewById(R.id.app_environment);
        // Size 0 hides the label. Only modes 1 and 0 give it text and size 11; any other mode, for
        // example 2, leaves empty text at size 0.
        fontHook.setTextSize( TypedValue.COMPLEX_UNIT_SP, 0 );
        String text = "";
        int mode = skConf.getMode( this );
        switch( mode ) {
            case 1:
                text = getResources().getString(R.string.app_mode_dev).toString();
                fontHook.setTextSize( TypedValue.COMPLEX_UNIT_SP, 11 );
                break;
            case 0:
                text = getResources().getString(R.string.app_mode_demo).toString();
                fontHook.setTextSize( TypedValue.COMPLEX_UNIT_SP, 11 );
                break;
        }
        fontHook.setText( text );

        if (applicationBuild.equals("kudanaklopu")) {
            LinearLayout country_selection = (LinearLayout) findViewById(R.id.country_selection);
            country_selection.setVisibility(View.GONE);
        }
    }

    private int mGetFlag() {
        // Any country code other than DK or RO, including an unknown one, falls through to the RS
        // flag.
        if( sSelectedCountry.equals( "DK" )) return R.drawable.icon_flag_dk;
        if( sSelectedCountry.equals( "RO" )) return R.drawable.icon_flag_ro;
        return R.drawable.icon_flag_rs;
    }

    /**
     * Reports whether skConf holds a usable configuration. For one build, a missing configuration
     * is filled from the resource locale and build name and reported true without checking again;
     * other builds just return a second check.
     */
    private boolean mCheckConfiguration() {
        if (!skConf.checkConfiguration(this)) {
            if (applicationBuild.equals("kudanaklopu")) {
                skConf.save(this, getResources().getString(R.string.restaurant_locale).toString(), getResources().getString(R.string.app_build).toString());
                return true;
            }
        }

        return  skConf.checkConfiguration(this);
    }



    /**
     * Called from the layout. The country dialog opened here can be dismissed without choosing.
     */
    public void changeConfiguration(View v) {
        mRequestConfiguration( true );
    }

    private void mRequestConfiguration(boolean cancellable) {
        DialogFragment dialog = DisplayCountriesDialog.newInstance(Main.this);
        dialog.show( getSupportFragmentManager(), "DisplayCountriesDialog" );
        // It cannot be cancelled when no configuration exists yet, so the user has to pick a
        // country before the screen can work.
        if( !cancellable ) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
        }
    }

    public void onDialogItemSelected(DialogFragment dialog) {
        Bundle ds_values = dialog.getArguments();
        // The dialog's arguments carry the chosen locale under "locale"; mSetCountry then applies
        // it.
        selectedLocale = ds_values.getString("locale");
        mSetCountry();
    }

    private void mSetCountry() {
        // Positions go back to the prompt entries because the old city and postcode lists belong
        // to the previous country.
        mSelectedLocation = 0;
        mSelectedPost = 0;
        lwt = new LoadViewTask( this, this.getResources().getString(R.string.setting).toString(), this.getResources().getString(R.string.setting_configuration).toString(), 7 );
        lwt.execute();

        // The listener runs once the task completes. With a valid configuration it checks the cart
        // against the new country, redraws visuals and spinners, and checks the API version. It
        // always dismisses the task's static progress dialog.
        lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
            @Override
            public void setMyTaskComplete() {
                mSkDbHelper.setupCartPreview(Main.this);
                if (mCheckConfiguration()) {
                    mSkDbHelper.checkCartCountry(sSelectedCountry, Main.this);
                    mSkDbHelper.setupCartPreview(Main.this);
                    mOverrideDefaultFont();
                    mSetupSearchSpinner();
                    mCheckApiVersion();
                }
                LoadViewTask.sProgressDialog.dismiss();
            }
        });
    }


    /**
     * A null version opens a cancellable dialog with an OK button. A number other than
     * APP_API_VERSION, for example "3" against 2, opens a non-cancellable dialog with an "update
     * later" button. A non-numeric value is ignored.
     */
    private void mCheckApiVersion() {
        String apiVersion = mApiManager.getSkApiVersion();
        if ( apiVersion != null ) {
            try{
                int apiVersionInt = Integer.parseInt(apiVersion);
                if (apiVersionInt != APP_API_VERSION) {
                    mOpenVersionDialog(this.getResources().getString(R.string.version_problem_title).toString(), this.getResources().getString(R.string.version_problem_message).toString(), false, R.string.update_later);
                }
            } catch(NumberFormatException e) {}
        } else {
            mOpenVersionDialog(this.getResources().getString(R.string.version_problem_title).toString(), this.getResources().getString(R.string.version_problem_unknown).toString(), true, R.string.ok);
        }
    }

    private void mOpenVersionDialog(String dialogText, String dialogMessage, boolean cancellable, int neutralButtonLabel) {
        // The button labels go in the order neutral first, then the Play Store button. Either
        // click ends up in onDialogPositiveClick or onDialogNeutralClick.
        DialogFragment dialog =
                DisplayCustomDialog.newInstance(
                        dialogText
                        , new String[]{dialogMessage}
                        , cancellable
                        , "", 0
                        , new int[]{neutralButtonLabel, R.string.go_to_google_play}
                );
        dialog.show( getSupportFragmentManager(), "DisplayCustomDialog" );
        dialog.setCancelable(cancellable);
    }

    public void onDialogPositiveClick(DialogFragment dialog) {
        // The launch intent is redirected to the store's URL handler and given this build's store
        // page, then this activity finishes.
        Intent intent  =  getPackageManager().getLaunchIntentForPackage("com.android.vending");
        intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
        intent.setData(Uri.parse( skConf.getApplicationPlayPage( getResources().getString(R.string.app_build).toString() )));
        startActivity(intent);
        super.finish();
    }

    public void onDialogNeutralClick(DialogFragment dialog) {
        // The neutral button closes the screen, so "update later" and OK both leave the app's
        // landing screen.
        super.finish();
    }


    public void saveConfiguration() {


        // The chosen locale is saved first and ApiManager is then replaced. With a valid result
        // cities are loaded; otherwise the country dialog reopens and cannot be cancelled.
        skConf.save(this, selectedLocale, this.getResources().getString(R.string.app_build).toString());
        mApiManager = new ApiManager(this);
        if (mCheckConfiguration()) {
            getCities();
        } else {
            mRequestConfiguration( false );
        }

    }


    private void mSetupSearchSpinner() {
        mSetMethodSpinner();
        mSetLocationsSpinner();
        mSetPostsSpinner();
        // The saved ids are read after the first build. Selecting method position 1 then triggers
        // the method listener, which rebuilds the city and postcode lists with those ids known so
        // they can be preselected.
        retreiveSavedSelection();
        Spinner dorc = (Spinner)findViewById(R.id.dorc);
        dorc.setSelection( 1, true );
    }

    public void retreiveSavedSelection() {

        Context context  = getBaseContext();
        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.conf_file_key), Context.MODE_PRIVATE);
        savedCityId = preferences.getString("selected_cityId", "");
        savedPostCodeId = preferences.getString("selected_postCodeId", "");

    }

    /**
     * Returns the API method code for the selected search method;
     * the first option maps to "2", any other to its own position.
     */
    private String mGetMethod() {
        return ( mSelectedMethod == 0 ) ? "2" : mSelectedMethod + "";
    }

    /**
     * cursor is the list position to select after the adapter is set; position 0 is the prompt in
     * the city and postcode lists.
     */
    private void mSetSpinner(Spinner spinner, ArrayAdapter adapter, int cursor) {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(cursor);
    }

    private void mSetMethodSpinner() {
        Spinner spinner = (Spinner)findViewById( R.id.dorc );
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.dorc_options, R.layout.sf_simple_spinner_element);
        // The method list is restored to the last chosen position, so a rebuild keeps the user's
        // method.
        mSetSpinner( spinner, adapter, mSelectedMethod );
        spinner.setOnItemSelectedListener( onMethodSpinnerChange( spinner ));
    }


    AdapterView.OnItemSelectedListener onMethodSpinnerChange( final Spinner spinner ) {
        return new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                mSelectedMethod = i;
                // Each method has its own city map, so a real change zeroes the city and clears
                // mPosts before both lists are rebuilt. After a layout rebuild the flag is false,
                // so this one callback keeps the positions and turns the flag back on.
                if( mResetSpinners ) {
                    //--Location intialize
                    mSelectedLocation = 0;
                    mSetLocationsSpinner();
                    //--Posts intialize
                    mPosts = null;
                    mSelectedPost = 0;
                    mSetPostsSpinner();
                } else {
                    mResetSpinners = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    public void getCities() {
        // mCities is cleared before parsing, so a failed response or a parse error leaves it null.
        // mSetLocationsSpinner then treats that as the system being unavailable.
        citiesResponse = mApiManager.getCities("1,2");
        mCities = null;

        if( mApiManager.checkResponse( citiesResponse, this.getBaseContext() )) {
            try {
                mCities = mApiManager.parseLocations(citiesResponse);
            } catch( JSONException e ) {
            }
        }
    }

/**********************LOAD AND SET LOCATIONS SPINNER*******************************/
    private void mSetLocationsSpinner() {
        // One more parse of the stored response is tried in case mCities was cleared but the
        // response itself is usable.
        if( mCities == null ) {
            if( mApiManager.checkResponse( citiesResponse, this.getBaseContext() )) {
                try {
                    mCities = mApiManager.parseLocations(citiesResponse);
                } catch( JSONException e ) {
                }
            }
        }


        // When connected, a non-cancellable alert appears whose OK button closes the screen. When
        // offline nothing is shown and the city spinner is left untouched.
        if( mCities == null ) {
            if( mApiManager.isConnected( this )) {
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( R.string.system_looks_unavailable )
                        .setNeutralButton( R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                killMe();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCancelable( false );
                dialog.show();

            }
        } else {

            // The array has one slot more than there are cities, because index 0 holds the prompt.
            String[] cityNames = null;

            if (mCities.get(mSelectedMethod) == null ) {
                cityNames = new String[1];
            } else {
                cityNames = new String[mCities.get(mSelectedMethod).size()+1];
            }

            int cursor = 1;
            String cursor_item = "";
            cityNames[0] = this.getResources().getString(R.string.location_prompt).toString();

            // Names fill slots 1 to n in map order and only that range is sorted, so the prompt
            // stays first. For example, {"Beta"->"4","Alpha"->"9"} with saved id "9" gives
            // [prompt, Alpha, Beta] and selects index 1.
            HashMap<String,String> locations = mCities.get(mSelectedMethod);
            if( locations != null && !locations.isEmpty()) {
                for( HashMap.Entry<String,String> entry : locations.entrySet()) {
                    cityNames[cursor] = entry.getKey();
                    if( entry.getValue().equals( savedCityId )) {
                       cursor_item = entry.getKey();
                    }
                    cursor++;
                }
                Arrays.sort(cityNames, 1, cityNames.length);//Sorting the cities alphabetically
            }

            Spinner cities = (Spinner)findViewById(R.id.city);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sf_simple_spinner_element, cityNames);
            // mSelectedLocation is applied first. A saved city found by name then overrides it,
            // looked up after sorting so the index matches the sorted list.
            mSetSpinner( cities, adapter, mSelectedLocation );
            cities.setOnItemSelectedListener(onCitySpinnerChange(cities));
            if(!cursor_item.equals( "" )) {
                int index = Arrays.asList( cityNames ).indexOf(cursor_item);
                if( index > -1 ) {
                    cities.setSelection( index );
                }
            }
        }
    }

    /**
     * Lets the alert's click listener finish the activity.
     */
    public void killMe(){
        super.finish();
    }

    AdapterView.OnItemSelectedListener onCitySpinnerChange( final Spinner spinner ){

        return new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                //--Load the post codes for the selected city.
                // A new city resets the postcode position before its postcodes are loaded; the
                // first callback after a rebuild reports the city already chosen and keeps it.
                if (i != mSelectedLocation) {
                    mSelectedPost = 0;
                }
                mSelectedLocation = i;
                // This also runs on the callback that follows each rebuild, so postcodes are
                // fetched again for the city shown.
                mGetPostcodes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

    }

    private void mGetPostcodes() {
        // Position 0 is the prompt, so nothing is fetched and the postcode list keeps whatever it
        // showed.
        if (mSelectedLocation != 0) {
            //RELOAD districts
            String method = mGetMethod();
            Spinner cities = (Spinner) findViewById(R.id.city);
		    // The city id is looked up by the name shown in the spinner within the current
		    // method's map. For example, method position 0 sends method code "2".
		    JSONObject postdata = mApiManager.getPosts( method, mCities.get(mSelectedMethod).get(cities.getSelectedItem().toString()) );
            // Cleared first, so a failed response or parse error leaves no other city's postcodes.
            mPosts = null;
            if( mApiManager.checkResponse( postdata, this.getBaseContext() )) {
		        try {
                    mPosts = mApiManager.parsePosts( postdata, method );
                } catch( JSONException e ) {
                }
            }
            mSetPostsSpinner();
        }
    }

    /**********************LOAD AND SET LOCATIONS SPINNER*******************************/


    /**********************LOAD AND SET POST CODES SPINNER******************************/
    private void mSetPostsSpinner() {

        String[] post_names = null;

        // With no postcodes the list holds only the prompt.
        if( mPosts == null ) {
            post_names = new String[1];
        } else {
            post_names = new String[mPosts.size()+1];
        }

        int cursor = 1;
        String cursor_item = "";
        // The prompt wording depends on the API country (settlement for RS, postcode otherwise)
        // and on the method (position 0 gives the restaurant wording, others the client wording).
        if (skConf.getApiCountry(this).equals("RS")) {
            post_names[0] = this.getResources().getString((mSelectedMethod == 0) ? R.string.settlement_prompt_restaurant : R.string.settlement_prompt_client).toString();
        } else {
            post_names[0] = this.getResources().getString((mSelectedMethod == 0) ? R.string.postcode_prompt_restaurant : R.string.postcode_prompt_client).toString();
        }
        if( mPosts != null && !mPosts.isEmpty()) {
            for( HashMap.Entry<String,String> entry : mPosts.entrySet()) {
                post_names[cursor] = entry.getKey();
                // The entry whose id equals the saved postcode id is remembered by name and
                // selected after sorting, in the same way as the city list.
                if( entry.getValue().equals( savedPostCodeId )) {
                    cursor_item = entry.getKey();
                }
                cursor++;
            }
            Arrays.sort( post_names, 1, post_names.length );//Sorting the post codes alphabetically
        }

        Spinner posts = (Spinner)findViewById(R.id.postcode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sf_simple_spinner_element, post_names);
        mSetSpinner( posts, adapter, mSelectedPost );
        posts.setOnItemSelectedListener( onPostsSpinnerChange( posts ));
        if(!cursor_item.equals( "" )) {
            int index = Arrays.asList( post_names ).indexOf(cursor_item);
            if( index > -1 ) {
                posts.setSelection( index );
            }
        }

    }

    AdapterView.OnItemSelectedListener onPostsSpinnerChange(final Spinner spinner ){

        return new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Only the position is recorded; nothing is fetched when a postcode changes.
                mSelectedPost = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

    }

    /**********************LOAD AND SET POST CODES SPINNER********************************/


    public void findByPost( View view ) {
        // Nothing happens offline. The shown names are trimmed and mapped to ids; prompt entries
        // are not map keys, so they leave the ids empty. A city id is required, while the postcode
        // id may stay empty, for example a city with the postcode prompt still selected.
        if( mApiManager.isConnected( this.getBaseContext() )) {
            mSelectedLocationName = ((Spinner) findViewById(R.id.city)).getSelectedItem().toString()
                    .trim();
            mSelectedPostCode = ((Spinner) findViewById(R.id.postcode)).getSelectedItem()
                    .toString().trim();
            postCodeId = "";
            postCode = "";
            cityId = "";
            if (mCities != null) {
                if ( mCities.get( mSelectedMethod ) != null && mCities.get(mSelectedMethod).containsKey(mSelectedLocationName)) {
                    cityId = mCities.get(mSelectedMethod).get(mSelectedLocationName);
                }

                if (mPosts != null && mPosts.containsKey(mSelectedPostCode)) {
                    postCodeId = mPosts.get(mSelectedPostCode);
                }
            }
            if( cityId.length() < 1 ) {
                Toast.makeText( this, this.getResources().getString( R.string.no_location_selected ).toString(), Toast.LENGTH_LONG ).show();
            } else {
                findRestaurants();
            }
        }
    }




    public  void findRestaurants() {

        mProgressTitle = getResources().getString(R.string.searching).toString();
        mProgressText = getResources().getString(R.string.searching_restaurants).toString();
        // The method position is captured when the search starts and sent later as the fourth
        // SEARCH value.
        searchType = ((Spinner)findViewById(R.id.dorc)).getSelectedItemPosition();
        lwt = new LoadViewTask( this, mProgressTitle, mProgressText, 0 );
        lwt.execute();

        // The listener is attached after execute() and runs mRestaurantAction once the task
        // completes.
        lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
            @Override
            public void setMyTaskComplete() {
                mRestaurantAction();
            }
        });

    }



    private void mRestaurantAction() {
        Intent intent = new Intent(this, DisplayRestaurants.class);

        intent.putExtra( "METHOD", mSelectedMethod );

        // The SEARCH order is postcode, postcode id, city id, then search type as text;
        // DisplayRestaurants reads them in that order.
        String[] searchArray = {postCode, postCodeId, cityId, searchType + ""};
        intent.putExtra( "SEARCH", searchArray );

        String[] header_params = {this.mSelectedLocationName, this.mSelectedPostCode};
        // All ids empty gives the country case with the country name as header. A city without a
        // postcode gives the city case. Anything else sends both flags as 0 with the chosen city
        // and postcode names.
        if (postCode.equals("") && cityId.equals("") && postCodeId.equals("")) {
            intent.putExtra("COUNTRY_CASE", 1);
            intent.putExtra("CITY_CASE", 0);
            header_params[0] = skConf.getCountryName(this);
            intent.putExtra("HEADER_PARAMS", header_params);
        } else if (!cityId.equals("") && postCodeId.equals("")) {
            intent.putExtra("COUNTRY_CASE", 0);
            intent.putExtra("CITY_CASE", 1);
            intent.putExtra("HEADER_PARAMS", header_params);
        } else {
            intent.putExtra("COUNTRY_CASE", 0);
            intent.putExtra("CITY_CASE", 0);
            intent.putExtra("HEADER_PARAMS", header_params);
        }

        // The selection is saved before the next screen starts, so the lists can preselect it when
        // this screen is built again.
        saveSelection();
        startActivity(intent);
        LoadViewTask.sProgressDialog.dismiss();

    }

    public  void saveSelection(){
        Context context  = getBaseContext();
        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.conf_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selected_cityId", cityId);
        editor.putString("selected_postCodeId", postCodeId);
        // commit() writes synchronously, so the ids are stored before the search screen opens.
        editor.commit();

    }



    public void displayHelp(View view) {
        // The help URL is sWebUrl, then the customer_service text, then the device language code,
        // for example "en".
        String url = sWebUrl + getResources().getText( R.string.customer_service ) + Locale.getDefault().getLanguage();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }



    public void displayCart(View view) {
        mProgressTitle = getResources().getString(R.string.loading).toString();
        mProgressText = getResources().getString(R.string.loading_cart).toString();
        lwt = new LoadViewTask( this, mProgressTitle, mProgressText, 0 );
        lwt.execute();

        lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
            @Override
            public void setMyTaskComplete() {
                mCartAction();
            }
        });
    }

    private void mCartAction() {
        // A count above zero opens the cart; an empty cart only shows a toast. The progress dialog
        // is dismissed either way.
        if( mSkDbHelper.checkCart(null, null) > 0) {
            startActivity(new Intent(this.getBaseContext(), DisplayCart.class));
        } else {
            String empty_cart_message = this.getResources().getString(R.string.cart_empty);
            Toast.makeText( this.getBaseContext(), empty_cart_message, Toast.LENGTH_LONG ).show();
        }
        LoadViewTask.sProgressDialog.dismiss();
    }


    private void mPrintErrorMessage(String error_message) {
        Toast toast = Toast.makeText( this.getBaseContext(), error_message, Toast.LENGTH_LONG );
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the splash view (child 0) is showing; after the switch to the main
        // layout it acts normally.
        if( mViewSwitcher.getDisplayedChild() == 0 ) {
            return;
        } else {
            super.onBackPressed();
        }
    }


    public void disablePolicy() {
        // Replaces the calling thread's StrictMode policy with one that permits everything, so
        // nothing done afterwards on the main thread triggers StrictMode penalties. onPostExecute
        // and onConfigurationChanged call it before building the main screen.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    public void secretKeyClicked(View v) {
        mSkCounter++;
        // The eighth tap (counter above 7) shows the toast and runs the mode switcher, then the
        // count starts over.
        if (mSkCounter > 7) {
            Toast.makeText( this, this.getResources().getString( R.string.secret_key ), Toast.LENGTH_SHORT ).show();
            mModeSwitcher();
            mSkCounter = 0;
        }
    }

    private void mModeSwitcher() {
        // From any mode but 2, the alternate modes are locked and mode 2 is applied. From mode 2,
        // a non-cancellable ModeSwitcher dialog lets the user choose.
        if ( skConf.getMode( this ) != 2 ) {
            skConf.lockAltModes( this );
            switchMode( 2, true );
            mMode = 2;
        } else {
            mDisplayModeSwitcher();
        }
    }

    private void mDisplayModeSwitcher() {
        ModeSwitcher modeSwitcher = new ModeSwitcher();
        modeSwitcher.setCancelable( false );
        modeSwitcher.show( getSupportFragmentManager(), "ModeSwitcher" );
    }

    public void switchMode(int mode, boolean done) {
        // With done false only an error toast appears and mMode keeps its value.
        if ( done ) {
            mMode = mode;
            lwt = new LoadViewTask(this, this.getResources().getString(R.string.setting).toString(), this.getResources().getString(R.string.setting_configuration).toString(), 9);
            lwt.execute();

            // With a valid configuration the cart is cleared and the lists and visuals are rebuilt
            // for the new mode. For one build, a locale missing from country_locales falls back to
            // the first entry and mSetCountry runs again.
            lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
                @Override
                public void setMyTaskComplete() {
                    mSkDbHelper.setupCartPreview(Main.this);
                    if (mCheckConfiguration()) {
                        mSkDbHelper.clearCart();
                        mSkDbHelper.setupCartPreview(Main.this);
                        mSetupSearchSpinner();
                        overrideModeVisuals();
                    }
                    LoadViewTask.sProgressDialog.dismiss();
                    if (applicationBuild.equals("skyfood")) {
                        String[] country_locales = getResources().getStringArray(R.array.country_locales);
                        if (!Arrays.asList(country_locales).contains(selectedLocale)) {
                            selectedLocale = country_locales[0];
                            mSetCountry();
                            LoadViewTask.sProgressDialog.dismiss();
                        }
                    }
                }

            });
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.error_mode_switch).toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void overrideModeVisuals() {
        // Mode 0 and mode 1 get a sub heading; any other mode clears it. The toast puts the mode
        // name in place of ##mode##: demo for 0, dev for 1, live for any other value.
        switch (mMode) {
            case 0:
                mSetSubHeading(this.getResources().getString(R.string.app_mode_demo).toString());
                break;
            case 1:
                mSetSubHeading(this.getResources().getString(R.string.app_mode_dev).toString());
                break;
            default:
                mSetSubHeading("");
        }
        Toast.makeText(this, this.getResources().getString(R.string.app_mode_switched).toString().replace("##mode##", (mMode == 0) ? getResources().getString(R.string.app_mode_demo).toString() : ((mMode == 1) ? getResources().getString(R.string.app_mode_dev).toString() : getResources().getString(R.string.app_mode_live).toString())), Toast.LENGTH_SHORT).show();
    }

    public void changeMode() {
        // Mode 0 unlocks demo mode and reloads cities if the configuration is valid; mode 1
        // unlocks developer mode; other modes do nothing.
        switch ( mMode ) {
            case 0:
                skConf.unlockDemoMode( this );
                if (mCheckConfiguration()) {
                    getCities();
                }
                break;
            case 1:
                skConf.unlockDeveloperMode( this );

        }
    }

    private void mSetSubHeading(String heading) {
        TextView fontHook = (TextView) findViewById(R.id.app_environment);
        fontHook.setText(heading);
        // Size 0 hides an empty heading, while a non-empty one is shown at 11sp, matching
        // mOverrideDefaultFont.
        if (heading.length() > 0) {
            fontHook.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            fontHook.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
        }
    }

    public void setStrictModeOn() {

        // Detects every violation except disk writes, flashes the screen and logs each one.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .permitDiskWrites()
                .penaltyFlashScreen()
                .penaltyLog()
                .build());
    }

    public void customApplication() {
        // The loading text has ##rest_name## replaced with the restaurant name from resources.
        lwt = new LoadViewTask( this, this.getResources().getString(R.string.loading).toString(), this.getResources().getString( R.string.loading_menu ).toString().replace( "##rest_name##", this.getResources().getString(R.string.restaurant_name).toString() ), 0 );
        // The task starts only while the activity is not finishing. Its listener opens the menu
        // with CUSTOM, so the menu's result comes back to onActivityResult.
        if( !this.isFinishing() ) {
            lwt.execute();

            lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
                @Override
                public void setMyTaskComplete() {
                    mStartMenu(CUSTOM);
                }
            });
        }
    }

    private void mStartMenu(int source_type) {
        Intent intent = new Intent(this, DisplayMenu.class);
        // Only SOURCE starts the menu without a result; any other value, such as CUSTOM, is used
        // as the request code.
        if (source_type == SOURCE) {//--Run menu independently
            startActivity(intent);
        } else {
            startActivityForResult(intent, source_type);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER from any started activity closes this one.
        if (resultCode == RESULT_FIRST_USER) {
            super.finish();
        }
    }


    /**********************
     * ASYNC STUFF: SPLASH SCREEN
     *****************************************************/

    private class SplashScreen extends AsyncTask<Void, Integer, Void> {
        /**
         * mGoodConf is written by doInBackground and read by onPostExecute, which the task runs
         * after the background work.
         */
        private TextView mSplashHeader;
        private ProgressBar mProgressBar;
        private boolean mGoodConf = false;

        @Override
        public void onPreExecute() {
            //DISPLAY SPLASH SCREEN ON LOAD
            mViewSwitcher = new ViewSwitcher(Main.this);
            mViewSwitcher.addView(ViewSwitcher.inflate(Main.this, R.layout.splash_screen, null));
            mSplashHeader = (TextView) mViewSwitcher.findViewById(R.id.splash_header);
            if (getResources().getBoolean(R.bool.display_splash_text)) {
                mSplashHeader.setVisibility(View.VISIBLE);
                ((TextView) mViewSwitcher.findViewById(R.id.splash_message)).setVisibility(View.VISIBLE);
            }
            String font_path = getResources().getString(R.string.custom_font).toString();
            //Link custom font file to app
            tf = Typeface.createFromAsset(Main.this.getAssets(), font_path);
            mSplashHeader.setTypeface(tf);

            mProgressBar = (ProgressBar) mViewSwitcher.findViewById(R.id.progress_bar);
            setContentView(mViewSwitcher);
        }

        @Override
        public Void doInBackground(Void... params) {


            // Configuration check and city loading run off the main thread. The timed wait on the
            // task's own monitor keeps the splash up for about 3000 ms unless interrupted, which
            // ends it early without an error.
            try {

                synchronized (this)
                {

                    if (mCheckConfiguration()) {
                        getCities();
                        mGoodConf = true;
                    }

                    this.wait(3000);
                }
            } catch (InterruptedException e) { }


            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);
        }

        // The onPostExecute method receives the result of the execution.
        @Override
        public void onPostExecute(Void result) {
            // This runs on the main thread, so runOnUiThread runs its Runnable at once and the
            // main layout is added before showNext() switches to it.
            disablePolicy();
            if (applicationBuild.equals("skyfood") || applicationBuild.equals("kudanaklopu")) {
                Main.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mViewSwitcher.addView(ViewSwitcher.inflate(Main.this, R.layout.main, null));
                    }
                });
                mViewSwitcher.showNext();
                // AFTER showNext()
                try {
                    // Blocks the main thread for one second after the switch and before the
                    // dialogs or spinners are set up.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // Without a valid configuration the country dialog opens and cannot be cancelled.
                // Otherwise the cart age and preview are checked, then visuals, spinners and API
                // version are set up, the same steps mSetCountry takes after a country change.
                if (!mGoodConf) {
                    mRequestConfiguration( false );
                } else {

                    mSkDbHelper.checkCartTimestamp(Main.this);
                    mSkDbHelper.setupCartPreview(Main.this);
                    mOverrideDefaultFont();
                    mSetupSearchSpinner();
                    mCheckApiVersion();
                }

                mApiManager.isConnected(getBaseContext());
            } else {
                // Builds without the search screen go straight to the menu through
                // customApplication.
                customApplication();
            }
        }
    }

}
