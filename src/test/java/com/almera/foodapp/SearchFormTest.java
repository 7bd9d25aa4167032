/*
 * Checks the landing form's method, city and postcode spinners against edited data, and that a
 * finished search comes back when Main starts again. The data is changed and saved before the
 * first Main is built, so the form fills from the edited lists. The helper items reads each
 * spinner past its first entry, and select sets a position and then calls AppHost.waitFor with a
 * condition that already holds and a limit of 0.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The landing search form. */
@RunWith(RobolectricTestRunner.class)
public class SearchFormTest {

    @Test
    public void methodGivesItsCitiesAndPostcodesAndTheLastSearchComesBack() throws Exception {
        AppHost.startApi();
        // Only collection in Novi Sad, and delivery in Beograd only to 11000.
        JSONObject data = AppHost.readData();
        JSONArray restaurants = data.getJSONArray("restaurants");
        // JSONArray.remove(1) drops the second delivery postcode of the first restaurant; the
        // indices follow the order of the data file.
        restaurants.getJSONObject(0).getJSONObject("delivery").getJSONArray("postcodes").remove(1);
        restaurants.getJSONObject(2).getJSONObject("delivery").put("supported", false);
        // The data is written back before the activity is built, so the first load already sees
        // both edits.
        AppHost.writeData(data);
        new SkyFoodConfiguration().save(RuntimeEnvironment.getApplication(), "sr", "skyfood");

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        AppHost.waitForLanding(main);
        Spinner method = (Spinner) main.findViewById(R.id.dorc);
        Spinner city = (Spinner) main.findViewById(R.id.city);
        Spinner postcode = (Spinner) main.findViewById(R.id.postcode);
        // Delivery is selected at start, and only Beograd remains once the prompt at position 0 is
        // skipped by items.
        assertEquals("Delivery", method.getSelectedItem());
        assertEquals("[Beograd]", items(city).toString());
        // Position 1 is Beograd, the first entry after the prompt; the postcode list depends on
        // this choice.
        select(city, 1);
        assertEquals("[11000]", items(postcode).toString());

        select(method, 0);
        assertEquals("[Beograd, Novi Sad]", items(city).toString());
        select(city, 1);
        assertEquals("[11000, 11070]", items(postcode).toString());
        // Position 1 of the postcode spinner is 11000, the first code after the prompt; this is
        // the choice the second Main must restore.
        select(postcode, 1);
        main.findViewById(R.id.find_restaurants).performClick();
        AppHost.next(DisplayRestaurants.class);
        // The first activity goes through pause, stop and destroy before another is built, so the
        // second Main cannot read the first one's views.
        controller.pause().stop().destroy();

        Main again = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.waitForLanding(again);
        // More than one entry means postcodes beyond the prompt have loaded; asserting earlier
        // would find only the prompt.
        AppHost.waitFor(() -> ((Spinner) again.findViewById(R.id.postcode)).getCount() > 1, 30);
        assertEquals("Beograd", ((Spinner) again.findViewById(R.id.city)).getSelectedItem());
        assertEquals("11000", ((Spinner) again.findViewById(R.id.postcode)).getSelectedItem());
    }

    /** The spinner's entries after its prompt. */
    private static List<Object> items(Spinner spinner) {
        // The loop starts at 1 to skip the prompt, so an empty list gives [].
        List<Object> items = new ArrayList<Object>();
        for (int i = 1; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }

    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        AppHost.waitFor(() -> true, 0);
    }
}
