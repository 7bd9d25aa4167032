package com.almera.foodapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Locale;

/**
 * The saved configuration: the chosen country, stored as its locale, and the app mode. Both live
 * in the conf_file_key preferences, next to Main's search selection and DisplayMenu's MENU_LOCALE.
 * Per-country and per-mode settings come from res/values/configuration.xml.
 */
public class SkyFoodConfiguration {

    private static final String LOCALE = "locale";
    private static final String APP_BUILD = "app_build";
    private static final String MODE = "mode";
    // Written by DisplayMenu.setMenuLocaleOption under this same name.
    private static final String MENU_LOCALE = "MENU_LOCALE";

    private static final int DEMO = 0;
    private static final int DEVELOPMENT = 1;
    private static final int LIVE = 2;

    // Only hashes are kept: sGetShaValue of the demo and development passwords.
    private static final String DEMO_PASS = "02ccf27105554b9a7fc512ba9f40b863ff974c35487512a7ea8b0e661f831b12";
    private static final String DEVELOPMENT_PASS = "f460882c1ac44587ae8140787fa47b2c865c1a6d71bdcbf194651fa0aa90b878";

    private static final String PLAY_PAGE = "market://details?id=";

    /**
     * Stores the country locale and the build that chose it, then checks it, so a valid locale
     * sets Main.sSelectedCountry and Main.sWebUrl as checkConfiguration does.
     */
    public void save(Context context, String locale, String appBuild) {
        SharedPreferences.Editor editor = mGetPreferences(context).edit();
        editor.putString(LOCALE, locale);
        editor.putString(APP_BUILD, appBuild);
        editor.commit();
        checkConfiguration(context);
    }

    /**
     * True when the saved locale is one the current mode offers (the demo list in modes 0 and 1,
     * like DisplayCountriesDialog); builds other than skyfood also accept their restaurant_locale.
     * Only a valid configuration sets Main.sSelectedCountry and Main.sWebUrl (save checks too).
     */
    public boolean checkConfiguration(Context context) {
        String locale = mGetLocale(context);
        int localesId = (mIsTestMode(context)) ? R.array.country_locales_demo : R.array.country_locales;
        boolean valid = Arrays.asList(context.getResources().getStringArray(localesId)).contains(locale);

        if (!valid && !context.getString(R.string.app_build).equals("skyfood")) {
            valid = locale.equals(context.getString(R.string.restaurant_locale));
        }

        if (valid) {
            Main.sSelectedCountry = getApiCountry(context);
            Main.sWebUrl = getStringValue(context, "web_url");
        }
        return valid;
    }

    /**
     * A setting of the saved country by name: api_country, country_name, currency_code,
     * phone_prefix, web_url or website. Unknown names and an unsaved country give "".
     */
    public String getStringValue(Context context, String name) {
        int arrayId = mGetArrayId(name);
        String[] locales = context.getResources().getStringArray(R.array.conf_locales);
        int index = Arrays.asList(locales).indexOf(mGetLocale(context));

        if (arrayId == 0 || index < 0) {
            return "";
        }
        String[] values = context.getResources().getStringArray(arrayId);
        return (index < values.length) ? values[index] : "";
    }

    /** Country code sent to the API, such as "RS". */
    public String getApiCountry(Context context) {
        return getStringValue(context, "api_country");
    }

    public String getCountryName(Context context) {
        return getStringValue(context, "country_name");
    }

    /** ISO 4217 code for the analytics "&cu" field, such as "RSD". */
    public String getCurrencyCode(Context context) {
        return getStringValue(context, "currency_code");
    }

    public String getPhonePrefix(Context context) {
        return getStringValue(context, "phone_prefix");
    }

    /**
     * Host without scheme; the caller adds "http://". Only skyfood has a site per country, the
     * other builds show their restaurant_website.
     */
    public String getWebsite(Context context, String build) {
        if (build.equals("skyfood")) {
            return getStringValue(context, "website");
        }
        return context.getString(R.string.restaurant_website);
    }

    public String getApiURL(Context context) {
        return mGetModeString(context, R.string.api_url_demo, R.string.api_url_dev, R.string.api_url_live);
    }

    public String getApiId(Context context) {
        return mGetModeString(context, R.string.api_id_demo, R.string.api_id_dev, R.string.api_id_live);
    }

    public String getApiKey(Context context) {
        return mGetModeString(context, R.string.api_key_demo, R.string.api_key_dev, R.string.api_key_live);
    }

