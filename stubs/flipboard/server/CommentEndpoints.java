package flipboard.server;

import static flipboard.server.ClientCallEndpoints.array;
import static flipboard.server.ClientCallEndpoints.failure;
import static flipboard.server.ClientCallEndpoints.send;
import static flipboard.server.ClientCallEndpoints.string;
import static flipboard.server.ClientCallEndpoints.success;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's answers about comments, likes and shares. An item's commentary is the state's
 * "commentary" under the item's id (Commentary JSON: "id", "type" comment/like/share, "userid",
 * "text", "hidden", ...). Each request names its user as the last path segment; a user the state
 * does not have is refused. Answers are {"success": true, ...} or {"success": false,
 * "errormessage": ...}:
 * <ul>
 * <li>GET /v1/social/comments?oid=: the item's threads ({@link #threads}) with all their comments.</li>
 * <li>POST /v1/social/removeComment?oid=&amp;commentid=: removes the comment, if the user wrote it
 * or owns the item (its "userid").</li>
 * <li>POST /v1/social/voteComment?oid=&amp;commentid=&amp;vote=up|down|none: keeps the user's vote in
 * the comment's "votes" (user id to UP or DOWN).</li>
 * <li>POST /v1/social/flagComment?oid=&amp;commentid=&amp;section=: adds the user to the comment's
 * "flaggedBy"; the user no longer gets it.</li>
 * <li>POST /v1/social/block?serviceUserid=..&amp;service=: adds the users to the user's "blocked";
 * the user no longer gets their commentary.</li>
 * <li>GET /v1/social/like?oid= and /v1/social/unlike?oid= (the item's id or "itemActivityId"), GET
 * /v1/social/share?oid= (its id or "socialId"): adds the user's like (or takes it back), or a
 * share, to the item's commentary.</li>
 * </ul>
 */
final class CommentEndpoints {
    /** The comments each thread after the first shows in /v1/social/commentary's answer; /v1/social/comments has them all. */
    static final int SUMMARY_COMMENTS = 3;

    private final FlapServer server;

    CommentEndpoints(FlapServer server) {
        this.server = server;
    }

    private interface Endpoint {
        JsonObject answer(Map<String, List<String>> params, JsonObject user);
    }

    void register(HttpServer http) {
        add(http, "/v1/social/comments", (params, user) -> {
            JsonObject answer = success();
            answer.add("items", threads(server, FlapServer.first(params, "oid"), user, false));
            return answer;
        });
        add(http, "/v1/social/removeComment", this::removeComment);
        add(http, "/v1/social/voteComment", this::voteComment);
        add(http, "/v1/social/flagComment", this::flagComment);
        add(http, "/v1/social/block", this::block);
        add(http, "/v1/social/like", (params, user) -> like(params, user, true));
        add(http, "/v1/social/unlike", (params, user) -> like(params, user, false));
        add(http, "/v1/social/share", this::share);
    }

    private void add(HttpServer http, String path, Endpoint endpoint) {
        http.createContext(path, exchange -> {
            Map<String, List<String>> params = FlapServer.parseForm(exchange.getRequestURI().getRawQuery());
            String requestPath = exchange.getRequestURI().getPath();
            String userid = requestPath.substring(requestPath.lastIndexOf('/') + 1);
            JsonObject user = userid.matches("\\d+") ? server.users.get(Long.parseLong(userid)) : null;
            send(exchange, 200, user == null ? failure("Unknown user") : endpoint.answer(params, user));
        });
    }

    /**
     * The threads about the item (by its id) as the user sees them: the item's own, then one for
     * each item that refers to it (e.g. a share of it into a magazine, with that item as "item").
     * Each thread gives its "commentary" (leaving out what the user flagged or whose author the
     * user blocked), with "canDelete" and the user's vote ("userVoteState") on each entry, the
     * author's name and profile link where the entry lacks them, and "commentCount" (comments not
     * hidden), "likeCount" and "shareCount". With summary, the threads after the item's own give
     * only their first SUMMARY_COMMENTS comments.
     */
    static JsonArray threads(FlapServer server, String oid, JsonObject user, boolean summary) {
        JsonArray threads = new JsonArray();
        JsonObject item = findItem(server, "id", oid);
        if (item == null) {
            return threads;
        }
        threads.add(thread(server, item, null, user, false));
        for (JsonObject section : server.sections.values()) {
            for (JsonElement other : array(section, "items")) {
                JsonElement refersTo = other.getAsJsonObject().get("refersTo");
                if (refersTo != null && refersTo.isJsonObject() && oid.equals(string(refersTo.getAsJsonObject(), "id"))) {
                    threads.add(thread(server, other.getAsJsonObject(), other.getAsJsonObject(), user, summary));
                }
            }
        }
        return threads;
    }

    private static JsonObject thread(FlapServer server, JsonObject item, JsonObject shownItem, JsonObject user, boolean summary) {
        String userid = user.get("userid").getAsString();
        JsonArray blocked = user.has("blocked") ? user.getAsJsonArray("blocked") : new JsonArray();
        JsonArray entries = new JsonArray();
        int comments = 0;
        int likes = 0;
        int shares = 0;
        for (JsonElement element : commentary(server, string(item, "id"))) {
            JsonObject entry = element.getAsJsonObject().deepCopy();
            String author = string(entry, "userid");
            if (blocked.contains(new JsonPrimitive(author)) || (entry.has("flaggedBy") && entry.getAsJsonArray("flaggedBy").contains(new JsonPrimitive(userid)))) {
                continue;
            }
            String type = string(entry, "type");
            boolean hidden = entry.has("hidden") && entry.get("hidden").getAsBoolean();
            if ("comment".equals(type) && !hidden) {
                comments++;
            }
            likes += "like".equals(type) ? 1 : 0;
            shares += "share".equals(type) ? 1 : 0;
            if (summary && "comment".equals(type) && comments > SUMMARY_COMMENTS) {
                continue;
            }
            JsonObject votes = entry.has("votes") ? entry.getAsJsonObject("votes") : new JsonObject();
            if (votes.has(userid)) {
                entry.add("userVoteState", votes.get(userid));
            }
            entry.remove("votes");
            entry.remove("flaggedBy");
            entry.addProperty("canDelete", userid.equals(author) || userid.equals(string(item, "userid")));
            addAuthor(server, entry, author);
            entries.add(entry);
        }
        JsonObject thread = new JsonObject();
        thread.addProperty("id", string(item, "id"));
        if (shownItem != null) {
            thread.add("item", shownItem.deepCopy());
        }
        thread.add("commentary", entries);
        thread.addProperty("commentCount", comments);
        thread.addProperty("likeCount", likes);
        thread.addProperty("shareCount", shares);
        return thread;
    }

    /** Gives the entry its author's name and profile link (from the author's user) where it lacks them. */
    private static void addAuthor(FlapServer server, JsonObject entry, String author) {
        JsonObject user = author != null && author.matches("\\d+") ? server.users.get(Long.parseLong(author)) : null;
        if (user == null || !user.has("name")) {
            return;
        }
        if (!entry.has("authorDisplayName")) {
            entry.add("authorDisplayName", user.get("name"));
        }
        if (!entry.has("sectionLinks")) {
            JsonObject profile = new JsonObject();
            profile.addProperty("feedType", "profile");
            profile.addProperty("remoteid", "flipboard/user%2F" + author);
            profile.addProperty("title", string(user, "name"));
            profile.addProperty("userID", author);
            profile.addProperty("service", "flipboard");
            JsonArray links = new JsonArray();
            links.add(profile);
            entry.add("sectionLinks", links);
        }
    }

    private JsonObject removeComment(Map<String, List<String>> params, JsonObject user) {
        String userid = user.get("userid").getAsString();
        for (Map.Entry<String, JsonElement> itemCommentary : server.commentary.entrySet()) {
            JsonArray entries = itemCommentary.getValue().getAsJsonArray();
            for (int i = 0; i < entries.size(); i++) {
                JsonObject entry = entries.get(i).getAsJsonObject();
                if (FlapServer.first(params, "commentid").equals(string(entry, "id"))) {
                    JsonObject item = findItem(server, "id", itemCommentary.getKey());
                    if (!userid.equals(string(entry, "userid")) && (item == null || !userid.equals(string(item, "userid")))) {
                        return failure("Not allowed to remove this comment");
                    }
                    entries.remove(i);
                    return success();
                }
            }
        }
        return failure("No such comment");
    }

    private JsonObject voteComment(Map<String, List<String>> params, JsonObject user) {
        JsonObject comment = findComment(FlapServer.first(params, "commentid"));
        String vote = FlapServer.first(params, "vote");
        if (comment == null || !"up".equals(vote) && !"down".equals(vote) && !"none".equals(vote)) {
            return failure("No such comment or vote");
        }
        JsonObject votes = object(comment, "votes");
        if ("none".equals(vote)) {
            votes.remove(user.get("userid").getAsString());
        } else {
            votes.addProperty(user.get("userid").getAsString(), vote.toUpperCase());
        }
        return success();
    }

    private JsonObject flagComment(Map<String, List<String>> params, JsonObject user) {
        JsonObject comment = findComment(FlapServer.first(params, "commentid"));
        if (comment == null) {
            return failure("No such comment");
        }
        array(comment, "flaggedBy").add(user.get("userid").getAsString());
        return success();
    }

    private JsonObject block(Map<String, List<String>> params, JsonObject user) {
        JsonArray blocked = array(user, "blocked");
        for (String userid : params.getOrDefault("serviceUserid", List.of())) {
            if (!blocked.contains(new JsonPrimitive(userid))) {
                blocked.add(userid);
            }
        }
        return success();
    }

    private JsonObject like(Map<String, List<String>> params, JsonObject user, boolean like) {
        JsonArray entries = itemCommentary(params, "itemActivityId");
        if (entries == null) {
            return failure("No such item");
        }
        String userid = user.get("userid").getAsString();
        for (int i = entries.size() - 1; i >= 0; i--) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            if ("like".equals(string(entry, "type")) && userid.equals(string(entry, "userid"))) {
                entries.remove(i);
            }
        }
        if (like) {
            entries.add(entry("like", userid));
        }
        return success();
    }

    private JsonObject share(Map<String, List<String>> params, JsonObject user) {
        JsonArray entries = itemCommentary(params, "socialId");
        if (entries == null) {
            return failure("No such item");
        }
        entries.add(entry("share", user.get("userid").getAsString()));
        return success();
    }

    private static JsonObject entry(String type, String userid) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", UUID.randomUUID().toString());
        entry.addProperty("type", type);
        entry.addProperty("userid", userid);
        entry.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        return entry;
    }

    /** The commentary of the item whose id, or whose value under idKey, is the request's oid; null if none. */
    private JsonArray itemCommentary(Map<String, List<String>> params, String idKey) {
        String oid = FlapServer.first(params, "oid");
        JsonObject item = findItem(server, "id", oid);
        if (item == null) {
            item = findItem(server, idKey, oid);
        }
        if (item == null) {
            return null;
        }
        String id = string(item, "id");
        if (!server.commentary.has(id)) {
            server.commentary.add(id, new JsonArray());
        }
        return server.commentary.getAsJsonArray(id);
    }

    private static JsonArray commentary(FlapServer server, String itemId) {
        return server.commentary.has(itemId) ? server.commentary.getAsJsonArray(itemId) : new JsonArray();
    }

    private JsonObject findComment(String commentId) {
        for (Map.Entry<String, JsonElement> itemCommentary : server.commentary.entrySet()) {
            for (JsonElement entry : itemCommentary.getValue().getAsJsonArray()) {
                if (commentId != null && commentId.equals(string(entry.getAsJsonObject(), "id"))) {
                    return entry.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The item of any section whose value under key is value, or null. */
    private static JsonObject findItem(FlapServer server, String key, String value) {
        for (JsonObject section : server.sections.values()) {
            for (JsonElement item : array(section, "items")) {
                if (value != null && value.equals(string(item.getAsJsonObject(), key))) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject object(JsonObject object, String key) {
        if (!object.has(key)) {
            object.add(key, new JsonObject());
        }
        return object.getAsJsonObject(key);
    }
}
