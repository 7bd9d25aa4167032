/*
 * Tests the form's ordering rules against the API that AppHost.startApi sets up before each test.
 * One test checks that a collection-only item refuses delivery and that a postcode's minimum order
 * sends the form back to collection. Another raises a price on the server after the menu was read
 * and expects ConfirmOrder to show both the old and new prices. A third removes the restaurant's
 * order hours so that sending fails, then hands the failed ConfirmOrder's result back to the form.
 * OrderPath reaches each screen, and the helpers read text views and check for strike-through.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;

/** The rules of ordering: delivery limits, changed prices and server errors. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    public void collectionOnlyItemBlocksDeliveryAndAPostcodeKeepsItsMinimum() throws Exception {
        DisplayCart cart = OrderPath.cart("Pizza", "Palacinke");
        // A returning customer: the postcode of an earlier delivery is saved.
        cart.getSharedPreferences(cart.getString(R.string.details_file_key), Context.MODE_PRIVATE).edit().putString("post", "11000").commit();
        OrderDetails form = OrderPath.toDetails(cart).get();
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        // Choosing Delivery with Palacinke in the cart opens a dialog titled Delivery not
        // possible, listing the blocking item with its count.
        List<String> cannot = OrderPath.texts(OrderPath.dialog(form));
        assertEquals("Delivery not possible", cannot.get(0));
        assertTrue(cannot.toString(), cannot.contains(" 1 x Palacinke"));
        // The neutral button keeps the form open and falls back to collection, as assertCollection
        // checks.
        OrderPath.dialog(form).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertCollection(form);
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        // The positive button closes the form instead, so the cart can be changed; the wait lasts
        // until the form is finishing.
        OrderPath.dialog(form).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final OrderDetails closing = form;
        AppHost.waitFor(() -> closing.isFinishing(), 5);

        // Without the pancakes (600.00; the first row, as the pizza joins after its options dialog)
        // delivery is open, but 11070 asks for 800.00.
        shadowOf((ListView) cart.findViewById(R.id.shopping_cart)).performItemClick(0);
        // A new form opens from the same cart, which now holds only the pizza at 600.00.
        form = OrderPath.toDetails(cart).get();
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        OrderPath.pick(form, R.id.cust_postal_code, "11070");
        // 600.00 is below the 800.00 minimum for 11070, so picking that postcode opens the Minimum
        // order dialog, which names both.
        List<String> minimum = OrderPath.texts(OrderPath.dialog(form));
        assertEquals("Minimum order", minimum.get(0));
        assertTrue(minimum.get(1), minimum.get(1).contains("800.00 RSD") && minimum.get(1).contains("11070"));
        // Dismissing it returns the method to collection and hides the total with delivery.
        OrderPath.dialog(form).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertCollection(form);
    }

    /** Back on collection, without a postcode's delivery cost. */
    private static void assertCollection(OrderDetails form) {
        assertEquals("Collection", ((Spinner) form.findViewById(R.id.order_methods)).getSelectedItem());
        assertEquals("You collect the order at the restaurant, so there is no delivery cost.", text(form, R.id.delivery_cost));
        assertEquals(View.GONE, form.findViewById(R.id.total_with_delivery).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void priceChangedAfterTheMenuWasReadIsShownBeforeConfirming() throws Exception {
        OrderDetails form = OrderPath.details("Pizza", "Pljeskavica").get();
        // After the form has opened, the server's Pizza price moves from 600.00 to 650.00, while
        // the app still holds the menu it read.
        AppHost.editData("restaurants/0/menu/0/products/2/price", "650.00");
        OrderPath.fill(form, "0601234567", "Pera", "secret1", null);
        form.findViewById(R.id.send_order).performClick();
        final ConfirmOrder confirm = OrderPath.next(ConfirmOrder.class).get();
        // The confirm button appears only once ConfirmOrder has laid out its answer, so its
        // presence marks the screen as ready to read.
        AppHost.waitFor(() -> confirm.findViewById(R.id.confirm_button) != null, 20);

        assertEquals("1 x Pizza", text(confirm, R.id.item_name));
        assertStruck(confirm, R.id.old_price, "600.00 RSD");
        assertEquals("650.00 RSD", text(confirm, R.id.new_price));
        // The old total of 1050.00 is Pizza at 600.00 plus Pljeskavica at 450.00; with the 50.00
        // rise it becomes 1100.00.
        assertStruck(confirm, R.id.old_total_cost, "1050.00 RSD");
        assertEquals("1100.00 RSD", text(confirm, R.id.new_total_cost));

        confirm.findViewById(R.id.confirm_button).performClick();
        // Confirming starts OrderStatus with the order stored under SET_ORDER_RESPONSE, which
        // carries the new total.
        HashMap<String, String> order = (HashMap<String, String>) OrderPath.next(OrderStatus.class).getIntent()
                .getSerializableExtra(ConfirmOrder.SET_ORDER_RESPONSE);
        assertEquals("1100.00", order.get("total"));
    }

    @Test
    public void serverErrorReturnsToTheFormWithItsMessageAndTotals() throws Exception {
        ActivityController<OrderDetails> details = OrderPath.details("Pizza");
        OrderDetails form = details.get();
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        OrderPath.pick(form, R.id.cust_postal_code, "11000");
        OrderPath.fill(form, "0601234567", "Pera", "secret1", "Takovska 1");
        // Removing the restaurant's daily order hours on the server makes it refuse the order when
        // it is sent.
        AppHost.editData("restaurants/0/hours/everyDay/order", null);
        form.findViewById(R.id.send_order).performClick();
        // ConfirmOrder covers the form, so the form is paused and stopped, as the system would do
        // before the next screen shows.
        details.pause().stop();
        final ConfirmOrder confirm = OrderPath.next(ConfirmOrder.class).get();
        // ConfirmOrder finishes on the error and leaves a result for the form.
        AppHost.waitFor(() -> confirm.isFinishing(), 20);

        // Restart, then the result, then resume follows the order in which Android hands a result
        // back to a stopped activity.
        details.restart();
        shadowOf(form).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        details.resume();
        // The result carries the server's message, which the form shows in its custom dialog.
        assertEquals("[Error, Restoran Sunce does not take orders at the moment, OK]", OrderPath.texts(OrderPath.dialog(form)).toString());
        OrderPath.dialog(form).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The form goes on from the cart's total: the saved postcode comes back with its cost.
        OrderPath.pick(form, R.id.order_methods, "Collection");
        OrderPath.pick(form, R.id.order_methods, "Delivery");
        assertEquals("11000", ((Spinner) form.findViewById(R.id.cust_postal_code)).getSelectedItem());
        // The total starts again from the cart's 600.00, and 11000 adds its cost of 100.00, giving
        // 700.00.
        assertEquals("700.00 RSD", text(form, R.id.order_final_cost));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Besides the text, the strike-through bit must be set in the paint flags, marking the price
     * as replaced.
     */
    private static void assertStruck(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        assertEquals(text, view.getText().toString());
        assertNotEquals(0, view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
