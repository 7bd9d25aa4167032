/*
 * Wraps a JSON-over-HTTP API for a food ordering app. Each request method builds a JSON object
 * with a "header" from mGetHeader and one operation key, sends it through mApiRequest as a single
 * form field, and returns the parsed reply. Parse methods then turn reply objects into HashMaps
 * and position-keyed SparseArrays for the screens. Errors do not propagate from the request
 * methods: a failed transport returns an object carrying a "default" key, which checkResponse
 * reports as false, and an unparseable body becomes an empty object. parseAdditions writes into
 * static arrays and maps on DisplayMenu, and findMenuByRestId reads static
 * DisplayRestaurants.sMethod, so results depend on that shared state.
 */
package com.almera.foodapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.NetworkOnMainThreadException;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context for resources, connectivity checks and configuration lookups; every request
 * reads the API URL, id, key and country through skConf at call time rather than caching them.
 */
public class ApiManager {
    private Context mContext;
    public static final String ACT = "API";
    /**
     * Body used when no response is read; its "default" key is what checkResponse looks for to
     * mark a failed request, so a server reply carrying that key would also be treated as failed.
     */
    private static final String DEFAULT_STRING_JSON = "{\"default\":\"1\"}";
    /**
     * Value sent as "deliverySupported" by findRestaurants and findMenuByRestId when delivery is
     * requested.
     */
    private static final String DELIVERY_SUPPORTED = "1";
    /**
     * Source of the API URL, country, id, key and menu locale, each read with mContext.
     */
    public SkyFoodConfiguration skConf = new SkyFoodConfiguration();

    public ApiManager(Context context) {

        mContext = context;
    }

    /**
     * Sub-method for main HTTP POST request. Make HTTP Connection and response
     * to the requested URL - get response data.
     *
     * @param postData Object with data to be transmitted
     * @return JSONObject Server answer
     */
    private JSONObject mApiRequest(JSONObject postData) {
        // Starts as the failure marker so any exception before the body is fully read makes the
        // method return the "default" object.
        String jsonStr = DEFAULT_STRING_JSON;
        try {
            // The whole request travels as one form field named "data" whose value is the
            // URL-encoded JSON, e.g. {"a":1} becomes data=%7B%22a%22%3A1%7D.
            String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(postData.toString(), "UTF-8");
            URL url = new URL(skConf.getApiURL(mContext));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // URLEncoder output is plain ASCII, so the byte count of data equals the number of
            // characters the PrintWriter writes, which fixed-length streaming requires.
            urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // send the POST out
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(data);
            // Closing the writer flushes the body; the full declared length must be written before
            // the response stream is opened.
            out.close();
            // Response from server will be stored in jsonStr
            try {
                // Open a stream which can read the server response
                BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // Lines are re-joined with "\n"; if opening or reading the response throws, the
                // inner catch leaves jsonStr at the default and disconnect still runs.
                while ((inputLine = buffer.readLine()) != null) {
                    response.append((inputLine + "\n"));
                }
                // jsonStr is replaced only after the whole body has been read, so a partial read
                // never reaches stringToJson.
                jsonStr = response.toString();
            } catch (Exception e) {
            }
            // Disconnect from the server, freeing up resources.
            urlConnection.disconnect();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            // On an IOException the connectivity check only shows a toast when mContext is an
            // Activity; its result is ignored and the default object is returned.
            isConnected(mContext);
        } catch (NetworkOnMainThreadException e) {//network on UI thread exception...
            // Android throws this when the request runs on the main thread, so these request
            // methods are meant for a background thread; here the call just returns the default
            // failure object.
            isConnected(mContext);
        } catch (IllegalStateException e) {
        }
        // The default string is parsed too, so a failure returns {"default":"1"} rather than null.
        return stringToJson(jsonStr);
    }

    /**
     * Method that checks that the JSONObject exists and is not the default (failed request) response
     *
     * @param response JSONObject
     * @return boolean
     */
    public boolean checkResponse(JSONObject response, Context context) {
        // A response counts as valid unless it is null or has a "default" key; the empty object
        // that stringToJson gives for an unparseable body still passes, so callers check for
        // content themselves.
        boolean correctResponse = true;
        if (response == null) {
            correctResponse = false;
        } else if (response.has("default")) {
            correctResponse = false;
        }
        return correctResponse;
    }

    public JSONObject stringToJson(String response) {
        // Starts empty so that text that fails to parse yields {} instead of null; the
        // NullPointerException catch gives the same empty result.
        JSONObject JsonObject = new JSONObject();
        try {
            JsonObject = new JSONObject(response);
        } catch (JSONException e) {
            //JsonObject - remain an empty object
        } catch (NullPointerException e) {
        }
        return JsonObject;
    }

    /**
     * Method for getting API version major number
     *
     * @return String
     */
    public String getSkApiVersion() {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            // The operation object is empty; parseApiVersion turns the reply into a major version,
            // the server's error text, or null.
            postData.put("getApiVersion", new JSONObject());
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return parseApiVersion(response);
    }

