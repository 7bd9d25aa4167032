package com.almera.foodapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.json.JSONException;

/**
 * Shows a progress dialog while a screen's loading work runs, then tells the screen through its
 * OnTaskComplete listener, which is expected to dismiss sProgressDialog.
 *
 * Types: 0 and 3 only show the dialog (the listener does the work); 2 DisplayMenu.getMenu;
 * 5 ConfirmOrder cart and setOrder; 6 OrderDetails cart and readPlaceDetails; 7
 * Main.saveConfiguration; 8 OrderStatus.monitorOrder; 9 Main.changeMode; 10
 * DisplayMenu.fetchRestData; 11 DisplayRestaurants.findRestaurants.
 * Network work runs off the main thread; anything that touches views runs on it.
 */
@SuppressWarnings("deprecation")
public class LoadViewTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shared by all tasks: each new task replaces it, and the screens dismiss it when done.
     */
    public static ProgressDialog sProgressDialog;

    private Activity mActivity;
    private String mTitle;
    private String mText;
    private int mType;
    private OnTaskComplete mListener;

    public interface OnTaskComplete {
        public void setMyTaskComplete();
    }

    public LoadViewTask(Activity activity, String title, String text, int type) {
        mActivity = activity;
        mTitle = title;
        mText = text;
        mType = type;
    }

    /**
     * Callers set it right after execute(), so it is only read in onPostExecute.
     */
    public void setMyTaskCompleteListener(OnTaskComplete listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        sProgressDialog = new ProgressDialog(mActivity);
        sProgressDialog.setTitle(mTitle);
        sProgressDialog.setMessage(mText);
        sProgressDialog.setIndeterminate(true);
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();

        // getCartContent can write the total into the screen's views, so it stays on the main
        // thread; the statics it fills are then ready for doInBackground.
        switch (mType) {
            case 5:
            case 6:
                SkyFoodDbHelper dbHelper = new SkyFoodDbHelper(mActivity);
                dbHelper.getCartContent(mActivity);
                dbHelper.close();
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (mType) {
            case 2:
                // Network; its failure toast is posted to the UI thread by getMenu itself.
                ((DisplayMenu) mActivity).getMenu();
                break;
            case 5:
                // Network; on error it only sets the result and finishes.
                ConfirmOrder.sTaskOK = ((ConfirmOrder) mActivity).setOrder();
                break;
            case 6:
                // Network; its error dialog is a fragment transaction, which runs on the main thread.
                try {
                    ((OrderDetails) mActivity).readPlaceDetails();
                } catch (JSONException e) {
                }
                break;
            case 7:
                // Saves, then loads cities or asks for a country again (a fragment transaction).
                ((Main) mActivity).saveConfiguration();
                break;
            case 9:
                ((Main) mActivity).changeMode();
                break;
            case 10:
                ((DisplayMenu) mActivity).fetchRestData();
                break;
            case 11:
                ((DisplayRestaurants) mActivity).findRestaurants();
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // monitorOrder builds an AlertDialog on failure, which needs the main thread.
        if (mType == 8) {
            ((OrderStatus) mActivity).monitorOrder();
        }

        if (mListener != null) {
            mListener.setMyTaskComplete();
        }
    }
}
