/*
 * Sends one collection order from the details form to ConfirmOrder, using prices whose sum as
 * doubles is not exact. It then checks the order that reaches OrderStatus, and that no further
 * activity starts after a later rotation. A PausedExecutorService holds the tasks passed to
 * OrderPath.held, so the test decides when they run and can rotate the screen between runs.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.util.HashMap;

/** ConfirmOrder sends the order; totals equal to the cent go straight on, once. */
@RunWith(RobolectricTestRunner.class)
public class SendOrderTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void collectionOrderWithEqualTotalsGoesStraightToTheStatus() throws Exception {
        // As doubles, 450.10 + 400.30 is 850.4000000000001; the server's total is 850.40.
        AppHost.editData("restaurants/0/menu/0/products/0/price", "450.10");
        AppHost.editData("restaurants/0/menu/0/products/1/priceWithDiscount", "400.30");
        OrderDetails form = OrderPath.details("Pljeskavica", "Cevapi").get();
        OrderPath.fill(form, "0601234567", "Pera", "secret1", null);
        form.findViewById(R.id.send_order).performClick();
        // The screen turns while the order is set up, and again once it has gone on.
        PausedExecutorService tasks = new PausedExecutorService();
        ActivityController<ConfirmOrder> controller = OrderPath.held(ConfirmOrder.class, tasks);
        OrderPath.rotate(controller);
        OrderPath.run(tasks);
        OrderPath.run(tasks);

        HashMap<String, String> order = (HashMap<String, String>) OrderPath.next(OrderStatus.class).getIntent()
                .getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
        // The values are compared as strings: "850.40" shows that the total kept two decimals
        // instead of 850.4000000000001.
        assertEquals("850.40", order.get("total"));
        assertEquals("0.00", order.get("costDelivery"));
        // The expected string fixes the product ids 101 and 102 and the two prices set above, in
        // the order the products were picked.
        assertEquals("101:1: :450.10|102:1: :400.30", order.get("productData"));
        // price_updates with no children means no price change was shown, as expected when the
        // totals match to the cent.
        assertEquals(0, ((LinearLayout) controller.get().findViewById(R.id.price_updates)).getChildCount());
        OrderPath.rotate(controller);
        OrderPath.run(tasks);
        // After the second rotation and run, no further activity is started, so the order went on
        // only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