    /**
     * Method for parsing API version JSONObject
     *
     * @param response JSONObject
     * @return String
     */
    public String parseApiVersion(JSONObject response) {
        // Stays null when the response fails checkResponse or has neither "version" nor "error".
        String skApiVersion = null;
        if (checkResponse(response, mContext)) {
            if (response.has("version")) {
                try {
                    // Splits on literal dots, e.g. "2.14.3" gives ["2","14","3"] and the major "2"
                    // is returned; "." splits to an empty array, which falls to the null branch.
                    String[] vers = response.getString("version").split("\\.");
                    if (vers.length > 0) {
                        skApiVersion = vers[0];
                    } else {
                        skApiVersion = null;
                    }
                } catch (JSONException e) {
                }
            } else if (response.has("error")) {
                try {
                    skApiVersion = response.getString("error");
                } catch (JSONException e) {
                }
            }
        }
        return skApiVersion;
    }

    /**
     * Get JSON Object of cities server response
     *
     * @return JSONObject
     */
    public JSONObject getCities(String withPlaces) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject cityData = new JSONObject();
            cityData.put("countryCode", skConf.getApiCountry(mContext));
            // withPlaces must be non-null, since trim is called on it and only JSONException is
            // caught; a blank value leaves the key out of the request.
            if (!withPlaces.trim().equals("")) {
                cityData.put("withPlaces", withPlaces);
            }
            postData.put("getCities", cityData);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Get JSON Object of post codes from server for selected city
     *
     * @param withPlaces
     * @param cityId
     * @return
     */
    public JSONObject getPosts(String withPlaces, String cityId) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject cityData = new JSONObject();
            cityData.put("cityId", cityId);
            // Unlike getCities, withPlaces is always sent here, even when blank, and the city is
            // picked by cityId rather than country.
            cityData.put("withPlaces", withPlaces);
            postData.put("getPostcodes", cityData);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    public JSONObject getStreets(String cityId) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject cityData = new JSONObject();
            cityData.put("cityId", cityId);
            // Sends only the city id; the reply is returned unparsed.
            postData.put("getStreets", cityData);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Get JSON Object of restaurants from server for selected post code, city or place
     *
     * @param selectedPost
     * @param selectedPostId
     * @param selectedCityId
     * @param deliveryMethod
     * @param placeId
     * @return JSONObject
     */
    public JSONObject findRestaurants(String selectedPost, String selectedPostId, String selectedCityId, int deliveryMethod, String placeId) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject restData = new JSONObject();
            restData.put("countryCode", skConf.getApiCountry(mContext));
            // Always asks for week times; the filters below are added only for the arguments that
            // are non-empty, so every String argument must be non-null.
            restData.put("weekTimes", "1");
            if (!placeId.equals("")) {
                restData.put("placeId", placeId);
            }
            if (!selectedCityId.equals("")) {
                restData.put("cityId", selectedCityId);
            }
            if (!selectedPostId.equals("")) {
                restData.put("postcodeId", selectedPostId);
            }
            if (!selectedPost.equals("")) {
                restData.put("postcode", selectedPost);
            } else if (selectedCityId.equals("") && selectedPostId.equals("")) {
                restData.put("postcode", "");
            }
            // Only method 1 adds the delivery flag; any other value leaves it out.
            if (deliveryMethod == 1) {
                restData.put("deliverySupported", DELIVERY_SUPPORTED);
            }
            postData.put("getPlaces",restData);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Function that parses the entries under findKey into a map of name to id
     *
     * @param response
     * @return
     * @throws JSONException
     */
    public HashMap<String, String> parsePosts(JSONObject response, String findKey) throws JSONException {
        //define output form
        HashMap<String, String> responseArray = new HashMap<String, String>();
        // Returns an empty map when the response is empty or lacks findKey; entries under findKey
        // must be keyed "0" up to length-1, or getJSONObject throws a JSONException to the caller.
        if (response.length() > 0) {
            if (response.has(findKey)) {
                JSONObject objResults = response.getJSONObject(findKey);
                for (int i = 0; i < objResults.length(); i++) {
                    // Maps trimmed name to trimmed id; when two entries share a name the later one
                    // overwrites the earlier.
                    responseArray.put(objResults.getJSONObject(i + "").getString("name").trim(), objResults.getJSONObject(i + "").getString("id").trim());
                }
            }
        }
        return responseArray;
    }

