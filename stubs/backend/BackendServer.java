// Stand-in for the app's own REST backend, which can't be had here; it also answers the Google
// geocoding calls and the Decidir payment-gateway calls the app makes (as a test gateway: no real
// payment). It serves the contract the app's services/* Interfaces and Result classes define, from
// seed.json (shipped beside it) plus what the app sends, kept in memory while it runs.
//
//   BackendServer server = BackendServer.start();   // 127.0.0.1, free port
//   server.pointApp();                              // WebClient.WS, WS1_5, WS2, GOOGLE_MAPS_API, GOOGLE_STATIC_MAPS_API, DECIDIR_* -> here
//   ... server.baseUrl() ... server.stop();
//
// Command line: java backend.BackendServer [port]  (prints the base URL and keeps running).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privodex.services.core.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final String[] PROFILE_EDITABLE = {"name", "lastName", "nickname", "mobile", "receivesSMS", "identityCard",
            "facebookAutoShare", "receivesNewsletter", "receivesReviewReminder", "receivesPushNewsletter",
            "receivesPushReviewReminder", "receivesPushOrderConfirmation", "orderNotificationSMS"};

    /** Clock of "now" for opening hours and order times (the JVM's zone, as the app reads the times). */
    public Clock clock = Clock.systemDefaultZone();
    /** An order stays PENDING this long, then counts as CONFIRMED (delivered, open to review). */
    public int confirmAfterSeconds = 60;
    /** What the app sent that has no other home: contact messages, logs, mails sent, poll answers. */
    public final List<JsonObject> outbox = new ArrayList<JsonObject>();
    /** While true the service is down for maintenance: every call is answered 503. */
    public volatile boolean down = false;

    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final JsonObject seed;
    final HttpServer http;
    final Map<Long, JsonObject> countries = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> cities = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> restaurants = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> methods = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> products = new HashMap<Long, JsonObject>();
    final List<User> users = new ArrayList<User>();
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final List<Order> orders = new ArrayList<Order>();
    final Map<Long, List<JsonObject>> reviews = new HashMap<Long, List<JsonObject>>();
    final Map<String, JsonObject> operations = new HashMap<String, JsonObject>();
    long nextId = 1000;

    static class User {
        long id;
        String password, fbtoken, photo;
        JsonObject profile;
        Set<Long> favorites = new LinkedHashSet<Long>();
        List<JsonObject> addresses = new ArrayList<JsonObject>();
        List<JsonObject> cards = new ArrayList<JsonObject>();
        Map<Long, Integer> stamps = new HashMap<Long, Integer>();
    }

    static class Order {
        long id, userId, restaurantId;
        String hash, state;
        LocalDateTime at;
        JsonObject body, review;
        double total;
    }

    static class Req {
        String method;
        String[] segs;
        List<String> args;
        Map<String, String> q = new HashMap<String, String>();
        JsonObject body = new JsonObject();
        User user;
        boolean badToken;
    }

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- start, stop, point the app

    public static BackendServer start() throws IOException {
        return start(0);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    BackendServer(int port) throws IOException {
        seed = loadSeed();
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Like http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the app's WebClient base URLs (API v1, v1.5, v2, Google geocoding, Decidir) at this server. */
    public void pointApp() {
        pointApp(baseUrl());
    }

    public static void pointApp(String base) {
        WebClient.WS = base + "mobile/v1/";
        WebClient.WS1_5 = base + "mobile/v1.5/";
        WebClient.WS2 = base + "mobile/v2/";
        WebClient.GOOGLE_MAPS_API = base + "maps/api/geocode/";
        WebClient.GOOGLE_STATIC_MAPS_API = base + "maps/api/staticmap";
        WebClient.DECIDIR_BUY_URL = base + "decidir/FormPaymentAPI";
        WebClient.DECIDIR_REBUY_URL = base + "decidir/FormPaymentTokenAPI";
    }

    /** The hash a push or an e-mail carries for an order (reviews/byOrderHash), or null. */
    public synchronized String orderHash(long orderId) {
        for (Order o : orders) if (o.id == orderId) return o.hash;
        return null;
    }

    /** What the app sent for an order (users/myOrders), as the stand-in keeps it, or null. */
    public synchronized JsonObject orderSent(long orderId) {
        for (Order o : orders) if (o.id == orderId) return o.body.deepCopy();
        return null;
    }

    /** A user's profile as the stand-in keeps it (name, mobile, notification choices ...), or null. */
    public synchronized JsonObject profile(String email) {
        User u = userBy("email", email);
        return u == null ? null : u.profile.deepCopy();
    }

    /** The last four digits of a user's stored cards. */
    public synchronized List<String> cardSuffixes(String email) {
        List<String> out = new ArrayList<String>();
        for (JsonObject c : userBy("email", email).cards) out.add(s(c, "suffix"));
        return out;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    static JsonObject loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            File f = new File("stubs/backend/seed.json");
            try {
                File dir = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                File next = new File(dir, "backend/seed.json");
                if (next.exists()) f = next;
            } catch (Exception ignored) {
                // fall back to the source tree
            }
            in = new FileInputStream(f);
        }
        try {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    void load() {
        for (JsonElement e : seed.getAsJsonArray("countries")) countries.put(l(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("cities")) cities.put(l(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("restaurants")) restaurants.put(l(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("paymentMethods")) methods.put(l(e, "id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> m : seed.getAsJsonObject("menus").entrySet())
            for (JsonElement sec : m.getValue().getAsJsonObject().getAsJsonArray("sections"))
                for (JsonElement p : sec.getAsJsonObject().getAsJsonArray("products")) products.put(l(p, "id"), p.getAsJsonObject());
        LocalDateTime now = now();
        for (Map.Entry<String, JsonElement> m : seed.getAsJsonObject("reviews").entrySet()) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : m.getValue().getAsJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                list.add(review(a.get(0).getAsString(), a.get(1).getAsDouble(), a.get(2).getAsString(), null, 1, 1,
                        now.minusDays(a.get(3).getAsLong())));
            }
            reviews.put(Long.valueOf(m.getKey()), list);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject();
            User u = newUser(l(s, "id"), s(s, "email"), s(s, "password"), s(s, "fbtoken"), s(s, "hash"), s(s, "name"), s(s, "lastName"));
            for (String k : PROFILE_EDITABLE) if (s.has(k)) u.profile.add(k, s.get(k));
            u.profile.addProperty("isNew", false);
            if (s.has("favorites")) for (JsonElement f : s.getAsJsonArray("favorites")) u.favorites.add(f.getAsLong());
            if (s.has("stamps")) for (Map.Entry<String, JsonElement> st : s.getAsJsonObject("stamps").entrySet())
                u.stamps.put(Long.valueOf(st.getKey()), st.getValue().getAsInt());
            if (s.has("addresses")) for (JsonElement a : s.getAsJsonArray("addresses")) u.addresses.add(a.getAsJsonObject());
            if (s.has("cards")) for (JsonElement c : s.getAsJsonArray("cards")) {
                JsonObject card = c.getAsJsonObject().deepCopy();
                card.add("paymentMethod", methods.get(l(card, "paymentMethod")));
                u.cards.add(card);
            }
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject body = new JsonObject();
            JsonArray details = new JsonArray();
            double total = 0;
            for (JsonElement d : s.getAsJsonArray("details")) {
                JsonObject p = products.get(d.getAsJsonArray().get(0).getAsLong());
                int qty = d.getAsJsonArray().get(1).getAsInt();
                total += qty * d(p, "price", 0);
                details.add(o("product", l(p, "id"), "quantity", qty, "unitPrice", d(p, "price", 0), "subtotal", qty * d(p, "price", 0)));
            }
            body.add("details", details);
            body.addProperty("address", l(s, "address"));
            body.addProperty("paymentMethod", l(s, "paymentMethod"));
            body.addProperty("totalAmount", total);
            Order ord = addOrder(user(l(s, "userId")), l(s, "restaurantId"), body, total, now.minusDays(l(s, "daysAgo")));
            ord.id = l(s, "id");
            ord.state = "CONFIRMED";
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Object res;
            if (down) throw new Fail(503, "SERVICE_UNAVAILABLE");
            synchronized (this) {
                res = dispatch(ex);
            }
            if (res instanceof byte[]) {
                out = (byte[]) res;
                type = "image/jpeg";
            } else {
                out = gson.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = (f.code == null ? "{}" : gson.toJson(o("code", f.code))).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"code\":\"SERVER_ERROR\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    Object dispatch(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) r.body = new JsonParser().parse(body).getAsJsonObject();
        else if (!body.isEmpty()) for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.body.addProperty(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer", "").trim();
        if (!token.isEmpty()) {
            Long uid = tokens.get(token);
            if (uid == null) r.badToken = true;
            else r.user = user(uid);
        }
        String path = dec(ex.getRequestURI().getRawPath().replace("+", "%2B")).trim();
        for (String prefix : new String[]{"/mobile/v1/", "/mobile/v1.5/", "/mobile/v2/"})
            if (path.startsWith(prefix)) {
                r.segs = path.substring(prefix.length()).trim().split("/");
                return api(r);
            }
        if (path.equals("/maps/api/geocode/json")) return geocode(r);
        if (path.equals("/maps/api/staticmap")) return staticMap(r);
        if (path.startsWith("/decidir/")) return gateway(r, path.endsWith("TokenAPI"));
        if (path.startsWith("/avatars/")) {
            for (User u : users)
                if (u.photo != null && path.startsWith("/avatars/" + u.id + ".")) return Base64.getMimeDecoder().decode(u.photo);
        }
        throw new Fail(404, null);
    }

    boolean at(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) || p.length != r.segs.length) return false;
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) args.add(r.segs[i]);
            else if (!p[i].equals(r.segs[i])) return false;
        }
        r.args = args;
        return true;
    }

    long arg(Req r) {
        try {
            return Long.parseLong(r.args.get(0));
        } catch (NumberFormatException e) {
            throw new Fail(404, null);
        }
    }

    User me(Req r) {
        if (r.badToken) throw new Fail(403, "INVALID_TOKEN");
        if (r.user == null) throw new Fail(401, "NOT_LOGGED_IN");
        return r.user;
    }

    // ---------------------------------------------------------------- the app's REST API

    JsonElement api(Req r) {
        // app start and geography
        if (at(r, "GET", "functions/appInit")) return appInit(r);
        if (at(r, "GET", "countries/*/cities")) return o("data", citiesOf(arg(r)));
        if (at(r, "GET", "countries/*/time")) return o("time", ISO.format(now()));
        if (at(r, "GET", "countries/*/restaurantGroups")) return groups(r, arg(r));
        if (at(r, "GET", "cities/*/areas")) return o("data", areas(arg(r), "true".equals(r.q.get("withRestaurants"))));
        if (at(r, "GET", "locations/city")) return serverCity(r);
        if (at(r, "GET", "functions/getCoordinates")) return coordinates(r);
        if (at(r, "GET", "locations/brAddress") || at(r, "GET", "functions/getStreetByCep")) return brAddress(r.q.get("cep"));
        if (at(r, "GET", "locations/brCeps")) return brCeps(r);
        if (at(r, "GET", "locations/brPrefixes")) return brPrefixes();
        if (at(r, "GET", "locations")) return new JsonObject();
        if (at(r, "GET", "tracking/parseTracking")) return tracking(r);
        if (at(r, "POST", "logs") || at(r, "POST", "exitPollAnswers")) return keep(r, r.segs[0]);
        if (at(r, "GET", "exitPollOptions")) return o("data", seed.get("polls"));
        if (at(r, "GET", "promo/banners")) return o("data", seed.get("banners"));
        if (at(r, "GET", "customLandings/byLink")) return landing(r);
        // restaurants and menus
        if (at(r, "GET", "restaurants")) return search(r);
        if (at(r, "GET", "restaurants/byLink")) return o("data", view(byLink(r.q.get("link")), null, r.q.get("includePaymentMethods"), r.user));
        if (at(r, "GET", "restaurants/*")) return o("data", view(rest(arg(r)), null, r.q.get("includePaymentMethods"), r.user));
        if (at(r, "GET", "restaurants/*/menu") || at(r, "GET", "integration/queHambre/menuForRestaurant/*")) return menu(rest(arg(r)));
        if (at(r, "GET", "restaurants/*/discount")) return o("discount", userDiscount(me(r), rest(arg(r))));
        if (at(r, "GET", "restaurants/*/reviews")) return reviewsPage(r, arg(r));
        if (at(r, "GET", "restaurants/*/shippingInfoForLocation")) return shippingInfo(rest(arg(r)), point(r.q.get("point")));
        if (at(r, "GET", "products/*/optionGroups")) return o("data", optionGroups(arg(r)));
        if (at(r, "GET", "integration/queHambre/products/*")) return o("optionGroups", optionGroups(arg(r)));
        if (at(r, "GET", "integration/queHambre/promotionsForRestaurant/*")) {
            JsonObject rest = rest(arg(r));
            return o("data", rest.has("promotions") ? rest.get("promotions") : new JsonArray());
        }
        // users
        if (at(r, "POST", "users/login")) return login(r);
        if (at(r, "POST", "users")) return register(r);
        if (at(r, "PUT", "users")) return updateUser(r);
        if (at(r, "GET", "verifyEmail")) return o("valid", validEmail(r.q.get("email")));
        if (at(r, "POST", "users/recoverPassword")) return recoverPassword(r);
        if (at(r, "POST", "users/resetPassword")) return resetPassword(r);
        if (at(r, "POST", "users/updateEmail")) return updateEmail(r);
        if (at(r, "POST", "users/updatePassword")) return updatePassword(r);
        if (at(r, "POST", "users/updatePhoto")) return updatePhoto(r);
        if (at(r, "GET", "users/extraInfo")) return extraInfo(me(r), lq(r, "countryId"));
        if (at(r, "GET", "users/myAddresses")) return o("data", addressesIn(me(r), lq(r, "countryId")));
        if (at(r, "POST", "users/myAddresses")) return saveAddress(me(r), null, r.body);
        if (at(r, "PUT", "users/myAddresses/*")) return saveAddress(me(r), arg(r), r.body);
        if (at(r, "DELETE", "users/myAddresses")) return deleteAddresses(me(r), r.q.get("addresses"));
        if (at(r, "GET", "users/myFavorites")) return favorites(r);
        if (at(r, "POST", "users/myFavorites")) return o("result", me(r).favorites.add(rest(l(r.body, "restaurantId")).get("id").getAsLong()));
        if (at(r, "DELETE", "users/myFavorites/*")) return o("result", me(r).favorites.remove(arg(r)));
        if (at(r, "GET", "users/lastOrderIsConfirmed")) return o("confirmed", lastOrderConfirmed(me(r)));
        if (at(r, "GET", "users/myStamps")) return myStamps(r);
        if (at(r, "GET", "users/creditCards")) return o("data", gson.toJsonTree(me(r).cards));
        if (at(r, "DELETE", "userCreditCards/creditCards/*")) return deleteCard(me(r), arg(r));
        if (at(r, "POST", "messages")) return message(r);
        // orders, reviews, payments
        if (at(r, "POST", "users/myOrders")) return registerOrder(r);
        if (at(r, "GET", "users/myOrders")) return myOrders(r);
        if (at(r, "GET", "users/myOrders/*")) return o("data", orderDetail(myOrder(me(r), arg(r))));
        if (at(r, "GET", "orders/recent")) return recentOrder(me(r), lq(r, "restaurantId"));
        if (at(r, "POST", "orders/*/reviews")) return sendReview(me(r), arg(r), r.body);
        if (at(r, "GET", "reviews/byOrderHash/*")) return pushReview(orderBy(null, r.args.get(0)));
        if (at(r, "GET", "reviews/byOrderMigrationId/*")) return pushReview(orderBy(arg(r), null));
        if (at(r, "POST", "payments/decidir/token")) return decidirToken(me(r), r.body);
        if (at(r, "POST", "mp/card_tokens")) return mpCardToken(r.body);
        throw new Fail(404, null);
    }

    JsonElement appInit(Req r) {
        User u = r.q.get("hash") == null ? null : userByHash(r.q.get("hash"));
        JsonObject system = seed.getAsJsonObject("system").deepCopy();
        system.addProperty("APIToken", issueToken(u));
        system.addProperty("lastOrderConfirmed", u == null || lastOrderConfirmed(u));
        JsonArray cs = new JsonArray();
        for (JsonObject c : countries.values()) cs.add(country(c));
        JsonObject res = o("countries", cs, "LoginSystemResult", system, "promotion", seed.get("promotion"),
                "special-tags", seed.get("specialTags"), "loyalty", seed.get("loyalty"), "versioning", new JsonArray());
        if (u != null) res.add("LoginUserResult", u.profile);
        return res;
    }

    // ---------------------------------------------------------------- geography

    JsonObject country(JsonObject c) {
        JsonObject j = c.deepCopy();
        j.remove("google");
        j.remove("box");
        j.add("currency", o("symbol", s(c, "currencySymbol"), "currentRate", o("value", d(c, "currencyRate", 1))));
        return j;
    }

    JsonObject city(JsonObject c) {
        return o("id", l(c, "id"), "name", s(c, "name"), "state", s(c, "state"), "oddCity", c.has("oddCity") && c.get("oddCity").getAsBoolean());
    }

    JsonArray citiesOf(long countryId) {
        JsonArray a = new JsonArray();
        for (JsonObject c : cities.values()) if (l(c, "countryId") == countryId) a.add(city(c));
        return a;
    }

    JsonArray areas(long cityId, boolean withRestaurants) {
        JsonObject city = cities.get(cityId);
        if (city == null) throw new Fail(404, null);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : city.getAsJsonArray("areas")) {
            long id = e.getAsJsonArray().get(0).getAsLong();
            boolean served = false;
            for (JsonObject rest : restaurants.values()) served |= areaIds(rest).contains(id);
            if (!withRestaurants || served) list.add(o("id", id, "name", e.getAsJsonArray().get(1).getAsString()));
        }
        Collections.sort(list, (x, y) -> s(x, "name").compareTo(s(y, "name")));
        return gson.toJsonTree(list).getAsJsonArray();
    }

    /** [areaJson, cityJson, lat, lng] of an area id, or null. */
    Object[] area(long id) {
        for (JsonObject c : cities.values())
            for (JsonElement e : c.getAsJsonArray("areas")) {
                JsonArray a = e.getAsJsonArray();
                if (a.get(0).getAsLong() == id)
                    return new Object[]{o("id", id, "name", a.get(1).getAsString()), c, a.get(2).getAsDouble(), a.get(3).getAsDouble()};
            }
        return null;
    }

    JsonObject cityAt(double[] p) {
        JsonObject best = null;
        for (JsonObject c : cities.values()) {
            double k = km(p, d(c, "lat", 0), d(c, "lng", 0));
            if (k <= d(c, "km", 0) && (best == null || k < km(p, d(best, "lat", 0), d(best, "lng", 0)))) best = c;
        }
        return best;
    }

    JsonObject countryAt(double[] p) {
        JsonObject city = cityAt(p);
        if (city != null) return countries.get(l(city, "countryId"));
        for (JsonObject c : countries.values()) {
            if (inBox(p, c.getAsJsonArray("box"))) return c;
        }
        return null;
    }

    /** Whether the point lies in the box [south, west, north, east]. */
    static boolean inBox(double[] p, JsonArray b) {
        return p[0] >= b.get(0).getAsDouble() && p[1] >= b.get(1).getAsDouble() && p[0] <= b.get(2).getAsDouble() && p[1] <= b.get(3).getAsDouble();
    }

    JsonObject serverCity(Req r) {
        double[] p = point(r.q.get("lat") + "," + r.q.get("lng"));
        JsonObject city = p == null ? null : cityAt(p);
        if (city == null && lq(r, "mobileCityId") != null) city = cities.get(lq(r, "mobileCityId"));
        if (city == null && r.q.get("mobileCityName") != null)
            for (JsonObject c : cities.values()) if (norm(s(c, "name")).equals(norm(r.q.get("mobileCityName")))) city = c;
        JsonObject country = city != null ? countries.get(l(city, "countryId")) : p == null ? null : countryAt(p);
        JsonObject res = new JsonObject();
        if (city != null) res.add("city", city(city));
        if (country != null) res.add("country", country(country));
        return res;
    }

    /** Streets of a city matching a typed name: [street array, door number, lat, lng] each. */
    List<Object[]> streets(JsonObject city, String text, String number) {
        List<Object[]> out = new ArrayList<Object[]>(), named = new ArrayList<Object[]>();
        String t = " " + norm(text) + " ";
        for (JsonElement e : city.getAsJsonArray("streets")) {
            JsonArray s = e.getAsJsonArray();
            String core = norm(s.get(0).getAsString()).replaceFirst("^(avenida|av|rua|bulevar|calle|alameda) ", "");
            if (!t.contains(" " + core + " ") && !norm(s.get(0).getAsString()).contains(norm(text).trim())) continue;
            int max = s.get(5).getAsInt(), n = 1;
            Matcher m = Pattern.compile("\\b(\\d{1,5})\\b").matcher(number != null ? number : t.replace(" " + core + " ", " "));
            if (m.find()) n = Math.min(Integer.parseInt(m.group(1)), max);
            double f = (double) n / max;
            out.add(new Object[]{s, n, s.get(1).getAsDouble() + f * (s.get(3).getAsDouble() - s.get(1).getAsDouble()),
                    s.get(2).getAsDouble() + f * (s.get(4).getAsDouble() - s.get(2).getAsDouble())});
            // A street typed with its type ("Avenida Corrientes") wins over streets matched by the bare name.
            if (!core.equals(norm(s.get(0).getAsString())) && t.contains(" " + norm(s.get(0).getAsString()) + " ")) named.add(out.get(out.size() - 1));
        }
        return named.isEmpty() ? out : named;
    }

    JsonObject coordinates(Req r) {
        JsonObject city = cities.get(lq(r, "cityId"));
        JsonArray list = new JsonArray();
        String street = r.q.get("street");
        if (city != null && street != null && !street.trim().isEmpty()) {
            String cc = s(countries.get(l(city, "countryId")), "shortName");
            int i = 0;
            for (Object[] s : streets(city, street, r.q.get("number"))) {
                String text = ((JsonArray) s[0]).get(0).getAsString() + " " + s[1];
                if (!cc.equals("uy") && !cc.equals("co")) text += ", " + s(city, "name") + " 1";
                list.add(o("id", l(city, "id") * 100 + i++, "street", text, "latitude", String.valueOf(s[2]), "longitude", String.valueOf(s[3])));
            }
        }
        return o("addresses", list);
    }

    JsonArray cep(String cep) {
        for (JsonElement e : seed.getAsJsonArray("ceps")) if (e.getAsJsonArray().get(0).getAsString().equals(cep)) return e.getAsJsonArray();
        return null;
    }

    JsonObject brAddress(String cep) {
        cep = cep == null ? "" : cep.replace("-", "").trim();
        if (!cep.matches("\\d{8}")) throw new Fail(400, "CEP_NOT_EXISTS");
        JsonArray c = cep(cep);
        if (c == null) throw new Fail(404, "CEP_NOT_FOUND");
        JsonObject city = cities.get(c.get(4).getAsLong());
        return o("city", s(city, "name"), "prefix", c.get(1).getAsString(), "street", c.get(2).getAsString(), "state", s(city, "state"));
    }

    JsonObject brCeps(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("ceps")) {
            JsonArray c = e.getAsJsonArray();
            JsonObject city = cities.get(c.get(4).getAsLong());
            if (matches(r.q.get("state"), s(city, "state")) && matches(r.q.get("city"), s(city, "name"))
                    && matches(r.q.get("prefix"), c.get(1).getAsString()) && matches(r.q.get("street"), c.get(2).getAsString()))
                out.add(o("cep", c.get(0).getAsString(), "city", s(city, "name"), "prefix", c.get(1).getAsString(), "state", s(city, "state"),
                        "street", c.get(2).getAsString(), "area", c.get(3).getAsString()));
        }
        return o("data", out);
    }

    static boolean matches(String query, String value) {
        return query == null || query.trim().isEmpty() || norm(value).contains(norm(query).trim());
    }

    JsonObject brPrefixes() {
        Set<String> set = new LinkedHashSet<String>();
        for (JsonElement e : seed.getAsJsonArray("ceps")) set.add(e.getAsJsonArray().get(1).getAsString());
        return o("data", set);
    }

    JsonObject tracking(Req r) {
        String[][] keys = {{"utm_campaign", "campaignName"}, {"utm_source", "campaignSource"}, {"utm_medium", "campaignMedium"},
                {"utm_term", "keyword"}, {"utm_content", "adGroup"}, {"gclid", "gclid"}, {"matchtype", "matchType"}, {"network", "network"},
                {"device", "device"}, {"placement", "placement"}, {"app", "app"}};
        JsonObject res = new JsonObject();
        for (String[] k : keys) if (r.q.containsKey(k[0])) res.addProperty(k[1], r.q.get(k[0]));
        return res;
    }

    JsonObject keep(Req r, String kind) {
        JsonObject entry = r.body.deepCopy();
        entry.addProperty("kind", kind);
        outbox.add(entry);
        return new JsonObject();
    }

    JsonObject landing(Req r) {
        for (JsonElement e : seed.getAsJsonArray("landings")) {
            JsonObject l = e.getAsJsonObject();
            if (s(l, "link").equals(r.q.get("link")) && (lq(r, "countryId") == null || l(l, "countryId") == lq(r, "countryId"))) {
                JsonObject j = l.deepCopy();
                j.remove("restaurants");
                j.remove("countryId");
                j.add("country", country(countries.get(l(l, "countryId"))));
                return j;
            }
        }
        throw new Fail(404, null);
    }

    // ---------------------------------------------------------------- restaurants

    JsonObject rest(Long id) {
        JsonObject r = id == null ? null : restaurants.get(id);
        if (r == null) throw new Fail(404, null);
        return r;
    }

    JsonObject byLink(String link) {
        for (JsonObject r : restaurants.values()) if (s(r, "link").equals(link)) return r;
        // the web site's menu pages name the restaurant as "<link>-menu", and the app passes that on
        if (link != null && link.endsWith("-menu")) return byLink(link.substring(0, link.length() - "-menu".length()));
        throw new Fail(404, null);
    }

    long countryOf(JsonObject rest) {
        return l(cities.get(l(rest, "cityId")), "countryId");
    }

    static Set<Long> areaIds(JsonObject rest) {
        Set<Long> set = new HashSet<Long>();
        if (rest.has("areas")) for (String a : rest.get("areas").getAsString().split(",")) if (!a.trim().isEmpty()) set.add(Long.valueOf(a.trim()));
        return set;
    }

    /** The smallest delivery zone around the restaurant that holds the point, or null. */
    JsonObject zone(JsonObject rest, double[] p) {
        if (p == null || "PICK_UP".equals(s(rest, "deliveryType"))) return null;
        double k = km(p, d(rest, "latitude", 0), d(rest, "longitude", 0));
        JsonObject best = null;
        for (JsonElement z : rest.getAsJsonArray("zones"))
            if (k <= d(z.getAsJsonObject(), "km", 0) && (best == null || d(z.getAsJsonObject(), "km", 0) < d(best, "km", 0))) best = z.getAsJsonObject();
        return best;
    }

    /** {opened, nextHour}: 1 open now, 2 opens later today, 3 closed today. */
    Object[] openState(JsonObject rest, LocalDateTime t) {
        String days = s(rest, "days"), hours = s(rest, "hours");
        int dow = t.getDayOfWeek().getValue() % 7 + 1;
        if (days == null || !days.contains(String.valueOf(dow)) || hours == null || hours.isEmpty()) return new Object[]{3, null};
        LocalTime from = LocalTime.parse(hours.split("-")[0]), to = LocalTime.parse(hours.split("-")[1]);
        LocalTime now = t.toLocalTime();
        if (!now.isBefore(from) && now.isBefore(to)) return new Object[]{1, null};
        if (now.isBefore(from)) return new Object[]{2, ISO.format(t.toLocalDate().atTime(from))};
        return new Object[]{3, null};
    }

    /** The restaurant as the app reads it, for a point (null: none), the IPM gateway list (null: all) and a user. */
    JsonObject view(JsonObject rest, double[] p, String ipm, User u) {
        long id = l(rest, "id");
        JsonObject j = rest.deepCopy();
        for (String k : new String[]{"cityId", "zones", "days", "hours", "payments", "menu", "stampsNeeded", "promotions", "chain", "categories"})
            j.remove(k);
        JsonObject city = cities.get(l(rest, "cityId"));
        j.add("country", country(countries.get(l(city, "countryId"))));
        Object[] open = openState(rest, now());
        j.addProperty("opened", (Integer) open[0]);
        j.addProperty("nextHour", open[1] == null ? "" : (String) open[1]);
        JsonArray schedules = new JsonArray();
        String days = s(rest, "days"), hours = s(rest, "hours");
        LocalDate today = now().toLocalDate();
        int dow = today.getDayOfWeek().getValue() % 7 + 1;
        for (char c : days.toCharArray()) {
            LocalDate date = today.plusDays(c - '0' - dow);
            schedules.add(o("day", c - '0', "start", date + "T" + hours.split("-")[0] + ":00Z", "end", date + "T" + hours.split("-")[1] + ":00Z"));
        }
        j.add("schedules", schedules);
        JsonArray cats = new JsonArray();
        StringBuilder all = new StringBuilder();
        JsonArray names = rest.getAsJsonArray("categories");
        for (int i = 0; i < names.size(); i++) {
            cats.add(o("name", names.get(i).getAsString(), "percentage", 1.0 / (i + 1), "sortingIndex", String.valueOf(i)));
            all.append(i > 0 ? "," : "").append(names.get(i).getAsString());
        }
        j.add("categories", cats);
        j.addProperty("allCategories", all.toString());
        Set<String> gateways = new HashSet<String>();
        if (ipm != null) for (String g : ipm.split(",")) gateways.add(g.trim());
        JsonArray pms = new JsonArray();
        for (JsonElement m : rest.getAsJsonArray("payments")) {
            JsonObject pm = methods.get(m.getAsLong());
            if (ipm == null || !pm.get("online").getAsBoolean() || s(pm, "name").isEmpty() || gateways.contains(s(pm, "name"))) pms.add(pm);
        }
        j.add("paymentMethods", pms);
        List<JsonObject> rv = reviews.containsKey(id) ? reviews.get(id) : Collections.<JsonObject>emptyList();
        double sum = 0;
        for (JsonObject x : rv) sum += d(x, "generalScore", 0);
        double avg = rv.isEmpty() ? 0 : Math.round(sum / rv.size() * 10) / 10.0;
        j.addProperty("validReviewsCount", rv.size());
        j.addProperty("generalScore", avg);
        j.addProperty("rating", String.valueOf(Math.round(avg * 10)));
        j.addProperty("ratingScore", String.valueOf(avg));
        JsonObject z = zone(rest, p);
        JsonArray zones = rest.getAsJsonArray("zones");
        JsonObject shown = z != null ? z : zones.size() > 0 ? zones.get(0).getAsJsonObject() : new JsonObject();
        j.addProperty("delivers", z != null);
        j.addProperty("shippingAmount", d(shown, "shipping", 0));
        j.addProperty("shippingAmountIsPercentage", false);
        j.addProperty("minDeliveryAmount", d(shown, "min", 0));
        j.addProperty("sortingDistance", p == null ? 0.0 : Math.round(km(p, d(rest, "latitude", 0), d(rest, "longitude", 0)) * 1000) / 1000.0);
        if (!j.has("restaurantRegisteredDate")) j.addProperty("restaurantRegisteredDate", "2020-01-01T00:00:00Z");
        if (!j.has("discount")) j.addProperty("discount", 0);
        if (!j.has("weighing")) j.addProperty("weighing", 0.0);
        j.addProperty("favoriteByUser", u != null && u.favorites.contains(id));
        boolean ordered = false;
        for (Order o : orders) ordered |= u != null && o.userId == u.id && o.restaurantId == id;
        j.addProperty("favoriteByOrders", ordered);
        if (rest.has("stampsNeeded")) j.add("stamps", stamp(rest, u));
        return j;
    }

    JsonObject stamp(JsonObject rest, User u) {
        long id = l(rest, "id");
        double sum = 0;
        int n = 0;
        for (Order o : orders) if (u != null && o.userId == u.id && o.restaurantId == id) { sum += o.total; n++; }
        Integer has = u == null ? null : u.stamps.get(id);
        return o("has", has == null ? 0 : has, "needed", l(rest, "stampsNeeded"), "average", n == 0 ? 0.0 : sum / n, "state", "ACTIVE");
    }

    JsonObject search(Req r) {
        double[] p = point(r.q.get("point"));
        Long countryId = lq(r, "country"), areaId = lq(r, "area");
        if (areaId != null) {
            Object[] a = area(areaId);
            if (a != null) p = new double[]{(Double) a[2], (Double) a[3]};
        }
        Set<Long> landing = null;
        if (r.q.get("customLandingId") != null) {
            landing = new HashSet<Long>();
            for (JsonElement e : seed.getAsJsonArray("landings"))
                if (s(e.getAsJsonObject(), "id").equals(r.q.get("customLandingId")))
                    for (JsonElement x : e.getAsJsonObject().getAsJsonArray("restaurants")) landing.add(x.getAsLong());
        }
        JsonArray list = new JsonArray();
        Set<Long> found = new HashSet<Long>();
        for (JsonObject rest : restaurants.values()) {
            if (countryId != null && countryOf(rest) != countryId) continue;
            if (areaId != null && !areaIds(rest).contains(areaId)) continue;
            if (landing != null && !landing.contains(l(rest, "id"))) continue;
            boolean pickup = !"DELIVERY".equals(s(rest, "deliveryType"));
            boolean near = p != null && km(p, d(rest, "latitude", 0), d(rest, "longitude", 0)) <= 3;
            if (p == null ? !pickup : zone(rest, p) == null && !(pickup && near) && areaId == null) continue;
            list.add(view(rest, p, r.q.get("includePaymentMethods"), r.user));
            found.add(l(rest, "id"));
        }
        JsonArray featured = new JsonArray();
        if ("true".equals(r.q.get("searchWithFeaturedProducts")))
            for (JsonElement e : seed.getAsJsonArray("featured"))
                if (found.contains(l(e, "restaurantId"))) {
                    JsonObject f = e.getAsJsonObject().deepCopy();
                    f.addProperty("restauranteName", s(restaurants.get(l(e, "restaurantId")), "name"));
                    featured.add(f);
                }
        return o("restaurants", list, "featuredProducts", featured);
    }

    JsonObject groups(Req r, long countryId) {
        double[] p = point(r.q.get("point"));
        JsonArray list = new JsonArray();
        for (JsonObject rest : restaurants.values())
            if (countryOf(rest) == countryId && r.q.get("link") != null && r.q.get("link").equals(s(rest, "chain")))
                list.add(view(rest, p, r.q.get("includePaymentMethods"), r.user));
        JsonArray data = new JsonArray();
        if (list.size() > 0) data.add(o("country", country(countries.get(countryId)), "restaurants", list));
        return o("data", data);
    }

    JsonObject menu(JsonObject rest) {
        JsonObject m = seed.getAsJsonObject("menus").getAsJsonObject(s(rest, "menu")).deepCopy();
        for (JsonElement sec : m.getAsJsonArray("sections"))
            for (JsonElement p : sec.getAsJsonObject().getAsJsonArray("products")) p.getAsJsonObject().remove("options");
        if (m.has("bannerProduct")) m.add("bannerProduct", o("id", m.get("bannerProduct")));
        return m;
    }

    JsonObject product(long id) {
        JsonObject p = products.get(id);
        if (p == null) throw new Fail(404, null);
        JsonObject j = p.deepCopy();
        j.remove("options");
        return j;
    }

    JsonElement optionGroups(long productId) {
        JsonObject p = products.get(productId);
        if (p == null) throw new Fail(404, null);
        return p.has("options") ? p.get("options") : new JsonArray();
    }

    Set<Long> menuProducts(JsonObject rest) {
        Set<Long> ids = new HashSet<Long>();
        for (JsonElement sec : seed.getAsJsonObject("menus").getAsJsonObject(s(rest, "menu")).getAsJsonArray("sections"))
            for (JsonElement p : sec.getAsJsonObject().getAsJsonArray("products")) ids.add(l(p, "id"));
        return ids;
    }

    double userDiscount(User u, JsonObject rest) {
        for (Order o : orders) if (o.userId == u.id && o.restaurantId == l(rest, "id")) return 0;
        return d(rest, "firstOrderDiscount", 0);
    }

    JsonObject reviewsPage(Req r, long id) {
        rest(id);
        int max = lq(r, "max") == null ? 10 : lq(r, "max").intValue(), offset = lq(r, "offset") == null ? 0 : lq(r, "offset").intValue();
        long minLength = lq(r, "minLength") == null ? 0 : lq(r, "minLength");
        List<JsonObject> all = new ArrayList<JsonObject>();
        if (reviews.containsKey(id)) for (JsonObject x : reviews.get(id)) if (s(x, "description").length() >= minLength) all.add(x);
        Collections.sort(all, (a, b) -> s(b, "registeredDate").compareTo(s(a, "registeredDate")));
        return o("data", all.subList(Math.min(offset, all.size()), Math.min(offset + max, all.size())));
    }

    JsonObject shippingInfo(JsonObject rest, double[] p) {
        JsonObject z = zone(rest, p);
        return o("delivers", z != null, "shippingAmount", z == null ? 0.0 : d(z, "shipping", 0), "shippingAmountIsPercentage", false,
                "minDeliveryAmount", z == null ? 0.0 : d(z, "min", 0));
    }

    // ---------------------------------------------------------------- users

    User newUser(long id, String email, String password, String fbtoken, String hash, String name, String lastName) {
        User u = new User();
        u.id = id;
        u.password = password;
        u.fbtoken = fbtoken;
        u.profile = o("id", id, "migrationId", 500000 + id, "email", email, "hash", hash, "name", name, "lastName", lastName, "nickname", name,
                "receivesSMS", false, "isNew", true, "facebookAutoShare", false, "receivesNewsletter", true, "receivesReviewReminder", true,
                "receivesPushNewsletter", true, "receivesPushReviewReminder", true, "receivesPushOrderConfirmation", true, "orderNotificationSMS", "ASK");
        return u;
    }

    User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    User userBy(String key, String value) {
        if (value != null) for (User u : users) if (value.equalsIgnoreCase(s(u.profile, key))) return u;
        return null;
    }

    User userByHash(String hash) {
        return userBy("hash", hash);
    }

    String issueToken(User u) {
        String t = hex(12);
        tokens.put(t, u == null ? 0L : u.id);
        return t;
    }

    static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    JsonObject loggedIn(User u) {
        JsonObject res = o("user", u.profile.deepCopy(), "access_token", issueToken(u));
        u.profile.addProperty("isNew", false);
        return res;
    }

    JsonObject login(Req r) {
        String email = s(r.body, "loginMail") != null ? s(r.body, "loginMail") : s(r.body, "email");
        String fb = s(r.body, "fbtoken");
        if (fb != null && !fb.isEmpty()) {
            for (User u : users) if (fb.equals(u.fbtoken)) return loggedIn(u);
            throw new Fail(400, email == null || email.isEmpty() ? "USR_FACEBOOK_NO_MAIL" : "USR_NOT_EXISTS");
        }
        if ((email == null || email.isEmpty()) && userByHash(s(r.body, "hash")) != null) return loggedIn(userByHash(s(r.body, "hash")));
        User u = userBy("email", email == null ? null : email.trim());
        if (u == null) throw new Fail(400, "USR_INVALID_EMAIL");
        if (u.password == null) throw new Fail(401, "USR_FACEBOOK");
        if (!u.password.equals(s(r.body, "password"))) throw new Fail(401, "USR_INVALID_CREDENTIALS");
        return loggedIn(u);
    }

    JsonObject register(Req r) {
        String email = s(r.body, "email"), password = s(r.body, "password"), fb = s(r.body, "fbtoken");
        if (!validEmail(email)) throw new Fail(400, "USR_INVALID_EMAIL");
        if (userBy("email", email.trim()) != null) throw new Fail(400, "USR_EXISTING_EMAIL");
        if ((fb == null || fb.isEmpty()) && (password == null || password.length() < 6)) throw new Fail(400, "USR_INCORRECT_PASSWORD");
        User u = newUser(++nextId, email.trim(), fb == null || fb.isEmpty() ? password : null, fb, hex(8), s(r.body, "name"), s(r.body, "lastName"));
        users.add(u);
        return registered(u);
    }

    JsonObject registered(User u) {
        return o("access_token", issueToken(u), "hash", s(u.profile, "hash"), "migrationId", l(u.profile, "migrationId"),
                "avatar", s(u.profile, "avatar"), "id", u.id);
    }

    JsonObject updateUser(Req r) {
        User u = me(r);
        for (String k : PROFILE_EDITABLE) if (r.body.has(k) && !r.body.get(k).isJsonNull()) u.profile.add(k, r.body.get(k));
        return registered(u);
    }

    JsonObject recoverPassword(Req r) {
        User u = userBy("email", s(r.body, "email"));
        if (u == null) throw new Fail(400, "USR_NOT_EXISTS");
        outbox.add(o("kind", "mail", "to", s(u.profile, "email"), "text", "resetPassword?x=" + s(u.profile, "hash")));
        return new JsonObject();
    }

    JsonObject resetPassword(Req r) {
        User u = userByHash(s(r.body, "hash"));
        if (u == null) throw new Fail(400, "USR_NOT_EXISTS");
        String p = s(r.body, "newPassword");
        if (p == null || p.length() < 6) throw new Fail(400, "USR_INCORRECT_PASSWORD");
        u.password = p;
        return new JsonObject();
    }

    JsonObject updateEmail(Req r) {
        User u = me(r);
        String email = s(r.body, "newEmail");
        if (u.password == null || !u.password.equals(s(r.body, "password"))) throw new Fail(401, "USR_INVALID_CREDENTIALS");
        if (!validEmail(email)) throw new Fail(400, "USR_INVALID_EMAIL");
        if (userBy("email", email.trim()) != null) throw new Fail(400, "USR_EXISTING_EMAIL");
        u.profile.addProperty("email", email.trim());
        return new JsonObject();
    }

    JsonObject updatePassword(Req r) {
        User u = me(r);
        String p = s(r.body, "newPassword");
        if (u.password != null && !u.password.equals(s(r.body, "oldPassword"))) throw new Fail(400, "USR_INCORRECT_PASSWORD");
        if (p == null || p.length() < 6) throw new Fail(400, "USR_INCORRECT_PASSWORD");
        u.password = p;
        return new JsonObject();
    }

    JsonObject updatePhoto(Req r) {
        User u = me(r);
        String image = s(r.body, "image");
        if (image == null || image.trim().isEmpty()) throw new Fail(400, "USR_INVALID_PHOTO");
        u.photo = image;
        String ext = s(r.body, "fileExtension") == null ? "jpg" : s(r.body, "fileExtension");
        u.profile.addProperty("avatar", baseUrl() + "avatars/" + u.id + "." + ext + "?v=" + hex(3));
        return o("avatar", s(u.profile, "avatar"));
    }

    JsonObject extraInfo(User u, Long countryId) {
        int favorites = 0, orderCount = 0;
        for (Long f : u.favorites) if (countryId == null || countryOf(restaurants.get(f)) == countryId) favorites++;
        for (Order o : orders) if (o.userId == u.id && (countryId == null || countryOf(restaurants.get(o.restaurantId)) == countryId)) orderCount++;
        JsonObject p = u.profile;
        // The settings screen offers the e-mail change when this is true and the password change otherwise
        // (both ask for the password): the e-mail of a password account may be corrected until its first login
        // after signing up; later the password can be changed.
        return o("favoritesCount", favorites, "addressesCount", addressesIn(u, countryId).size(), "ordersCount", orderCount,
                "emailModificationAvailable", u.password != null && p.get("isNew").getAsBoolean(), "receivesReviewReminder", p.get("receivesReviewReminder"),
                "receivesNewsletter", p.get("receivesNewsletter"), "receivesPushNewsletter", p.get("receivesPushNewsletter"),
                "receivesPushReviewReminder", p.get("receivesPushReviewReminder"),
                "receivesPushNotifications", p.get("receivesPushOrderConfirmation"), "orderNotificationSMS", p.get("orderNotificationSMS"));
    }

    double[] addressPoint(JsonObject a) {
        return point(s(a, "latitude") + "," + s(a, "longitude"));
    }

    Long addressCountry(JsonObject a) {
        if (a.has("area")) {
            Object[] area = area(l(a.getAsJsonObject("area"), "id"));
            if (area != null) return l((JsonObject) area[1], "countryId");
        }
        double[] p = addressPoint(a);
        JsonObject c = p == null ? null : countryAt(p);
        return c == null ? null : l(c, "id");
    }

    JsonArray addressesIn(User u, Long countryId) {
        JsonArray a = new JsonArray();
        for (JsonObject x : u.addresses) if (countryId == null || addressCountry(x) == null || countryId.equals(addressCountry(x))) a.add(x);
        return a;
    }

    JsonObject saveAddress(User u, Long id, JsonObject dt) {
        JsonObject a = null;
        if (id != null) for (JsonObject x : u.addresses) if (l(x, "id") == id) a = x;
        if (id != null && a == null) throw new Fail(404, null);
        if (s(dt, "street") == null || s(dt, "street").trim().isEmpty()) throw new Fail(400, "ADR_INVALID_STREET");
        if (a == null) {
            a = o("id", ++nextId);
            u.addresses.add(a);
        }
        for (String k : new String[]{"street", "doorNumber", "complement", "corner", "notes", "zipCode", "phone"}) a.add(k, dt.get(k));
        a.addProperty("latitude", String.valueOf(d(dt, "latitude", 0)));
        a.addProperty("longitude", String.valueOf(d(dt, "longitude", 0)));
        Object[] area = dt.has("area") && !dt.get("area").isJsonNull() ? area(l(dt, "area")) : null;
        a.remove("area");
        if (area != null) a.add("area", (JsonObject) area[0]);
        double[] p = addressPoint(a);
        JsonObject city = area != null ? (JsonObject) area[1] : p == null ? null : cityAt(p);
        if (city != null) a.addProperty("cityName", s(city, "name"));
        return o("id", l(a, "id"));
    }

    JsonObject deleteAddresses(User u, String ids) {
        JsonArray removed = new JsonArray();
        if (ids != null) for (String id : ids.split(","))
            for (JsonObject a : new ArrayList<JsonObject>(u.addresses))
                if (id.trim().equals(String.valueOf(l(a, "id")))) {
                    u.addresses.remove(a);
                    removed.add(l(a, "id"));
                }
        return o("addresses", removed);
    }

    JsonObject favorites(Req r) {
        User u = me(r);
        Long countryId = lq(r, "countryId");
        double[] p = point(r.q.get("latitude") + "," + r.q.get("longitude"));
        JsonArray list = new JsonArray();
        for (Long id : u.favorites) {
            JsonObject rest = restaurants.get(id);
            if (countryId == null || countryOf(rest) == countryId) list.add(view(rest, p, r.q.get("includePaymentMethods"), u));
        }
        return o("data", list);
    }

    JsonObject myStamps(Req r) {
        User u = me(r);
        String pt = r.q.get("point");
        double[] p = point(pt != null && pt.split(",").length >= 2 ? pt.split(",")[0] + "," + pt.split(",")[1] : null);
        Long countryId = lq(r, "countryId");
        int max = lq(r, "max") == null ? 100 : lq(r, "max").intValue();
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Integer> e : u.stamps.entrySet()) {
            JsonObject rest = restaurants.get(e.getKey());
            if (e.getValue() > 0 && list.size() < max && (countryId == null || countryOf(rest) == countryId)) list.add(view(rest, p, null, u));
        }
        return o("data", list);
    }

    JsonObject deleteCard(User u, long id) {
        for (JsonObject c : u.cards)
            if (l(c, "id") == id) {
                u.cards.remove(c);
                return new JsonObject();
            }
        throw new Fail(404, null);
    }

    JsonObject message(Req r) {
        if (s(r.body, "text") == null || s(r.body, "text").trim().isEmpty()) throw new Fail(400, "MSG_EMPTY_TEXT");
        return keep(r, "message");
    }

    // ---------------------------------------------------------------- orders and reviews

    Order addOrder(User u, long restaurantId, JsonObject body, double total, LocalDateTime at) {
        Order o = new Order();
        o.id = ++nextId;
        o.hash = hex(8);
        o.userId = u.id;
        o.restaurantId = restaurantId;
        o.body = body;
        o.total = total;
        o.at = at;
        orders.add(o);
        return o;
    }

    String state(Order o) {
        if (o.state != null) return o.state;
        return o.at.plusSeconds(confirmAfterSeconds).isAfter(now()) ? "PENDING" : "CONFIRMED";
    }

    boolean lastOrderConfirmed(User u) {
        Order last = null;
        for (Order o : orders) if (o.userId == u.id && (last == null || o.at.isAfter(last.at))) last = o;
        return last == null || !"PENDING".equals(state(last));
    }

    JsonObject registerOrder(Req r) {
        User u = me(r);
        JsonObject o = r.body.getAsJsonObject("order"), ud = r.body.getAsJsonObject("user");
        if (o == null || !restaurants.containsKey(l(o, "restaurant"))) throw new Fail(400, "ORDER_INVALID_DATA");
        JsonObject rest = restaurants.get(l(o, "restaurant"));
        if (ud != null) for (String k : new String[]{"receivesSMS", "mobile", "identityCard"})
            if (ud.has(k) && !ud.get(k).isJsonNull()) u.profile.add(k, ud.get(k));
        String mobile = s(u.profile, "mobile") == null ? "" : s(u.profile, "mobile").replaceAll("[^0-9]", "");
        if (u.profile.get("receivesSMS").getAsBoolean() && !mobile.matches("\\d{8,15}")) throw new Fail(400, "USR_INVALID_MOBILE");
        String idCard = s(u.profile, "identityCard") == null ? "" : s(u.profile, "identityCard").replaceAll("[^0-9]", "");
        boolean idNeeded = (rest.has("mandatoryIdentityCard") && rest.get("mandatoryIdentityCard").getAsBoolean())
                || "MANDATORY".equals(s(countries.get(countryOf(rest)), "identityCardBehaviour"));
        if (idNeeded && idCard.length() < 6) throw new Fail(400, "USR_INVALID_IDENTITYCARD");
        boolean preOrder = rest.has("acceptsPreOrder") && rest.get("acceptsPreOrder").getAsBoolean();
        String when = s(o, "deliveryDate");
        if (when != null && !when.trim().isEmpty()) {
            LocalDateTime t = parseTime(when);
            if (!preOrder) throw new Fail(400, "RST_NO_PREORDER");
            if (t == null || t.isBefore(now()) || (Integer) openState(rest, t)[0] != 1) throw new Fail(400, "ORD_INVALID_DELIVERY_DATE");
        } else {
            int opened = (Integer) openState(rest, now())[0];
            if (opened == 2) throw new Fail(400, preOrder ? "RST_OPENS_LATER" : "RST_NO_PREORDER");
            if (opened > 2) throw new Fail(400, "RST_CLOSED");
        }
        JsonArray details = o.getAsJsonArray("details");
        Set<Long> menu = menuProducts(rest);
        double subtotal = 0;
        if (details == null || details.size() == 0) throw new Fail(400, "ORDER_INVALID_DATA");
        for (JsonElement e : details) {
            if (!menu.contains(l(e, "product")) || l(e, "quantity") < 1) throw new Fail(400, "ORDER_INVALID_DATA");
            subtotal += d(e.getAsJsonObject(), "subtotal", 0);
        }
        double amount = d(o, "amountNoDiscount", subtotal);
        if (o.has("pickup") && o.get("pickup").getAsBoolean()) {
            if ("DELIVERY".equals(s(rest, "deliveryType"))) throw new Fail(400, "ORDER_INVALID_DATA");
        } else {
            JsonObject address = null;
            for (JsonObject a : u.addresses) if (o.has("address") && l(a, "id") == l(o, "address")) address = a;
            JsonObject z = address == null ? null : zone(rest, addressPoint(address));
            if (z == null || amount < d(z, "min", 0)) throw new Fail(400, "ORDER_INVALID_DATA");
        }
        JsonObject pm = methods.get(l(o, "paymentMethod"));
        boolean accepted = false;
        for (JsonElement m : rest.getAsJsonArray("payments")) accepted |= pm != null && m.getAsLong() == l(pm, "id");
        if (!accepted) throw new Fail(400, pm != null && pm.get("online").getAsBoolean() ? "RST_NOT_ONLINE" : "ORDER_INVALID_DATA");
        JsonObject data = o.getAsJsonObject("data");
        long id = l(rest, "id"), needed = rest.has("stampsNeeded") ? l(rest, "stampsNeeded") : 0;
        int has = u.stamps.containsKey(id) ? u.stamps.get(id) : 0;
        boolean useStamps = data != null && data.has("consumesStamps") && data.get("consumesStamps").getAsBoolean();
        if (useStamps && (needed == 0 || has < needed)) throw new Fail(400, "STAMPS_FAIL");
        double total = d(o, "totalAmount", amount);
        JsonObject card = pm.get("online").getAsBoolean() && total > 0 ? pay(u, pm, data) : null;
        if (card != null) u.cards.add(card);
        if (needed > 0) u.stamps.put(id, useStamps ? (int) (has - needed) : has + 1);
        boolean first = true;
        for (Order x : orders) first &= x.userId != u.id;
        if (data != null) for (String k : new String[]{"cardNumber", "securityCode"}) data.remove(k);
        Order ord = addOrder(u, id, o, total, now());
        return o("orderId", ord.id, "firstOrder", first);
    }

    /** Charges an online payment as a test gateway would; returns a card to keep for the user, or null. */
    JsonObject pay(User u, JsonObject pm, JsonObject data) {
        if (data == null) throw new Fail(400, "BAD_OTHER");
        if (data.has("decidirOperationId") && l(data, "decidirOperationId") > 0) {
            JsonObject op = operations.get(String.valueOf(l(data, "decidirOperationId")));
            if (op == null || l(op, "userId") != u.id || !"APPROVED".equals(s(op, "status")) || !s(op, "publicAnswerKey").equals(s(data, "decidirPublicKey")))
                throw new Fail(400, "NOT_AUTHORIZED");
            op.addProperty("status", "USED");
            if (op.has("card")) {
                for (JsonObject c : u.cards) if (s(c, "providerCardId").equals(s(op.getAsJsonObject("card"), "providerCardId"))) return null;
                return op.getAsJsonObject("card");
            }
            return null;
        }
        if (data.has("creditCard") && l(data, "creditCard") > 0) {
            for (JsonObject c : u.cards) if (l(c, "id") == l(data, "creditCard")) return null;
            throw new Fail(400, "NOT_AUTHORIZED");
        }
        if (s(data, "cardToken") != null && !s(data, "cardToken").isEmpty()) return null;
        String number = s(data, "cardNumber");
        if (number == null || number.isEmpty()) throw new Fail(400, "BAD_OTHER");
        String declined = checkCard(number, (int) l(data, "expirationMonth"), (int) l(data, "expirationYear"), s(data, "securityCode"));
        if (declined != null) throw new Fail(400, declined);
        return card(pm, number, (int) l(data, "expirationMonth"), (int) l(data, "expirationYear"), s(data, "holderName"), "tok-" + hex(8));
    }

    /** Test-gateway rules: Luhn, a future expiry, a 3-4 digit code, and the seed's declined test cards. */
    String checkCard(String number, int month, int year, String code) {
        number = number.replaceAll("[ -]", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) return "BAD_CARD_NUMBER";
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        if (number.length() < 13 || sum % 10 != 0) return "BAD_CARD_NUMBER";
        year = year < 100 ? year + 2000 : year;
        if (month < 1 || month > 12 || LocalDate.of(year, month, 1).plusMonths(1).isBefore(now().toLocalDate())) return "BAD_DATE";
        if (code == null || !code.matches("\\d{3,4}")) return "BAD_SECURITY_CODE";
        JsonObject test = seed.getAsJsonObject("testCards");
        return test.has(number) ? test.get(number).getAsString() : null;
    }

    JsonObject card(JsonObject pm, String number, int month, int year, String holder, String token) {
        number = number.replaceAll("[ -]", "");
        String brand = number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : number.matches("3[47].*") ? "AMEX" : "OTHER";
        return o("id", ++nextId, "paymentMethod", pm, "cardName", brand, "image", brand.toLowerCase() + ".png",
                "suffix", number.substring(number.length() - 4), "expiration", String.format("%02d/%02d", month, year % 100),
                "holderName", holder, "providerCardId", token, "cardType", brand);
    }

    JsonObject decidirToken(User u, JsonObject dt) {
        JsonObject rest = restaurants.get(l(dt, "restaurantId"));
        boolean decidir = false;
        if (rest != null) for (JsonElement m : rest.getAsJsonArray("payments")) decidir |= "Decidir".equals(s(methods.get(m.getAsLong()), "name"));
        if (!decidir) throw new Fail(400, "MISSING_RESTAURANT_CONFIG");
        if (d(dt, "amount", 0) <= 0) return o("publicKey", "", "operationId", "0", "fraudCheckId", 0);
        String opId = String.valueOf(++nextId);
        JsonObject op = o("operationId", opId, "publicKey", "pk-" + hex(8), "fraudCheckId", ++nextId, "userId", u.id,
                "amount", d(dt, "amount", 0), "status", "CREATED");
        operations.put(opId, op);
        return o("publicKey", s(op, "publicKey"), "operationId", opId, "fraudCheckId", l(op, "fraudCheckId"));
    }

    /** MercadoPago card tokens as a test gateway: a new card passes the card rules, a saved one needs its code. */
    JsonObject mpCardToken(JsonObject b) {
        String reason;
        if (s(b, "card_id") != null) reason = s(b, "security_code") != null && s(b, "security_code").matches("\\d{3,4}") ? null : "BAD_SECURITY_CODE";
        else reason = checkCard(s(b, "card_number") == null ? "" : s(b, "card_number"), (int) l(b, "expiration_month"),
                (int) l(b, "expiration_year"), s(b, "security_code"));
        if (reason != null) throw new Fail(400, reason);
        return o("id", "mp-" + hex(8));
    }

    /** Decidir form-payment API as a test gateway: buy with card data, or rebuy with a stored card token. */
    JsonObject gateway(Req r, boolean rebuy) {
        JsonObject b = r.body;
        for (Map.Entry<String, String> e : r.q.entrySet()) if (!b.has(e.getKey())) b.addProperty(e.getKey(), e.getValue());
        JsonObject op = operations.get(s(b, "operationId"));
        String key = s(b, "publicKeyRequest") != null ? s(b, "publicKeyRequest") : s(b, "publicKey");
        String reason = null;
        if (op == null || !"CREATED".equals(s(op, "status")) || !s(op, "publicKey").equals(key)) reason = "UNKNOWN_OPERATION";
        else if (rebuy) {
            boolean known = false;
            for (JsonObject c : user(l(op, "userId")).cards) known |= s(c, "providerCardId").equals(s(b, "cardToken"));
            if (!known) reason = "BAD_CARD_TOKEN";
            else if (s(b, "securityCode") != null && !s(b, "securityCode").matches("\\d{3,4}")) reason = "BAD_SECURITY_CODE";
        } else {
            reason = checkCard(s(b, "cardNumber") == null ? "" : s(b, "cardNumber"), (int) l(b, "expirationMonth"),
                    (int) l(b, "expirationYear"), s(b, "securityCode"));
            if (reason == null) op.add("card", card(methodNamed("Decidir"), s(b, "cardNumber"), (int) l(b, "expirationMonth"),
                    (int) l(b, "expirationYear"), s(b, "name") != null ? s(b, "name") : s(b, "holderName"), "tok-" + hex(8)));
        }
        if (reason != null) return o("status", "REJECTED", "reason", reason, "operationId", s(b, "operationId"));
        op.addProperty("status", "APPROVED");
        op.addProperty("publicAnswerKey", "pak-" + hex(8));
        return o("status", "OK", "publicAnswerKey", s(op, "publicAnswerKey"), "operationId", s(op, "operationId"),
                "fraudCheckId", l(op, "fraudCheckId"), "cardToken", op.has("card") ? s(op.getAsJsonObject("card"), "providerCardId") : s(b, "cardToken"));
    }

    JsonObject methodNamed(String name) {
        for (JsonObject m : methods.values()) if (name.equals(s(m, "name"))) return m;
        return null;
    }

    Order myOrder(User u, long id) {
        for (Order o : orders) if (o.id == id && o.userId == u.id) return o;
        throw new Fail(404, null);
    }

    Order orderBy(Long id, String hash) {
        for (Order o : orders) if ((id != null && o.id == id) || (hash != null && hash.equals(o.hash))) return o;
        throw new Fail(404, null);
    }

    JsonArray minimized(Order o) {
        JsonArray a = new JsonArray();
        Set<Long> menu = menuProducts(restaurants.get(o.restaurantId));
        for (JsonElement e : o.body.getAsJsonArray("details")) {
            long p = l(e, "product");
            a.add(o("productName", s(products.get(p), "name"), "quantity", l(e, "quantity"), "repeatable", menu.contains(p)));
        }
        return a;
    }

    JsonObject orderRow(Order o) {
        User u = user(o.userId);
        JsonObject rest = restaurants.get(o.restaurantId);
        double[] p = null;
        for (JsonObject a : u.addresses) if (o.body.has("address") && l(a, "id") == l(o.body, "address")) p = addressPoint(a);
        JsonObject v = view(rest, p, null, u);
        int maxMinutes = rest.has("deliveryTimeMaxMinutes") ? rest.get("deliveryTimeMaxMinutes").getAsInt() : 45;
        boolean accepts = o.review == null && "CONFIRMED".equals(state(o)) && o.at.isAfter(now().minusDays(30));
        JsonObject row = o("id", o.id, "registeredDate", ISO.format(o.at), "acceptsReview", accepts, "restaurantId", o.restaurantId,
                "restaurantName", s(rest, "name"), "restaurantDiscount", l(v, "discount"), "restaurant", v, "opened", v.get("opened"),
                "nextHour", v.get("nextHour"), "details", minimized(o), "isFavorite", u.favorites.contains(o.restaurantId),
                "deliveryExpectedFrom", ISO.format(o.at.plusMinutes(Math.max(0, maxMinutes - 15))),
                "deliveryExpectedTo", ISO.format(o.at.plusMinutes(maxMinutes)), "state", state(o));
        if (o.review != null)
            row = merge(row, o("review", o.review, "reviewDate", o.review.get("registeredDate"), "reviewMessage", o.review.get("description"),
                    "reviewRating", o.review.get("rating")));
        return row;
    }

    JsonObject myOrders(Req r) {
        User u = me(r);
        Long countryId = lq(r, "countryId");
        boolean pending = "PENDING".equals(r.q.get("state"));
        int offset = lq(r, "offset") == null ? 0 : lq(r, "offset").intValue(), max = lq(r, "max") == null ? 15 : lq(r, "max").intValue();
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders)
            if (o.userId == u.id && pending == "PENDING".equals(state(o)) && (countryId == null || countryOf(restaurants.get(o.restaurantId)) == countryId))
                mine.add(o);
        Collections.sort(mine, (a, b) -> b.at.compareTo(a.at));
        JsonArray data = new JsonArray();
        for (Order o : mine.subList(Math.min(offset, mine.size()), Math.min(offset + max, mine.size()))) data.add(orderRow(o));
        return o("data", data);
    }

    JsonObject orderDetail(Order o) {
        JsonArray details = new JsonArray();
        for (JsonElement e : o.body.getAsJsonArray("details")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.add("product", product(l(e, "product")));
            // The app sends each chosen option at 0; a priced order reports what the menu charges for it.
            Map<Long, JsonObject> menuOptions = new HashMap<Long, JsonObject>();
            for (JsonElement group : optionGroups(l(e, "product")).getAsJsonArray())
                for (JsonElement m : group.getAsJsonObject().getAsJsonArray("options")) menuOptions.put(l(m, "id"), m.getAsJsonObject());
            if (d.has("optionGroups")) for (JsonElement g : d.getAsJsonArray("optionGroups"))
                for (JsonElement chosen : g.getAsJsonObject().getAsJsonArray("options")) {
                    JsonObject m = menuOptions.get(l(chosen, "productOption"));
                    if (m != null) for (String k : new String[]{"amount", "modifiesPrice"}) chosen.getAsJsonObject().add(k, m.get(k));
                }
            details.add(d);
        }
        return o("id", o.id, "notes", o.body.get("notes"), "restaurant", view(restaurants.get(o.restaurantId), null, null, user(o.userId)),
                "shippingAmount", o.body.get("shippingAmount"), "details", details);
    }

    JsonObject recentOrder(User u, Long restaurantId) {
        for (Order o : orders)
            if (o.userId == u.id && restaurantId != null && o.restaurantId == restaurantId && o.at.isAfter(now().minusMinutes(60)))
                return o("exists", true);
        return o("exists", false);
    }

    JsonObject review(String userName, double score, String text, String avatar, int orderCount, int reviewCount, LocalDateTime at) {
        return o("generalScore", score, "description", text, "userName", userName, "orderCount", orderCount, "rating", (int) Math.round(score),
                "reviewCount", reviewCount, "userAvatar", avatar, "registeredDate", ISO.format(at));
    }

    JsonObject sendReview(User u, long orderId, JsonObject dt) {
        Order o = myOrder(u, orderId);
        if (o.review != null || !"CONFIRMED".equals(state(o))) throw new Fail(400, "RVW_CANT_REVIEW");
        double score = d(dt, "generalScore", 0);
        if (score <= 0) score = (d(dt, "food", 0) + d(dt, "speed", 0) + d(dt, "service", 0)) / 3;
        if (score < 1 || score > 5) throw new Fail(400, "RVW_CANT_REVIEW");
        int orderCount = 0, reviewCount = 1;
        for (Order x : orders) {
            if (x.userId == u.id && x.restaurantId == o.restaurantId) orderCount++;
            if (x.userId == u.id && x.review != null) reviewCount++;
        }
        String last = s(u.profile, "lastName");
        o.review = review(s(u.profile, "name") + (last == null || last.isEmpty() ? "" : " " + last.charAt(0) + "."), score,
                s(dt, "description") == null ? "" : s(dt, "description"), s(u.profile, "avatar"), orderCount, reviewCount, now());
        for (String k : new String[]{"food", "speed", "service", "source"}) if (dt.has(k)) o.review.add(k, dt.get(k));
        if (!reviews.containsKey(o.restaurantId)) reviews.put(o.restaurantId, new ArrayList<JsonObject>());
        reviews.get(o.restaurantId).add(0, o.review);
        return new JsonObject();
    }

    JsonObject pushReview(Order o) {
        JsonObject row = orderRow(o);
        JsonObject rv = o.review;
        return o("orderId", o.id, "restaurantName", row.get("restaurantName"), "hasReview", rv != null,
                "description", rv == null ? null : rv.get("description"), "rating", rv == null ? 0 : rv.get("rating").getAsInt(),
                "registeredDate", row.get("registeredDate"), "restaurant", row.get("restaurant"), "details", row.get("details"),
                "isFavorite", row.get("isFavorite"), "deliveryExpectedTo", row.get("deliveryExpectedTo"),
                "deliveryExpectedFrom", row.get("deliveryExpectedFrom"), "generalScore", rv == null ? null : rv.get("generalScore"));
    }

    // ---------------------------------------------------------------- Google geocoding

    JsonObject geocode(Req r) {
        // Only latlng and address are read; any key, language or region parameter is ignored in
        // this stub, whereas Google's Geocoding API refuses a request without a valid key and
        // localises its results by language.
        List<JsonObject> results = new ArrayList<JsonObject>();
        if (r.q.get("latlng") != null) {
            double[] p = point(r.q.get("latlng"));
            JsonObject country = p == null ? null : countryAt(p);
            if (country != null) {
                JsonObject city = cityAt(p);
                Object[] best = null;
                double bestKm = 1;
                if (city != null)
                    for (JsonElement e : city.getAsJsonArray("streets")) {
                        JsonArray s = e.getAsJsonArray();
                        double[] a = {s.get(1).getAsDouble(), s.get(2).getAsDouble()}, b = {s.get(3).getAsDouble(), s.get(4).getAsDouble()};
                        double t = ((p[0] - a[0]) * (b[0] - a[0]) + (p[1] - a[1]) * (b[1] - a[1])) / ((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]));
                        t = Math.max(0, Math.min(1, t));
                        double[] q = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
                        if (km(p, q[0], q[1]) < bestKm) {
                            bestKm = km(p, q[0], q[1]);
                            best = new Object[]{s, Math.max(1, (int) Math.round(t * s.get(5).getAsInt())), q[0], q[1]};
                        }
                    }
                if (best != null) results.add(place(country, city, best, null));
                results.add(place(country, city, null, p));
            }
        } else {
            String text = r.q.get("address") == null ? "" : r.q.get("address").replace('+', ' ').replace(',', ' ');
            Matcher m = Pattern.compile("\\b(\\d{5})-?(\\d{3})\\b").matcher(text);
            JsonArray cep = m.find() ? cep(m.group(1) + m.group(2)) : null;
            if (cep != null) text = text.replace(m.group(), " ");
            String t = " " + norm(text) + " ";
            for (JsonObject city : cities.values()) {
                boolean named = t.contains(" " + norm(s(city, "name")) + " ");
                if (cep != null ? cep.get(4).getAsLong() != l(city, "id") : !named) continue;
                JsonObject country = countries.get(l(city, "countryId"));
                String rest = t.replace(" " + norm(s(city, "name")) + " ", " ").replace(" " + norm(s(country, "name")) + " ", " ")
                        .replace(" " + norm(s(country, "google")) + " ", " ");
                if (cep == null && rest.trim().isEmpty()) results.add(place(country, city, null, new double[]{d(city, "lat", 0), d(city, "lng", 0)}));
                String query = cep != null ? cep.get(1).getAsString() + " " + cep.get(2).getAsString() + " " + text : text;
                for (Object[] s : streets(city, query, null)) {
                    JsonObject res = place(country, city, s, null);
                    if (cep != null) res.getAsJsonArray("address_components").add(component(cep.get(0).getAsString().substring(0, 5) + "-"
                            + cep.get(0).getAsString().substring(5), "postal_code"));
                    results.add(res);
                }
            }
        }
        return o("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** A static map of one pixel at the centre: the water colour the app looks for inside a seeded water box, land elsewhere. */
    byte[] staticMap(Req r) throws IOException {
        // The size parameter is ignored and a 1×1 image is always returned, whereas Google's
        // Static Maps API returns an image of the requested size.
        double[] p = point(r.q.get("center"));
        int rgb = 0xFFF2EFE9;
        for (JsonElement e : seed.getAsJsonArray("water")) {
            if (p != null && inBox(p, e.getAsJsonArray())) rgb = 0xFFBBB3FF;
        }
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    JsonObject component(String name, String... types) {
        return o("long_name", name, "short_name", name, "types", types);
    }

    /** One Google result: a street address (street = [street, number, lat, lng]) or the locality at point p. */
    JsonObject place(JsonObject country, JsonObject city, Object[] street, double[] p) {
        JsonArray comps = new JsonArray();
        String formatted = "";
        if (street != null) {
            String name = ((JsonArray) street[0]).get(0).getAsString();
            comps.add(component(String.valueOf(street[1]), "street_number"));
            comps.add(component(name, "route"));
            formatted = name + " " + street[1] + ", ";
            p = new double[]{(Double) street[2], (Double) street[3]};
        }
        if (city != null) {
            for (JsonElement e : city.getAsJsonArray("areas")) {
                JsonArray a = e.getAsJsonArray();
                if (km(p, a.get(2).getAsDouble(), a.get(3).getAsDouble()) < 2) {
                    comps.add(component(a.get(1).getAsString(), "neighborhood", "political"));
                    break;
                }
            }
            JsonObject locality = component(s(city, "name"), "locality", "political");
            if (s(city, "locality") != null) locality.addProperty("short_name", s(city, "locality"));
            comps.add(locality);
            JsonObject region = component(s(city, "region"), "administrative_area_level_1", "political");
            if (s(city, "state") != null) region.addProperty("short_name", s(city, "state"));
            comps.add(region);
            formatted += s(city, "name") + ", ";
        }
        JsonObject c = component(s(country, "google"), "country", "political");
        c.addProperty("short_name", s(country, "shortName").toUpperCase());
        comps.add(c);
        JsonObject loc = o("lat", p[0], "lng", p[1]);
        JsonObject viewport = o("northeast", o("lat", p[0] + 0.001, "lng", p[1] + 0.001), "southwest", o("lat", p[0] - 0.001, "lng", p[1] - 0.001));
        return o("address_components", comps, "formatted_address", formatted + s(country, "google"),
                "geometry", o("location", loc, "location_type", street != null ? "ROOFTOP" : "APPROXIMATE", "viewport", viewport),
                "types", street != null ? new String[]{"street_address"} : city != null ? new String[]{"locality", "political"} : new String[]{"country", "political"});
    }

    // ---------------------------------------------------------------- small helpers

    LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    static LocalDateTime parseTime(String s) {
        String t = s.trim().replace(' ', 'T').replace("Z", "");
        if (t.length() == 16) t += ":00";
        try {
            return LocalDateTime.parse(t.length() > 19 ? t.substring(0, 19) : t);
        } catch (Exception e) {
            return null;
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static double km(double[] p, double lat, double lng) {
        double dLat = Math.toRadians(lat - p[0]), dLng = Math.toRadians(lng - p[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "lat,lng" to a point; null when absent, unparsable or 0,0. */
    static double[] point(String s) {
        if (s == null) return null;
        try {
            String[] x = s.split(",");
            double[] p = {Double.parseDouble(x[0].trim()), Double.parseDouble(x[1].trim())};
            return p[0] == 0 && p[1] == 0 ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    static String norm(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replaceAll("\\s+", " ");
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    Long lq(Req r, String k) {
        try {
            return r.q.get(k) == null || r.q.get(k).isEmpty() ? null : Long.valueOf(r.q.get(k).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long l(JsonElement o, String k) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(k);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (NumberFormatException ex) {
            return (long) e.getAsDouble();
        }
    }

    static double d(JsonObject o, String k, double def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
        return j;
    }

    static JsonObject merge(JsonObject a, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) a.add(e.getKey(), e.getValue());
        return a;
    }
}
