/*
 * Walks orders through ConfirmOrder into OrderStatus, holding OrderStatus's AsyncTasks in a
 * PausedExecutorService so the test decides when confirming and polling run. The first test sends
 * a delivery order and turns the screen twice: once while the order is being confirmed and once
 * after the message shows. It then asks again for the printer's answer. The second test drops the
 * network during polling, then presses Back on a new OrderStatus before its task runs.
 * ShadowAlertDialog reveals which errors actually reach the user.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

/** OrderStatus confirms the order, polls it and shows the printer's answer, or the error. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deliveryOrderEndsOnThePrintersConfirmationWithAnEmptyCart() throws Exception {
        OrderDetails form = OrderPath.details("Pljeskavica", "Cevapi", "Cevapi").get();
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        OrderPath.pick(form, R.id.cust_postal_code, "11000");
        OrderPath.fill(form, "0601234567", "Pera", "secret1", "Takovska 1");
        form.findViewById(R.id.send_order).performClick();
        OrderPath.next(ConfirmOrder.class);
        PausedExecutorService tasks = new PausedExecutorService();
        ActivityController<OrderStatus> controller = OrderPath.held(OrderStatus.class, tasks);
        final OrderStatus status = controller.get();
        HashMap<String, String> order = (HashMap<String, String>) status.getIntent().getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
        // The total is the cart's 1250.00 plus 100.00 for postcode 11000.
        assertEquals("1350.00", order.get("total"));

        // The screen turns while the order is being confirmed, and again with the message shown.
        OrderPath.rotate(controller);
        // Running the held tasks only now lets the confirmation finish after the turn, so its
        // result must reach the rotated screen.
        OrderPath.run(tasks);
        // Later tasks, such as the poll behind check_order, go back to the default executor and
        // run without being held.
        ShadowPausedAsyncTask.reset();
        AppHost.waitFor(() -> status.findViewById(R.id.conf_text) != null, 20);
        assertEquals("The order has been sent to the restaurant.\r\n", text(status, R.id.conf_text));
        OrderPath.rotate(controller);
        assertEquals("The order has been sent to the restaurant.\r\n", text(status, R.id.conf_text));
        View check = status.findViewById(R.id.check_order);
        assertEquals(View.VISIBLE, check.getVisibility());
        // Once the order is confirmed, the local cart holds nothing.
        assertEquals(0, new SkyFoodDbHelper(status).checkCart(null, null));

        check.performClick();
        // Checking the order polls its status behind a progress dialog, and the dialog closing
        // marks the answer's arrival.
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals("The restaurant has accepted the order.\r\nExpected delivery time: 45", text(status, R.id.conf_text));
        // Once the restaurant has accepted the order, the button hides, since there is nothing
        // more to ask.
        assertEquals(View.GONE, check.getVisibility());
    }

    @Test
    public void lostConnectionWhilePollingShowsItsErrorAndBackWhileConfirmingShowsNone() throws Exception {
        OrderDetails form = OrderPath.details("Pljeskavica").get();
        OrderPath.fill(form, "0601234567", "Pera", "secret1", null);
        form.findViewById(R.id.send_order).performClick();
        OrderPath.next(ConfirmOrder.class);
        PausedExecutorService tasks = new PausedExecutorService();
        OrderStatus status = OrderPath.held(OrderStatus.class, tasks).get();
        // The connection drops once the order is sent, while its status is asked for.
        ConnectivityManager network = (ConnectivityManager) status.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored for the second OrderStatus.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        OrderPath.run(tasks);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no active network, the poll fails with the error_network message rather than a
        // server error.
        assertEquals(status.getString(R.string.error_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dismissing the error closes the status screen.
        AppHost.waitFor(() -> status.isFinishing(), 5);

        // Sent again, the confirmed order is refused, but the user has gone back: no dialog comes.
        shadowOf(network).setActiveNetworkInfo(connected);
        // The executor override set in held is still in place, so this screen's task also waits in
        // tasks until it is run.
        OrderStatus again = Robolectric.buildActivity(OrderStatus.class, status.getIntent()).setup().get();
        // Back is pressed before the held task runs, so its later answer reaches a screen the user
        // has already left.
        again.onBackPressed();
        OrderPath.run(tasks);
        // The latest dialog is still the network error, so the refusal produced no new one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String text(OrderStatus status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }
}