    /**
     * getUserStatus request for user's phone and address
     * @param sActualPhone
     * @param action
     * @return JSONObject
     */
    public JSONObject getUserStatus(String sActualPhone,String action){
        JSONObject post = new JSONObject();
        JSONObject response = new JSONObject();

        try {
            post.put("header", mGetHeader());
            JSONObject userStatus = new JSONObject();
            userStatus.put("phone", sActualPhone);
            // The action string is sent as given under "add", whereas checkUserStatus sends "true"
            // only when asked and omits the key otherwise.
            userStatus.put("add", action);
            post.put("getUserStatus", userStatus);
            response = mApiRequest(post);
        } catch (JSONException e) {
        }
        return response;
    }
    /**
     * Function that parse JSONObject to get array od HashMaps
     *
     * @param response
     * @return SparseArray<HashMap<String, String>>
     * @throws JSONException
     */
    public SparseArray<HashMap<String, String>> parseLocations(JSONObject response) throws JSONException {
        SparseArray<HashMap<String, String>> responseArray = new SparseArray<HashMap<String, String>>();
        HashMap<String, String> result;
        JSONObject objResult;
        if (response.length() > 0) {
            // Top-level keys must run "1" to length, each holding entries keyed "0" onward.
            for (int t = 1; t <= response.length(); t++) {
                result = new HashMap<String, String>();
                objResult = response.getJSONObject(t + "");
                for (int i = 0; i < objResult.length(); i++) {
                    result.put(objResult.getJSONObject(i + "").getString("name").trim(), objResult.getJSONObject(i + "").getString("id").trim());
                }
                // Key 2 is stored at index 0 and every other key at its own number, e.g. keys
                // "1","2","3" fill indexes 1, 0 and 3, leaving index 2 empty.
                responseArray.put((t == 2 ? 0 : t), result);
            }
        }
        return responseArray;
    }

    /**
     * Function that parse JSONObject to get array od HashMaps
     *
     * @param response
     * @return SparseArray<HashMap<String,String>>
     * @throws JSONException
     */
    public SparseArray<HashMap<String, String>> parseRestaurants(JSONObject response) throws JSONException {
        //define output form
        SparseArray<HashMap<String, String>> responseArray = new SparseArray<HashMap<String, String>>();
        HashMap<String, String> result;
        JSONObject objResult;
        // Every listed key must exist on each restaurant except "loyalty", or
        // getJSONObject/getString throws; restaurants must be keyed "0" to length-1.
        String[] apiReturn = {"id", "name", "address", "postcode", "city", "is_open", "minimum_order_value_string",
                "delivery_supported", "delivery_cost_1", "delivery_cost_2", "minimum_order_value", "cash_supported", "card_terminal_supported", "logo_web", "promotions", "loyalty"};
        for (int i = 0; i < response.length(); i++) {
            result = new HashMap<String, String>();
            objResult = response.getJSONObject(i + "");
            for (int p = 0; p < apiReturn.length; p++) {
                String keyWA = apiReturn[p];
                if (keyWA.equals("is_open")) {
                    // The opening state is stored under "working" as "open", "pre-order" or
                    // "closed", not under "is_open".
                    result.put("working", mParseWorkData(objResult.getJSONObject(keyWA)));
                } else if (keyWA.equals("minimum_order_value")) {
                    // The text "null" or a blank value becomes "0.00", so later code can always
                    // parse this field as a number.
                    if (objResult.getString(keyWA).trim().equals("null") || objResult.getString(keyWA).trim().equals("")) {
                        result.put("minimum_order_value", "0.00");
                    } else {
                        result.put("minimum_order_value", (objResult.getString(keyWA)));
                    }
                } else if (keyWA.equals("promotions")) {
                    // Only the first promotion, key "0", is read; an empty promotions object
                    // stores "0", while a non-empty one without a description leaves the
                    // "promotions" key absent.
                    if (objResult.getJSONObject(keyWA).length() > 0) {
                        JSONObject promo = objResult.getJSONObject(keyWA).getJSONObject("0");

                        if (promo.has("description")) {
                            result.put("promotions", promo.getString("description"));
                        }
                    } else {
                        result.put("promotions", "0");
                    }
                } else if (keyWA.equals("loyalty")) {
                    // "loyalty" is set only when present, non-empty and described; otherwise the
                    // map has no such key.
                    if (objResult.has(keyWA)) {
                        if (objResult.getJSONObject(keyWA).length() > 0) {
                            JSONObject promo = objResult.getJSONObject("loyalty");
                            if (promo.has("description")) {
                                result.put("loyalty", promo.getString("description"));
                            }
                        }
                    }
                } else {
                    result.put(keyWA, objResult.getString(keyWA));
                }
            }
            // Appending with the loop index keeps the server order as ascending SparseArray keys.
            responseArray.append(i, result);
        }
        return responseArray;
    }

    /**
     * Work data parser
     *
     * @param data
     * @return String
     */
    private String mParseWorkData(JSONObject data) {
        String workingState = "";
        String orderingState = "";
        String deliveryState = "";
        try {
            // Fields are read in order, so the first missing key stops the reads and leaves it and
            // any later fields as "".
            workingState = data.getString("working");
            orderingState = data.getString("order");
            deliveryState = data.getString("delivery");
        } catch (JSONException e) {
        }
        // working "1" gives "open"; working "0" with order or delivery "1" gives "pre-order";
        // anything else gives "closed". E.g. working "0", order "0", delivery "1" gives
        // "pre-order", but a missing "order" leaves delivery unread and gives "closed".
        return ((workingState.equals("1") ? "open" : (workingState.equals("0") && (orderingState.equals("1") || deliveryState.equals("1"))) ? "pre-order" : "closed"));
    }


