/*
 * Drives the order details form that opens from the cart holding Pljeskavica and two Cevapi, and
 * checks the choices it offers and the totals it computes. AppHost.startApi runs before each test.
 * OrderPath then walks through the menu and cart to the form, picks spinner entries and fills
 * fields, and two helpers read spinner entries and text views by id.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order details form from the cart's Continue. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    public void formOffersPreOrderChoicesAndAddsTheDeliveryCostOfThePostcode() throws Exception {
        OrderDetails form = OrderPath.details("Pljeskavica", "Cevapi", "Cevapi").get();

        assertEquals(Arrays.asList("Gotovina", "Platna kartica"), items(form, R.id.payment_methods));
        assertEquals("Sto pre", ((Spinner) form.findViewById(R.id.request_times)).getItemAtPosition(0));
        assertEquals("Collection", ((Spinner) form.findViewById(R.id.order_methods)).getSelectedItem());
        // With collection preselected, the total is the cart's alone, 1250.00 RSD.
        assertEquals("1250.00 RSD", text(form, R.id.order_total_cost));

        OrderPath.pick(form, R.id.order_methods, "Delivery");
        // Choosing Delivery fills the postcode spinner with a prompt, a city header marked by a
        // ### prefix, then that city's postcodes.
        assertEquals(Arrays.asList("Choose your postcode", "###Beograd", "11000", "11070"), items(form, R.id.cust_postal_code));
        SpinnerAdapter postcodes = ((Spinner) form.findViewById(R.id.cust_postal_code)).getAdapter();
        // The adapter disables the header row and draws it without its marker, so it reads as a
        // heading and cannot be chosen.
        assertFalse(((LocationsAdapter) postcodes).isEnabled(1));
        assertEquals("Beograd", ((TextView) postcodes.getView(1, null, null)).getText().toString());
        AutoCompleteTextView street = (AutoCompleteTextView) form.findViewById(R.id.cust_address);
        assertEquals("Knez Mihailova", street.getAdapter().getItem(0));

        OrderPath.fill(form, "0601234567", "", "secret1", "Takovska 1");
        form.findViewById(R.id.send_order).performClick();
        // The empty name fails validation, and the custom dialog names that field.
        assertTrue(OrderPath.texts(OrderPath.dialog(form)).contains("Please fill in this field: Name"));

        OrderPath.pick(form, R.id.cust_postal_code, "11070");
        // Picking 11070 adds its 200.00 cost to the cart: 1250.00 + 200.00 = 1450.00.
        assertEquals("Delivery cost: 200.00 RSD", text(form, R.id.delivery_cost));
        assertEquals("1450.00 RSD", text(form, R.id.order_final_cost));
    }

    private static List<Object> items(OrderDetails form, int spinnerId) {
        Spinner spinner = (Spinner) form.findViewById(spinnerId);
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }

    private static String text(OrderDetails form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
