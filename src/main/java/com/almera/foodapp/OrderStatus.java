/*
 * Confirms a placed order with the server and shows its outcome. onCreate reads the order map from
 * the launching intent and, when online, starts SplashScreen. That task shows a splash view in a
 * ViewSwitcher, calls mConfirmOrder and then monitorOrder off the UI thread, and finally swaps in
 * the result layout filled by mSetMessage. The background work and the UI share message, error,
 * mOrderStatus and mViewSwitcher. Errors surface through a non-cancelable dialog that finishes the
 * activity.
 */
package com.almera.foodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatus extends Activity {
	public static final String ACT = "Status";

	/*
	 * Order type values
	 */
	public static final String DELIVERY = "1";
	/**
	 * DELIVERY and COLLECTION are compared with the server's "order_type" string in monitorOrder
	 * to pick the wording of the time line.
	 */
	public static final String COLLECTION = "2";

	/**
	 * Sent to confirmOrderDetails and getOrder, and read for "placeName" and "orderId" when
	 * recording the purchase.
	 */
	private HashMap<String, String> mOrderData = new HashMap<String, String>();
	/**
	 * Index 0 holds the numeric status code as text and index 1 a server message. It stays null
	 * until a confirm or order response has been parsed.
	 */
	private String[] mOrderStatus;
	private String mCurrencyCode;
	/* Splash screen and for checking order status message */
	private ViewSwitcher mViewSwitcher;
	/**
	 * Picks which layout onConfigurationChanged rebuilds; it is cleared only in onPostExecute.
	 */
	private boolean mStatusNotYetReceived = true;

	private SplashScreen mSplashScreen;

	private ProgressDialog mProgressDialog;
	private ApiManager mApiManager;
	/**
	 * Written on the background thread by monitorOrder and read on the UI thread by mSetMessage.
	 */
	public String message = "";
	/**
	 * Filled by mConfirmOrder and shown by onPostExecute when confirmation failed.
	 */
	public String error;
	public LoadViewTask lwt;

	/* Used for setting different styles for TextViews */
	private TextView mSplashText;
	public Typeface tf;

	/*
	 * Polling interval and limit used while waiting for the order status.
	 */
	public static final long AWAITING_STATUS_SLEEP = 5000;
	public static final long AWAITING_STATUS_TIMER = 5000;

	private Tracker mTracker;
	
	/*
	 * Server return status codes: 0 INTERNAL_ERROR 2 CONFIRMED_BY_USER 3
	 * CANCELED_BY_USER 4 SENT_TO_PRINTER 5 CONFIRMED_BY_PRINTER 6
	 * REJECTED_BY_PRINTER 7 DEVICE_TIMEOUT 8 CANCELED_BY_PRINTER 9
	 * CANCELED_BY_USER_BEFORE_SENT_TO_PRINTER 10 ERROR 11
	 * CANCEL_REQUEST_SENT_TO_PRINTER 12 DEVICE_TIMEOUT_SEND_CANCELED_TO_PRINTER
	 * 13 TIMEOUT
	 */
	public static final int STATUS_INTERNAL_ERROR = 0;

	public static final int STATUS_CONFIRMED_BY_USER = 2;
	public static final int STATUS_CANCELED_BY_USER = 3;
	public static final int STATUS_SENT_TO_PRINTER = 4;
	public static final int STATUS_CONFIRMED_BY_PRINTER = 5;
	public static final int STATUS_REJECTED_BY_PRINTER = 6;
	public static final int STATUS_DEVICE_TIMEOUT = 7;
	public static final int STATUS_CANCELED_BY_PRINTER = 8;
	public static final int STATUS_CANCELED_BY_USER_BEFORE_SENT_TO_PRINTER = 9;
	public static final int STATUS_ERROR = 10;
	public static final int STATUS_CANCEL_REQUEST_SENT_TO_PRINTER = 11;
	public static final int STATUS_DEVICE_TIMEOUT_SEND_CANCELED_TO_PRINTER = 12;
	public static final int STATUS_TIMEOUT = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_status);
		mCheckEnv();

		mApiManager = new ApiManager(this);

		Intent mOrderSetter = this.getIntent();

		mTracker = ((AnalyticsTracker) getApplication()).getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
		mTracker.enableAdvertisingIdCollection(true);

		@SuppressWarnings("unchecked")
		HashMap<String, String> mData = (HashMap<String, String>) mOrderSetter
				.getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
		mOrderData = mData;

		// When offline, the activity closes without showing a screen or message.
		if (mApiManager.isConnected(getBaseContext())) {
			mSplashScreen = new SplashScreen();
			mSplashScreen.execute();
		} else {
			finish();
		}
	}

	private void mCheckEnv() {
		SkyFoodConfiguration mConf = new SkyFoodConfiguration();
		int appMode = mConf.getMode(this);

		// Mode 0 adds the demo label and 1 the development label; any other value keeps the
		// default title.
		switch (appMode) {
		case 0:
			setTitle(getResources().getString(R.string.title_activity_order_status).toString() + " - "
					+ getResources().getString(R.string.app_mode_demo).toString());
			break;
		case 1:
			setTitle(getResources().getString(R.string.title_activity_order_status).toString() + " - "
					+ getResources().getString(R.string.app_mode_dev).toString());
			break;
		}
	}

	public void setupResult() {
		mSetMessage();
	}

	public void castToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void mSetMessage() {
		// Empty, blank or literal "null" text is replaced by the failure message, so the result
		// screen never shows nothing.
		if ((message == null) || (message.trim().equals("")) || (message.trim().equals("null"))) {
			// Set message to dummy one
			message = getResources().getString(R.string.conf_failed).toString() + " "
					+ getResources().getString(R.string.conf_message_sms).toString();
		}

		TextView mText = (TextView) mViewSwitcher.findViewById(R.id.conf_text);
		mText.setText(message);
		// The ids are looked up inside mViewSwitcher, so they must belong to the layout currently
		// added there.
		setTextStyles(new int[] { R.id.app_name, R.id.conf_thank_you, R.id.order_status, R.id.check_order });

		// Remove button
		if (mRemoveStatusButton()) {
			Button mStatusButton = (Button) findViewById(R.id.check_order);
			mStatusButton.setVisibility(View.GONE);
			mStatusButton.setClickable(false);
		}
	}

	private boolean mRemoveStatusButton() {
		// No status was received, so there is nothing to check.
		if (mOrderStatus == null) {
			return true;
		}
		int mOrderStatusCode = Integer.parseInt(mOrderStatus[0]);
		// Final states hide the check button: 5, 6, 7, 10 and 13. For example, status 4 (sent to
		// printer) keeps it, so the user can ask again.
		return ((mOrderStatusCode == STATUS_CONFIRMED_BY_PRINTER)
				|| (mOrderStatusCode == STATUS_REJECTED_BY_PRINTER) || (mOrderStatusCode == STATUS_DEVICE_TIMEOUT)
				|| (mOrderStatusCode == STATUS_ERROR) || (mOrderStatusCode == STATUS_TIMEOUT));
	}

	public void setTextStyles(int[] items) {
		for (int i : items) {
			mSplashText = (TextView) mViewSwitcher.findViewById(i);
			mSplashText.setTypeface(tf);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is set again on rotation, inside the switcher (the content view) that
		// onPostExecute and mSetMessage fill. After the result has arrived, the message has to be
		// filled into the new views again.
		mViewSwitcher.removeAllViews();
		if (mStatusNotYetReceived) {
			mViewSwitcher.addView(ViewSwitcher.inflate(this, R.layout.splash_screen_confirm, null));
		} else {
			mViewSwitcher.addView(ViewSwitcher.inflate(this, R.layout.order_status, null));
			mSetMessage();
		}
	}

	public void checkOrderStatus(View view) {
		lwt = new LoadViewTask(this, getResources().getString(R.string.checking)
				.toString(),
				getResources().getString(R.string.checking_status).toString(), 8);
		lwt.execute();
		lwt.setMyTaskCompleteListener(new LoadViewTask.OnTaskComplete() {
			@Override
			public void setMyTaskComplete() {
				// On task completion the message is redrawn and the task's shared static progress
				// dialog is dismissed.
				mSetMessage();
				LoadViewTask.sProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Returns false only when the parsed status is still CONFIRMED_BY_USER, meaning the polling
	 * should wait. Every other outcome returns true, including network, response and JSON errors,
	 * each of which shows a dialog.
	 */
	public boolean monitorOrder() {
		if (mApiManager.isConnected(getBaseContext())) {
			JSONObject mOrder = mApiManager.getOrder(mOrderData);
			if (mApiManager.checkResponse(mOrder, getBaseContext())) {
				try {
					mOrderStatus = mApiManager.parseConfirmOrder(mOrder);
					if (Integer.parseInt(mOrderStatus[0]) != STATUS_CONFIRMED_BY_USER) {
						message = mOrder.getString("statusString");
						// For status 5 with order_type "1", the message becomes statusString,
						// "\r\n", the expect_order text, a space and deliveryTime. Type "2" uses
						// collect_order instead, and any other status just appends "\r\n".
						String mPrintime = (Integer.parseInt(mOrderStatus[0]) == STATUS_CONFIRMED_BY_PRINTER)
								? ((mOrder.getString("order_type")
								.equals(DELIVERY)) ? ("\r\n" + getResources().getString(R.string.expect_order))
								: ("\r\n" + getResources().getString(R.string.collect_order))) + " "
								+ mOrder.get("deliveryTime") : "\r\n";
						message += mPrintime;
					} else {
						return false;
					}
				} catch (JSONException e) {
					showNeutralDialog(getResources().getString(R.string.error_unknown).toString());
				}
				return true;
			} else {
				showNeutralDialog(getResources().getString(R.string.error_connection).toString());
			}
		} else {
			showNeutralDialog(getResources().getString(R.string.error_network).toString());
		}
		return true;
	}

	/**
	 * True only when the server reports CONFIRMED_BY_USER; in that case the purchase is recorded
	 * and the cart emptied first.
	 */
	private boolean mConfirmOrder() {
		JSONObject mConfirmedOrder = mApiManager.confirmOrderDetails(mOrderData);
		// A default error is set up front so every false path leaves a message for onPostExecute.
		error = getResources().getString(R.string.error_unknown).toString();

		if (mApiManager.checkResponse(mConfirmedOrder, getBaseContext())) {
			// Rejects a response whose text is two characters or fewer, such as the empty object
			// "{}".
			if (mConfirmedOrder.toString().length() > 2) {
				try {
					mOrderStatus = mApiManager.parseConfirmOrder(mConfirmedOrder);
					if (Integer.parseInt(mOrderStatus[0]) == STATUS_INTERNAL_ERROR) {
						// A non-blank server message in index 1 replaces the default error for
						// status 0.
						if (mOrderStatus[1].trim().length() > 0) {
							error = mOrderStatus[1].trim();
						}
						return false;
					} else if (Integer.parseInt(mOrderStatus[0]) == STATUS_CONFIRMED_BY_USER) {
						mAddPurchase();
						clearCart();
						return true;
					} else {
						return false;
					}
				} catch (JSONException e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Purpose of this method is to send data about transaction to Google
	 * Analytics.
	 * 
	 * 
	 */

	private void mAddPurchase() {
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

		// Products come from the static ConfirmOrder.sItemList, not from mOrderData.
		for (int i = 0; i < ConfirmOrder.sItemList.size(); i++) {
			HashMap<String, String> item = ConfirmOrder.sItemList.get(i);

			int quantity = 1;
			double price = 0;
			try {
				quantity = Integer.parseInt(item.get("quantity"));
				price = Double.parseDouble(item.get("price"));
			} catch (NumberFormatException e) {
				// One unparsable quantity or price ends the method, so no purchase hit is sent at
				// all, not even for items already added.
				return;
			}

			Product mProduct = new Product().setId(item.get("productId"))
					.setName(item.get("productName"))
					.setCategory(item.get("categoryName")).setVariant(item.get("additions"))
					.setPrice(price).setBrand(mOrderData.get("placeName"))
					.setQuantity(quantity);

			ProductAction mProductAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(mOrderData
					.get("orderId"));

			// Each product is added with the same purchase action, whose transaction id is the
			// order's "orderId".
			builder.addProduct(mProduct).setProductAction(mProductAction);

		}
		// The currency comes from onResume's lookup and is set on the tracker before the hit is
		// sent.
		mTracker.set("&cu", mCurrencyCode);
		mTracker.send(builder.build());

	}
	
	/**
	 * Not cancelable, so the only way out is OK, which finishes the activity. It is shown on the
	 * UI thread, as monitorOrder also runs on the polling task's thread.
	 */
	public void showNeutralDialog(final String err) {
		runOnUiThread(new Runnable() {
			public void run() {
				String mTitle = getResources().getString(R.string.error_title);

				AlertDialog.Builder builder = new AlertDialog.Builder(OrderStatus.this);
				builder.setMessage(err).setCancelable(false).setTitle(mTitle)
						.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private class SplashScreen extends AsyncTask<Void, Integer, Void> {

		private boolean mGoodConf = false;
		private ProgressBar mProgressBar;
		public long timer = 0;

		@Override
		public void onPreExecute() {
			// The switcher is created here, so setTextStyles and onConfigurationChanged depend on
			// this step having run.
			mViewSwitcher = new ViewSwitcher(OrderStatus.this);
			mViewSwitcher.addView(ViewSwitcher.inflate(OrderStatus.this, R.layout.splash_screen_confirm, null));

			String mCusFont = getResources().getString(R.string.custom_font).toString();
			tf = Typeface.createFromAsset(getAssets(), mCusFont);
			setTextStyles(new int[] { R.id.app_font, R.id.conf_head, R.id.awaiting_status });

			mProgressBar = (ProgressBar) mViewSwitcher.findViewById(R.id.progress_bar);
			setContentView(mViewSwitcher);

		}

		@Override
		public Void doInBackground(Void... arg0) {
			mGoodConf = mConfirmOrder();
			try {
				synchronized (this) {
					if (mGoodConf) {
						// Each wait adds the sleep, which equals the limit, so timer reaches 5000
						// after one pass. The loop makes one monitorOrder call and at most one 5 s
						// sleep.
						while (timer < AWAITING_STATUS_TIMER) {
							if (!(monitorOrder())) {
								timer += AWAITING_STATUS_SLEEP;
								try {
									Thread.sleep(AWAITING_STATUS_SLEEP);
								} catch (Exception e) {
								}
							} else {
								timer = AWAITING_STATUS_TIMER;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception escaping the loop marks the confirmation as failed, so
				// onPostExecute shows the error dialog.
				mGoodConf = false;
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer... vals) {
			mProgressDialog.setProgress(vals[0]);
		}

		@Override
		public void onPostExecute(Void arg0) {
			// The result layout becomes the second child, and showNext moves from the splash
			// (first child) to it.
			mViewSwitcher.addView(ViewSwitcher.inflate(OrderStatus.this, R.layout.order_status, null));
			// Cleared before the message is filled, so a rotation from now on rebuilds the result
			// layout.
			mStatusNotYetReceived = false;
			mViewSwitcher.showNext();
			setupResult();
			// The error dialog appears over the result screen, and its OK button finishes the
			// activity.
			if (!mGoodConf) {
				showNeutralDialog(error);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Setting the timer to the limit ends the polling loop at its next check, and cancelling
		// keeps onPostExecute from filling the finished screen or showing its dialog.
		mSplashScreen.timer = AWAITING_STATUS_TIMER;
		mSplashScreen.cancel(false);
		super.onBackPressed();
	}

	public void goBack(View view) {
		onBackPressed();
	}

	/**
	 * Removes cart items from the database.
	 * 
	 * 
	 */
	private void clearCart() {
		SkyFoodDbHelper mData = new SkyFoodDbHelper(this);
		mData.clearCart();
		// The helper is closed right after the clear, so each call opens and releases its own
		// instance.
		mData.close();
	}

	/**
	 * Sets the current screen name and sends a screen view hit every time this
	 * screen is shown.
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName(getResources().getString(R.string.screen_status));
		// The currency code is refreshed on every resume, before any purchase is recorded by the
		// background task.
		mSetCurencyCode();
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Fetches currency code from the application configuration.
	 * 
	 */
	private void mSetCurencyCode() {
		SkyFoodConfiguration mConf = new SkyFoodConfiguration();
		mCurrencyCode = mConf.getCurrencyCode(this);
	}
}
