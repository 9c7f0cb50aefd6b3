package flipboard.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in's answer to the launcher: GET /v1/static/contentGuide.json/{userid}, the state's
 * "contentGuide" (a list of ContentGuideGroup JSON: "title" and its "sections").
 */
final class StartEndpoints {
    private final FlapServer server;

    StartEndpoints(FlapServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/v1/static/contentGuide.json", this::contentGuide);
    }

    private void contentGuide(HttpExchange exchange) throws IOException {
        byte[] body = server.contentGuide.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
