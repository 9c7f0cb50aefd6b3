package flipboard.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flipboard.model.FeedItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

/**
 * A stand-in for the app's server ("flap"), for tests and the start example. It listens on the
 * loopback address, keeps its state in memory and computes every answer from that state and the
 * request. Endpoint: POST /v1/users/updateFeed[/{userid}].
 *
 * State (JSON, keys as in flipboard.model): "sections" is a list of sections, each one the
 * FeedSection of its opening meta item ("remoteid" is required; "title", "description",
 * "feedType", "service", "private", ...) plus its "items" (FeedItem JSON, each with an "id") and
 * an optional "noItemsText" for its end-of-stream item. A section may also have "sidebar" (sidebar
 * items, sent after the end-of-stream item of its first page), "invite" (an Invite, on its opening
 * item), "action" ("resetUser" goes on its opening item, "relogin" or "refresh" on its closing
 * item) and "down" (true: the server answers a request for it with 418). "users" is a list of users,
 * each the UserInfo of the userMetadata item ("userid" is required; "stateRevisions", "myServices",
 * "myReadLaterServices", "experiments" are passed on as they are). Uploaded avatar images are
 * kept in memory (AvatarEndpoints; a user needs a "flipboard" entry in "myServices"). A user's
 * "follows" lists the remote ids it follows; "followRecommendations" maps a section title to the
 * sections (ConfigSection JSON) recommended with it (FollowEndpoints). "commentary" maps an item id
 * to its Commentary JSON; a magazine is a section with a "magazineTarget" and "contributors"; a
 * user's "lists" (by service), "tokens" (by service), "read", "apiTokens" and "reservedUrls"
 * serve FlapClient's other calls (ClientCallEndpoints). "contentGuide" is the launcher's content guide
 * (ContentGuideGroup JSON; StartEndpoints). A comment's "votes" and "flaggedBy", a user's "name"
 * and "blocked", and an item's "userid" (its owner) and "refersTo" (its commentary is a thread
 * about the item referred to) serve CommentEndpoints. Example:
 * <pre>
 * {"users": [{"userid": 7, "stateRevisions": {"user": "3"}, "myServices": []}],
 *  "sections": [{"remoteid": "auth/flipboard/coverstories", "title": "Cover Stories",
 *                "feedType": "cover", "noItemsText": "Nothing yet",
 *                "items": [{"id": "a1", "type": "status", "title": "Hello"}]}]}
 * </pre>
 */
public final class FlapServer {
    private static final String UPDATE_FEED = "/v1/users/updateFeed";

    private final Gson gson = new Gson();
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    final Map<Long, JsonObject> users = new HashMap<>();
    final JsonObject followRecommendations;
    final JsonObject commentary;
    final JsonArray contentGuide;
    private long nextUserId = 1;
    private HttpServer http;

    public FlapServer(Reader state) {
        JsonObject root = JsonParser.parseReader(state).getAsJsonObject();
        followRecommendations = root.has("followRecommendations") ? root.getAsJsonObject("followRecommendations") : new JsonObject();
        commentary = root.has("commentary") ? root.getAsJsonObject("commentary") : new JsonObject();
        contentGuide = root.has("contentGuide") ? root.getAsJsonArray("contentGuide") : new JsonArray();
        if (root.has("sections")) {
            for (JsonElement section : root.getAsJsonArray("sections")) {
                sections.put(section.getAsJsonObject().get("remoteid").getAsString(), section.getAsJsonObject());
            }
        }
        if (root.has("users")) {
            for (JsonElement user : root.getAsJsonArray("users")) {
                long userid = user.getAsJsonObject().get("userid").getAsLong();
                users.put(userid, user.getAsJsonObject());
                nextUserId = Math.max(nextUserId, userid + 1);
            }
        }
    }

    public FlapServer(String state) {
        this(new StringReader(state));
    }

    /** Starts listening on the given port (0 = any free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(UPDATE_FEED, this::updateFeed);
        new AvatarEndpoints(this).register(http);
        new FollowEndpoints(this).register(http);
        new StartEndpoints(this).register(http);
        new ClientCallEndpoints(this).register(http);
        new CommentEndpoints(this).register(http);
        http.start();
        return getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** A copy of the user's state as it is now, or null (for tests). */
    public JsonObject getUser(long userid) {
        JsonObject user = users.get(userid);
        return user == null ? null : user.deepCopy();
    }

    /** A copy of the section's state as it is now, or null (for tests). */
    public JsonObject getSection(String remoteid) {
        JsonObject section = sections.get(remoteid);
        return section == null ? null : section.deepCopy();
    }

    /** The value for the app's server_baseurl setting. */
    public String getBaseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Answers with a stream of JSON objects, one a line: the userMetadata item, then per known
     * requested section its meta item, its page of items and its end-of-stream meta item.
     */
    private void updateFeed(HttpExchange exchange) throws IOException {
        long startTime = System.currentTimeMillis();
        Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
        InputStream body = exchange.getRequestBody();
        if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new InflaterInputStream(body);
        }
        // The client lists the items it has, as keys (id followed by the unsigned
        // FeedItem.getHashCode(), the hash of the item's JSON) or as the items' JSON.
        Set<String> known = new HashSet<>();
        for (String listed : parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("item", Collections.emptyList())) {
            if (listed.startsWith("{")) {
                JsonElement id = JsonParser.parseString(listed).getAsJsonObject().get("id");
                if (id != null) {
                    known.add(id.getAsString() + Integer.toUnsignedString(listed.hashCode()));
                }
            } else {
                known.add(listed);
            }
        }

