/*
 * Replacement for the beeech server and for Facebook's Graph API (neither can be had here): one
 * HTTP server on 127.0.0.1. People, their friends and birthdays come from a JSON data file read at
 * start ({"people":[{"id","name","gender","birthday":"MM/dd/yyyy","friends":[ids]}]}); registrations,
 * connections and opened matches live in memory. The app reaches it through its settings:
 * beeech.server = http://127.0.0.1:PORT/ and facebook.graph = http://127.0.0.1:PORT.
 */
package net.beeech.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeeechServer {

    private static final Pattern USER_QUERY = Pattern.compile(
            "SELECT (.+?) FROM user WHERE uid\\s+in \\((.+)\\)( ORDER BY name)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FRIENDS_OF_ME = Pattern.compile("SELECT uid2 FROM friend WHERE uid1 = me\\(\\)");
    private static final Pattern ONE_USER = Pattern.compile("SELECT uid FROM user WHERE uid = (\\w+)");

    private final HttpServer http;
    private final int status;
    private final String message;
    private final String weburl;
    private final Map<String, JSONObject> people = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> connections = new HashMap<>();
    private final Map<String, Set<String>> opened = new HashMap<>();

    /** Starts on the port (0: any free one) with the data file's text and the service state status answers. */
    public BeeechServer(int port, String data, int status, String message, String weburl) throws IOException, JSONException {
        JSONArray list = new JSONObject(data).getJSONArray("people");
        for (int i = 0; i < list.length(); i++) {
            people.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        this.status = status;
        this.message = message;
        this.weburl = weburl;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The registration of a user: Sex, Phone, DeviceToken; null when not registered. */
    public synchronized JSONObject user(String fbId) {
        return users.get(fbId);
    }

    /** My connection to another: Connection, Message; null when there is none. */
    public synchronized JSONObject connection(String fbId, String freId) {
        return mine(fbId).get(freId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            synchronized (this) {
                body = answer(exchange.getRequestURI().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            // The error object carries only a message built from the exception, while a Graph API
            // error also gives its type and code.
            body = ("{\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // Every answer, error bodies included, goes out with HTTP 200, while the Graph API answers
        // an error with a 4xx status.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/status":
                return new JSONObject().put("Status", status).put("Message", message).put("Weburl", weburl);
            case "/me":
                return me(q);
            case "/fql":
                return fql(q);
            default:
                break;
        }
        String fbId = q.get("FBID");
        if (fbId == null || !sha1(fbId).equals(q.get("Digest"))) {
            return refused();
        }
        if (path.equals("/regist")) {
            String sex = q.get("Sex");
            if (!"1".equals(sex) && !"2".equals(sex)) {
                return refused();
            }
            users.put(fbId, new JSONObject().put("Sex", Integer.parseInt(sex))
                    .put("Phone", q.get("Phone")).put("DeviceToken", q.get("DeviceToken")));
            return done();
        }
        if (!users.containsKey(fbId)) {
            return refused();
        }
        String freId = q.get("FreID");
        JSONArray list = new JSONArray();
        switch (path) {
            case "/conreq": {
                String connection = q.get("Connection");
                String message = q.containsKey("Message") ? q.get("Message") : "";
                if (freId == null || !("F".equals(connection) || "L".equals(connection)) || message.length() > 150) {
                    return refused();
                }
                mine(fbId).put(freId, new JSONObject().put("Connection", connection).put("Message", message));
                return done();
            }
            case "/condel":
                return mine(fbId).remove(freId) == null ? refused() : done();
            case "/memberlist":
                for (Map.Entry<String, JSONObject> c : mine(fbId).entrySet()) {
                    list.put(new JSONObject().put("FreID", c.getKey())
                            .put("Mode", mine(c.getKey()).containsKey(fbId) ? 1 : 0)
                            .put("Message", c.getValue().getString("Message"))
                            .put("Connection", c.getValue().getString("Connection")));
                }
                return done().put("Frelist", list);
            case "/matchlist":
                for (String from : connectedTo(fbId)) {
                    JSONObject c = mine(from).get(fbId);
                    list.put(new JSONObject().put("FreID", from)
                            .put("Mode", matched(fbId, from) ? "M" : "H")
                            .put("FreMessage", c.getString("Message"))
                            .put("BConnection", c.getString("Connection")));
                }
                return done().put("Frelist", list);
            case "/matchopen":
                if (freId == null || !mine(freId).containsKey(fbId) || matched(fbId, freId)) {
                    return refused();
                }
                if (!"1".equals(q.get("Updatechk"))) {
                    opened.computeIfAbsent(fbId, k -> new HashSet<>()).add(freId);
                }
                return done();
            case "/loveletter":
                for (String from : connectedTo(fbId)) {
                    if (mine(from).get(fbId).getString("Connection").equals("L")) {
                        list.put(new JSONObject().put("FBID", from));
                    }
                }
                return done().put("FromFblist", list);
            default:
                return refused();
        }
    }

    private Map<String, JSONObject> mine(String fbId) {
        return connections.computeIfAbsent(fbId, k -> new LinkedHashMap<>());
    }

    private List<String> connectedTo(String fbId) {
        List<String> from = new ArrayList<>();
        for (Map.Entry<String, Map<String, JSONObject>> c : connections.entrySet()) {
            if (c.getValue().containsKey(fbId)) {
                from.add(c.getKey());
            }
        }
        return from;
    }

    private boolean matched(String fbId, String other) {
        return mine(fbId).containsKey(other) || opened.getOrDefault(fbId, new HashSet<>()).contains(other);
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("Status", 1);
    }

    private static JSONObject refused() throws JSONException {
        return new JSONObject().put("Status", 2);
    }

    // Graph API: the access token is the signed-in account's id

    private JSONObject me(Map<String, String> q) throws JSONException {
        JSONObject person = people.get(q.get("access_token"));
        if (person == null) {
            throw new JSONException("invalid access token");
        }
        String fields = q.containsKey("fields") ? q.get("fields") : "id,name";
        return row(person, fields.split(","), q.get("locale"), false);
    }

    private JSONObject fql(Map<String, String> q) throws JSONException {
        String token = q.get("access_token");
        if (!people.containsKey(token)) {
            throw new JSONException("invalid access token");
        }
        String fql = q.get("q").trim();
        JSONArray data = new JSONArray();
        if (!fql.startsWith("{")) {
            return new JSONObject().put("data", select(fql, token, q.get("locale")));
        }
        JSONObject queries = new JSONObject(fql);
        for (Iterator<String> keys = queries.keys(); keys.hasNext(); ) {
            String name = keys.next();
            data.put(new JSONObject().put("name", name)
                    .put("fql_result_set", select(queries.getString(name), token, q.get("locale"))));
        }
        return new JSONObject().put("data", data);
    }

    private JSONArray select(String fql, String me, String locale) throws JSONException {
        // Only user queries over the caller's friends or over one uid, with an optional ORDER BY
        // name, are understood here; real FQL takes many more tables, conditions and orderings,
        // and anything else throws.
        Matcher query = USER_QUERY.matcher(fql.trim());
        if (!query.matches()) {
            throw new JSONException("unsupported query: " + fql);
        }
        List<JSONObject> found = new ArrayList<>();
        Matcher one = ONE_USER.matcher(query.group(2));
        if (FRIENDS_OF_ME.matcher(query.group(2)).matches()) {
            for (JSONObject person : people.values()) {
                if (isFriend(person, me) || isFriend(people.get(me), person.getString("id"))) {
                    found.add(person);
                }
            }
        } else if (one.matches()) {
            if (people.containsKey(one.group(1))) {
                found.add(people.get(one.group(1)));
            }
        } else {
            throw new JSONException("unsupported query: " + fql);
        }
        if (query.group(3) != null) {
            found.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject person : found) {
            rows.put(row(person, query.group(1).split(","), locale, true));
        }
        return rows;
    }

    private static boolean isFriend(JSONObject person, String id) {
        JSONArray friends = person.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            if (friends.optString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The asked-for fields: those the person holds (a query's row has every one, null where none). */
    private static JSONObject row(JSONObject person, String[] fields, String locale, boolean queryRow) throws JSONException {
        boolean ja = locale != null && locale.startsWith("ja");
        String gender = person.optString("gender");
        JSONObject row = new JSONObject();
        for (String field : fields) {
            field = field.trim();
            Object value;
            switch (field) {
                case "uid":
                    value = person.getString("id");
                    break;
                case "sex":
                    value = !ja ? gender : gender.equals("male") ? "男性" : gender.equals("female") ? "女性" : null;
                    break;
                case "birthday_date":
                    value = person.opt("birthday");
                    break;
                default:
                    value = field.equals("friends") ? null : person.opt(field);
                    break;
            }
            if (value != null || queryRow) {
                row.put(field, value == null ? JSONObject.NULL : value);
            }
        }
        return row;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
