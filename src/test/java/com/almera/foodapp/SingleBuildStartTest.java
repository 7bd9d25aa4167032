/*
 * Checks the single-restaurant build: Main opens DisplayMenu on the restaurant's menu, and leaving
 * that menu makes Main finish. The menu can be left through back or through the neutral button of
 * the unavailable dialog. Both tests are skipped unless the system property app.build is "single".
 * startMenu builds Main and takes the DisplayMenu it started, and backToMain needs the Main that
 * startMenu stored.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The single-restaurant build opens on the menu of restaurant_id. */
@RunWith(RobolectricTestRunner.class)
public class SingleBuildStartTest {

    /**
     * Set by startMenu and read by backToMain, so each test must call startMenu first.
     */
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        // -Dtest overrides surefire's excludes: run only in the single build's execution.
        Assume.assumeTrue("single".equals(System.getProperty("app.build")));
        AppHost.startApi();
    }

    @Test
    public void startsOnItsMenuAndBackClosesTheApp() throws Exception {
        DisplayMenu menu = startMenu();
        ListView items = (ListView) menu.findViewById(R.id.restaurant_menu);
        // The adapter is set once the menu has loaded, and the row texts below are read from it.
        AppHost.waitFor(() -> items.getAdapter() != null, 30);
        assertEquals("Restoran Sunce", ((TextView) menu.findViewById(R.id.rest_name)).getText().toString());
        assertEquals("Glavna jela", AppHost.texts(items).get(0));
        ImageView logo = (ImageView) menu.findViewById(R.id.rest_logo);
        // Compares the resource id the logo drawable was created from, not its pixels.
        assertEquals(R.drawable.logo_white_conf, shadowOf(logo.getDrawable()).getCreatedFromResId());

        menu.onBackPressed();
        backToMain(menu);
    }

    @Test
    public void missingRestaurantGivesUnavailableDialogThatClosesTheApp() throws Exception {
        // Giving the first restaurant id 91 is what brings up the unavailable dialog that the next
        // lines wait for.
        AppHost.editData("restaurants/0/id", "91");
        DisplayMenu menu = startMenu();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.system_looks_unavailable), shadowOf(dialog).getMessage().toString());
        // The neutral button has to finish the menu, which backToMain then waits for.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        backToMain(menu);
    }

    private DisplayMenu startMenu() throws Exception {
        mMain = Robolectric.buildActivity(Main.class).setup().get();
        return AppHost.next(DisplayMenu.class);
    }

    /** Hands the finished menu's result back to Main, as the system would. */
    private void backToMain(DisplayMenu menu) throws Exception {
        // Waits with a limit of 10 for the menu to finish, then passes its result code and intent
        // to Main, which must finish in turn.
        AppHost.waitFor(() -> menu.isFinishing(), 10);
        shadowOf(mMain).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(mMain.isFinishing());
    }
}