        String path = exchange.getRequestURI().getPath().substring(UPDATE_FEED.length());
        String userid = path.startsWith("/") ? path.substring(1) : first(query, "userid");
        StringBuilder out = new StringBuilder();
        out.append(userMetadata(userid == null || userid.isEmpty() ? 0 : Long.parseLong(userid))).append('\n');

        String limitValue = first(query, "limit");
        int limit = limitValue == null ? 0 : Integer.parseInt(limitValue);
        String pageKey = first(query, "pageKey");
        String sectionIds = first(query, "sections");
        if (sectionIds != null && Arrays.stream(sectionIds.split(",")).anyMatch(id -> sections.containsKey(id)
                && sections.get(id).has("down") && sections.get(id).get("down").getAsBoolean())) {
            // 418: the server is down for maintenance; the stream is empty.
            byte[] empty = "[]".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(418, empty.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(empty);
            }
            return;
        }
        for (String sectionId : sectionIds == null ? new String[0] : sectionIds.split(",")) {
            JsonObject section = sections.get(sectionId);
            if (section == null) {
                continue;
            }
            JsonArray items = section.has("items") ? section.getAsJsonArray("items") : new JsonArray();
            JsonObject meta = new JsonObject();
            meta.addProperty("type", "meta");
            meta.addProperty("sectionID", sectionId);
            JsonObject feedSection = section.deepCopy();
            feedSection.remove("items");
            feedSection.remove("noItemsText");
            for (String key : new String[]{"sidebar", "invite", "action", "down"}) {
                feedSection.remove(key);
            }
            meta.add("section", feedSection);
            if (section.has("invite")) {
                meta.add("invite", section.get("invite"));
            }
            String action = section.has("action") ? section.get("action").getAsString() : null;
            if ("resetUser".equals(action)) {
                meta.addProperty("action", action);
            }
            out.append(meta).append('\n');

            // A page starts at the item whose id is the pageKey (none if no item has it) and
            // holds up to limit items (all when limit is 0 or absent).
            int from = 0;
            if (pageKey != null) {
                from = items.size();
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (pageKey.equals(items.get(i).getAsJsonObject().get("id").getAsString())) {
                        from = i;
                    }
                }
            }
            int to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();
            for (int i = from; i < to; i++) {
                JsonObject item = items.get(i).getAsJsonObject().deepCopy();
                String id = item.get("id").getAsString();
                item.addProperty("sectionID", sectionId);
                if (i == to - 1 && to < items.size()) {
                    item.addProperty("nextPageKey", items.get(to).getAsJsonObject().get("id").getAsString());
                }
                // Hashed as the client hashes its copy of the item as sent, so any change gives a
                // new hash. The client has no copy of an item it cannot read.
                String hash;
                try {
                    hash = Integer.toUnsignedString(gson.fromJson(item, FeedItem.class).getHashCode());
                } catch (JsonParseException e) {
                    hash = null;
                }
                if (hash != null && known.contains(id + hash)) {
                    item = new JsonObject();
                    item.addProperty("id", id);
                    item.addProperty("sectionID", sectionId);
                }
                out.append(item).append('\n');
            }

            JsonObject eos = new JsonObject();
            eos.addProperty("type", "meta");
            eos.addProperty("sectionID", sectionId);
            eos.addProperty("EOS", true);
            eos.addProperty("neverLoadMore", to >= items.size());
            if (section.has("noItemsText")) {
                eos.add("noItemsText", section.get("noItemsText"));
            }
            if (action != null && !"resetUser".equals(action)) {
                eos.addProperty("action", action);
            }
            eos.addProperty("time", System.currentTimeMillis() - startTime);
            out.append(eos).append('\n');

            // The sidebar follows the first page (a section may wait for it to end its update).
            if (pageKey == null && section.has("sidebar")) {
                for (JsonElement sidebarItem : section.getAsJsonArray("sidebar")) {
                    JsonObject item = sidebarItem.getAsJsonObject().deepCopy();
                    item.addProperty("sectionID", sectionId);
                    out.append(item).append('\n');
                }
            }
        }

        byte[] answer = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    /** A user id of 0 is a new user: it gets a fresh id. Unknown users are remembered. */
    private JsonObject userMetadata(long userid) {
        if (userid == 0) {
            userid = nextUserId++;
        }
        JsonObject user = users.get(userid);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userid", userid);
            users.put(userid, user);
            nextUserId = Math.max(nextUserId, userid + 1);
        }
        JsonObject item = new JsonObject();
        item.addProperty("type", "userMetadata");
        item.add("user", user.deepCopy());
        return item;
    }

    static Map<String, List<String>> parseForm(String form) {
        Map<String, List<String>> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String first(Map<String, List<String>> values, String key) {
        List<String> list = values.get(key);
        return list == null ? null : list.get(0);
    }

    /** Args: port (0 = any free one), state file. */
    public static void main(String[] args) throws IOException {
        FlapServer server;
        try (Reader state = Files.newBufferedReader(Paths.get(args[1]))) {
            server = new FlapServer(state);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("flap stand-in at " + server.getBaseUrl());
    }
}
