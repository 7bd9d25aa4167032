package com.almera.foodapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Job 12: OrderStatus confirms the order, polls it and shows the printer's answer. */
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
        final OrderStatus status = OrderPath.next(OrderStatus.class).get();
        HashMap<String, String> order = (HashMap<String, String>) status.getIntent().getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
        assertEquals("1350.00", order.get("total"));

        AppHost.waitFor(() -> status.findViewById(R.id.conf_text) != null, 20);
        assertEquals("The order has been sent to the restaurant.\r\n", text(status, R.id.conf_text));
        View check = status.findViewById(R.id.check_order);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(0, new SkyFoodDbHelper(status).checkCart(null, null));

        check.performClick();
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals("The restaurant has accepted the order.\r\nExpected delivery time: 45", text(status, R.id.conf_text));
        assertEquals(View.GONE, check.getVisibility());
    }

    private static String text(OrderStatus status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }
}