    /**
     * The MENU_LOCALE chosen on the menu screen; without one, restaurant_locale, the same fallback
     * as DisplayMenu.applyLanguagePreference.
     */
    public String getMenuLocale(Context context) {
        String menuLocale = mGetPreferences(context).getString(MENU_LOCALE, "");
        if (menuLocale == null || menuLocale.length() == 0) {
            menuLocale = context.getString(R.string.restaurant_locale);
        }
        return menuLocale;
    }

    /**
     * 0 demo, 1 development, 2 live. Nothing saved, or any other value, is live.
     */
    public int getMode(Context context) {
        int mode = mGetPreferences(context).getInt(MODE, LIVE);
        return (mode == DEMO || mode == DEVELOPMENT) ? mode : LIVE;
    }

    /** Back to live; demo and development need their password again. */
    public void lockAltModes(Context context) {
        mSetMode(context, LIVE);
    }

    public void unlockDemoMode(Context context) {
        mSetMode(context, DEMO);
    }

    public void unlockDeveloperMode(Context context) {
        mSetMode(context, DEVELOPMENT);
    }

    /**
     * sGetShaValue of the password for mode 0 or 1; live has none, so null.
     */
    public static String sGetModePass(int mode) {
        switch (mode) {
            case DEMO:
                return DEMO_PASS;
            case DEVELOPMENT:
                return DEVELOPMENT_PASS;
            default:
                return null;
        }
    }

    /**
     * Store page of the given build's application, e.g. market://details?id=com.almera.foodorder
     * for skyfood.
     */
    public String getApplicationPlayPage(String build) {
        String applicationId;
        if (build.equals("skyfood")) {
            applicationId = "com.almera.foodorder";
        } else if (build.equals("kudanaklopu")) {
            applicationId = "com.almera.foodorder.b";
        } else {
            applicationId = "com.almera.foodorder.single";
        }
        return PLAY_PAGE + applicationId;
    }

    /**
     * Shows the app logo in the screen's skyfood_logo header view; a tap opens that screen's
     * about dialog. A layout without the view is left as it is.
     */
    public void setSkyFoodLogo(final Activity activity) {
        ImageView logo = (ImageView) activity.findViewById(R.id.skyfood_logo);
        if (logo == null) {
            return;
        }
        logo.setImageDrawable(activity.getResources().getDrawable(R.drawable.logo_white_conf, activity.getTheme()));
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these four screens have a header with the logo.
                if (activity instanceof DisplayMenu) {
                    ((DisplayMenu) activity).openAboutDialog();
                } else if (activity instanceof DisplayCart) {
                    ((DisplayCart) activity).openAboutDialog();
                } else if (activity instanceof OrderDetails) {
                    ((OrderDetails) activity).openAboutDialog();
                } else if (activity instanceof ConfirmOrder) {
                    ((ConfirmOrder) activity).openAboutDialog();
                }
            }
        });
    }

    /**
     * Locale that prices are formatted in for the device language, e.g. "da" gives a decimal
     * comma. A missing language falls back to English.
     */
    public static Locale sGetLocale(String language) {
        if (language == null || language.length() == 0) {
            return Locale.ENGLISH;
        }
        return new Locale(language);
    }

    private SharedPreferences mGetPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.conf_file_key), Context.MODE_PRIVATE);
    }

    private String mGetLocale(Context context) {
        String locale = mGetPreferences(context).getString(LOCALE, "");
        return (locale == null) ? "" : locale;
    }

    private void mSetMode(Context context, int mode) {
        SharedPreferences.Editor editor = mGetPreferences(context).edit();
        editor.putInt(MODE, mode);
        editor.commit();
    }

    // Demo and development both use the demo country list.
    private boolean mIsTestMode(Context context) {
        int mode = getMode(context);
        return mode == DEMO || mode == DEVELOPMENT;
    }

    private String mGetModeString(Context context, int demoId, int developmentId, int liveId) {
        switch (getMode(context)) {
            case DEMO:
                return context.getString(demoId);
            case DEVELOPMENT:
                return context.getString(developmentId);
            default:
                return context.getString(liveId);
        }
    }

    // Index-aligned with conf_locales in configuration.xml.
    private int mGetArrayId(String name) {
        if (name == null) {
            return 0;
        } else if (name.equals("api_country")) {
            return R.array.conf_api_countries;
        } else if (name.equals("country_name")) {
            return R.array.conf_country_names;
        } else if (name.equals("currency_code")) {
            return R.array.conf_currency_codes;
        } else if (name.equals("phone_prefix")) {
            return R.array.conf_phone_prefixes;
        } else if (name.equals("web_url")) {
            return R.array.conf_web_urls;
        } else if (name.equals("website")) {
            return R.array.conf_websites;
        }
        return 0;
    }
}
