/*
 * Dialog showing the about layout, with two HTML link texts made tappable, a title in the custom
 * font and one OK button that only closes it. Each time the dialog is built it also logs a screen
 * view to the app analytics tracker.
 */
package com.almera.foodapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DisplayAboutDialog extends DialogFragment {
	
	/**
	 * Inflated content view; mSetLink and mSetTitle read it, so they must run after it is inflated
	 * in onCreateDialog.
	 */
	private View mConvertView;
	private LayoutInflater mInflater;
	
	public DisplayAboutDialog() {
	}
	
	public static DisplayAboutDialog newInstance() {
	    DisplayAboutDialog f = new DisplayAboutDialog();
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		this.mInflater = getActivity().getLayoutInflater();
		this.mConvertView = this.mInflater.inflate(R.layout.about_sky_food, null);
		
		// Links are set on the inflated view before it is handed to the builder.
		this.mSetLink(R.id.terms, R.string.about_terms_and_conditions);
		this.mSetLink(R.id.more, R.string.about_more_info);
		
		builder.setView(this.mConvertView);
		this.mSetTitle();
		// The listener does nothing; the neutral button closes the dialog through the AlertDialog
		// default.
		builder.setNeutralButton(getActivity().getResources().getString(R.string.ok).toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		// A screen view is sent each time the dialog is built, including when it is rebuilt.
		AnalyticsTracker at = (AnalyticsTracker) getActivity().getApplication();
		Tracker t = at.getTracker(AnalyticsTracker.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		t.setScreenName(this.getResources().getString(R.string.screen_skyfood_info));
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		return builder.create();
	}
	
	/**
	 * Sets layout design.
	 * 
	 */
	private void mSetTitle() {
		String customfont = this.getResources().getString(R.string.custom_font).toString();
		Typeface tf = Typeface.createFromAsset(this.getActivity().getAssets(), customfont);
		TextView dialogTitle = (TextView) this.mConvertView.findViewById(R.id.dialog_title);
		dialogTitle.setTypeface(tf);
		dialogTitle = null;
	}
	
	/**
	 * Sets initial view for the link element.
	 * 
	 * @param resId int
	 * @param strId int
	 * 
	 */
	private void mSetLink(int resId, int strId){
		TextView tv = (TextView) this.mConvertView.findViewById(resId);
		// fromHtml turns anchor markup into link spans, and LinkMovementMethod below makes them
		// respond to taps.
		tv.setText(Html.fromHtml(this.getString(strId)));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv = null;
	}
}
