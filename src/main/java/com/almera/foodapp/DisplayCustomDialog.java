package com.almera.foodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a list of message rows, a neutral button and an optional positive button.
 * Results go back to the host through the fragment arguments.
 */
public class DisplayCustomDialog extends DialogFragment {
    // In order to send events to the activity, the dialog fragment is going to have
    // an interface that the activity is going to implement.

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    // get layout GUI (files) in order to be able to set proper title and messages
    private LayoutInflater mInflater;

    private View mConvertView;

    private String mTitle;

    private String[] mMessage;

    private String mType;

    private int mVersion;

    private int[] mActions;

    private boolean mNeutral;

    /**
     * pActions holds string resource ids: index 0 labels the neutral button and index 1 the
     * positive one. Index 1 is read only when pNeutral is false. pMessage must not be null,
     * because onCreateDialog iterates it.
     */
    public static DisplayCustomDialog newInstance(String pTitle, String[] pMessage, boolean pNeutral, String pType, int pVersion, int[] pActions) {
        DisplayCustomDialog customDialog = new DisplayCustomDialog();

        // Set up parameters per request
        Bundle args = new Bundle();
        args.putString("title", pTitle);
        args.putStringArray("message", pMessage);
        args.putBoolean("neutral", pNeutral);
        args.putString("type", pType);
        args.putInt("version", pVersion);
        args.putIntArray("actions", pActions);
        customDialog.setArguments(args);
        return customDialog;
    }

    /**
     * Values are read from the arguments in onCreate so they are available again when the fragment
     * is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // Get properties
        mTitle = getArguments().getString("title");
        mNeutral = getArguments().getBoolean("neutral");
        mMessage = getArguments().getStringArray("message");
        mType = getArguments().getString("type");
        mVersion = getArguments().getInt("version");
        mActions = getArguments().getIntArray("actions");
    }

    /**
     * The dialog fragment receives a reference to this class in the
     * onAttach() callback, which it uses to call the following methods
     * defined by the interface
     */
    public interface NoticeDialogListener {
        // Set up neutral and positive button callbacks
        public void onDialogNeutralClick(DialogFragment dialog);
        public void onDialogPositiveClick(DialogFragment dialog);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        mConvertView = mInflater.inflate(R.layout.display_custom_dialog, null);

        builder.setView(mConvertView);

        // Set title for custom dialog
        mSetTitle();

        LinearLayout mDialogMessageContainer = (LinearLayout) mConvertView.findViewById(R.id.dialog_message_container);

        // Create textViews of the given number of items in order to supply content to the dialog
        for (String message : mMessage) {
            // A message longer than one character that starts with "*" becomes a name and
            // description row: "*Soup*Hot tomato" gives name "Soup" and description "Hot tomato".
            // Segments after the second are ignored. A lone "*" falls through to plain text.
            if (message.length() > 1 && message.substring(0, 1).equals("*")) {

                // Separate the title from the description and create linear layout based on the given message size (if it has *)
                String item[] = message.substring(1).split("\\*");

                // Create linear view - as per items in mMessage - based on main layout template
                LinearLayout mNonDelItemContainer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.display_nondel_item, null);

                // Set item name and description within layout
                TextView mDialogMessageTextView;

                mDialogMessageTextView = (TextView) mNonDelItemContainer.findViewById(R.id.item_name);
                mDialogMessageTextView.setText(item[0]);


                // split drops trailing empty strings, so "*Soup*" yields one segment, and the
                // description view keeps its layout default.
                if ((item.length > 1) && (item[1] != null))

                {
                    mDialogMessageTextView = (TextView) mNonDelItemContainer.findViewById(R.id.item_desc);
                    mDialogMessageTextView.setText(item[1]);
                }

                // Add new container to the main container
                mDialogMessageContainer.addView(mNonDelItemContainer);

            } else {
                // Set message
                TextView mDialogMessagePlainTextView = new TextView(getActivity());
                // Plain messages are parsed as HTML, and the movement method makes their links
                // clickable.
                mDialogMessagePlainTextView.setText(Html.fromHtml(message));
                mDialogMessagePlainTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // Add container to the dialog container
                mDialogMessageContainer.addView(mDialogMessagePlainTextView);
            }
        }

        // The neutral button is always shown. The version is written back into the arguments
        // before the callback so the host can read it from dialog.getArguments().
        builder.setNeutralButton(getActivity().getResources().getString(mActions[0]).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Pass on the version of selected option back to the activity to deal with it
                getArguments().putInt("version", mVersion);
                // Send the neutral button event back to the host activity
                mListener.onDialogNeutralClick(DisplayCustomDialog.this);

            }
        });

        // pNeutral true means a single neutral button. Otherwise the positive button also returns
        // the type and version through the arguments.
        if (!mNeutral) {
            builder.setPositiveButton(getActivity().getResources().getString(mActions[1]).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Pass on the type of functionality to the activity
                    getArguments().putString("type", mType);
                    // Pass on the version of selected option back to the activity to deal with it
                    getArguments().putInt("version", mVersion);
                    // Send the positive button event back to the host activity
                    mListener.onDialogPositiveClick(DisplayCustomDialog.this);
                }
            });
        }

        return builder.create();
    }

    private void mSetTitle() {
        // Get default font type as set in the config
        String customFont = getResources().getString(R.string.custom_font).toString();
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), customFont);
        TextView title = (TextView)mConvertView.findViewById(R.id.dialog_title);
        title.setText(mTitle);
        title.setTypeface(typeFace);
    }

}
