/*
 * Shows a dialog for switching the app between two working modes, where the user picks a mode in a
 * spinner and types a password. On OK, the typed text is passed through
 * SkyFoodTextFormatter.sGetShaValue and compared with SkyFoodConfiguration.sGetModePass for the
 * chosen position. The result is then handed to the host Main activity. Cancel just hides the
 * keyboard and closes the dialog.
 */
package com.almera.foodapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

/**
 * Basic switch mode dialog.
 * 
 * This class will show a dialog used to switch mode (DEVELOPMENT or DEMO). Are
 * supported two modes of working at this moment: <code>development</code> and
 * <code>demo</code>.
 * 
 */
public class ModeSwitcher extends DialogFragment {
	/**
	 * Inflated dialog layout, kept so the OK listener can read the spinner's selection at click
	 * time rather than at creation.
	 */
	private View mConvertView;

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
	}

	@Override
	public Dialog onCreateDialog(Bundle inState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		mConvertView = getActivity().getLayoutInflater().inflate(R.layout.mode_switcher, null);

		// used mModePassword because is shared over all methods;
		final EditText mModePassword = (EditText) mConvertView.findViewById(R.id.mode_password);

		builder.setView(mConvertView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Spinner spinnerSelection = (Spinner) mConvertView.findViewById(R.id.mode_selector);
				// The spinner position serves both as the mode number passed to switchMode and as
				// the index given to sGetModePass.
				int selectedItem = spinnerSelection.getSelectedItemPosition();
				String enteredPassword = SkyFoodTextFormatter.sGetShaValue(mModePassword.getText().toString());

				// Precondition: the dialog must be shown from a Main activity, or this cast throws
				// ClassCastException.
				Main mMainActivity = (Main) getActivity();
				// Only positions 0 and 1 can succeed; any other position gives false whatever was
				// typed.
				boolean mPasswordIsOk = ((selectedItem == 0) && (enteredPassword.equals(SkyFoodConfiguration
						.sGetModePass(selectedItem)))
						|| ((selectedItem == 1) && (enteredPassword.equals(SkyFoodConfiguration
								.sGetModePass(selectedItem))))
						? true : false);

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before switchMode so it does not stay open after the
				// dialog closes.
				imm.hideSoftInputFromWindow(mModePassword.getWindowToken(), 0);
				// Called with the check result even when the password is wrong, so Main decides
				// what a failed check does.
				mMainActivity.switchMode(selectedItem, mPasswordIsOk);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mModePassword.getWindowToken(), 0);
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
