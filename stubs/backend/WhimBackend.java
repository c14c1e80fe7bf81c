// Stand-in for the app's backend and for Yelp's business search, which can't be had here: one
// in-memory HTTP server on a free port of this machine, written from the app's WebServices, YelpAPI
// and the importJSON of its models. The one-time codes that the backend would send by SMS are
// printed and kept for codeFor. shared() starts it once and points whim.backend and whim.yelp at it.
package backend;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhimBackend implements HttpHandler {
    private static WhimBackend shared;

    public final String url;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, StoredWhim> whims = new LinkedHashMap<>();
    private final Random random = new Random();

    private static class Account {
        final String id = UUID.randomUUID().toString();
        String first, last, phone, checkin;
        boolean available = true;
        double latitude, longitude;
        JSONObject device;
        JSONArray contacts = new JSONArray();
        final Set<String> favorites = new HashSet<>();
    }

    private static class StoredWhim {
        final String id = UUID.randomUUID().toString();
        Account creator;
        JSONObject location;
        String time;
        final List<JSONObject> invited = new ArrayList<>(), accepted = new ArrayList<>(), declined = new ArrayList<>();
    }

    public static synchronized WhimBackend shared() throws IOException {
        if (shared == null) {
            shared = new WhimBackend();
            System.setProperty("whim.backend", shared.url);
            System.setProperty("whim.yelp", shared.url);
        }
        return shared;
    }

    private WhimBackend() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    /** The one-time code last issued to phone and not yet used, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(e164(phone));
    }

    /** The device that the user with phone last posted, or null. */
    public synchronized JSONObject deviceOf(String phone) {
        return accounts.get(e164(phone)).device;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String type = "application/json";
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rating.png")) {
            try (InputStream in = WhimBackend.class.getResourceAsStream("rating.png")) {
                answer = in.readAllBytes();
            }
            type = "image/png";
        } else {
            JSONObject json;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                json = answer(path, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("accessToken"), body);
            } catch (Exception e) {
                json = failure(e.toString());
            }
            answer = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(String path, String query, String token, String body)
            throws Exception {
        switch (path) {
            case "/register": {
                JSONObject p = new JSONObject(body);
                String first = p.optString("firstname"), last = p.optString("lastname"), phone = p.optString("phone");
                if (first.isEmpty() || last.isEmpty() || phone.isEmpty()) return failure("missing field");
                Account account = accounts.get(e164(phone));
                if (account == null) {
                    account = new Account();
                    account.first = first;
                    account.last = last;
                    account.phone = e164(phone);
                    accounts.put(account.phone, account);
                }
                return issueCode(account);
            }
            case "/login": {
                String phone = new JSONObject(body).optString("phone");
                Account account = phone.isEmpty() ? null : accounts.get(e164(phone));
                return account == null ? failure("unknown phone") : issueCode(account);
            }
            case "/verify": {
                JSONObject p = new JSONObject(body);
                String phone = e164(p.getString("phone"));
                if (!p.getString("code").equals(codes.get(phone))) return failure("wrong code");
                codes.remove(phone);
                String value = UUID.randomUUID().toString();
                sessions.put(value, accounts.get(phone));
                return success(new JSONObject().put("token", new JSONObject().put("value", value))
                        .put("user", userJSON(accounts.get(phone))));
            }
            case "/v2/search":
                return search(query);
        }
        Account me = sessions.get(token);
        if (me == null) return failure("unknown access token");
        JSONObject p = body.startsWith("{") ? new JSONObject(body) : null;
        switch (path) {
            case "/connections/sync": {
                me.contacts = new JSONArray(body);
                for (int i = 0; i < me.contacts.length(); i++) {
                    JSONObject contact = me.contacts.getJSONObject(i);
                    contact.put("phone", e164(contact.getString("phone")));
                }
                return success(null);
            }
            case "/connections":
                return success(connections(me));
            case "/connections/favorite": {
                String phone = e164(p.getString("phone"));
                if (!me.favorites.remove(phone)) me.favorites.add(phone);
                return success(null);
            }
            case "/user/availability":
                me.available = p.getBoolean("availability");
                return success(null);
            case "/user/checkin":
                me.latitude = p.getDouble("latitude");
                me.longitude = p.getDouble("longitude");
                me.checkin = iso(new Date());
                return success(null);
            case "/user/device":
                me.device = p;
                return success(null);
            case "/whims": {
                StoredWhim whim = new StoredWhim();
                whim.creator = me;
                whim.location = p.getJSONObject("location");
                whim.time = p.getString("time");
                JSONArray invited = p.getJSONArray("invited");
                for (int i = 0; i < invited.length(); i++) {
                    JSONObject user = invited.getJSONObject(i);
                    whim.invited.add(user.put("phone", e164(user.getString("phone"))));
                }
                whims.put(whim.id, whim);
                return success(whimJSON(whim));
            }
            case "/whims/invited":
            case "/whims/accepted": {
                JSONArray list = new JSONArray();
                for (StoredWhim whim : whims.values()) {
                    boolean mine = path.endsWith("invited") ? indexOf(whim.invited, me) >= 0
                            : indexOf(whim.accepted, me) >= 0 || whim.creator == me;
                    if (mine) list.put(whimJSON(whim));
                }
                return success(list);
            }
        }
        StoredWhim whim = whims.get(p.getString("whimID"));
        if (whim == null) return failure("unknown whim");
        switch (path) {
            case "/whims/accept":
            case "/whims/decline": {
                int index = indexOf(whim.invited, me);
                if (index < 0) return failure("not invited");
                (path.endsWith("accept") ? whim.accepted : whim.declined).add(whim.invited.remove(index));
                return success(null);
            }
            case "/whims/location":
                whim.location = p.getJSONObject("location");
                return success(null);
            case "/whims/time":
                whim.time = iso(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").parse(p.getString("time")));
                return success(null);
        }
        return failure("no such call: " + path);
    }

    private JSONObject issueCode(Account account) throws JSONException {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(account.phone, code);
        System.out.println("Whim code for " + account.phone + ": " + code);
        return success(null);
    }

    private JSONArray connections(Account me) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < me.contacts.length(); i++) {
            JSONObject contact = me.contacts.getJSONObject(i);
            JSONObject user = new JSONObject().put("name", contact.get("name")).put("phone", contact.get("phone"));
            Account account = accounts.get(contact.getString("phone"));
            if (account != null) {
                user.put("_id", account.id).put("favorite", me.favorites.contains(account.phone))
                        .put("available", account.available);
                if (account.checkin != null) {
                    user.put("checkin", account.checkin)
                            .put("coordinates", new JSONArray().put(account.latitude).put(account.longitude));
                }
            }
            list.put(user);
        }
        return list;
    }

    private JSONObject search(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        // Reads only term and ll and checks no OAuth signature, whereas Yelp's v2 search required
        // OAuth 1.0a signing and also honoured limit, offset, sort and radius_filter.
        String term = params.get("term").toLowerCase();
        String[] ll = params.get("ll").split(",");
        double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
        JSONArray places;
        try (InputStream in = WhimBackend.class.getResourceAsStream("places.json")) {
            places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (!place.getString("name").toLowerCase().contains(term) && !place.getString("category").contains(term)) continue;
            JSONObject coordinate = new JSONObject().put("latitude", place.getDouble("latitude"))
                    .put("longitude", place.getDouble("longitude"));
            // Every business gets the same rating image from this server, where Yelp gives one
            // matching each rating.
            found.add(new JSONObject().put("id", place.getString("id")).put("name", place.getString("name"))
                    .put("rating", place.getDouble("rating")).put("rating_img_url", url + "/rating.png")
                    .put("distance", metres(lat, lon, place.getDouble("latitude"), place.getDouble("longitude")))
                    .put("location", new JSONObject().put("address", new JSONArray().put(place.getString("address")))
                            .put("city", place.getString("city")).put("state_code", place.getString("state_code"))
                            .put("postal_code", place.getString("postal_code")).put("coordinate", coordinate)));
        }
        // Always nearest first and every match at once, while Yelp's v2 search ranked by best
        // match unless sort said otherwise and returned at most 20 businesses per call.
        found.sort((a, b) -> Integer.compare(a.optInt("distance"), b.optInt("distance")));
        return new JSONObject().put("total", found.size()).put("businesses", new JSONArray(found));
    }

    private static int metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(6371000 * 2 * Math.asin(Math.sqrt(a)));
    }

    private static int indexOf(List<JSONObject> users, Account account) {
        for (int i = 0; i < users.size(); i++) {
            if (account.phone.equals(users.get(i).optString("phone"))) return i;
        }
        return -1;
    }

    private static JSONObject userJSON(Account account) throws JSONException {
        return new JSONObject().put("_id", account.id).put("phone", account.phone)
                .put("name", new JSONObject().put("first", account.first).put("last", account.last))
                .put("available", account.available);
    }

    private static JSONObject whimJSON(StoredWhim whim) throws JSONException {
        return new JSONObject().put("_id", whim.id).put("creator", userJSON(whim.creator))
                .put("invited", new JSONArray(whim.invited)).put("accepted", new JSONArray(whim.accepted))
                .put("declined", new JSONArray(whim.declined)).put("location", whim.location).put("time", whim.time);
    }

    /** The phone in E.164, read in region US after dropping every non-digit. */
    private static String e164(String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phone.replaceAll("[^0-9]", ""), "US"), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a phone number: " + phone);
        }
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JSONObject success(Object response) throws JSONException {
        return new JSONObject().put("status", "success").put("response", response);
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
