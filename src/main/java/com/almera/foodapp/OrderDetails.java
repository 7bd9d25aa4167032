/*
 * Runs the order form that gathers contact details, order method, requested time, payment method
 * and delivery area, then hands the order to the confirmation screen. onCreate finishes at once
 * when the cart is empty; otherwise a loading task runs and, when it completes, mSetupOrderForm
 * restores saved entries, reads the cart and builds the spinners from mPlaceDetails, the
 * restaurant JSON that readPlaceDetails stores. The spinner listeners chain together: choosing
 * collection or delivery refills the request times, shows or hides the address block and builds
 * the grouped postcode list, and choosing a postcode applies minimum-order and delivery-cost
 * rules. collectOrderDetails validates the form and checks the password through ApiManager, after
 * which mSetOrderDetails and mSetOrderAction save the details to shared preferences and start
 * ConfirmOrder for a result. Static fields hold cart and restaurant state read throughout the
 * screen.
 */
package com.almera.foodapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Order details, collect user information
 */

public class OrderDetails extends FragmentActivity implements DisplayCustomDialog.NoticeDialogListener {

    /**
     * Cart rows keyed by int; the entry at key 0 supplies the restName, restAddr and logo values
     * used for the header, the minimum-order message and the extras passed to ConfirmOrder.
     */
    public static SparseArray<HashMap<String, String>> sItemList = new SparseArray<HashMap<String, String>>();
    /* ArrayAdapter */
    private ArrayAdapter<String> mAdapter;
    /* ApiManager instance */
    private ApiManager mApiManager;
    /**
     * Request code passed to startActivityForResult for ConfirmOrder; onActivityResult only reacts
     * to results carrying this code.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Extra keys for the bundle built in mSetOrderAction (restaurant details, cart total, delivery
     * cost, order map) and for the error text and title read back in onActivityResult.
     */
    public static final String REST_DETAILS = "com.almera.skyfood.DETAILS";
    public static final String TOTAL_CART = "com.almera.skyfood.TOTAL";
    public static final String TOTAL_DELIVERY = "com.almera.skyfood.DELIVERY";
    public static final String ORDER_DETAILS = "com.almera.skyfood.ORDER_DETAILS";
    public static final String ERROR = "com.almera.skyfood.ERROR";
    public static final String ERROR_TITLE = "com.almera.skyfood.ERROR_TITLE";
    /* Analytics */
    private Tracker mTracker;
    /**
     * Currency text placed before and after every formatted price shown on this screen.
     */
    public static String sCurrPre = "";
    public static String sCurrPos = "";
    /**
     * Result code that onActivityResult treats as a failed confirmation; its value 0 equals the
     * platform's cancelled result code, so both arrive on the same branch.
     */
    public static final int RESULT_NOT_OK = 0;
    /* Loading dialog elements */
    public String progressTitle;
    public String progressText;
    /**
     * Loading task used twice, first to prepare the form and then to prepare the hand-off; its
     * progress dialog is dismissed through the static LoadViewTask.sProgressDialog.
     */
    public LoadViewTask lwt;
    /* Spinners */
    private Spinner mOrderMethodsSpinner;
    private Spinner mRequestTimesSpinner;
    private Spinner mPostCodesSpinner;
    private Spinner mPaymentMethodsSpinner;
    private CheckBox mPassRemember;
    /**
     * Display strings of the request-times spinner, rebuilt by mSpinnerIterator on every refill;
     * the leading entry may be the non-time asap label.
     */
    private String[] mSpinnerStringArray;
    /* For getting valid postal codes */
    public String[] deliveryLocations;
    /**
     * Delivery cost per postcode key, filled by mGetDeliveryCosts only for entries whose cost
     * parsed as a number.
     */
    public HashMap<String, Double> deliveryCosts;
    /**
     * Server id per postcode key; mSaveDetails stores this id, not the visible postcode, under the
     * "postcode" preference.
     */
    public HashMap<String, String> deliveryPostIds;
    /* For getting minimum order value */
    public HashMap<String, Double> minDeliveryCosts;
    /* Restaurant details */
    public static String sPlaceId;
    /* Delivery cost and password option */
    private String mDeliveryCostString = "";
    /**
     * Delivery charge for the chosen postcode, zeroed for collection or an unpriced postcode and
     * sent to ConfirmOrder as TOTAL_DELIVERY.
     */
    private double mDeliveryCost = 0;
    /**
     * Mirrors the remember-password checkbox and decides in mSaveDetails whether the password is
     * stored or removed.
     */
    private boolean mRememberPass = false;
    /* Mandatory fields */
    private static final int[] sMandatoryDeliveryFields = {R.id.phone_number, R.id.cust_name, R.id.cust_address, R.id.cust_postal_code};
    /**
     * Collection needs only the first two fields. The id and name arrays are parallel, and in the
     * delivery arrays index 3 is the postal code spinner rather than an EditText, which
     * mCheckFormEntries handles by index.
     */
    private static final int[] sMandatoryCollectionFields = {R.id.phone_number, R.id.cust_name};
    private static final int[] sMandatoryDeliveryFieldNames = {R.string.phone_number, R.string.cust_name, R.string.cust_address, R.string.cust_postal_code};
    private static final int[] sMandatoryCollectionFieldNames = {R.string.phone_number, R.string.cust_name};
    /* Place details */
    private JSONObject mPlaceDetails;
    /**
     * Values collected by mCollectFieldsAndCart (postcode, type, phone, name, address, comments,
     * voucherCode, requestedFor, paymentMethod) and passed as a Serializable extra to
     * ConfirmOrder.
     */
    private HashMap<String, String> mOrderDetails = new HashMap<String, String>();
    /* Phone prefix string */
    private String mPhonePrefix = "";
    /* Order types */
    public static final String DELIVERY = "1";
    /**
     * Order type codes stored under "type"; mCollectFieldsAndCart assigns these constants
     * themselves, so its identity comparisons match them.
     */
    public static final String COLLECTION = "2";
    /* Cost calculation */
    public static int sCardSupported;
    public static int sCashSupported;
    public static int sDeliverySupported;
    public static int sCollectionSupported;
    /**
     * Value of deliveryCalcMethod meaning the delivery price is a text description instead of a
     * per-postcode amount; any other value uses the deliveryCosts map.
     */
    public static final int NON_SPECIFIC_DELIVERY_CHARGES = 2;
    public int deliveryCalcMethod = 1;
    public String deliveryCostDesc = null;
    /* ASAP time string */
    public static final String ASAP = "asap";
    /* Unable to deliver */
    public static SparseArray<String> sUnableToDeliver;
    /* Min order */
    public static double sMinOrder;
    public static String sMinOrderString;
    /* Total cart */
    public static double sTotalCart;
    /* SkyFoodDbHelper */
    public SkyFoodDbHelper mSkDbHelper;
    /* Map of all category IDs */
    public static HashMap<Integer, String> sCategoryIds;
    /* User check responses */
    public static final String CONNECTION_FLAG = "13";
    /**
     * Responses of the user-data check; CONNECTION_FLAG also doubles as the dialog version that
     * makes a neutral click finish this activity.
     */
    public static final String USER_CONFIRMED = "3";
    /* ArrayList of request times */
    private ArrayList<String> mStringArrayList = new ArrayList<String>();
    /* Set on connection failure during user check */
    public boolean connectionFlag = false;
    /* Kill opt */
    public boolean kill = false;
    /* Allow opt */
    public boolean allow = false;
    /* Dialog types */
    public static final String DELIVERY_SUPP = "DELIVERY";
    public static final String NEUTRAL = "NEUTRAL";
    public static final String PASSWORD = "PASSWORD";
    public static final String ACT = "Order";

