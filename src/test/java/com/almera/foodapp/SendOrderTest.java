package com.almera.foodapp;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Job 11: ConfirmOrder sends the order; equal totals go straight on. */
@RunWith(RobolectricTestRunner.class)
public class SendOrderTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void collectionOrderWithEqualTotalsGoesStraightToTheStatus() throws Exception {
        OrderDetails form = OrderPath.details("Pljeskavica", "Cevapi").get();
        OrderPath.fill(form, "0601234567", "Pera", "secret1", null);
        form.findViewById(R.id.send_order).performClick();
        ConfirmOrder confirm = OrderPath.next(ConfirmOrder.class).get();

        HashMap<String, String> order = (HashMap<String, String>) OrderPath.next(OrderStatus.class).getIntent()
                .getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
        assertEquals("850.00", order.get("total"));
        assertEquals("0.00", order.get("costDelivery"));
        assertEquals("101:1: :450.00|102:1: :400.00", order.get("productData"));
        assertEquals(0, ((LinearLayout) confirm.findViewById(R.id.price_updates)).getChildCount());
    }
}
