package flipboard.server;

import static flipboard.server.ClientCallEndpoints.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in's follow endpoints. A user's followed sections are the remote ids in its "follows".
 * GET /v1/social/followRecommendations/{userid}: the state's "followRecommendations" (section title
 * to a list of ConfigSection JSON), less the sections the user follows.
 * POST /v1/social/follow/{userid}?sectionid=.. and /v1/social/unfollow/{userid}?sectionid=..: add the
 * section to the user's "follows" or drop it; {"success": true}, or false with an "errormessage"
 * for a user the server does not know.
 */
final class FollowEndpoints {
    private static final String RECOMMENDATIONS = "/v1/social/followRecommendations";
    private static final String FOLLOW = "/v1/social/follow";
    private static final String UNFOLLOW = "/v1/social/unfollow";

    private final FlapServer server;

    FollowEndpoints(FlapServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext(RECOMMENDATIONS, this::recommendations);
        http.createContext(FOLLOW, exchange -> follow(exchange, FOLLOW, true));
        http.createContext(UNFOLLOW, exchange -> follow(exchange, UNFOLLOW, false));
    }

    private void recommendations(HttpExchange exchange) throws IOException {
        JsonArray follows = follows(user(exchange, RECOMMENDATIONS));
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : server.followRecommendations.entrySet()) {
            JsonArray sections = new JsonArray();
            for (JsonElement section : entry.getValue().getAsJsonArray()) {
                if (!follows.contains(section.getAsJsonObject().get("remoteid"))) {
                    sections.add(section);
                }
            }
            answer.add(entry.getKey(), sections);
        }
        send(exchange, 200, answer);
    }

    private void follow(HttpExchange exchange, String endpoint, boolean follow) throws IOException {
        JsonObject user = user(exchange, endpoint);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", user != null);
        if (user == null) {
            answer.addProperty("errormessage", "Unknown user");
        } else {
            JsonArray follows = follows(user);
            JsonPrimitive sectionId = new JsonPrimitive(parameter(exchange, "sectionid"));
            follows.remove(sectionId);
            if (follow) {
                follows.add(sectionId);
            }
            user.add("follows", follows);
        }
        send(exchange, 200, answer);
    }

    /** The user whose id ends the path, or null. */
    private JsonObject user(HttpExchange exchange, String endpoint) {
        String path = exchange.getRequestURI().getPath().substring(endpoint.length());
        return path.matches("/\\d+") ? server.users.get(Long.parseLong(path.substring(1))) : null;
    }

    private static JsonArray follows(JsonObject user) {
        return user != null && user.has("follows") ? user.getAsJsonArray("follows") : new JsonArray();
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