    /**
     * Sets up analytics, the API manager, a fresh category-id map and the database helper, then
     * either finishes on an empty cart or starts the loading task whose completion builds the
     * form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);
        /* Check environment */
        mCheckEnv();
        /* Google Analytics */
        AnalyticsTracker application = (AnalyticsTracker) getApplication();
        mTracker = application.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        /* Preparing API Manager ... */
        mApiManager = new ApiManager(this);
        sCategoryIds = new HashMap<Integer, String>();
        /* SkyFoodDbHelper index */
        mSkDbHelper = new SkyFoodDbHelper(this);
        /* Remember password */
        mPassRemember = (CheckBox) findViewById(R.id.remember_password);
        /* Check active cart */
        if (mSkDbHelper.checkCart(null, null) < 1) {
            // An empty or absent cart leaves nothing to order, so the screen closes before any
            // loading starts.
            finish();
        }
        else {
            /* Show a loading dialog */
            progressTitle = getResources().getString(R.string.preparing).toString();
            progressText = getResources().getString(R.string.preparing_order).toString();
            // The form is set up only from the completion callback, so the spinners are built
            // after the loading task has finished its work.
            lwt = new LoadViewTask(this, progressTitle, progressText, 6);
            lwt.execute();
            lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
                /* Set up the form when loading completes */
                @Override
                public void setMyTaskComplete() {
                    mSetupOrderForm();
                }
            });
        }
    }

    /* Check "demo" mode */
    private void mCheckEnv() {
        // Appends a mode label to the title: 0 adds the demo label, 1 the development label, and
        // other modes leave the title unchanged.
        SkyFoodConfiguration configFile = new SkyFoodConfiguration();
        int appMode = configFile.getMode(this);
        if (appMode == 0) { // Demo mode
            setTitle(getResources().getString(R.string.title_activity_order_details).toString() + " - " + getResources().getString(R.string.app_mode_demo).toString());
        } else if (appMode == 1) { // Development mode
            setTitle(getResources().getString(R.string.title_activity_order_details).toString() + " - " + getResources().getString(R.string.app_mode_dev).toString());
        }
    }

    /* Get the phone prefix */
    private String mGetPhonePrefix()
    {
        // The prefix is shown in a disabled field and prepended, reduced to digits, by
        // mGetPhoneString(true); it also forms part of every saved-preference key.
        SkyFoodConfiguration configFile = new SkyFoodConfiguration();
        return configFile.getPhonePrefix(this);
    }

    /* On password checkbox click */
    CompoundButton.OnCheckedChangeListener onPassCheckBoxClicked() {
        // Checking the box shows a warning with the website address substituted into the
        // "##website##" placeholder and sets mRememberPass; unchecking only clears the flag.
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String msgString = getResources().getString(R.string.remember_password_warning).toString();
                    msgString = msgString.replace("##website##", mGetWebsite());
                    mShowNeutralDialog(new String[]{msgString}, "");
                    mRememberPass = true;
                } else {
                    mRememberPass = false;
                }
            }
        };
    }

    /* Set up order form */
    private void mSetupOrderForm() {
        // Rebuilds the whole form; it runs after the first load and again on each configuration
        // change, so it must tolerate being called with state already filled.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        /* Set country phone prefix */
        EditText countryPhonePrefix = (EditText) findViewById(R.id.country_phone_prefix);
        // The prefix must be set before mSetFields runs, because the saved phone, password and
        // remember-password keys all include mPhonePrefix.
        mPhonePrefix = mGetPhonePrefix();
        countryPhonePrefix.setText(mPhonePrefix);
        countryPhonePrefix.setEnabled(false);
        /* Set values if saved */
        mSetFields();

        /* Get cart content */
        mSkDbHelper.getCartContent(OrderDetails.this);

        // Continues only when sItemList has entries after the cart is read; otherwise the activity
        // finishes and the spinner and header setup is skipped.
        if (sItemList.size() > 0) {
            mOrderMethodsSpinner = (Spinner) findViewById(R.id.order_methods);
            mSetMethodsSpinner(mOrderMethodsSpinner, "order", sDeliverySupported);
            /* Payment settings */
            mPaymentMethodsSpinner = (Spinner) findViewById(R.id.payment_methods);
            // Payment and request-time spinners start in the collection state (position 0),
            // matching the first entry of the order-method spinner.
            mPopulatePaymentTypeSpinner(0);
            /* Request times settings */
            mRequestTimesSpinner = (Spinner) findViewById(R.id.request_times);
            // The order-method listener is attached after this initial fill; later changes of
            // order method call mPopulateSpinner with the newly chosen position.
            mPopulateSpinner(0);
            /* Populate spinner when option changes ... */
            mOrderMethodsSpinner.setOnItemSelectedListener(onSpinnerChange(mRequestTimesSpinner));
            /* Set postal code spinner */
            mPostCodesSpinner = (Spinner) findViewById(R.id.cust_postal_code);
            /* Help */

            LinearLayout help = (LinearLayout) findViewById(R.id.help_dialog);
            // The help dialog joins several message strings and replaces "##reset_password##" with
            // the restaurant website address and path.
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowNeutralDialog(new String[] {
                        getResources().getString(R.string.password_help_message),
                        "\r\n" + getResources().getString(R.string.password_notice_message),
                        "\r\n" + getResources().getString(R.string.new_user_question),
                        "\r\n" + getResources().getString(R.string.password_sms_prompt_message),
                        "\r\n" + getResources().getString(R.string.forgot_password_link).replaceAll("##reset_password##", "http://" + getResources().getString(R.string.restaurant_website) + getResources().getString(R.string.restaurant_website_path))
                    }, getResources().getString(R.string.about_password));
                }
            });

            /* Listen to spinner change */
            mPostCodesSpinner.setOnItemSelectedListener(onDeliveryAreaChange());
            /* Remember password checkbox clicked */
            mPassRemember.setOnCheckedChangeListener(onPassCheckBoxClicked());
            /* Set restaurant head text */
            mOverrideDefaultHeadText(sItemList.get(0));
        } else {
            super.finish();
        }
        // Dismisses the loading dialog opened in onCreate whether or not the cart had items.
        LoadViewTask.sProgressDialog.dismiss();
        /*  Set autocomplete */
        try {
            // Street autocomplete needs mPlaceDetails; the streets are fetched for its "city_id"
            // value and their values, not keys, become the suggestions.
            if (mPlaceDetails != null) {
                String cityId = mPlaceDetails.getString("city_id");
                JSONObject streets = mApiManager.getStreets(cityId);
                /* Set autocomplete function */
                String[] arr = new String[streets.length()];
                // A failing key leaves its slot and the rest of the array unfilled, but the
                // adapter is still attached with what was read.
                try {
                    int i = 0;
                    for (Iterator<?> iterator = streets.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        arr[i] = streets.getString(key);
                        i++;
                    }
                } catch (JSONException e) {
                }
                /* Set auto complete */
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.cust_address);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_select, arr);
                // Suggestions appear after one typed character.
                autoCompleteTextView.setThreshold(1);
                autoCompleteTextView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            // A JSON failure only reports an error when mPlaceDetails is null; when present, a
            // missing city or streets value silently skips autocomplete.
            if (mPlaceDetails == null) {
                preOrderError(getResources().getString(R.string.error_problem).toString());
            }
        }
    }

    /* Get website address */
    private String mGetWebsite() {
        SkyFoodConfiguration configFile = new SkyFoodConfiguration();
        return "http://" + configFile.getWebsite(this, getResources().getString(R.string.app_build).toString());
    }

    /* Back to cart */
    public void backToCart(View view) {
        super.finish();
    }

    /* Override default on orientation change */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Re-inflates the layout and reruns the full setup, including the street fetch;
        // deliveryLocations survives, so the postcode list is reused rather than rebuilt.
        super.onConfigurationChanged(conf);
        /* Re-set content view */
        setContentView(R.layout.order_details);
        mSetupOrderForm();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Dialogs carry a type and version in their arguments. A PASSWORD dialog with version 0
        // (blank password) starts the new-user check, version 1 (wrong password) does nothing, and
        // any positive click on the delivery dialog finishes the screen.
        String type = dialog.getArguments().getString("type");
        int version = dialog.getArguments().getInt("version");
        if (type.equals(PASSWORD)) {
            if (version == 0) {
                mVerifyNewUser();
            }
        } else if (type.equals(DELIVERY_SUPP)) {
            super.finish();
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        // Only dialogs created with version CONNECTION_FLAG finish the activity on a neutral
        // click; preOrderError and the collection-less delivery dialog use it.
        int version = dialog.getArguments().getInt("version");
        if (version == Integer.parseInt(CONNECTION_FLAG)) {
            super.finish();
        }
    }

    /* Show a neutral message in a dialog */
    private void mShowNeutralDialog(String[] msg, String title) {
        // A blank title falls back to the app name. Version 0 means the neutral click just closes
        // the dialog.
        if (title.trim().equals("")) {
            title = getResources().getString(R.string.app_name);
        }
        DialogFragment newFragment = DisplayCustomDialog.newInstance(title, msg, true, NEUTRAL, 0, new int[] {R.string.ok});
        newFragment.show(getSupportFragmentManager(), "DisplayCustomDialog");
    }

    private void mShowPasswordDialog(boolean wrongP, String[] msg) {
        // A null message selects the default explanation, and wrongP sets version 1, so the
        // positive button triggers the new-user check only for the blank-password prompt.
        if (msg == null) {
            msg = new String[] {
                getResources().getString(R.string.password_alert_message).toString(),
                "\r\n" + getResources().getString(R.string.new_user_question).toString(),
                getResources().getString(R.string.password_sms_prompt_message).toString(),
                "\r\n" + getResources().getString(R.string.continue_question).toString()
            };
        }
        /* Set dialog */
        DialogFragment newFragment = DisplayCustomDialog.newInstance(getResources().getString(R.string.password_alert_title).toString(), msg, false, PASSWORD, wrongP ? 1 : 0, new int[] {R.string.no, R.string.yes});
        newFragment.show(getSupportFragmentManager(), "DisplayCustomDialog");
    }

    /**
     * Lists each reason delivery is unavailable and, when collection times exist, asks whether to
     * continue with collection; without collection times it offers one button and uses version
     * CONNECTION_FLAG so the screen closes.
     */
    private void mShowDeliveryDialog() {
        /* Show info dialog */
        int[] buttons = {R.string.order_alert_negative, R.string.order_alert_positive};
        // Starts as an empty object so a missing "requested_for_times" or "collection" entry falls
        // into the no-collection branch instead of failing.
        JSONObject collectionTimes = new JSONObject();
        int version;
        String[] msg;
        /* Check for regular hours */
        try {
            collectionTimes = mPlaceDetails.getJSONObject("requested_for_times").getJSONObject("collection");
        } catch (JSONException e) {}
        if (collectionTimes == null || collectionTimes.length() < 1) {
            version = Integer.parseInt(CONNECTION_FLAG); // To close activity in dialogue
            /* Set buttons */
            buttons = new int[] {R.string.order_alert_positive};
            // Example: two unable-to-deliver entries give a three-slot message (header and two
            // reasons) here, and four slots in the other branch, the last holding the question.
            msg = new String[sUnableToDeliver.size() + 1];
        } else {
            version = 0;
            msg = new String[sUnableToDeliver.size() + 2];
        }
        /* Set message */
        msg[0] = getResources().getString(R.string.order_alert_message).toString();
        // Reasons are read by keys 0 to size-1 of sUnableToDeliver.
        for (int i = 0; i < sUnableToDeliver.size(); i++) {
            msg[i + 1] = sUnableToDeliver.get(i);
        }
        /* Question only when collection is possible */
        if (msg.length > sUnableToDeliver.size() + 1) {
            // Only the longer array from the collection-available branch has room for the closing
            // question.
            msg[sUnableToDeliver.size() + 1] = getResources().getString(R.string.order_alert_question).toString();
        }
        /* Set dialog */
        DialogFragment newFragment = DisplayCustomDialog.newInstance(getResources().getString(R.string.order_alert_title).toString(), msg, false, DELIVERY_SUPP, version, buttons);
        newFragment.show(getSupportFragmentManager(), "DisplayCustomDialog");
    }

    /* Min order dialog */
    private void mMinOrderDialog(String location, double orderVal) {
        // Fills "##rest_name##" and "##min_order##"; a non-positive orderVal, such as the -1
        // passed from mPopulateSpinner, falls back to the global sMinOrder.
        String message = getResources().getString(R.string.min_delivery).toString();
        message = message.replace("##rest_name##", sItemList.get(0).get("restName"));
        if (orderVal <= 0) {
            orderVal = sMinOrder;
        }
        message = message.replace("##min_order##", sCurrPre + SkyFoodTextFormatter.sFormatPrice(orderVal, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + sCurrPos);
        // A per-postcode minimum adds a sentence naming the delivery location; the global minimum
        // passes null and omits it.
        if (location != null) {
            message += " " + getResources().getString(R.string.delivery_for_location).toString().replace("##delivery_location##", location);
        }
        mShowNeutralDialog(new String[] {message}, getResources().getString(R.string.min_delivery_title).toString());
    }

    /* Get phone string */
    private String mGetPhoneString(boolean cleaned) {
        // Strips every non-digit from the entered phone. Example: "(040) 123-456" becomes
        // "040123456"; with cleaned true and prefix "+12" the result is "12040123456".
        String pattern = "[^0-9]";
        // Phone
        EditText clientPhone = (EditText) findViewById(R.id.phone_number);
        String phoneString = clientPhone.getText().toString().trim();
        phoneString = phoneString.replaceAll(pattern, "");
        if (cleaned) {
            String phonePrefix = mPhonePrefix.trim();
            phonePrefix = phonePrefix.replaceAll(pattern, "");
            phoneString = phonePrefix + phoneString;
        }
        return phoneString;
    }

    /* Verify if a user is already registered */
    private void mVerifyNewUser() {
        // Queries user status with the full prefixed number. Response slot 1 selects the dialog
        // and slot 2 carries a message whose "##resetPasswordLink##" placeholder is filled with
        // the website link.
        String phone = mGetPhoneString(true);
        String[] response = mApiManager.checkUserStatus(phone, true, getBaseContext());
        String[] message = new String[2];
        try {
            // A null slot 2 throws here, and the catch rewrites slots 0 and 1 so the "unknown"
            // branch shows the unavailable-system message.
            message[0] = "" + response[2].replaceAll("##resetPasswordLink##", "http://" + getResources().getString(R.string.restaurant_website) + getResources().getString(R.string.restaurant_website_path));
            message[1] = "";
        } catch (NullPointerException e) {
            response[0] = getResources().getString(R.string.system_looks_unavailable);
            response[1] = "unknown";
        }
        // "user" and "error" show the server message (with the password title only for "user"),
        // "message" confirms a password was sent, and any other value shows a generic error.
        if (response[1].equals("user")) {
            mShowNeutralDialog(message, getResources().getString(R.string.password_alert_title));
        } else if (response[1].equals("error")) {
            mShowNeutralDialog(message, "");
        } else if (response[1].equals("message")) {
            mShowNeutralDialog(new String[] {getResources().getString(R.string.password_sent)}, "");
        } else if (response[1].equals("unknown")) {
            mShowNeutralDialog(new String[] {response[0]}, "");
        } else {
            mShowNeutralDialog(new String[] {getResources().getString(R.string.error_unknown)}, "");
        }
    }

    /* Set spinner */
    private void mSetMethodsSpinner(Spinner spinner, String spinnerType, int suppServices) {
        // For the "order" type, one means both options are offered and anything else offers only
        // option 0; other types always get a single entry.
        String[] arraySpinner = new String[1];
        if (spinnerType.equals("order")) {
            if (suppServices == 1) {
                arraySpinner = new String[] {getResources().getString(mGetSpinnerResource(spinnerType, 0)), getResources().getString(mGetSpinnerResource(spinnerType, 1))};
            } else {
                arraySpinner[0] = getResources().getString(mGetSpinnerResource(spinnerType, 0));
            }
        } else {
            if (suppServices == 1) {
                arraySpinner[0] = getResources().getString(mGetSpinnerResource(spinnerType, 0));
            } else {
                arraySpinner[0] = getResources().getString(mGetSpinnerResource(spinnerType, 0));
            }
        }
        /* Set adapter */
        mAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sf_order_spinner_element, arraySpinner);
        // mAdapter is shared by all spinner setups and replaced each time, so it holds whichever
        // spinner was filled last.
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        /* Set spinner */
        spinner.setAdapter(mAdapter);
        spinner.setSelection(0);
    }

    /**
     * Maps a spinner type and position to a string resource; unmatched combinations return -404.
     */
    private int mGetSpinnerResource(String spinnerType, int position) {
        int stringFile = -404;
        if (spinnerType.equals("order")) {
            if (position == 0) {
                stringFile = R.string.dorc_option1;
            } else if (position == 1) {
                stringFile = R.string.dorc_option2;
            }
        } else if (spinnerType.equals("payment")) {
            if (position == 0) {
                stringFile = R.string.payment_method1;
            } else if (position == 1) {
                stringFile = R.string.payment_method2;
            }
        }
        return stringFile;
    }

    /* Read the API details */
    public void readPlaceDetails() throws JSONException {
        // Requests place details for the cart's category ids and, after a usable response,
        // replaces mPlaceDetails with its "all" object, so every later lookup reads inside that
        // object.
        String catIDs = mGetCategoryIds();
        mPlaceDetails = mApiManager.preOrder(catIDs);
        if (mApiManager.checkResponse(mPlaceDetails, getBaseContext())) {
            // An empty but valid response keeps the outer object unchanged; a response with
            // "error" shows that text in a closing dialog and also stays unchanged.
            if (mPlaceDetails.length() > 0) {
                try {
                    if (mPlaceDetails.has("error")) {
                        preOrderError(mPlaceDetails.getString("error"));
                    } else {
                        mPlaceDetails = mPlaceDetails.getJSONObject("all");
                    }
                } catch (JSONException e) {
                }
            }
        } else {
            // A failed response check shows the connection error in the dialog that finishes the
            // activity.
            preOrderError(getResources().getString(R.string.error_connection).toString());
        }
    }

    /* Category IDs as a comma separated list */
    private String mGetCategoryIds() {
        // Joins the ids at keys 0 to size-1 with commas. Example: {0:"4", 1:"7"} gives "4,7"; an
        // empty map gives an empty string.
        String catIDs = "";
        for (int i = 0; i < sCategoryIds.size(); i++) {
            catIDs += sCategoryIds.get(i);
            if (i < sCategoryIds.size() - 1) {
                catIDs += ",";
            }
        }
        return catIDs;
    }

    /* Place details error */
    private void preOrderError(String errorString) {
        // Sets kill and shows a non-cancelable dialog with version CONNECTION_FLAG, so its neutral
        // click finishes the activity.
        String title = getResources().getString(R.string.app_name).toString();
        /* Kill activity on OK */
        kill = true;
        /* Set dialog */
        DialogFragment newFragment = DisplayCustomDialog.newInstance(title, new String[] {errorString}, true, NEUTRAL, Integer.parseInt(CONNECTION_FLAG), new int[] {R.string.order_alert_positive});
        // Without this the dialog could be dismissed without the neutral click that closes the
        // screen.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "DisplayCustomDialog");
    }

    /* On spinner change listener */
    AdapterView.OnItemSelectedListener onSpinnerChange(final Spinner reqTimes) {
        // Position 0 is collection and 1 is delivery, matching mSetMethodsSpinner's order of
        // entries.
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                /* If unable to deliver at this restaurant */
                if (position != 0 && sUnableToDeliver.size() > 0) {
                    // When any unable-to-deliver reason exists, delivery is refused: the dialog is
                    // shown and the form forced back to collection, with address hidden, final
                    // price hidden and the pickup text shown.
                    mShowDeliveryDialog();
                    /* Select collection */
                    mOrderMethodsSpinner.setSelection(0);
                    /* Hide address */
                    mSetAddressVisibility(0);
                    /* Change price */
                    mSetFinalPrice(sTotalCart, 0);
                    /* Change delivery price */
                    mSetDeliveryCost(0);
                    return;
                } else {
                    // The chosen order type drives address visibility and refills the request
                    // times for that type.
                    mSetAddressVisibility(position);
                    mPopulateSpinner(position);
                }
                // Collection has no delivery charge, so the total row is hidden and the stored
                // cost zeroed.
                if (position == 0) {
                    mSetFinalPrice(sTotalCart, 0);
                    mDeliveryCost = 0;
                }
                // Builds or reuses the postcode list; it returns at once for collection.
                mSetLocations(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        };
    }

    /* On delivery area change listener */
    AdapterView.OnItemSelectedListener onDeliveryAreaChange() {
        // Recomputes delivery cost and total each time a postcode entry is chosen, including the
        // prompt and location headers, which match no map key.
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                double totalOrder = 0.00;
                // Reset first so an entry without a price leaves no stale charge for ConfirmOrder.
                mDeliveryCost = 0;
                String selectedPost = mPostCodesSpinner.getSelectedItem().toString();
                /* Minimum order */
                if (minDeliveryCosts != null && minDeliveryCosts.containsKey(selectedPost)) {
                    // Example: a minimum of 25 with a cart of 20 shows the minimum-order dialog
                    // for this postcode and forces the form back to collection.
                    double minimumOrder = minDeliveryCosts.get(selectedPost);
                    if (minimumOrder > sTotalCart) {
                        mMinOrderDialog(selectedPost, minimumOrder);
                        mOrderMethodsSpinner.setSelection(0);
                        mSetAddressVisibility(0);
                        mSetFinalPrice(sTotalCart, 0);
                        mSetDeliveryCost(0);
                        return;
                    }
                }
                /* Price calcule */
                if (deliveryCalcMethod == NON_SPECIFIC_DELIVERY_CHARGES) {
                    // With description pricing the total stays 0, so the final price row is hidden
                    // and only the description or the maybe-delivery text is shown.
                    if (deliveryCostDesc != null) {
                        mDeliveryCostString = deliveryCostDesc;
                    } else {
                        mDeliveryCostString = getResources().getString(R.string.maybe_delivery).toString();
                    }
                } else {
                    // Example: cart 20 and a postcode cost of 3.5 give a cost text of 3.5 with the
                    // currency, a total of 23.5 and mDeliveryCost 3.5.
                    if (deliveryCosts != null && deliveryCosts.containsKey(selectedPost)) {
                        mDeliveryCostString = sCurrPre + SkyFoodTextFormatter.sFormatPrice(deliveryCosts.get(selectedPost), SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + sCurrPos;
                        totalOrder = sTotalCart + deliveryCosts.get(selectedPost);
                        mDeliveryCost = deliveryCosts.get(selectedPost);
                    } else {
                        mDeliveryCostString = getResources().getString(R.string.maybe_delivery).toString();
                    }
                }
                // A zero total means no numeric charge applied, so the combined price row is
                // hidden instead of showing the bare cart total.
                if (totalOrder > 0) {
                    mSetFinalPrice(totalOrder, 1);
                } else {
                    mSetFinalPrice(sTotalCart, 0);
                }
                // Shows mDeliveryCostString in the delivery cost text and keeps the address block
                // visible.
                mSetDeliveryCost(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        };
    }

    /* Set final price */
    private void mSetFinalPrice(double totalOrder, int setIt) {
        // With setIt 1 the formatted total is written and the row shown; any other value hides the
        // row.
        LinearLayout finalPrice = (LinearLayout) findViewById(R.id.total_with_delivery);
        if (setIt == 1) {
            TextView finalPriceOrder = (TextView) findViewById(R.id.order_final_cost);
            finalPriceOrder.setText(sCurrPre + SkyFoodTextFormatter.sFormatPrice(totalOrder, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + sCurrPos);
            finalPrice.setVisibility(View.VISIBLE);
        } else {
            finalPrice.setVisibility(View.GONE);
        }
    }

    /* Set locations */
    private void mSetLocations(int position) {
        // Postcodes matter only for delivery, so collection returns without touching the lists.
        if (position == 0) {
            return;
        }
        try {
            if (mPlaceDetails != null) {
                /* Check the calculation method */
                if (mPlaceDetails.has("delivery_price_calculation_method")) {
                    // A method of "2" switches to description pricing and reads the optional
                    // description; other values leave deliveryCalcMethod unchanged.
                    String calcMethod = mPlaceDetails.getString("delivery_price_calculation_method").trim();
                    if (calcMethod.equals("2")) {
                        deliveryCalcMethod = NON_SPECIFIC_DELIVERY_CHARGES;
                        /* Delivery cost description - anything else than a POST code */
                        if (mPlaceDetails.has("delivery_cost_description")) {
                            deliveryCostDesc = mPlaceDetails.getString("delivery_cost_description").trim();
                        }
                    }
                }
                /* Get POST code */
                JSONObject deliveryPosts = mPlaceDetails.getJSONObject("delivery_postcodes");
                // No delivery postcodes at all is treated as an error and the activity is
                // finished.
                if (deliveryPosts.length() < 1) {
                    preOrderError(getResources().getString(R.string.error_problem).toString());
                    super.finish();
                }
                /* Check global array not null */
                if (deliveryLocations == null || deliveryLocations.length < 1) {
                    // Builds the grouped list and cost maps only the first time; later calls pass
                    // null to mSetDeliveryLocations, which is safe because that method reads the
                    // map only while deliveryLocations is empty.
                    mGetDeliveryLocations(deliveryPosts);
                    try {
                        // Cost details are read from a separate object keyed like
                        // "delivery_postcodes"; its absence ends the screen with an error.
                        JSONObject deliveryPostDetails = mPlaceDetails.getJSONObject("delivery_postcodes_details");
                        mGetDeliveryCosts(deliveryPostDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        preOrderError(getResources().getString(R.string.error_problem).toString());
                        super.finish();
                    }
                } else {
                    mSetDeliveryLocations(null, 0);
                }
            }
        } catch (JSONException e) {
            // As elsewhere, a JSON failure with place details present passes silently.
            if (mPlaceDetails == null) {
                preOrderError(getResources().getString(R.string.error_problem).toString());
            }
        }
    }

    /* Get delivery costs */
    private void mGetDeliveryCosts(JSONObject deliveryCostDetails) {
        // Each call replaces all three maps, so entries from an earlier call do not survive.
        try {
            deliveryCosts = new HashMap<String, Double>();
            minDeliveryCosts = new HashMap<String, Double>();
            deliveryPostIds = new HashMap<String, String>();
            for (Iterator<?> iterator = deliveryCostDetails.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                JSONObject deliveryPost = deliveryCostDetails.getJSONObject(key);
                // Every entry must have "id"; a missing one throws and stops filling the maps for
                // the remaining keys.
                deliveryPostIds.put(key, deliveryPost.getString("id").toString());
                // Cost and minimum are read only for entries that have "delivery_cost"; a value
                // that fails to parse is skipped, and a missing minimum yields an empty string
                // from optString, which also fails to parse and is skipped.
                if (deliveryPost.has("delivery_cost")) {
                    try {
                        double deliveryCost = Double.parseDouble(deliveryPost.getString("delivery_cost"));
                        deliveryCosts.put(key, deliveryCost);
                    } catch (NumberFormatException e) {}
                    try {
                        double minimumOrder = Double.parseDouble(deliveryPost.optString("minimum_order_value"));
                        minDeliveryCosts.put(key, minimumOrder);
                    } catch (NumberFormatException e) {}
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Get delivery locations */
    private void mGetDeliveryLocations(final JSONObject deliveryPosts) {
        // Groups postcodes by location name, counting one slot per postcode plus one per distinct
        // location for the headers.
        try {
            HashMap<String, List<String>> sortedLocations = new HashMap<String, List<String>>();
            int count = 0;
            for (Iterator<?> iterator = deliveryPosts.keys(); iterator.hasNext();) {
                // Example: {"101":"North","102":"North","201":"South"} counts 1, 2 (new North), 3,
                // 4, 5 (new South), so count is 5 and the list has 6 slots with the prompt.
                count++;
                String postCode = (String) iterator.next();
                String location = deliveryPosts.getString(postCode);
                List<String> postCodesList = new ArrayList<String>();
                // Locations repeat across postcodes, so an existing list is extended instead of
                // replaced.
                if (sortedLocations.containsKey(location)) {
                    postCodesList = sortedLocations.get(location);
                } else {
                    count++;
                }
                postCodesList.add(postCode);
                sortedLocations.put(location, postCodesList);
            }
            mSetDeliveryLocations(sortedLocations, count);
        } catch (JSONException e) {
            preOrderError(getResources().getString(R.string.error_problem).toString());
        }
    }

    /* Set delivery locations */
    private void mSetDeliveryLocations(HashMap<String, List<String>> sortedLocations, int count) {
        // Fills the flattened list only while it is empty; a filled list from an earlier call is
        // reused, which is why sortedLocations may be null in that case.
        if (deliveryLocations == null || deliveryLocations.length < 1) {
            deliveryLocations = new String[count + 1];
            Iterator<?> iterator = sortedLocations.entrySet().iterator();
            // Index 0 holds the prompt that mCheckFormEntries treats as no postcode chosen.
            deliveryLocations[0] = getResources().getString(R.string.postcode_prompt_client);
            int j = 1;
            while (iterator.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, List<String>> locationPair = (Map.Entry<String, List<String>>) iterator.next();
                String key = locationPair.getKey();
                List<String> postCodesList = sortedLocations.get(key);
                // Postcodes are sorted within each location, while the order of locations follows
                // HashMap iteration.
                Collections.sort(postCodesList);
                // Headers carry a "###" prefix, so they differ from plain postcodes; for the
                // example above the list reads prompt, "###North", "101", "102", "###South", "201"
                // or the two groups swapped.
                deliveryLocations[j] = "###" + key;
                j++;
                for (int i = 0; i < postCodesList.size(); i++) {
                    deliveryLocations[j] = postCodesList.get(i);
                    j++;
                }
            }
        }
        /* Set locations adapter */
        LocationsAdapter locationsAdapter = new LocationsAdapter(this, R.layout.sf_order_spinner_element, deliveryLocations);
        // A new adapter is set on every call, even when the list is reused.
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPostCodesSpinner.setAdapter(locationsAdapter);
        // Restores the previously saved postcode once the adapter holds the list.
        mSetSavedDeliveryLocation();
    }

    /* Populate spinner */
    private void mPopulateSpinner(int position) {
        // Refills the request-times spinner for position 0 (collection) or 1 (delivery), falling
        // back to the other type when the chosen one has no times.
        JSONObject requestedForTimes;
        JSONObject requestedForCollectionTimes;
        JSONObject requestedForDeliveryTimes;
        try {
            // Both "collection" and "delivery" objects must exist; empty ones on both sides mean
            // the times have expired and the screen shows a closing error.
            if (mPlaceDetails != null) {
                requestedForTimes = mPlaceDetails.getJSONObject("requested_for_times");
                requestedForCollectionTimes = requestedForTimes.getJSONObject("collection");
                requestedForDeliveryTimes = requestedForTimes.getJSONObject("delivery");
                if (requestedForCollectionTimes.length() < 1 && requestedForDeliveryTimes.length() < 1) {
                    preOrderError(getResources().getString(R.string.error_expired).toString());
                    return;
                }
                // Cleared so mSpinnerIterator records only the times of this refill.
                mStringArrayList.clear();
                /* Set delivery cost */
                mSetDeliveryCost(position);
                if (position == 0) {
                    /* Collection */
                    mSpinnerIterator(requestedForCollectionTimes);
                } else if (position == 1) {
                    /* Delivery */
                    if (sTotalCart < sMinOrder) {
                        /* Notice min order */
                        mMinOrderDialog(null, -1);
                        /* Remove delivery option */
                        mOrderMethodsSpinner.setSelection(0);
                        // Delivery below the global minimum is refused and collection selected; no
                        // refill happens in this branch, so the spinner array keeps its previous
                        // content.
                        mSetAddressVisibility(0);
                    } else {
                        /* Delivery */
                        mSpinnerIterator(requestedForDeliveryTimes);
                    }
                }
                // An empty time list for the chosen type shows the unavailable notice naming it,
                // switches to the other type and refills from that type's times.
                if (mSpinnerStringArray.length < 1) {
                    /* No times available for the selected option */
                    mShowNeutralDialog(new String[] {
                        getResources().getString(R.string.option_unavailable).toString().replace("##collectionOrDelivery##", position == 0 ? getResources().getString(R.string.dorc_option1).toString() : getResources().getString(R.string.dorc_option2).toString())
                    }, "");
                    // Collection empty switches to delivery (1); delivery empty switches to
                    // collection (0).
                    int collOrDel = 0;
                    if (position == 0) {
                        /* Collection is empty, swap */
                        collOrDel = 1;
                    }
                    /* Toggle order type */
                    mOrderMethodsSpinner.setSelection(collOrDel);
                    /* Re-populate */
                    mSpinnerIterator(collOrDel != 0 ? requestedForDeliveryTimes : requestedForCollectionTimes);
                }

                /* Sort the times, after the "as soon as possible" entry if it leads */
                Arrays.sort(mSpinnerStringArray, mSpinnerStringArray[0].contains(":") ? 0 : 1, mSpinnerStringArray.length);
                // The sort starts at index 1 when the leading entry has no colon, keeping the asap
                // label first. Example: ["asap label", "12:30", "12:00"] becomes ["asap label",
                // "12:00", "12:30"]; if every entry holds a colon all are sorted.
                mAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sf_order_spinner_element, mSpinnerStringArray);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mRequestTimesSpinner.setAdapter(mAdapter);
                // The first entry is preselected, so the asap label is the default when present.
                mRequestTimesSpinner.setSelection(0);
            }
        } catch (JSONException e) {
            if (mPlaceDetails == null) {
                preOrderError(getResources().getString(R.string.error_problem).toString());
            }
        }
    }

    /* Populate payment type spinner */
    private void mPopulatePaymentTypeSpinner(int position) {
        // Fills the payment spinner with the values of "payment_types" in key iteration order; the
        // position argument is not read.
        JSONObject paymentTypes;
        try {
            if (mPlaceDetails != null) {
                paymentTypes = mPlaceDetails.getJSONObject("payment_types");
                mPaymentMethodsSpinner = (Spinner) findViewById(R.id.payment_methods);
                // The array is sized to the key count, so each key gets one slot in order.
                String[] paymentTypesStrings = new String[paymentTypes.length()];
                try {
                    int i = 0;
                    for (Iterator<?> iterator = paymentTypes.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        paymentTypesStrings[i] = paymentTypes.getString(key).toString();
                        i++;
                    }
                    // The spinner is set only after all keys read; a failure part-way prints the
                    // trace and leaves the previous adapter.
                    mAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sf_order_spinner_element, paymentTypesStrings);
                    mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mPaymentMethodsSpinner.setAdapter(mAdapter);
                    mPaymentMethodsSpinner.setSelection(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            if (mPlaceDetails == null) {
                preOrderError(getResources().getString(R.string.error_problem).toString());
            }
        }
    }

    /* Set restaurant delivery cost */
    private void mSetDeliveryCost(int position) {
        // Position 0 shows the pickup text; position 1 shows the cost string, prefixed by the
        // delivery cost label unless it is the maybe-delivery text. Both then sync address
        // visibility.
        TextView deliveryCost = (TextView) findViewById(R.id.delivery_cost);
        if (position == 0) {
            deliveryCost.setText(getResources().getString(R.string.restaurant_pickup).toString());
        } else if (position == 1) {
            // Comparing with the maybe-delivery string avoids prefixing the cost label to text
            // that is not an amount.
            if (!mDeliveryCostString.equals(getResources().getString(R.string.maybe_delivery).toString())) {
                deliveryCost.setText(getResources().getString(R.string.delivery_cost).toString() + " " + mDeliveryCostString);
            } else {
                deliveryCost.setText(mDeliveryCostString);
            }
        }
        mSetAddressVisibility(position);
    }

    /* Set address visibility */
    private void mSetAddressVisibility(int position) {
        LinearLayout addressData = (LinearLayout) findViewById(R.id.address_data);
        // Only 0 and 1 change visibility; any other position leaves the address block as it is.
        if (position == 0) {
            addressData.setVisibility(View.GONE);
        } else if (position == 1) {
            addressData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the array to the key count and, when an asap key exists, places its value at index 0
     * so the later sort can keep it in front.
     */
    private void mSpinnerIterator(JSONObject orderTimes) {
        mSpinnerStringArray = new String[orderTimes.length()];
        Iterator<?> iterator = orderTimes.keys();
        int i = 0;
        // The other values then fill from index 1; without an asap key they start at index 0.
        if (orderTimes.has(ASAP)) {
            try {
                Object value = orderTimes.get(ASAP);
                mSpinnerStringArray[0] = value.toString();
                mStringArrayList.add(value.toString());
                i = 1;
            } catch (JSONException e) {}
        }
        /* Set other values, skipping unreadable ones */
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                Object value = orderTimes.get(key);

                // The asap key is skipped here because it was already placed first.
                if (!key.toString().trim().equals(ASAP)) {
                    mStringArrayList.add(value.toString());
                    mSpinnerStringArray[i] = value.toString();
                    i++;
                }
            } catch (JSONException e) {}
        }
    }

    /* Set restaurant head text */
    private void mOverrideDefaultHeadText(HashMap<String, String> restaurantDetails) {
        // Loads the typeface from the asset file named by the custom_font string and applies it to
        // the restaurant name and title.
        String typeFaceName = getResources().getString(R.string.custom_font).toString();
        Typeface font = Typeface.createFromAsset(getAssets(), typeFaceName);
        /* Restaurant name */
        TextView restName = (TextView) findViewById(R.id.rest_name);
        restName.setText(restaurantDetails.get("restName"));
        restName.setTypeface(font);
        /* Activity title */
        TextView activityTitle = (TextView) findViewById(R.id.title_activity_order_details);
        activityTitle.setTypeface(font);
        /* Restaurant address */
        TextView restAddr = (TextView) findViewById(R.id.rest_address);
        restAddr.setText(restaurantDetails.get("restAddr"));
        // When delivery is not supported a small collection-only note is added under the address.
        if (sDeliverySupported == 0) {
            TextView restAddInfo = (TextView) findViewById(R.id.rest_additional_info);
            restAddInfo.setText(getResources().getString(R.string.collection_only).toString());
            restAddInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        /* Restaurant logo */
        String restLogo;
        // For builds other than the two named ones the bundled logo is used; those two builds use
        // the logo value from the cart entry.
        if (!getResources().getString(R.string.app_build).toString().equals("skyfood") && !getResources().getString(R.string.app_build).toString().equals("kudanaklopu")) {
            restLogo = "custom_logo";
        } else {
            restLogo = restaurantDetails.get("logo");
        }
        // The restaurant logo is set first, then the configuration sets the app's own logo.
        setRestaurantLogo(restLogo);
        SkyFoodConfiguration appConf = new SkyFoodConfiguration();
        appConf.setSkyFoodLogo(this);
        /* Preselect delivery on other builds */
        if (!(getResources().getString(R.string.app_build).equals("skyfood")) && sDeliverySupported == 1) {
            // Selecting delivery with notification fires the order-method listener, which then
            // fills delivery times, shows the address and builds postcodes.
            mOrderMethodsSpinner.setSelection(1, true);
        }
    }

    /* Open dialog with about info */
    public void openAboutDialog() {
        // Shows the about dialog fragment.
        DialogFragment newFragment = DisplayAboutDialog.newInstance();
        newFragment.show(getSupportFragmentManager(), "DisplayAboutDialog");
    }

    private void setRestaurantLogo(String restLogo) {
        // "custom_logo" uses the bundled drawable; an empty or "null" value leaves the image as
        // laid out; anything else is downloaded as a bitmap.
        if (restLogo.equals("custom_logo")) {
            ((ImageView) findViewById(R.id.rest_logo)).setImageDrawable(getResources().getDrawable(R.drawable.logo_white_conf, getTheme()));
        } else {
            /* Downloading restaurant logo */
            if (restLogo.equals("") || restLogo.equals("null")) {
                /* Do nothing */
            } else {
                FileDownload fileDownloader = new FileDownload(restLogo, this);
                Bitmap d = fileDownloader.getImage(null, null);
                // A failed download returns null and leaves the default image.
                if (d != null) {
                    ((ImageView) findViewById(R.id.rest_logo)).setImageBitmap(d);
                }
            }
        }
    }

    /* Collect and move entered order details */
    public void collectOrderDetails(View view) {
        /* Check fields */
        String mandatoryFieldCheck = mCheckFormEntries();
        // mCheckFormEntries returns the label of the first blank mandatory field, or null when all
        // are filled.
        if (mandatoryFieldCheck == null) {
            /* Check for a password */
            EditText passwordEt = (EditText) findViewById(R.id.password);
            String password = passwordEt.getText().toString().trim();
            // A blank password opens the password prompt, whose yes button runs the new-user check
            // instead of placing the order.
            if (password.equals("")) {
                mShowPasswordDialog(false, null);
            } else if (mCheckUser(mGetPhoneString(true), password) || connectionFlag) {
                // mCheckUser runs first and updates connectionFlag, so the order proceeds only
                // when the user was confirmed and no connection failure is flagged; with the flag
                // set nothing further happens here.
                if (!connectionFlag) {
                    /* Collect data */
                    mCollectFieldsAndCart();
                    /* Set order details */
                    mSetOrderDetails();
                }
            } else {
                /* Wrong password */
                String passwordSt = getResources().getString(R.string.error_password_wrong).toString().replaceAll("##resetPasswordLink##", "http://" + getResources().getString(R.string.restaurant_website) + getResources().getString(R.string.restaurant_website_path));
                // The wrong-password dialog uses version 1, so its positive button does not start
                // the new-user check.
                mShowPasswordDialog(true, new String[] {passwordSt});
            }
        } else {
            // The missing field's label replaces "##field##" in the notice.
            String noticeMandatory = getResources().getString(R.string.notice_mandatory_field_blank).toString();
            noticeMandatory = noticeMandatory.replaceAll("##field##", mandatoryFieldCheck);
            mShowNeutralDialog(new String[] {noticeMandatory}, "");
        }
    }

    /* Check entered string */
    private String mCheckFormEntries() {
        // Chooses the mandatory field set from the order-method spinner's text and returns the
        // first missing field's label without asterisks.
        int[] mandatoryFieldIds;
        int[] mandatoryFieldNames;
        String val;
        String paVal = mOrderMethodsSpinner.getSelectedItem().toString().trim();
        // Matching the collection option's text picks the two-field set; any other text picks the
        // delivery set.
        if (paVal.equals(getResources().getString(R.string.dorc_option1).toString())) {
            mandatoryFieldIds = sMandatoryCollectionFields;
            mandatoryFieldNames = sMandatoryCollectionFieldNames;
        } else {
            mandatoryFieldIds = sMandatoryDeliveryFields;
            mandatoryFieldNames = sMandatoryDeliveryFieldNames;
        }
        /* Check mandatory fields, the fourth one is the postal code spinner */
        for (int i = 0; i < mandatoryFieldIds.length; i++) {
            // Indexes 0 to 2 are text fields and are blank when they trim to an empty string.
            if (i < 3) {
                EditText mandatoryField = (EditText) findViewById(mandatoryFieldIds[i]);
                val = mandatoryField.getText().toString().trim();
                if (val.equals("")) {
                    return getResources().getString(mandatoryFieldNames[i]).toString().replaceAll("\\*", "");
                }
            } else {
                // Index 3 is the postcode spinner; leaving the prompt selected counts as missing,
                // while a location header passes this check.
                String postCode = mPostCodesSpinner.getSelectedItem().toString().trim();
                if (postCode.equals(getResources().getString(R.string.postcode_prompt_client).toString())) {
                    return getResources().getString(mandatoryFieldNames[i]).toString().replaceAll("\\*", "");
                }
            }
        }
        // Null signals that every mandatory field is filled.
        return null;
    }

    /*
     ** Check user credentials, flags a connection failure
     */
    private boolean mCheckUser(String phone, String password) {
        // USER_CONFIRMED clears connectionFlag and returns true; CONNECTION_FLAG sets it and
        // returns false; other responses return false and leave the flag as it was.
        String response = mApiManager.checkUserData(phone, password, getBaseContext());
        if (response.equals(USER_CONFIRMED)) {
            connectionFlag = false;
            return true;
        } else if (response.equals(CONNECTION_FLAG)) {
            connectionFlag = true;
            return false;
        }
        return false;
    }

    /* Collect fields and cart */
    private void mCollectFieldsAndCart() {
        String type;
        // The type is derived from the spinner text, the same way as in mCheckFormEntries, so both
        // methods agree on collection versus delivery.
        String paVal = mOrderMethodsSpinner.getSelectedItem().toString().trim();
        if (paVal.equals(getResources().getString(R.string.dorc_option1).toString())) {
            type = COLLECTION;
        } else {
            type = DELIVERY;
        }
        // Postal code
        String postCode = "";
        // Postcode and address stay empty for collection, and mSaveDetails skips empty values when
        // saving.
        if (type == DELIVERY) {
            postCode = mPostCodesSpinner.getSelectedItem().toString().trim();
        }
        // The visible postcode is sent; its id is looked up only when saving preferences.
        mOrderDetails.put("postcode", postCode);
        // Order type
        mOrderDetails.put("type", type);
        // Phone
        mOrderDetails.put("phone", mGetPhoneString(true));
        // Client name
        EditText clientName = (EditText) findViewById(R.id.cust_name);
        mOrderDetails.put("name", clientName.getText().toString().trim());
        // Client address
        String clientAddress = "";
        if (type == DELIVERY) {
            EditText clientAddr = (EditText) findViewById(R.id.cust_address);
            clientAddress = clientAddr.getText().toString().trim();
        }
        mOrderDetails.put("address", clientAddress);
        // Additional info, if any
        EditText addInfo = (EditText) findViewById(R.id.additional_info);
        mOrderDetails.put("comments", addInfo.getText().toString().trim());
        // Voucher code, if any
        EditText voucherCode = (EditText) findViewById(R.id.voucher_code);
        mOrderDetails.put("voucherCode", voucherCode.getText().toString().trim());
        // Requested time
        String reqTime = mGetReqTime();
        // Time entries with a colon are sent as shown; anything else, such as the asap label, is
        // sent as "asap".
        mOrderDetails.put("requestedFor", reqTime);
        // Payment type
        mOrderDetails.put("paymentMethod", mPaymentMethodsSpinner.getSelectedItem().toString().trim());
    }

    /* Get requested time */
    private String mGetReqTime() {
        // Times are recognised only by a colon in the selected text.
        String reqTime = mRequestTimesSpinner.getSelectedItem().toString().trim();
        if (reqTime.contains(":")) {
            return reqTime;
        }
        return ASAP;
    }

    /**
     * Returns false for an empty order type or a "Delivery" type whose postcode is not listed; any
     * other case, including a JSON failure, returns true.
     */
    @Deprecated
    private boolean mCheckPostCode(String postCode, String orderType) {
        if (orderType.equals("")) {
            return false;
        }
        if (orderType.equals("Delivery")) {
            try {
                if (!mPlaceDetails.getJSONObject("delivery_postcodes").has(postCode)) {
                    return false;
                }
            } catch (JSONException e) {
                return true;
            }
        }
        return true;
    }

    /* Sets and saves order details */
    private void mSetOrderDetails() {
        /* Show order details and prepare for sending */
        progressTitle = getResources().getString(R.string.setting_up).toString();
        // A second loading pass whose completion moves on to the confirmation screen.
        progressText = getResources().getString(R.string.setting_up_order).toString();
        lwt = new LoadViewTask(this, progressTitle, progressText, 0);
        lwt.execute();
        // The move happens only from the completion callback, after the loading task finishes.
        lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
            /* Move to confirm order activity */
            @Override
            public void setMyTaskComplete() {
                mSetOrderAction();
            }
        });
    }

    /* Order action - move activity */
    private void mSetOrderAction() {
        /* Save client details */
        mSaveDetails();
        // Saves details first, then passes cart total, delivery cost, the order map and restaurant
        // name, address and logo from cart entry 0 to ConfirmOrder.
        Intent intent = new Intent(this, ConfirmOrder.class);
        Bundle extras = new Bundle();
        extras.putDouble(TOTAL_CART, sTotalCart);
        extras.putDouble(TOTAL_DELIVERY, mDeliveryCost);
        extras.putSerializable(ORDER_DETAILS, mOrderDetails);
        /* Details about restaurant (first element of cart) */
        extras.putStringArray(REST_DETAILS, new String[] {sItemList.get(0).get("restName"), sItemList.get(0).get("restAddr"), sItemList.get(0).get("logo")});
        intent.putExtras(extras);
        // Started for a result so onActivityResult can close this screen when the order empties
        // the cart.
        startActivityForResult(intent, REQUEST_CODE);
        /* Dismiss loading view */
        LoadViewTask.sProgressDialog.dismiss();
    }

    /* Finish when the cart is empty, otherwise show a returned error */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from ConfirmOrder, an empty cart closes this screen too; otherwise a RESULT_NOT_OK
        // return shows the error text and title from the returned extras.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (mSkDbHelper.checkCart(null, null) < 1) {
                super.finish();
            } else if (resultCode == RESULT_NOT_OK) {
                // A dialog shown when the fragment state is already saved can throw
                // IllegalStateException; the catch drops the dialog in that case.
                try {
                    mShowNeutralDialog(new String[] {data.getStringExtra(ERROR)}, data.getStringExtra(ERROR_TITLE));
                } catch (IllegalStateException e) {}
            }
        }
    }

    /* Save client details, password only if checkbox is checked */
    private void mSaveDetails() {
        // Preferences are keyed by the phone prefix and number. Example: prefix "+12" and phone
        // "040123456" give keys "mobile+12", "remember_password+12040123456" and
        // "password+12040123456".
        SharedPreferences sharedPref = getBaseContext().getSharedPreferences(getString(R.string.details_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The unprefixed number is stored so it can be put back into the phone field as typed,
        // minus non-digits.
        editor.putString("mobile" + mPhonePrefix, mGetPhoneString(false));
        editor.putString("name", mOrderDetails.get("name"));
        // Address and postcode are saved only when filled, so a collection order keeps the
        // delivery values from earlier orders.
        if (!mOrderDetails.get("address").equals("")) {
            editor.putString("address", mOrderDetails.get("address"));
        }
        // "postcode" holds the server id from deliveryPostIds and "post" the visible postcode that
        // mSetSavedDeliveryLocation matches against the list.
        if (!mOrderDetails.get("postcode").equals("")) {
            /* Get ID */
            editor.putString("postcode", deliveryPostIds.get(mOrderDetails.get("postcode")));
            /* Order details */
            editor.putString("post", mOrderDetails.get("postcode"));
        }

        // The remember flag is kept per number, so switching numbers restores each one's own
        // choice.
        editor.putBoolean("remember_password" + mPhonePrefix + mGetPhoneString(false), mRememberPass);
        // Unchecked removes any stored password for this number.
        if (mRememberPass) {
            EditText passWd = (EditText) findViewById(R.id.password);
            String passwordString = passWd.getText().toString().trim();
            editor.putString("password" + mPhonePrefix + mGetPhoneString(false), passwordString);
        } else {
            editor.remove("password" + mPhonePrefix + mGetPhoneString(false));
        }

        /* Commit changes */
        editor.commit();
    }

    /* Set field if field previously left */
    private void mSetFields() {
        // Restores saved entries; mPhonePrefix must already be set, since every phone-related key
        // includes it.
        SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(getString(R.string.details_file_key), Context.MODE_PRIVATE);
        /* Phone string */
        if (sharedPreferences.contains("mobile" + mPhonePrefix)) {
            /* Set phone string */
            mSetField(sharedPreferences.getString("mobile" + mPhonePrefix, ""), R.id.phone_number);
        }
        // The password and remember flag are keyed by the restored number, so they are read only
        // when a phone was saved.
        if (sharedPreferences.contains("mobile" + mPhonePrefix)) {
            /* Get phone string */
            String clientPhoneNumber = sharedPreferences.getString("mobile" + mPhonePrefix, "");
            mSetField(clientPhoneNumber, R.id.phone_number);
            /* Check saved password */
            if (sharedPreferences.contains("password" + mPhonePrefix + clientPhoneNumber)) {
                // The stored password fills the field only when one exists for this prefix and
                // number.
                mSetField(sharedPreferences.getString("password" + mPhonePrefix + clientPhoneNumber, ""), R.id.password);
            }
            /* Check remember password option */
            if (sharedPreferences.contains("remember_password" + mPhonePrefix + clientPhoneNumber)) {
                // Sets both the checkbox and mRememberPass, since mSaveDetails reads the field,
                // not the checkbox.
                boolean rememberPassword = sharedPreferences.getBoolean("remember_password" + mPhonePrefix + clientPhoneNumber, false);
                mSetField(rememberPassword, R.id.remember_password);
                mRememberPass = rememberPassword;
            }
        }
        /* Client name */
        if (sharedPreferences.contains("name")) {
            // Name and address are restored whatever the phone number.
            mSetField(sharedPreferences.getString("name", ""), R.id.cust_name);
        }
        /* Possible address */
        if (sharedPreferences.contains("address")) {
            mSetField(sharedPreferences.getString("address", ""), R.id.cust_address);
        }
        /* Listen to phone change */
        mListenToPhoneChange();
    }

    /**
     * Set saved postcode if order type is Delivery
     */
    private void mSetSavedDeliveryLocation() {
        // Selects the first list entry equal to the saved "post" value; no match leaves the
        // current selection.
        SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(getString(R.string.details_file_key), Context.MODE_PRIVATE);
        if (sharedPreferences.contains("post")) {
            String postCodeSaved = sharedPreferences.getString("post", "");
            // The list is null until delivery is first chosen, so nothing is restored before that.
            if (deliveryLocations != null) {
                int selectPosition = -1;
                for (int i = 0; i < deliveryLocations.length; i++) {
                    if (deliveryLocations[i].equals(postCodeSaved)) {
                        selectPosition = i;
                        break;
                    }
                }
                if (selectPosition > -1) {
                    mPostCodesSpinner.setSelection(selectPosition);
                }
            }
        }
    }

    /* Listens to phone change */
    private void mListenToPhoneChange() {
        // Attached after the saved fields are restored, so restoring the phone does not trigger a
        // password lookup.
        EditText phoneEditText = (EditText) findViewById(R.id.phone_number);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* Get saved password for this phone */
                SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(getString(R.string.details_file_key), Context.MODE_PRIVATE);
                String savedPassword = "";
                // Each edit recomputes the digits-only number and looks up that number's stored
                // password.
                String passwordKey = "password" + mPhonePrefix + mGetPhoneString(false);
                if (sharedPreferences.contains(passwordKey)) {
                    savedPassword = sharedPreferences.getString(passwordKey, "");
                }
                // A number with no stored password clears the password field, so a password never
                // stays attached to another number.
                mSetField(savedPassword, R.id.password);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /* Sets the details defaults */
    private void mSetField(String setter, int id) {
        // The id must refer to an EditText.
        EditText element = (EditText) findViewById(id);
        element.setText(setter);
    }

    /* Sets the details defaults */
    private void mSetField(boolean setter, int id) {
        // The id must refer to a CheckBox.
        CheckBox element = (CheckBox) findViewById(id);
        element.setChecked(setter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume closes an emptied cart's screen; otherwise it rereads the cart and sends an
        // analytics screen view.
        if (mSkDbHelper.checkCart(null, null) < 1) {
            finish();
        }
        else {
            mSkDbHelper.getCartContent(OrderDetails.this);
            /* Screen call */
            mTracker.setScreenName(getResources().getString(R.string.screen_details));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Closes the screen at start when the cart has become empty.
        if (mSkDbHelper.checkCart(null, null) < 1) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always just finishes this screen, returning to the cart.
        super.finish();
    }
}