    /**
     * Function that parse JSONObject to get array od HashMaps
     *
     * @param response
     * @return HashMap<String,String>
     * @throws JSONException
     */
    public HashMap<String, String> parseRestInfo(JSONObject response) throws JSONException {
        // Only the first restaurant, key "0", is read; "times", "delivery_postcodes",
        // "promotions", "address", "city", "postcode" and "is_open" must exist or a JSONException
        // is thrown.
        JSONObject objResult = response.getJSONObject("0");
        HashMap<String, String> result = new HashMap<String, String>();
        String[] apiReturn = {"name", "address", "short_code","delivery_postcodes_details", "delivery_supported", "minimum_order_value_string",
                "cash_supported", "card_terminal_supported", "times", "cards", "delivery_postcodes", "promotions","loyalty","delivery_cost", "minimum_order_value", "is_open","delivery_price_calculation_method","delivery_cost_description"};
        for (int i = 0; i < apiReturn.length; i++) {
            // These three values are kept as JSON text for later parsing, e.g. delivery_postcodes
            // by parseDeliveryPostCodes.
            if (apiReturn[i].equals("times") || apiReturn[i].equals("delivery_postcodes") || apiReturn[i].equals("promotions")) {
                JSONObject fill;
                fill = objResult.getJSONObject(apiReturn[i]);
                if (apiReturn[i].equals("times")) {
                    // Only the weekTimes part of "times" is kept.
                    fill = fill.getJSONObject("weekTimes");
                }
                result.put(apiReturn[i], fill.toString());
            } else {
                String fill = "";
                if (apiReturn[i].equals("address")) {
                    // Builds one display line, e.g. address "A 1", city "B", postcode "12345"
                    // gives "A 1, B 12345".
                    fill = objResult.getString("address") + ", " + objResult.getString("city") + " " + objResult.getString("postcode");
                    result.put(apiReturn[i], fill);
                } else if (apiReturn[i].equals("is_open")) {
                    fill = mParseWorkData(objResult.getJSONObject(apiReturn[i]));
                    result.put(apiReturn[i], fill);
                } else {
                    // Any other listed key that is missing is stored as "" so every key in the
                    // list is present in the result.
                    if (objResult.has(apiReturn[i])) {
                        fill = objResult.getString(apiReturn[i]);
                        result.put(apiReturn[i], fill);
                    } else {
                        result.put(apiReturn[i], "");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get JSON Object of menu of selected restaurant from server
     *
     * @param restId
     * @return JSONObject
     */
    public JSONObject findMenuByRestId(String restId) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject restData = new JSONObject();
            restData.put("placeId", restId);
            // Reads static DisplayRestaurants.sMethod: any non-zero value requests delivery,
            // unlike findRestaurants, which adds the flag only for method 1.
            if (DisplayRestaurants.sMethod != 0) {
                restData.put("deliverySupported", DELIVERY_SUPPORTED);
            }
            postData.put("getMenu", restData);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Function that parse JSONObject to get array od HashMaps
     *
     * @param response
     * @return SparseArray<HashMap<String,String>>
     * @throws JSONException
     */
    public SparseArray<HashMap<String, String>> parseRestMenu(JSONObject response, Context context) throws JSONException {
        SparseArray<HashMap<String, String>> responseArray = new SparseArray<HashMap<String, String>>();
        HashMap<String, String> result;
        JSONObject objRest;
        JSONObject objProd;
        JSONObject objItem;
        JSONObject objCurr;
        // Shared counter across all categories, producing a flat list where each category header
        // row is followed by its products, e.g. category A with two products and B with one gives
        // A=0, products 1 and 2, B=3, its product 4.
        int position = 0;
        String oTime;
        //iterate trough list of categories to build array of products
        String[] apiReturn = {"productId", "productName", "description", "price", "priceWithDiscount", "displayPrice", "additions", "currency", "photo_web"};
        for (int i = 0; i < response.length(); i++) {
            objRest = response.getJSONObject(i + "");
            /*** skip the category if it can't be ordered ***/
            if (objRest.has("is_open")) {
                JSONObject workingHours = objRest.getJSONObject("is_open");
                // Categories that have "is_open" but no "order" key, or order "0", are skipped and
                // use no positions; categories without "is_open" are kept.
                if (!workingHours.has("order") || (workingHours.getString("order").trim().equals("0"))) {
                    continue;
                }
            }
            /*** Else continue - category is obviously open */
            objProd = objRest.getJSONObject("products");
            // A products object with no entries prints as "{}" (two characters), so only
            // categories that actually have products get rows.
            if (objProd.length() >= 1 && objProd.toString().length() > 2) {
                //category record
                result = new HashMap<String, String>();
                result.put("isItem", "0");
                result.put("productName", objRest.getString("category") );
                result.put("productId", objRest.getString("id"));
                oTime = "";
                if (objRest.has("times")) {
                    if (objRest.getJSONObject("times").has("today")) {
                        // The only_available text gets its ##startTime## and ##endTime##
                        // placeholders replaced with the first five characters of today's times,
                        // e.g. "09:30:00" becomes "09:30"; a value shorter than five characters
                        // throws StringIndexOutOfBoundsException, which is not caught.
                        oTime = context.getResources().getString(R.string.only_available).toString();
                        oTime = oTime.replace("##startTime##", objRest.getJSONObject("times").getJSONObject("today").getString("working_start").substring(0, 5));
                        oTime = oTime.replace("##endTime##", objRest.getJSONObject("times").getJSONObject("today").getString("working_stop").substring(0, 5));
                    }
                }
                // Stays "" when the category has no times for today; the same text is copied to
                // every product row below.
                result.put("specialInfo", oTime);
                if(objRest.has("categoryDescription") && !objRest.isNull("categoryDescription")) {
                    result.put("description", objRest.getString("categoryDescription"));
                } else {
                    result.put("description", "");
                }
                result.put("displayPrice", "");
                // "deliverySupported" must exist on each category, since getString throws
                // otherwise.
                result.put("deliverySupported",objRest.getString("deliverySupported"));
                responseArray.append(position, result);
                position++;
                for (int p = 0; p < objProd.length(); p++) {
                    //product
                    objItem = objProd.getJSONObject(p + "");
                    result = new HashMap<String, String>();
                    result.put("isItem", "1");
                    result.put("categoryId", objRest.getString("id"));
                    result.put("deliverySupported",objRest.getString("deliverySupported"));
                    result.put("specialInfo",oTime);
                    for (int pv = 0; pv < apiReturn.length; pv++) {
                        String keyName = apiReturn[pv];
                        if (keyName.equals("additions")) {
                            // Additions stay as JSON text in the row for parseAdditions to expand
                            // later; "additions" and "currency" are required on every product.
                            result.put(keyName, objItem.getJSONObject(keyName).toString());
                        } else if (keyName.equals("currency")) {
                            objCurr = objItem.getJSONObject(keyName);
                            // Currency is split into text placed before and after the price.
                            result.put("currPre", objCurr.getString("pre"));
                            result.put("currPos", objCurr.getString("pos"));
                        } else if (objItem.has(keyName)) {
                            result.put(keyName, objItem.getString(keyName));
                        }
                    }
                    responseArray.append(position, result);
                    position++;
                }
            }
        }
        return responseArray;
    }

    /**
     * Function that parse String of additions and save them into SparseArray of ArrayList associately to product position
     *
     * @param response
     * @return void
     * @throws JSONException
     */
    public void parseAdditions(String response, int position) throws JSONException {
        // Expects the additions JSON text that parseRestMenu stored for the product at this
        // position; each top-level key is one addition group, taken in iterator order.
        JSONObject objResult = stringToJson(response);
        Iterator<String> keys = objResult.keys();
        JSONObject objCategory;
        JSONObject objValue;
        ArrayList<String> categories = new ArrayList<String>();
        SparseArray<SparseArray<HashMap<String, String>>> addData = new SparseArray<SparseArray<HashMap<String, String>>>();
        SparseArray<HashMap<String, String>> specArray;
        int i = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            // Group titles and addData share the index i, so the title at i describes the options
            // stored at i.
            categories.add(i, key);
            objCategory = objResult.getJSONObject(key);
            int p = 0;
            specArray = new SparseArray<HashMap<String, String>>();
            // -100 marks that no single-select option has been seen yet; only options with
            // singleSelect "1" take part in the minimum.
            double min = -100;
            double origMin = -100;
            for (p = 0; p < objCategory.length(); p++) {
                HashMap<String, String> result = new HashMap<String, String>();
                objValue = objCategory.getJSONObject(p + "");
                String singleSelect = objValue.getString("singleSelect");
                result.put("singleSelect", singleSelect);
                result.put("additionOptionId", objValue.getString("additionOptionId"));
                result.put("additionOptionName", objValue.getString("additionOptionName"));
                result.put("additionOptionDescription", objValue.getString("additionOptionDescription"));
                String value = objValue.getString("additionOptionAdditionalPriceWithDiscount");
                // The discounted price is stored under the plain price key, and the undiscounted
                // one under the "Orig" key.
                result.put("additionOptionAdditionalPrice", value);
                String origValue = objValue.getString("additionOptionAdditionalPrice");
                result.put("additionOptionAdditionalPriceOrig", origValue);
                if (singleSelect.equals("1")) {
                    if (min == -100) {
                        min = Double.parseDouble(value);
                    } else if (Double.parseDouble(value) < min) {
                        min = Double.parseDouble(value);
                    }
                    if (origMin == -100) {
                        origMin = Double.parseDouble(origValue);
                    } else if (Double.parseDouble(origValue) < origMin) {
                        origMin = Double.parseDouble(origValue);
                    }
                }
                result.put("additionOptionAdditionalDisplayPrice", objValue.getString("additionOptionAdditionalDisplayPrice"));
                specArray.put(p, result);
            }
            if (min != -100) {
                // The array entry is added to, not replaced, so it grows by each group's cheapest
                // single-select price, e.g. single-select options 1.50 and 0.50 plus a
                // multi-select 0.20 add 0.50; groups without single-select options add 0. Calling
                // again for the same position adds again, and the array must cover the position.
                DisplayMenu.sMinAddPrice[position] = DisplayMenu.sMinAddPrice[position] + min;
            } else {
                DisplayMenu.sMinAddPrice[position] = DisplayMenu.sMinAddPrice[position] + 0;
            }
            if (origMin != -100) {
                DisplayMenu.sMinAddPriceOrig[position] = DisplayMenu.sMinAddPriceOrig[position] + origMin;
            } else {
                DisplayMenu.sMinAddPriceOrig[position] = DisplayMenu.sMinAddPriceOrig[position] + 0;
            }
            addData.put(i, specArray);
            i++;
        }
        // Replaces whatever titles and groups were previously stored for this product position.
        DisplayMenu.sAdditionsTitles.put(position, categories);
        DisplayMenu.sAdditionsList.put(position, addData);
    }

    /**
     * Pre order request method
     *
     * @throws JSONException
     */
    public JSONObject preOrder(String categoryIds) throws JSONException {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject preOrder = new JSONObject();
            // All category ids go as one string; "deliveryPostcodes" is always requested.
            // JSONExceptions are caught here and the response so far is returned.
            preOrder.put("categoryId", categoryIds);
            preOrder.put("deliveryPostcodes", "1");
            postData.put("preOrder", preOrder);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Function that parse String (JSON FORMAT) and create List array
     *
     * @param response
     * @return String[] of allowed post codes
     * @throws JSONException
     */
    public String[] parseDeliveryPostCodes(String response) throws JSONException {
        String[] postCodesArr;
        JSONObject objResult = stringToJson(response);
        // One array slot per key, filled in iterator order.
        postCodesArr = new String[objResult.length()];
        Iterator<String> keys = objResult.keys();
        int i = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            // Each pair becomes "key value", e.g. {"21000":"Split"} gives "21000 Split".
            postCodesArr[i] = key + " " + objResult.getString(key);
            i++;
        }
        return postCodesArr;
    }

    /**
     * Function that parse String (JSON FORMAT) and create Hash Array for use in building post code spinner
     *
     * @param response
     * @return
     * @throws JSONException
     */
    public HashMap<String, String> parseDeliveryPostCodesDetails(String response) throws JSONException {
        HashMap<String, String> postCodesArr = new HashMap<String, String>();
        JSONObject objResult = stringToJson(response);
        Iterator<String> keys = objResult.keys();
        JSONObject objValue;
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                objValue = objResult.getJSONObject(key);
                // Key "postcode city" maps to "minimum|cost", e.g.
                // {"21000":{"city":"Split","minimum_order_value":"10","delivery_cost":"2"}} gives
                // "21000 Split" mapped to "10|2"; entries missing a field are skipped and the rest
                // still processed.
                postCodesArr.put(key + " " + objValue.getString("city"), objValue.getString("minimum_order_value") + "|" + objValue.getString("delivery_cost"));
            } catch (JSONException jEx) {
                jEx.printStackTrace();
            }
        }
        return postCodesArr;
    }

    /**
     * Function for sending Order to the server for the processing (list of products sent by user)
     */
    public JSONObject setOrderDetails(HashMap<String, String> userDetails, SparseArray<HashMap<String, String>> productsArr) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject preOrder = new JSONObject();
            // The restaurant id is taken from the row at key 0, so productsArr must have that key;
            // the loop below reads keys 0 to size-1, which must all exist.
            preOrder.put("placeId", productsArr.get(0).get("restId"));
            preOrder.put("type", userDetails.get("type"));
            preOrder.put("phone", userDetails.get("phone"));
            preOrder.put("requestedFor", userDetails.get("requestedFor"));
            preOrder.put("name", userDetails.get("name"));
            preOrder.put("address", userDetails.get("address"));
            preOrder.put("postcode", userDetails.get("postcode"));
            preOrder.put("countryCode", skConf.getApiCountry(mContext));
            preOrder.put("comments", userDetails.get("comments"));
            preOrder.put("voucherCode", userDetails.get("voucherCode"));
            preOrder.put("paymentMethod", userDetails.get("paymentMethod"));

            JSONArray prodList = new JSONArray();
            for (int p = 0; p < productsArr.size(); p++) {
                JSONObject prodData = new JSONObject();
                prodData.put("productId", productsArr.get(p).get("productId"));
                // Quantity must be an integer string; a NumberFormatException is not caught and
                // reaches the caller.
                prodData.put("quantity", Integer.parseInt(productsArr.get(p).get("quantity")));
                /**
                 * Here we add addition options if we have it
                 */
                String addOptions = productsArr.get(p).get("additionsCodes");
                // "additionsCodes" must be non-null; it is sent only when non-empty and not the
                // text "null".
                if (addOptions.length() > 0 && !addOptions.trim().equals("null")) {
                    prodData.put("additions", addOptions);
                }
                prodList.put(p, prodData);
            }
            preOrder.put("products", prodList);
            postData.put("setOrder", preOrder);
            response = mApiRequest(postData);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Joins values with commas and no trailing separator, e.g. [3,7,12] gives "3,7,12"; an empty
     * array gives "".
     */
    private String mImplodeIntArrayToString(int[] input) {
        String str = "";
        for (int i = 0; i < input.length; i++) {
            str += input[i];
            if (i < input.length - 1) {
                str += ",";
            }
        }
        return str;
    }

    /**
     * Function that parse JSONObject to Array od strings
     *
     * @param response
     * @return HashMap<String,String>
     * @throws JSONException
     */
    public HashMap<String, String> parseOrderList(JSONObject response) throws JSONException {
        //define output form
        HashMap<String, String> responseData = new HashMap<String, String>();
        // Every key read here must exist in the order reply, or get/getJSONObject throws a
        // JSONException.
        JSONObject objProd = response.getJSONObject("products");
        responseData.put("orderId", response.get("id").toString());
        responseData.put("placeName", response.get("placeName").toString());
        responseData.put("phone", response.get("phone").toString());
        responseData.put("total", response.get("costTotal").toString());
        /**** ADDING DELIVERY COST ****/
        responseData.put("costDelivery", response.get("costDelivery").toString());
        responseData.put("costBase", response.get("costBase").toString());
        /**** ADDING CURRENCY INFO ****/
        responseData.put("currPre", response.getJSONObject("currency").get("pre").toString());
        responseData.put("currPos", response.getJSONObject("currency").get("pos").toString());
        String prodString = "";
        String quantity = "";
        String prod = "";
        String options = "";
        String prodPrice = "";
        for (int p = 0; p < objProd.length(); p++) {
            JSONObject objTemp = objProd.getJSONObject(p + "");
            prod = objTemp.get("productId").toString();
            prodPrice = objTemp.get("total").toString();
            quantity = objTemp.get("quantity").toString();
            JSONObject additionsList = objTemp.getJSONObject("additions");
            //ordering addition options if there is more then once
            int[] opt = new int[additionsList.length()];
            for (int j = 0; j < additionsList.length(); j++) {
                opt[j] = additionsList.getJSONObject(j + "").getInt("additionOptionId");
            }
            if (opt.length > 0) {
                Arrays.sort(opt);
                options = mImplodeIntArrayToString(opt).trim();
            } else {
                // A single space stands in for "no options" so the field between colons is never
                // empty.
                options = " ";
            }
            // Builds "productId:quantity:options:total" entries joined by "|", e.g.
            // "5:2:3,7:10.00|9:1: :4.50", with no trailing separator.
            prodString += prod + ":"+quantity+":"+options+":"+prodPrice + (p < objProd.length() - 1 ? "|" : "");
        }
        responseData.put("productData", prodString);
        return responseData;
    }

    /**
     * Function for confirm details sent
     *
     * @param orderData
     * @return JSONObject
     */
    public JSONObject confirmOrderDetails(HashMap<String, String> orderData) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject confirmData = new JSONObject();
            // Reads the same "orderId", "phone" and "total" keys that parseOrderList writes.
            confirmData.put("orderId", orderData.get("orderId"));
            confirmData.put("phone", orderData.get("phone"));
            confirmData.put("total", orderData.get("total"));
            postData.put("confirmOrder", confirmData);
            response = mApiRequest(postData);

        } catch (JSONException e) {

        }
        return response;
    }

