/*
 * API stand-in: a small local HTTP server that plays the remote food-ordering JSON API, for local
 * runs and tests only. It is not the real service and holds no real data.
 *
 * POST http://127.0.0.1:<port>/api with the form field "data" = URL-encoded JSON
 * {"header":{"id","key","lang","websiteHost"}, "<command>":{...}}, the way ApiManager sends it.
 * GET /img/<name>.png answers a plain placeholder PNG for the names listed under "images" in the
 * data file; GET /web/... answers a tiny HTML page.
 *
 * Every answer is computed from the data file (read again on every request, so an edited price
 * shows at once) and from the request. Orders and accounts added through getUserStatus are kept in
 * memory only. Opening hours are checked against the current time in the country's time zone.
 *
 * org.json is used for reading only, in the subset that Android's org.json also has. Answers are
 * written by the small writer at the end of this file, so that key order (additions groups,
 * payment types) is the same whichever org.json is on the class path.
 */
package foodstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    private static final int DEFAULT_PORT = 18089;
    private static final String DEFAULT_DATA = "stubs/api/data.json";

    /* Order status codes, as OrderStatus reads them. */
    private static final String STATUS_NEW = "1";
    private static final String STATUS_CONFIRMED_BY_USER = "2";
    private static final String STATUS_SENT_TO_PRINTER = "4";
    private static final String STATUS_CONFIRMED_BY_PRINTER = "5";

    /* Order types, as OrderDetails sends them. */
    private static final String TYPE_DELIVERY = "1";
    private static final String TYPE_COLLECTION = "2";

    /* Methods of getCities/getPostcodes "withPlaces". */
    private static final String METHOD_DELIVERY = "1";
    private static final String METHOD_COLLECTION = "2";

    private static final int SLOT_MINUTES = 15;
    private static final String[] DAY_KEYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDataFile;
    private final String mBaseUrl;
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    /* Accounts made by getUserStatus: canonical phone -> sha256 hex of the password. */
    private final Map<String, String> mRegistered = new LinkedHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextOrderId = 1;

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port) with the given data file.
     */
    public static ApiStandIn start(int port, File dataFile) {
        if (!dataFile.isFile()) {
            throw new IllegalArgumentException("API stand-in data file not found: " + dataFile.getAbsolutePath());
        }
        try {
            return new ApiStandIn(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the API stand-in on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Arguments: port (default 18089), data file (default stubs/api/data.json).
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        final ApiStandIn standIn = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("API stand-in listening on " + standIn.mBaseUrl + "/api, data " + data.getAbsolutePath());
    }

    private ApiStandIn(int port, File dataFile) throws IOException {
        mDataFile = dataFile.getAbsoluteFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/api", this::handleApi);
        mServer.createContext("/img/", this::handleImage);
        mServer.createContext("/web/", this::handleWeb);
        mServer.createContext("/", ex -> send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8)));
        mServer.start();
    }

    // ============================================================ HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = formField(body, "data");
            if (data == null) {
                data = formField(ex.getRequestURI().getRawQuery(), "data");
            }
            if (data == null) {
                answer = error("Missing form field data");
            } else {
                answer = answer(new JSONObject(data));
            }
        } catch (JSONException e) {
            answer = error("Malformed JSON: " + e.getMessage());
        } catch (Exception e) {
            answer = error("API stand-in failure: " + e);
        }
        send(ex, 200, "application/json; charset=UTF-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        String color = null;
        if (name.endsWith(".png")) {
            try {
                Object value = load().images.opt(name.substring(0, name.length() - 4));
                if (value instanceof String) {
                    color = (String) value;
                }
            } catch (Exception e) {
                send(ex, 500, "text/plain; charset=UTF-8", ("Data file problem: " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (color == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "No such image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", png(64, 64, Integer.parseInt(color.replace("#", ""), 16)));
        }
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Food order</title></head>"
                + "<body><h1>Food order</h1><p>Local stand-in page for " + path + "</p></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formField(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ============================================================ COMMANDS

    private synchronized Map<String, Object> answer(JSONObject request) throws Exception {
        Data d = load();
        Object headerValue = request.opt("header");
        if (!(headerValue instanceof JSONObject)) {
            return error("Missing header");
        }
        JSONObject header = (JSONObject) headerValue;
        if (!knownKey(d, str(header, "id"), str(header, "key"))) {
            return error("Unknown API id or key");
        }
        String lang = str(header, "lang");
        Iterator<String> keys = request.keys();
        while (keys.hasNext()) {
            String command = keys.next();
            if (command.equals("header")) {
                continue;
            }
            Object paramsValue = request.opt(command);
            JSONObject p = paramsValue instanceof JSONObject ? (JSONObject) paramsValue : new JSONObject();
            switch (command) {
                case "getApiVersion":
                    // Without an apiVersion in the data the answer carries no version at all.
                    return d.root.has("apiVersion") ? map("version", str(d.root, "apiVersion")) : map();
                case "getCities":
                    return getCities(d, p);
                case "getPostcodes":
                    return getPostcodes(d, p);
                case "getStreets":
                    return getStreets(d, p);
                case "getPlaces":
                    return getPlaces(d, p, lang);
                case "getMenu":
                    return getMenu(d, p);
                case "preOrder":
                    return preOrder(d, p);
                case "setOrder":
                    return setOrder(d, p);
                case "confirmOrder":
                    return confirmOrder(d, p);
                case "getOrder":
                    return getOrder(d, p);
                case "getUserStatus":
                    return getUserStatus(d, p);
                case "getUsers":
                    return getUsers(d, p);
                default:
                    return error("Unknown command " + command);
            }
        }
        return error("No command in the request");
    }

    private static boolean knownKey(Data d, String id, String key) throws JSONException {
        for (JSONObject pair : objects(d.root, "apiKeys")) {
            if (str(pair, "id").equals(id) && str(pair, "key").equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** {"1":{...}, "2":{...}} per requested method: 1 = cities some place delivers to, 2 = cities with a place. */
    private Map<String, Object> getCities(Data d, JSONObject p) throws JSONException {
        JSONObject country = d.countries.get(str(p, "countryCode"));
        if (country == null) {
            return error("Unknown country " + str(p, "countryCode"));
        }
        return perMethod(str(p, "withPlaces"), objects(country, "cities"), "name", (method, city) -> {
            boolean found = false;
            for (JSONObject r : d.restaurants.values()) {
                if (method.equals(METHOD_COLLECTION)) {
                    found |= str(r, "cityId").equals(str(city, "id"));
                } else {
                    for (JSONObject dpc : deliveryPostcodes(r)) {
                        found |= str(city, "id").equals(str(d.postcodeCity.get(str(dpc, "postcodeId")), "id"));
                    }
                }
            }
            return found;
        });
    }

    /** {"<method>":{"0":{"id","name"}}}: 1 = postcodes some place delivers to, 2 = postcodes with a place. */
    private Map<String, Object> getPostcodes(Data d, JSONObject p) throws JSONException {
        JSONObject city = d.cities.get(str(p, "cityId"));
        if (city == null) {
            return error("Unknown city " + str(p, "cityId"));
        }
        return perMethod(str(p, "withPlaces"), objects(city, "postcodes"), "code", (method, pc) -> {
            boolean found = false;
            for (JSONObject r : d.restaurants.values()) {
                found |= method.equals(METHOD_COLLECTION) ? str(r, "postcodeId").equals(str(pc, "id"))
                        : deliveryPostcode(r, str(pc, "id")) != null;
            }
            return found;
        });
    }

    /** Whether a place offers that method for the entry. */
    private interface Offered {
        boolean test(String method, JSONObject entry) throws JSONException;
    }

    /** The entries as {"id","name"}: all of them without methods, else keyed by method, those offered for it. */
    private static Map<String, Object> perMethod(String withPlaces, List<JSONObject> entries, String nameKey,
            Offered offered) throws JSONException {
        if (withPlaces.trim().isEmpty()) {
            List<Object> all = new ArrayList<>();
            for (JSONObject entry : entries) {
                all.add(map("id", str(entry, "id"), "name", str(entry, nameKey)));
            }
            return keyed(all);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String method : withPlaces.trim().split(",")) {
            method = method.trim();
            if (!method.equals(METHOD_DELIVERY) && !method.equals(METHOD_COLLECTION)) {
                return error("Unknown method " + method);
            }
            List<Object> list = new ArrayList<>();
            for (JSONObject entry : entries) {
                if (offered.test(method, entry)) {
                    list.add(map("id", str(entry, "id"), "name", str(entry, nameKey)));
                }
            }
            out.put(method, keyed(list));
        }
        return out;
    }

    private Map<String, Object> getStreets(Data d, JSONObject p) throws JSONException {
        JSONObject city = d.cities.get(str(p, "cityId"));
        if (city == null) {
            return error("Unknown city " + str(p, "cityId"));
        }
        List<Object> streets = new ArrayList<>();
        Object value = city.opt("streets");
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                streets.add(String.valueOf(((JSONArray) value).get(i)));
            }
        }
        return keyed(streets);
    }

    /**
     * Places of the country. With deliverySupported=1 only places that deliver to the postcode (or,
     * without one, to any postcode of the city); otherwise places located in the city/postcode.
     */
    private Map<String, Object> getPlaces(Data d, JSONObject p, String lang) throws JSONException {
        String country = str(p, "countryCode");
        String placeId = str(p, "placeId");
        String cityId = str(p, "cityId");
        String postcodeId = str(p, "postcodeId");
        String postcode = str(p, "postcode").trim();
        boolean delivery = "1".equals(str(p, "deliverySupported"));
        if (postcodeId.isEmpty() && !postcode.isEmpty()) {
            postcodeId = "-";
            for (JSONObject pc : d.postcodes.values()) {
                if (str(pc, "code").equals(postcode) && (country.isEmpty() || country.equals(str(d.postcodeCountry.get(str(pc, "id")), "code")))) {
                    postcodeId = str(pc, "id");
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (JSONObject r : d.restaurants.values()) {
            if (!country.isEmpty() && !country.equals(str(r, "country"))) {
                continue;
            }
            if (!placeId.isEmpty() && !placeId.equals(str(r, "id"))) {
                continue;
            }
            if (delivery) {
                if (!postcodeId.isEmpty()) {
                    if (deliveryPostcode(r, postcodeId) == null) {
                        continue;
                    }
                } else if (!cityId.isEmpty()) {
                    boolean toCity = false;
                    for (JSONObject dpc : deliveryPostcodes(r)) {
                        toCity |= cityId.equals(str(d.postcodeCity.get(str(dpc, "postcodeId")), "id"));
                    }
                    if (!toCity) {
                        continue;
                    }
                } else if (!deliverySupported(r)) {
                    continue;
                }
            } else {
                if (!postcodeId.isEmpty() && !postcodeId.equals(str(r, "postcodeId"))) {
                    continue;
                }
                if (!cityId.isEmpty() && !cityId.equals(str(r, "cityId"))) {
                    continue;
                }
            }
            list.add(place(d, r, postcodeId, lang));
        }
        return keyed(list);
    }

    private Map<String, Object> place(Data d, JSONObject r, String postcodeId, String lang) throws JSONException {
        JSONObject country = d.countries.get(str(r, "country"));
        JSONObject currency = currency(country);
        String pre = str(currency, "pre");
        String pos = str(currency, "pos");
        ZonedDateTime now = now(country);
        List<JSONObject> dpcs = deliveryPostcodes(r);
        BigDecimal minimum = money("0");
        BigDecimal cost = money("0");
        BigDecimal lowestCost = money("0");
        BigDecimal highestCost = money("0");
        for (int i = 0; i < dpcs.size(); i++) {
            BigDecimal m = money(str(dpcs.get(i), "minimumOrder"));
            BigDecimal c = money(str(dpcs.get(i), "cost"));
            minimum = i == 0 ? m : minimum.min(m);
            lowestCost = i == 0 ? c : lowestCost.min(c);
            highestCost = i == 0 ? c : highestCost.max(c);
        }
        cost = lowestCost;
        JSONObject chosen = deliveryPostcode(r, postcodeId);
        if (chosen != null) {
            minimum = money(str(chosen, "minimumOrder"));
            cost = money(str(chosen, "cost"));
        }
        List<Object> promotions = new ArrayList<>();
        Object promoValue = r.opt("promotions");
        if (promoValue instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) promoValue).length(); i++) {
                promotions.add(map("description", String.valueOf(((JSONArray) promoValue).get(i))));
            }
        }
        String loyalty = str(r, "loyalty");
        Map<String, Object> weekTimes = new LinkedHashMap<>();
        for (int k = 0; k < 7; k++) {
            LocalDate day = now.toLocalDate().plusDays(k);
            weekTimes.put(k + "", dayTimes(r, day.getDayOfWeek(), dayName(day.getDayOfWeek(), lang)));
        }
        JSONObject delivery = delivery(r);
        return map(
                "id", str(r, "id"),
                "name", str(r, "name"),
                "address", str(r, "address"),
                "postcode", str(d.postcodes.get(str(r, "postcodeId")), "code"),
                "postcode_id", str(r, "postcodeId"),
                "city", str(d.cities.get(str(r, "cityId")), "name"),
                "city_id", str(r, "cityId"),
                "country_code", str(r, "country"),
                "short_code", str(r, "shortCode"),
                "is_open", isOpen(r, now),
                "minimum_order_value", fmt(minimum),
                "minimum_order_value_string", pre + fmt(minimum) + pos,
                "delivery_supported", deliverySupported(r) ? "1" : "0",
                "delivery_cost", fmt(cost),
                "delivery_cost_1", fmt(lowestCost),
                "delivery_cost_2", fmt(highestCost),
                "cash_supported", flag(r, "cash") ? "1" : "0",
                "card_terminal_supported", flag(r, "card") ? "1" : "0",
                "cards", str(r, "cards"),
                "logo_web", imageUrl(str(r, "logo")),
                "promotions", keyed(promotions),
                "loyalty", loyalty.isEmpty() ? map() : map("description", loyalty),
                "times", map("today", weekTimes.get("0"), "weekTimes", weekTimes),
                "delivery_postcodes", deliveryPostcodesMap(d, r),
                "delivery_postcodes_details", deliveryPostcodesDetails(d, r),
                "delivery_price_calculation_method", delivery == null || str(delivery, "priceCalculationMethod").isEmpty() ? "1" : str(delivery, "priceCalculationMethod"),
                "delivery_cost_description", delivery == null ? "" : str(delivery, "costDescription"));
    }

    /** Categories keyed "0".."n-1"; with deliverySupported=1 the ones that can't be delivered are left out. */
    private Map<String, Object> getMenu(Data d, JSONObject p) throws JSONException {
        JSONObject r = d.restaurants.get(str(p, "placeId"));
        if (r == null) {
            return error("Unknown place " + str(p, "placeId"));
        }
        boolean onlyDelivery = "1".equals(str(p, "deliverySupported"));
        JSONObject country = d.countries.get(str(r, "country"));
        JSONObject currency = currency(country);
        ZonedDateTime now = now(country);
        int minute = now.getHour() * 60 + now.getMinute();
        boolean working = inside(window(r, now.getDayOfWeek(), "working"), minute);
        List<Object> categories = new ArrayList<>();
        for (JSONObject c : objects(r, "menu")) {
            boolean categoryDelivery = deliverySupported(r) && flag(c, "delivery");
            if (onlyDelivery && !categoryDelivery) {
                continue;
            }
            List<Object> products = new ArrayList<>();
            for (JSONObject product : objects(c, "products")) {
                products.add(product(product, currency));
            }
            Map<String, Object> category = map(
                    "id", str(c, "id"),
                    "category", str(c, "name"),
                    "categoryDescription", str(c, "description"),
                    "deliverySupported", categoryDelivery ? "1" : "0");
            int[] hours = pair(c.opt("hours"));
            boolean orderable = hours == null || inside(hours, minute);
            category.put("is_open", map("working", working && orderable ? "1" : "0", "order", orderable ? "1" : "0"));
            if (hours != null) {
                category.put("times", map("today", map("working_start", clock(hours[0]), "working_stop", clock(hours[1]))));
            }
            category.put("products", keyed(products));
            categories.add(category);
        }
        return keyed(categories);
    }

    private Map<String, Object> product(JSONObject product, JSONObject currency) throws JSONException {
        String pre = str(currency, "pre");
        String pos = str(currency, "pos");
        BigDecimal price = money(str(product, "price"));
        BigDecimal discounted = discounted(product);
        Map<String, Object> additions = new LinkedHashMap<>();
        for (JSONObject group : objects(product, "additions")) {
            List<Object> options = new ArrayList<>();
            for (JSONObject option : objects(group, "options")) {
                BigDecimal optionPrice = money(str(option, "price"));
                BigDecimal optionDiscounted = discounted(option);
                options.add(map(
                        "singleSelect", flag(group, "singleSelect") ? "1" : "0",
                        "additionOptionId", str(option, "id"),
                        "additionOptionName", str(option, "name"),
                        "additionOptionDescription", str(option, "description"),
                        "additionOptionAdditionalPrice", fmt(optionPrice),
                        "additionOptionAdditionalPriceWithDiscount", fmt(optionDiscounted),
                        "additionOptionAdditionalDisplayPrice", pre + fmt(optionDiscounted) + pos));
            }
            additions.put(str(group, "title"), keyed(options));
        }
        Map<String, Object> out = map(
                "productId", str(product, "id"),
                "productName", str(product, "name"),
                "description", str(product, "description"),
                "price", fmt(price),
                "priceWithDiscount", fmt(discounted),
                "displayPrice", pre + fmt(discounted) + pos,
                "additions", additions,
                "currency", map("pre", pre, "pos", pos));
        if (!str(product, "photo").isEmpty()) {
            out.put("photo_web", imageUrl(str(product, "photo")));
        }
        return out;
    }

    /** {"all":{...}} for the place owning the given categories. */
    private Map<String, Object> preOrder(Data d, JSONObject p) throws JSONException {
        JSONObject r = null;
        for (String id : str(p, "categoryId").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            JSONObject owner = d.categoryRestaurant.get(id.trim());
            if (owner == null) {
                return error("Unknown category " + id.trim());
            }
            if (r != null && r != owner) {
                return error("The categories belong to different places");
            }
            r = owner;
        }
        if (r == null) {
            return error("No category given");
        }
        JSONObject country = d.countries.get(str(r, "country"));
        ZonedDateTime now = now(country);
        Map<String, Object> all = map(
                "place_id", str(r, "id"),
                "city_id", str(r, "cityId"),
                "payment_types", keyed(paymentTypes(country, r)),
                "requested_for_times", map(
                        "collection", requestTimes(r, country, now, false),
                        "delivery", requestTimes(r, country, now, true)));
        if ("1".equals(str(p, "deliveryPostcodes"))) {
            all.put("delivery_postcodes", deliveryPostcodesMap(d, r));
            all.put("delivery_postcodes_details", deliveryPostcodesDetails(d, r));
        }
        JSONObject delivery = delivery(r);
        all.put("delivery_price_calculation_method", delivery == null || str(delivery, "priceCalculationMethod").isEmpty() ? "1" : str(delivery, "priceCalculationMethod"));
        all.put("delivery_cost_description", delivery == null ? "" : str(delivery, "costDescription"));
        return map("all", all);
    }

    /**
     * Times that can be asked for today: "asap" (the country's text) while the kitchen works (and,
     * for delivery, deliveries run), then every 15 minutes from now plus the preparation time up to
     * the end of the order window (collection) or delivery window (delivery). Empty while the place
     * takes no orders.
     */
    private Map<String, Object> requestTimes(JSONObject r, JSONObject country, ZonedDateTime now, boolean delivery) throws JSONException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (delivery && !deliverySupported(r)) {
            return out;
        }
        DayOfWeek day = now.getDayOfWeek();
        int minute = now.getHour() * 60 + now.getMinute();
        int[] order = window(r, day, "order");
        if (!inside(order, minute)) {
            return out;
        }
        int[] slots = delivery ? window(r, day, "delivery") : order;
        if (inside(window(r, day, "working"), minute) && (!delivery || inside(slots, minute))) {
            out.put("asap", str(country, "asapText"));
        }
        int first = minute + leadMinutes(r, delivery);
        first = ((first + SLOT_MINUTES - 1) / SLOT_MINUTES) * SLOT_MINUTES;
        int i = 0;
        for (int t = first; t < 24 * 60; t += SLOT_MINUTES) {
            if (inside(slots, t)) {
                out.put((i++) + "", clock(t).substring(0, 5));
            }
        }
        return out;
    }

    private Map<String, Object> setOrder(Data d, JSONObject p) throws JSONException {
        JSONObject r = d.restaurants.get(str(p, "placeId"));
        if (r == null) {
            return error("Unknown place " + str(p, "placeId"));
        }
        JSONObject country = d.countries.get(str(r, "country"));
        JSONObject currency = currency(country);
        ZonedDateTime now = now(country);
        DayOfWeek day = now.getDayOfWeek();
        int minute = now.getHour() * 60 + now.getMinute();
        String type = str(p, "type");
        if (!type.equals(TYPE_DELIVERY) && !type.equals(TYPE_COLLECTION)) {
            return error("Unknown order type " + type);
        }
        boolean delivery = type.equals(TYPE_DELIVERY);
        if (!inside(window(r, day, "order"), minute)) {
            return error(str(r, "name") + " does not take orders at the moment");
        }
        String phone = str(p, "phone");
        if (userPassword(d, phone) == null) {
            return error("The phone number " + phone + " is not registered");
        }
        if (str(p, "name").trim().isEmpty()) {
            return error("The name is missing");
        }
        JSONObject deliveryTo = null;
        if (delivery) {
            if (!deliverySupported(r)) {
                return error(str(r, "name") + " does not deliver");
            }
            String postcode = str(p, "postcode").trim();
            for (JSONObject dpc : deliveryPostcodes(r)) {
                String code = str(d.postcodes.get(str(dpc, "postcodeId")), "code");
                if (postcode.equals(code) || postcode.startsWith(code + " ")) {
                    deliveryTo = dpc;
                }
            }
            if (deliveryTo == null) {
                return error(str(r, "name") + " does not deliver to " + (postcode.isEmpty() ? "this address" : postcode));
            }
            if (str(p, "address").trim().isEmpty()) {
                return error("The address is missing");
            }
        }
        if (!paymentTypes(country, r).contains(str(p, "paymentMethod").trim())) {
            return error("Payment method not accepted: " + str(p, "paymentMethod"));
        }
        String requestedFor = str(p, "requestedFor").trim();
        if (requestedFor.isEmpty() || requestedFor.equalsIgnoreCase("asap")) {
            requestedFor = "asap";
            if (!requestTimes(r, country, now, delivery).containsKey("asap")) {
                return error("Orders as soon as possible are not possible now, please choose a time");
            }
        } else {
            int t = minutes(requestedFor);
            if (t < 0 || t < minute || !inside(window(r, day, delivery ? "delivery" : "order"), t)) {
                return error("The requested time " + requestedFor + " is not available");
            }
        }
        List<JSONObject> items = new ArrayList<>();
        Object productsValue = p.opt("products");
        if (productsValue instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) productsValue).length(); i++) {
                Object item = ((JSONArray) productsValue).get(i);
                if (item instanceof JSONObject) {
                    items.add((JSONObject) item);
                }
            }
        } else if (productsValue instanceof JSONObject) {
            for (int i = 0; i < ((JSONObject) productsValue).length(); i++) {
                Object item = ((JSONObject) productsValue).opt(i + "");
                if (item instanceof JSONObject) {
                    items.add((JSONObject) item);
                }
            }
        }
        if (items.isEmpty()) {
            return error("The order has no products");
        }
        BigDecimal base = money("0");
        List<Object> lines = new ArrayList<>();
        for (JSONObject item : items) {
            String productId = str(item, "productId");
            JSONObject product = null;
            JSONObject category = null;
            for (JSONObject c : objects(r, "menu")) {
                for (JSONObject candidate : objects(c, "products")) {
                    if (str(candidate, "id").equals(productId)) {
                        product = candidate;
                        category = c;
                    }
                }
            }
            if (product == null) {
                return error("Unknown product " + productId);
            }
            int quantity;
            try {
                quantity = (int) Double.parseDouble(str(item, "quantity"));
            } catch (NumberFormatException e) {
                quantity = 0;
            }
            if (quantity < 1) {
                return error("Wrong quantity for " + str(product, "name"));
            }
            if (delivery && !flag(category, "delivery")) {
                return error(str(product, "name") + " can't be delivered");
            }
            BigDecimal unit = discounted(product);
            List<String> chosen = new ArrayList<>();
            for (String id : str(item, "additions").split(",")) {
                if (!id.trim().isEmpty() && !id.trim().equals("null")) {
                    if (chosen.contains(id.trim())) {
                        return error("Addition " + id.trim() + " chosen twice for " + str(product, "name"));
                    }
                    chosen.add(id.trim());
                }
            }
            int matched = 0;
            for (JSONObject group : objects(product, "additions")) {
                int inGroup = 0;
                for (JSONObject option : objects(group, "options")) {
                    if (chosen.contains(str(option, "id"))) {
                        inGroup++;
                        unit = unit.add(discounted(option));
                    }
                }
                if (flag(group, "singleSelect") && inGroup != 1) {
                    return error("Choose one option of " + str(group, "title") + " for " + str(product, "name"));
                }
                matched += inGroup;
            }
            if (matched != chosen.size()) {
                return error("Unknown addition for " + str(product, "name") + ": " + str(item, "additions"));
            }
            BigDecimal total = unit.multiply(BigDecimal.valueOf(quantity));
            base = base.add(total);
            Collections.sort(chosen, (a, b) -> numberOrText(a).compareTo(numberOrText(b)));
            List<Object> additions = new ArrayList<>();
            for (String id : chosen) {
                additions.add(map("additionOptionId", id.matches("\\d{1,9}") ? Integer.valueOf(id) : id));
            }
            lines.add(map("productId", productId, "quantity", quantity, "total", fmt(total), "additions", keyed(additions)));
        }
        BigDecimal deliveryCost = money("0");
        if (delivery) {
            BigDecimal minimum = money(str(deliveryTo, "minimumOrder"));
            if (base.compareTo(minimum) < 0) {
                return error("The minimum order for delivery to " + str(d.postcodes.get(str(deliveryTo, "postcodeId")), "code")
                        + " is " + str(currency, "pre") + fmt(minimum) + str(currency, "pos"));
            }
            deliveryCost = money(str(deliveryTo, "cost"));
        }
        Order order = new Order();
        order.id = (mNextOrderId++) + "";
        order.phone = phone;
        order.type = type;
        order.status = STATUS_NEW;
        order.total = base.add(deliveryCost);
        int lead = leadMinutes(r, delivery);
        order.minutes = requestedFor.equals("asap") ? lead : Math.max(lead, minutes(requestedFor) - minute);
        mOrders.put(order.id, order);
        return map(
                "id", order.id,
                "placeId", str(r, "id"),
                "placeName", str(r, "name"),
                "phone", phone,
                "type", type,
                "requestedFor", requestedFor,
                "costBase", fmt(base),
                "costDelivery", fmt(deliveryCost),
                "costTotal", fmt(order.total),
                "currency", map("pre", str(currency, "pre"), "pos", str(currency, "pos")),
                "products", keyed(lines));
    }

    /** Status 2 when orderId, phone and total match a new order; otherwise only an error (read by the app as status 0). */
    private Map<String, Object> confirmOrder(Data d, JSONObject p) {
        Order order = mOrders.get(str(p, "orderId"));
        if (order == null || !samePhone(d, order.phone, str(p, "phone"))) {
            return error("Unknown order " + str(p, "orderId"));
        }
        BigDecimal total;
        try {
            total = money(str(p, "total"));
        } catch (NumberFormatException e) {
            total = null;
        }
        if (total == null || total.compareTo(order.total) != 0) {
            return error("The total does not match the order (" + fmt(order.total) + ")");
        }
        if (!order.status.equals(STATUS_NEW)) {
            return error("The order " + order.id + " is already confirmed");
        }
        order.status = STATUS_CONFIRMED_BY_USER;
        return map("status", order.status, "orderId", order.id);
    }

    /** Plays the restaurant's printer: each call moves a confirmed order one step, 2 -> 4 -> 5. */
    private Map<String, Object> getOrder(Data d, JSONObject p) {
        Order order = mOrders.get(str(p, "orderId"));
        if (order == null || !samePhone(d, order.phone, str(p, "phone"))) {
            String text = "Unknown order " + str(p, "orderId");
            return map("status", "0", "statusString", text, "error", text);
        }
        if (order.status.equals(STATUS_CONFIRMED_BY_USER)) {
            order.status = STATUS_SENT_TO_PRINTER;
        } else if (order.status.equals(STATUS_SENT_TO_PRINTER)) {
            order.status = STATUS_CONFIRMED_BY_PRINTER;
        }
        String text;
        switch (order.status) {
            case STATUS_NEW:
                text = "The order is not confirmed yet.";
                break;
            case STATUS_SENT_TO_PRINTER:
                text = "The order has been sent to the restaurant.";
                break;
            case STATUS_CONFIRMED_BY_PRINTER:
                text = "The restaurant has accepted the order.";
                break;
            default:
                text = "The order is confirmed.";
        }
        return map("status", order.status, "statusString", text, "order_type", order.type,
                "deliveryTime", order.minutes + "", "orderId", order.id);
    }

    /**
     * A known phone: status 2 with an error holding ##resetPasswordLink##. A new phone with add: an
     * account with a generated password, "sent by SMS" (printed on the console), status 1.
     */
    private Map<String, Object> getUserStatus(Data d, JSONObject p) throws Exception {
        String phone = str(p, "phone");
        if (digits(phone).length() < 6) {
            return map("status", "0", "error", "Invalid phone number " + phone);
        }
        if (userPassword(d, phone) != null) {
            return map("status", "2", "error", "The phone number " + phone
                    + " already has an account. A forgotten password can be reset at ##resetPasswordLink##");
        }
        String add = str(p, "add");
        if (!add.equalsIgnoreCase("true") && !add.equals("1")) {
            return map("status", "0", "error", "The phone number " + phone + " has no account");
        }
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            password.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
        }
        mRegistered.put(canonical(d, phone, ""), sha256(password.toString()));
        System.out.println("[API stand-in] SMS to " + phone + ": your password is " + password);
        return map("status", "1", "message", "A password has been sent by SMS to " + phone);
    }

    /** Status 3 when the password hash matches, 2 for a wrong password, 1 for an unknown phone. */
    private Map<String, Object> getUsers(Data d, JSONObject p) throws JSONException {
        String stored = userPassword(d, str(p, "phone"));
        if (stored == null) {
            return map("status", "1", "message", "The phone number is not registered");
        }
        if (!stored.equalsIgnoreCase(str(p, "password").trim())) {
            return map("status", "2", "message", "Wrong password");
        }
        return map("status", "3", "message", "OK");
    }

    // ============================================================ DATA HELPERS

    private static final class Order {
        String id;
        String phone;
        String type;
        String status;
        BigDecimal total;
        int minutes;
    }

    /** The data file with lookups by id. */
    private static final class Data {
        final JSONObject root;
        final JSONObject images;
        final Map<String, JSONObject> countries = new LinkedHashMap<>();
        final Map<String, JSONObject> cities = new LinkedHashMap<>();
        final Map<String, JSONObject> postcodes = new LinkedHashMap<>();
        final Map<String, JSONObject> postcodeCity = new HashMap<>();
        final Map<String, JSONObject> postcodeCountry = new HashMap<>();
        final Map<String, JSONObject> restaurants = new LinkedHashMap<>();
        final Map<String, JSONObject> categoryRestaurant = new HashMap<>();

        Data(JSONObject root) throws JSONException {
            this.root = root;
            Object imagesValue = root.opt("images");
            images = imagesValue instanceof JSONObject ? (JSONObject) imagesValue : new JSONObject();
            for (JSONObject country : objects(root, "countries")) {
                countries.put(str(country, "code"), country);
                for (JSONObject city : objects(country, "cities")) {
                    cities.put(str(city, "id"), city);
                    for (JSONObject pc : objects(city, "postcodes")) {
                        postcodes.put(str(pc, "id"), pc);
                        postcodeCity.put(str(pc, "id"), city);
                        postcodeCountry.put(str(pc, "id"), country);
                    }
                }
            }
            for (JSONObject r : objects(root, "restaurants")) {
                restaurants.put(str(r, "id"), r);
                for (JSONObject c : objects(r, "menu")) {
                    categoryRestaurant.put(str(c, "id"), r);
                }
            }
        }
    }

    private Data load() throws IOException, JSONException {
        return new Data(new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8)));
    }

    private String imageUrl(String name) {
        return name.isEmpty() ? "" : mBaseUrl + "/img/" + name + ".png";
    }

    private static JSONObject delivery(JSONObject r) {
        Object value = r.opt("delivery");
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static boolean deliverySupported(JSONObject r) {
        return delivery(r) != null && flag(delivery(r), "supported");
    }

    private static List<JSONObject> deliveryPostcodes(JSONObject r) throws JSONException {
        return deliverySupported(r) ? objects(delivery(r), "postcodes") : new ArrayList<JSONObject>();
    }

    private static JSONObject deliveryPostcode(JSONObject r, String postcodeId) throws JSONException {
        for (JSONObject dpc : deliveryPostcodes(r)) {
            if (str(dpc, "postcodeId").equals(postcodeId)) {
                return dpc;
            }
        }
        return null;
    }

    /** {code: city name} */
    private static Map<String, Object> deliveryPostcodesMap(Data d, JSONObject r) throws JSONException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (JSONObject dpc : deliveryPostcodes(r)) {
            String id = str(dpc, "postcodeId");
            out.put(str(d.postcodes.get(id), "code"), str(d.postcodeCity.get(id), "name"));
        }
        return out;
    }

    /** {code: {id, city, minimum_order_value, delivery_cost}} */
    private static Map<String, Object> deliveryPostcodesDetails(Data d, JSONObject r) throws JSONException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (JSONObject dpc : deliveryPostcodes(r)) {
            String id = str(dpc, "postcodeId");
            out.put(str(d.postcodes.get(id), "code"), map(
                    "id", id,
                    "city", str(d.postcodeCity.get(id), "name"),
                    "minimum_order_value", fmt(money(str(dpc, "minimumOrder"))),
                    "delivery_cost", fmt(money(str(dpc, "cost")))));
        }
        return out;
    }

    private static List<Object> paymentTypes(JSONObject country, JSONObject r) {
        List<Object> types = new ArrayList<>();
        if (flag(r, "cash")) {
            types.add(str(country, "cashText"));
        }
        if (flag(r, "card")) {
            types.add(str(country, "cardText"));
        }
        return types;
    }

    private static JSONObject currency(JSONObject country) {
        Object value = country == null ? null : country.opt("currency");
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    private static int leadMinutes(JSONObject r, boolean delivery) {
        try {
            return (int) Double.parseDouble(str(r, delivery ? "deliveryMinutes" : "collectionMinutes"));
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    private static BigDecimal discounted(JSONObject priced) {
        String value = str(priced, "priceWithDiscount");
        return money(value.isEmpty() ? str(priced, "price") : value);
    }

    // ---------------------------------------------------------------- hours

    private static ZonedDateTime now(JSONObject country) {
        String zone = str(country, "timeZone");
        return ZonedDateTime.now(zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone));
    }

    /** {working, order, delivery} as "1"/"0" for now. */
    private static Map<String, Object> isOpen(JSONObject r, ZonedDateTime now) throws JSONException {
        DayOfWeek day = now.getDayOfWeek();
        int minute = now.getHour() * 60 + now.getMinute();
        return map(
                "working", inside(window(r, day, "working"), minute) ? "1" : "0",
                "order", inside(window(r, day, "order"), minute) ? "1" : "0",
                "delivery", deliverySupported(r) && inside(window(r, day, "delivery"), minute) ? "1" : "0");
    }

    private static Map<String, Object> dayTimes(JSONObject r, DayOfWeek day, String title) throws JSONException {
        Map<String, Object> out = map("title", title);
        for (String kind : new String[] {"working", "delivery", "order"}) {
            int[] w = kind.equals("delivery") && !deliverySupported(r) ? null : window(r, day, kind);
            out.put(kind + "_start", w == null ? "" : clock(w[0]));
            out.put(kind + "_stop", w == null ? "" : clock(w[1]));
        }
        return out;
    }

    /** [start, stop] minutes of the day, or null when closed. */
    private static int[] window(JSONObject r, DayOfWeek day, String kind) throws JSONException {
        Object hoursValue = r.opt("hours");
        if (!(hoursValue instanceof JSONObject)) {
            return null;
        }
        JSONObject hours = (JSONObject) hoursValue;
        String dayKey = DAY_KEYS[day.getValue() - 1];
        Object dayValue = hours.has(dayKey) ? hours.opt(dayKey) : hours.opt("everyDay");
        return dayValue instanceof JSONObject ? pair(((JSONObject) dayValue).opt(kind)) : null;
    }

    private static int[] pair(Object value) throws JSONException {
        if (value instanceof JSONArray && ((JSONArray) value).length() == 2) {
            int start = minutes(String.valueOf(((JSONArray) value).get(0)));
            int stop = minutes(String.valueOf(((JSONArray) value).get(1)));
            if (start >= 0 && stop >= 0) {
                return new int[] {start, stop};
            }
        }
        return null;
    }

    /** The stop minute counts as open; a stop before the start runs past midnight. */
    private static boolean inside(int[] w, int minute) {
        if (w == null) {
            return false;
        }
        return w[0] <= w[1] ? minute >= w[0] && minute <= w[1] : minute >= w[0] || minute <= w[1];
    }

    /** "HH:MM" (or "HH:MM:SS") to minutes of the day, -1 if not a time. */
    private static int minutes(String text) {
        if (!text.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            return -1;
        }
        String[] parts = text.trim().split(":");
        int h = Integer.parseInt(parts[0]);
        int m = Integer.parseInt(parts[1]);
        return h < 24 && m < 60 ? h * 60 + m : -1;
    }

    private static String clock(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60);
    }

    private static String dayName(DayOfWeek day, String lang) {
        String[] names;
        switch (lang) {
            case "sr":
                names = new String[] {"Ponedeljak", "Utorak", "Sreda", "Cetvrtak", "Petak", "Subota", "Nedelja"};
                break;
            case "ro":
                names = new String[] {"Luni", "Marti", "Miercuri", "Joi", "Vineri", "Sambata", "Duminica"};
                break;
            case "da":
                names = new String[] {"Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lordag", "Sondag"};
                break;
            default:
                return day.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        }
        return names[day.getValue() - 1];
    }

    // ---------------------------------------------------------------- users and phones

    /** sha256 hex of the password of the account with this phone, or null. */
    private String userPassword(Data d, String phone) throws JSONException {
        for (JSONObject user : objects(d.root, "users")) {
            if (samePhone(d, canonical(d, str(user, "phone"), str(user, "country")), phone)) {
                return str(user, "passwordSha256");
            }
        }
        for (Map.Entry<String, String> account : mRegistered.entrySet()) {
            if (samePhone(d, account.getKey(), phone)) {
                return account.getValue();
            }
        }
        return null;
    }

    /**
     * Dial prefix plus the national number without leading zeros, e.g. "0601234567" of RS and
     * "3810601234567" both give "381601234567". Without a known prefix: "?" plus the national number.
     */
    private static String canonical(Data d, String phone, String countryCode) {
        String x = digits(phone);
        if (x.startsWith("?")) {
            return x;
        }
        if (x.startsWith("00")) {
            x = x.substring(2);
        }
        JSONObject country = d.countries.get(countryCode);
        if (country != null) {
            String dial = str(country, "dialPrefix");
            if (!dial.isEmpty() && x.startsWith(dial) && x.length() - dial.length() >= 6) {
                x = x.substring(dial.length());
            }
            return dial + stripZeros(x);
        }
        String best = "";
        for (JSONObject c : d.countries.values()) {
            String dial = str(c, "dialPrefix");
            if (!dial.isEmpty() && dial.length() > best.length() && x.startsWith(dial) && x.length() - dial.length() >= 6) {
                best = dial;
            }
        }
        return best.isEmpty() ? "?" + stripZeros(x) : best + stripZeros(x.substring(best.length()));
    }

    private static boolean samePhone(Data d, String a, String b) {
        String ca = a.startsWith("?") ? a : canonical(d, a, "");
        String cb = canonical(d, b, "");
        if (ca.equals(cb)) {
            return true;
        }
        String full = ca.startsWith("?") ? cb : ca;
        String bare = ca.startsWith("?") ? ca : cb;
        if (!bare.startsWith("?") || bare.length() < 7 || full.startsWith("?") || !full.endsWith(bare.substring(1))) {
            return false;
        }
        String dial = full.substring(0, full.length() - bare.length() + 1);
        for (JSONObject c : d.countries.values()) {
            if (str(c, "dialPrefix").equals(dial)) {
                return true;
            }
        }
        return false;
    }

    private static String digits(String s) {
        return s.startsWith("?") ? s : s.replaceAll("[^0-9]", "");
    }

    private static String stripZeros(String s) {
        return s.replaceFirst("^0+", "");
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- org.json reading

    private static String str(JSONObject o, String key) {
        Object value = o == null ? null : o.opt(key);
        return value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value);
    }

    private static boolean flag(JSONObject o, String key) {
        String value = str(o, key);
        return value.equals("true") || value.equals("1");
    }

    private static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Object value = o == null ? null : o.opt(key);
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object item = ((JSONArray) value).get(i);
                if (item instanceof JSONObject) {
                    out.add((JSONObject) item);
                }
            }
        }
        return out;
    }

    private static BigDecimal money(String s) {
        return new BigDecimal(s.trim().isEmpty() ? "0" : s.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static String fmt(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String numberOrText(String s) {
        return s.matches("\\d{1,9}") ? String.format(Locale.ROOT, "%09d", Integer.parseInt(s)) : s;
    }

    // ---------------------------------------------------------------- answer writing

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }

    /** A list as the API sends lists: an object keyed "0".."n-1". */
    private static Map<String, Object> keyed(List<?> items) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            out.put(i + "", items.get(i));
        }
        return out;
    }

    private static Map<String, Object> error(String message) {
        return map("error", message);
    }

    private static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, ((List<?>) value).get(i));
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // ---------------------------------------------------------------- placeholder PNG

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        o.writeInt(data.length);
        o.write(typeBytes);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
