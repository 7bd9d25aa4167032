package com.almera.foodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/*
 * A dialog to display a list of countries and let users select one of them
 */
public class DisplayCountriesDialog extends DialogFragment {
    /*
     * In order to send events to the activity, the dialog fragment is going to have
     * an interface that the activity is going to implement.
     */
    public SkyFoodConfiguration skConf = new SkyFoodConfiguration();

    // Context used to get the list of countries from the resources
    private static Context sContext;

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    // get layout GUI (files) in order to be able to set proper title and messages
    private LayoutInflater mInflater;

    private View mConvertView;

    private ListView mCountryListView;

    private TypedArray mCountryFlags;

    private String[] mCountryNames;

    private String[] mCountryLocales;

    private SkyFoodCountryList[] mCountryList;

    /**
     * sContext is static, so each newInstance call overwrites it for every instance; onAttach sets
     * it to the host again, so a dialog the system restores has it too. The empty arguments bundle
     * is where the click handler stores "locale" for the host.
     */
    public static DisplayCountriesDialog newInstance(Context pAppContext) {
        DisplayCountriesDialog countriesDialog = new DisplayCountriesDialog();
        sContext = pAppContext;

        Bundle args = new Bundle();
        countriesDialog.setArguments(args);
        return countriesDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    }

    /**
     * The dialog fragment receives a reference to this class in the
     * onAttach() callback, which it uses to call the following methods
     * defined by the interface
     */
    public interface NoticeDialogListener {
        // Set up items dialog which contains list of countries to select from
        public void onDialogItemSelected(DialogFragment dialog);
    }

    /**
     * The host activity must implement NoticeDialogListener; if it does not, attaching fails with
     * a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sContext = activity;
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    // The onCreateDialog() callback, you show the AlertDialog.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        mInflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        // Call setView() on the builder with that layout
        mConvertView = mInflater.inflate(R.layout.display_countries_dialog, null);

        builder.setView(mConvertView);

        // Set title for custom dialog
        mSetTitle();

        // Get list of countries
        mGetCountryList();

        // Assign custom adapter to the given view
        SkyFoodCountryListAdapter countryListAdapter = new SkyFoodCountryListAdapter(sContext, R.layout.display_country_dialog, mCountryList);

        // Set list view
        mCountryListView = (ListView) mConvertView.findViewById(R.id.dialog_countries_list);

        // Bind adapter to the view
        mCountryListView.setAdapter(countryListAdapter);

        // The locale is put into the fragment arguments before the callback, so the host reads it
        // from dialog.getArguments().getString("locale").
        mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set country
                getArguments().putString("locale", mCountryLocales[position]);

                // Send the event back to the host activity
                mListener.onDialogItemSelected(DisplayCountriesDialog.this);

                // Dismiss dialog box
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Modes 0 and 1 use the demo arrays, and any other mode uses the production ones. Names,
     * locales and flags are matched by index, so each set must have equal lengths; a locales array
     * longer than names overruns mCountryList.
     */
    private void mGetCountryList() {
        int mode = skConf.getMode(sContext);

        if((mode == 0) || (skConf.getMode(sContext) == 1)) {
            // Demo or development
            mCountryNames = sContext.getResources().getStringArray(R.array.country_names_demo);
            mCountryLocales = sContext.getResources().getStringArray(R.array.country_locales_demo);
            // This TypedArray supplies the flag drawables by the same index as the names and
            // locales.
            mCountryFlags = sContext.getResources().obtainTypedArray(R.array.country_flags_demo);
        }else {
            // Production environment
            mCountryNames = sContext.getResources().getStringArray(R.array.country_names);
            mCountryLocales = sContext.getResources().getStringArray(R.array.country_locales);
            mCountryFlags = sContext.getResources().obtainTypedArray(R.array.country_flags);
        }

        mCountryList = new SkyFoodCountryList[mCountryNames.length];

        sContext.getResources().getString(R.string.app_name).toString();

        for (int ii = 0; ii < mCountryLocales.length; ii++) {
            mCountryList[ii] = new SkyFoodCountryList((mCountryNames[ii]), (mCountryLocales[ii]), mCountryFlags.getDrawable(ii));
        }
        mCountryFlags.recycle();
    }

    private void mSetTitle() {
        // Get default font type as set in the config
        String customFont = getResources().getString(R.string.custom_font).toString();
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), customFont);
        TextView title = (TextView)mConvertView.findViewById(R.id.dialog_title);
        title.setTypeface(typeFace);
    }

}