    /**
     * Function that parse JSONObject and create array of strings with important data
     *
     * @param response
     * @return String[]
     * @throws JSONException
     */
    public String[] parseConfirmOrder(JSONObject response) throws JSONException {
        // Returns [status, error text]; status defaults to "0" and error text to "", and only one
        // is filled, with status taking precedence over error.
        String informArray[] = {"0", ""};

        if (response.has("status")) {
            informArray[0] = response.getString("status");
        } else if (response.has("error")) {
            informArray[1] = response.getString("error");
        }
        return informArray;
    }

    /**
     * Function for getting detailed information about sent order (after it was send)
     *
     * @param orderData
     * @return JSONObject
     */
    public JSONObject getOrder(HashMap<String, String> orderData) {
        JSONObject postData = new JSONObject();
        JSONObject response = new JSONObject();
        try {
            postData.put("header", mGetHeader());
            JSONObject confirmData = new JSONObject();
            // Identifies the order by id and phone only, without the total.
            confirmData.put("orderId", orderData.get("orderId"));
            confirmData.put("phone", orderData.get("phone"));
            postData.put("getOrder", confirmData);
            response = mApiRequest(postData);
        } catch (JSONException e) {

        }
        return response;
    }

    /**
     * Function for getting user status, optionally adding the user
     * @param phone
     * @param add
     * @return status, message type and message text
     */
    public String[] checkUserStatus(String phone, boolean add, Context context) {
        JSONObject postData = new JSONObject();
        // Result is [status, kind, text]; on a failed request it is ["13", null, null].
        String informArray[] = new String[3];
        try {
            postData.put("header", mGetHeader());
            JSONObject userData = new JSONObject();
            userData.put("phone", phone);
            if(add) {
                userData.put("add", "true");
            }
            postData.put("getUserStatus", userData);
            JSONObject response = mApiRequest(postData);
            if (checkResponse(response, context)) {
                // Status defaults to "0" and is replaced by the trimmed reply status when present.
                informArray[0] = "0";
                if (!response.toString().trim().equals("") || !response.toString().trim().equals("{}")) {
                    if (response.has("status")) {
                        informArray[0] = response.getString("status").trim();
                    }
                    informArray[1] = "unknown";
                    informArray[2] = "";
                    if (response.has("error")) {
                        // An error with status "0" is kind "error", with any other status kind
                        // "user", e.g. {"status":"1","error":"X"} gives ["1","user","X"]; a
                        // message without an error gives kind "message"; otherwise kind stays
                        // "unknown" with empty text.
                        if(informArray[0].equals("0")) {
                            informArray[1] = "error";
                        }else{
                            informArray[1] = "user";
                        }
                        informArray[2] = response.getString("error").trim();
                    } else if (response.has("message")) {
                        informArray[1] = "message";
                        informArray[2] = response.getString("message").trim();
                    }
                }
            } else {
                informArray[0] = "13";
            }
        } catch (JSONException e) {
        }
        return informArray;
    }

