package flipboard.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's answers to FlapClient's other public calls. Each request names its user as the
 * last path segment (as buildAuthUrl makes it) and is answered with JSON, {"success": true, ...}
 * or {"success": false, "errormessage": ...} (a user the state does not have is refused so):
 * <ul>
 * <li>GET /v1/social/reserveURL: reserves a new url for the user ("url"; kept in the user's
 * "reservedUrls").</li>
 * <li>GET /v1/social/lists/{service} (a service's subsectionMethodName is "v1/social/lists/{service}")
 * and GET /v1/social/getMyShareLists?service=: the user's lists of that service (its "lists"),
 * as a SectionListResult: "items", and "pageKey" for the next page. A page starts at the list
 * whose remoteid is the pageKey and holds up to 20 lists.</li>
 * <li>GET /v1/flipboard/loginWithToken?service=&access_token=: the UserInfo of the user whose
 * "tokens" give that token for that service; an unknown token is answered with 401.</li>
 * <li>GET /v1/flipboard/removeService?service=: drops the service from the user's "myServices".</li>
 * <li>GET /v1/curator/removeContributor?target=&contributorid=: drops the contributor from the
 * "contributors" (Commentary JSON) of the section whose "magazineTarget" is target.</li>
 * <li>GET /v1/curator/editMagazine?target=&key=..&value=..: sets each key to its value on that
 * section; an empty value removes the key. A "coverItemId" must be one of its items.</li>
 * <li>POST /v1/social/read?sectionid=&service= with "oid=..&oid=..": adds the oids to the user's
 * "read".</li>
 * <li>GET /v1/social/commentary?oid=..: per known item its comment threads, each with its first
 * comments (CommentEndpoints.threads).</li>
 * <li>GET /v1/social/shareWithComment?oid=&text=&service=: adds the user's comment to the item's
 * commentary; GET /v1/social/compose?message=&service=&url=&target=..: puts a new status item
 * first in each target (the section whose "magazineTarget" it is).</li>
 * <li>GET /v1/users/getApiToken?client_id=: a new token ("token"), kept in the user's
 * "apiTokens" by client id.</li>
 * <li>GET /v1/flipboard/updateAccountProfile?realName=&image=&description=&username=: sets those
 * the request has on the user and answers with the user's info.</li>
 * </ul>
 */
final class ClientCallEndpoints {
    private static final int LIST_PAGE_SIZE = 20;

    private final FlapServer server;

    ClientCallEndpoints(FlapServer server) {
        this.server = server;
    }

    /** What an endpoint computes from the request, its user (null: not in the state) and the state. */
    private interface Endpoint {
        JsonObject answer(Request request, JsonObject user);
    }

    private static final class Request {
        final HttpExchange exchange;
        final Map<String, List<String>> params;
        /** The path segment between the endpoint's path and the user id, if any. */
        final String subPath;

        Request(HttpExchange exchange, Map<String, List<String>> params, String subPath) {
            this.exchange = exchange;
            this.params = params;
            this.subPath = subPath;
        }

        String param(String key) {
            return FlapServer.first(params, key);
        }

        List<String> params(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }
    }

    void register(HttpServer http) {
        add(http, "/v1/social/reserveURL", this::reserveUrl);
        add(http, "/v1/social/lists", (request, user) -> lists(user, request.subPath, request.param("pageKey")));
        add(http, "/v1/social/getMyShareLists", (request, user) -> lists(user, request.param("service"), request.param("pageKey")));
        http.createContext("/v1/flipboard/loginWithToken", this::loginWithToken);
        add(http, "/v1/flipboard/removeService", this::removeService);
        add(http, "/v1/curator/removeContributor", this::removeContributor);
        add(http, "/v1/curator/editMagazine", this::editMagazine);
        add(http, "/v1/social/read", this::markRead);
        add(http, "/v1/social/commentary", this::commentary);
        add(http, "/v1/social/shareWithComment", this::shareWithComment);
        add(http, "/v1/social/compose", this::compose);
        add(http, "/v1/users/getApiToken", this::apiToken);
        add(http, "/v1/flipboard/updateAccountProfile", this::updateProfile);
    }

    private void add(HttpServer http, String path, Endpoint endpoint) {
        http.createContext(path, exchange -> {
            Request request = request(exchange, path);
            JsonObject user = server.users.get(Long.parseLong(lastSegment(exchange)));
            send(exchange, 200, user == null ? failure("Unknown user") : endpoint.answer(request, user));
        });
    }

    private static Request request(HttpExchange exchange, String path) throws IOException {
        Map<String, List<String>> params = FlapServer.parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            FlapServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .forEach((key, values) -> params.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
        }
        String rest = exchange.getRequestURI().getPath().substring(path.length());
        int slash = rest.lastIndexOf('/');
        return new Request(exchange, params, slash > 0 ? rest.substring(1, slash) : null);
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private JsonObject reserveUrl(Request request, JsonObject user) {
        JsonArray reserved = array(user, "reservedUrls");
        String url = "http://" + request.exchange.getRequestHeaders().getFirst("Host") + "/m/"
                + user.get("userid").getAsString() + "-" + (reserved.size() + 1);
        reserved.add(url);
        JsonObject answer = success();
        answer.addProperty("url", url);
        return answer;
    }

    private JsonObject lists(JsonObject user, String service, String pageKey) {
        JsonObject lists = user.has("lists") ? user.getAsJsonObject("lists") : new JsonObject();
        JsonArray all = service != null && lists.has(service) ? lists.getAsJsonArray(service) : new JsonArray();
        int from = 0;
        if (pageKey != null) {
            from = all.size();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (pageKey.equals(string(all.get(i).getAsJsonObject(), "remoteid"))) {
                    from = i;
                }
            }
        }
        int to = Math.min(all.size(), from + LIST_PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            items.add(all.get(i).deepCopy());
        }
        JsonObject answer = success();
        answer.add("items", items);
        if (to < all.size()) {
            answer.addProperty("pageKey", string(all.get(to).getAsJsonObject(), "remoteid"));
        }
        return answer;
    }

    private void loginWithToken(HttpExchange exchange) throws IOException {
        Request request = request(exchange, "/v1/flipboard/loginWithToken");
        String service = request.param("service");
        String token = request.param("access_token");
        for (JsonObject user : server.users.values()) {
            JsonObject tokens = user.has("tokens") ? user.getAsJsonObject("tokens") : new JsonObject();
            if (service != null && token != null && token.equals(string(tokens, service))) {
                send(exchange, 200, userInfo(user));
                return;
            }
        }
        send(exchange, 401, failure("Unknown token"));
    }

    private JsonObject removeService(Request request, JsonObject user) {
        JsonArray services = array(user, "myServices");
        boolean removed = false;
        for (int i = services.size() - 1; i >= 0; i--) {
            if (request.param("service") != null && request.param("service").equals(string(services.get(i).getAsJsonObject(), "service"))) {
                services.remove(i);
                removed = true;
            }
        }
        return removed ? success() : failure("Not signed in to " + request.param("service"));
    }

    private JsonObject removeContributor(Request request, JsonObject user) {
        JsonObject magazine = magazine(request.param("target"));
        if (magazine == null) {
            return failure("No such magazine");
        }
        JsonArray contributors = array(magazine, "contributors");
        for (int i = 0; i < contributors.size(); i++) {
            if (String.valueOf(request.param("contributorid")).equals(string(contributors.get(i).getAsJsonObject(), "userid"))) {
                contributors.remove(i);
                return success();
            }
        }
        return failure("Not a contributor");
    }

    private JsonObject editMagazine(Request request, JsonObject user) {
        JsonObject magazine = magazine(request.param("target"));
        List<String> keys = request.params("key");
        List<String> values = request.params("value");
        if (magazine == null) {
            return failure("No such magazine");
        }
        if (keys.size() != values.size()) {
            return failure("Each key needs a value");
        }
        int cover = keys.indexOf("coverItemId");
        if (cover >= 0 && !values.get(cover).isEmpty() && findItem(magazine, values.get(cover)) == null) {
            return failure("The cover must be an item of the magazine");
        }
        for (int i = 0; i < keys.size(); i++) {
            if (values.get(i).isEmpty()) {
                magazine.remove(keys.get(i));
            } else {
                magazine.addProperty(keys.get(i), values.get(i));
            }
        }
        return success();
    }

    private JsonObject markRead(Request request, JsonObject user) {
        JsonArray read = array(user, "read");
        for (String oid : request.params("oid")) {
            if (!read.contains(new JsonPrimitive(oid))) {
                read.add(oid);
            }
        }
        return success();
    }

    private JsonObject commentary(Request request, JsonObject user) {
        JsonArray items = new JsonArray();
        for (String oid : request.params("oid")) {
            items.addAll(CommentEndpoints.threads(server, oid, user, true));
        }
        JsonObject answer = success();
        answer.add("items", items);
        return answer;
    }

    private JsonObject shareWithComment(Request request, JsonObject user) {
        String oid = request.param("oid");
        if (findItem(null, oid) == null) {
            return failure("No such item");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", UUID.randomUUID().toString());
        comment.addProperty("type", "comment");
        comment.addProperty("text", request.param("text"));
        comment.addProperty("userid", user.get("userid").getAsString());
        comment.addProperty("service", request.param("service"));
        comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        if (!server.commentary.has(oid)) {
            server.commentary.add(oid, new JsonArray());
        }
        server.commentary.getAsJsonArray(oid).add(comment);
        return success();
    }

    private JsonObject compose(Request request, JsonObject user) {
        List<String> targets = request.params("target");
        for (String target : targets) {
            if (magazine(target) == null) {
                return failure("No such target: " + target);
            }
        }
        for (String target : targets) {
            JsonObject post = new JsonObject();
            post.addProperty("id", UUID.randomUUID().toString());
            post.addProperty("type", "status");
            post.addProperty("text", request.param("message"));
            post.addProperty("sourceURL", request.param("url"));
            post.addProperty("service", request.param("service"));
            JsonObject section = magazine(target);
            JsonArray items = new JsonArray();
            items.add(post);
            items.addAll(array(section, "items"));
            section.add("items", items);
        }
        return success();
    }

    private JsonObject apiToken(Request request, JsonObject user) {
        if (request.param("client_id") == null) {
            return failure("No client");
        }
        String token = UUID.randomUUID().toString();
        JsonObject tokens = user.has("apiTokens") ? user.getAsJsonObject("apiTokens") : new JsonObject();
        tokens.addProperty(request.param("client_id"), token);
        user.add("apiTokens", tokens);
        JsonObject answer = success();
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject updateProfile(Request request, JsonObject user) {
        for (String key : new String[]{"realName", "image", "description", "username"}) {
            if (request.param(key) != null) {
                user.addProperty(key, request.param(key));
            }
        }
        return userInfo(user);
    }

    private static JsonObject userInfo(JsonObject user) {
        JsonObject answer = user.deepCopy();
        answer.addProperty("success", true);
        return answer;
    }

    /** The section that is the magazine with this target. */
    private JsonObject magazine(String target) {
        for (JsonObject section : server.sections.values()) {
            if (target != null && target.equals(string(section, "magazineTarget"))) {
                return section;
            }
        }
        return null;
    }

    /** The item with this id in the section, or in any section when section is null. */
    private JsonObject findItem(JsonObject section, String id) {
        for (JsonObject candidate : section != null ? Collections.singletonList(section) : server.sections.values()) {
            for (JsonElement item : array(candidate, "items")) {
                if (id != null && id.equals(string(item.getAsJsonObject(), "id"))) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The object's array under key, added empty when it has none (also for the other endpoints). */
    static JsonArray array(JsonObject object, String key) {
        if (!object.has(key)) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errormessage", message);
        return answer;
    }

    /** Writes the answer as JSON (also for the other endpoints). */
    static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
