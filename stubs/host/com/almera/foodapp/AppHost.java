/*
 * Host for the app on this machine: Robolectric stands in for the device, and the API stand-in
 * (stubs/api) for the remote server. The launcher and the tests drive the app through it.
 */
package com.almera.foodapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import foodstub.ApiStandIn;

public final class AppHost {

    /** The stand-in's data, a copy of stubs/api/data.json that a test may edit. */
    public static File sData;
    private static ApiStandIn sServer;

    private AppHost() {
    }

    /** Starts the API stand-in once per run, on the port of the app's own API setting, with the data as shipped. */
    public static synchronized File startApi() throws Exception {
        if (sData == null) {
            sData = File.createTempFile("food-data", ".json");
            sData.deleteOnExit();
        }
        Files.copy(new File("stubs/api/data.json").toPath(), sData.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (sServer == null) {
            int port = new URL(new SkyFoodConfiguration().getApiURL(RuntimeEnvironment.getApplication())).getPort();
            sServer = ApiStandIn.start(port, sData);
        }
        return sData;
    }

    /** The stand-in's data copy, for a test to change and hand back through writeData. */
    public static JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(sData.toPath()), StandardCharsets.UTF_8));
    }

    public static void writeData(JSONObject data) throws Exception {
        Files.write(sData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sets (or, given null, removes) a value of the stand-in's data, e.g. "restaurants/0/name". */
    public static void editData(String path, Object value) throws Exception {
        JSONObject root = readData();
        String[] keys = path.split("/");
        Object node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            node = node instanceof JSONObject ? ((JSONObject) node).get(keys[i])
                    : ((JSONArray) node).get(Integer.parseInt(keys[i]));
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            ((JSONObject) node).remove(last);
        } else {
            ((JSONObject) node).put(last, value);
        }
        writeData(root);
    }

    /** Waits for the country dialog and taps the named country, as a user would; returns the dialog. */
    public static DialogFragment pickCountry(final FragmentActivity activity, String name) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog") != null, 30);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.dialog_countries_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((SkyFoodCountryList) list.getItemAtPosition(i)).name.equals(name)) {
                shadowOf(list).performItemClick(i);
                return dialog;
            }
        }
        throw new AssertionError("No country " + name);
    }

    /** Waits until Main shows the landing form with cities in the city spinner. */
    public static void waitForLanding(final Activity main) throws Exception {
        waitFor(() -> {
            Spinner city = (Spinner) main.findViewById(R.id.city);
            return city != null && city.isShown() && city.getCount() > 1;
        }, 30);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(Callable<Boolean> condition, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the next activity that the app starts and brings it up, as the system would. */
    public static <T extends Activity> T next(final Class<T> activityClass) throws Exception {
        return Robolectric.buildActivity(activityClass, started(activityClass)).setup().get();
    }

    /** Waits for the app to start that activity and gives its intent. */
    public static Intent started(final Class<? extends Activity> activityClass) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(activityClass.getName()))) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        }, 20);
        return started[0];
    }

    /** Every text that a view tree shows, in order (spinners give their selected item). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            texts.add(((Spinner) view).getSelectedItem().toString());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