    /**
     * Function for checking user credentials; the password is sent as its sha value
     *
     * @return status from the response, "0" if none, "13" if the request failed
     */
    public String checkUserData(String phone, String password, Context context) {
        JSONObject postData = new JSONObject();
        // Returns "0" when the reply has no status, "13" when the request failed, and the trimmed
        // status otherwise.
        String response = "0";
        try {
            postData.put("header", mGetHeader());
            JSONObject userData = new JSONObject();
            userData.put("phone", phone);
            // The password goes through SkyFoodTextFormatter.sGetShaValue before it is placed in
            // the request; the raw value is not sent.
            userData.put("password", SkyFoodTextFormatter.sGetShaValue(password));
            postData.put("getUsers", userData);
            JSONObject jsonRes = mApiRequest(postData);
            if (checkResponse(jsonRes, context)) {
                // An empty reply object keeps the default "0".
                if (jsonRes.toString().trim().equals("") || jsonRes.toString().trim().equals("{}")) {
                    // empty response - keep the default status
                } else {
                    if (jsonRes.has("status")) {
                        response = jsonRes.getString("status").trim();
                    }
                }
            } else {
                response = "13";
            }
        } catch (JSONException e) {
        }
        return response;
    }


    /**
     * Private method for creating header data for request for server.
     *
     * @return JSONObject, null on error
     */
    private JSONObject mGetHeader() {
        JSONObject header = null;
        try {
            header = new JSONObject();
            // Credentials, language and website host are sent with every request; a JSONException
            // here makes the method return null instead of a partial header.
            header.put("id", skConf.getApiId(mContext));
            header.put("key", skConf.getApiKey(mContext));
            header.put("lang", mGetLocale());
            header.put("websiteHost", mContext.getResources().getString(R.string.restaurant_website).toString());
        } catch (JSONException e) {
            header = null;
        }
        return header;
    }


    /**
     * Check does device has internet connection
     *
     * @param context Application context. Toast MSG.
     * @return boolean T/F
     */
    public final boolean isConnected(final Context context) {
        boolean connectionOk = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected.
        if (netInfo != null && netInfo.isConnected()) {
            //everything ok
            connectionOk = true;
        } else {
            try {
                final Activity activity = (Activity) context;
                // The toast is posted through runOnUiThread so this check can run from the
                // background thread that mApiRequest uses.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = activity.getResources().getString(R.string.error_network);
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (ClassCastException e) {
            }
        }
        return connectionOk;
    }

    /**
     * Function that get locale for language for API
     *
     * @return String
     */
    private String mGetLocale() {
        String currentLang;
        boolean singleLanguage = mContext.getResources().getBoolean(R.bool.single_language);
        // The single_language flag picks the fixed restaurant_locale; otherwise the language comes
        // from skConf.getMenuLocale.
        if (singleLanguage) {
            currentLang = mContext.getResources().getString(R.string.restaurant_locale);
        } else {
            currentLang = skConf.getMenuLocale(mContext);
        }
        return currentLang;
    }
}
