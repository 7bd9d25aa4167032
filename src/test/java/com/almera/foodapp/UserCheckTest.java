package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The password and user check behind Send order. */
@RunWith(RobolectricTestRunner.class)
public class UserCheckTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    public void passwordIsCheckedAndARememberedOneIsFilledInNextTime() throws Exception {
        DisplayCart cart = OrderPath.cart("Pljeskavica", "Cevapi");
        OrderDetails form = OrderPath.toDetails(cart).get();

        // Empty password: Yes asks the server about the phone and shows its answer.
        OrderPath.fill(form, "0601234567", "Pera", "", null);
        assertTrue(send(form).contains("New here? We can send you a password by SMS."));
        String known = answer(form, AlertDialog.BUTTON_POSITIVE).get(1);
        assertTrue(known, known.startsWith("The phone number 3810601234567 already has an account."));
        assertTrue(known, known.contains("reset at http://") && !known.contains("##"));
        answer(form, AlertDialog.BUTTON_NEUTRAL);
        OrderPath.fill(form, "0641112233", "Pera", "", null);
        send(form);
        assertEquals("A password has been sent to your phone by SMS.", answer(form, AlertDialog.BUTTON_POSITIVE).get(1));
        answer(form, AlertDialog.BUTTON_NEUTRAL);

        OrderPath.fill(form, "0601234567", "Pera", "wrong", null);
        assertEquals("The password is wrong. Reset your password", send(form).get(1));
        answer(form, AlertDialog.BUTTON_NEUTRAL);

        // Right password, remembered: on to the confirmation.
        OrderPath.fill(form, "0601234567", "Pera", "secret1", null);
        form.findViewById(R.id.remember_password).performClick();
        answer(form, AlertDialog.BUTTON_NEUTRAL);
        form.findViewById(R.id.send_order).performClick();
        Intent confirm = OrderPath.next(ConfirmOrder.class).getIntent();
        assertEquals(850.0, confirm.getDoubleExtra(OrderDetails.TOTAL_CART, 0), 0);

        // Back in the cart, Continue opens the form with the saved details.
        form.backToCart(null);
        form = OrderPath.toDetails(cart).get();
        assertEquals("0601234567", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("secret1", ((EditText) form.findViewById(R.id.password)).getText().toString());
        assertEquals("Pera", ((EditText) form.findViewById(R.id.cust_name)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.remember_password)).isChecked());
    }

    /** Sends the form; the texts of the dialog it shows. */
    private static List<String> send(OrderDetails form) throws Exception {
        form.findViewById(R.id.send_order).performClick();
        return OrderPath.texts(OrderPath.dialog(form));
    }

    /** Taps a button of the shown dialog; the texts of the dialog shown then. */
    private static List<String> answer(OrderDetails form, int button) throws Exception {
        OrderPath.dialog(form).getButton(button).performClick();
        AlertDialog next = OrderPath.dialog(form);
        return next == null ? null : OrderPath.texts(next);
    }
}
