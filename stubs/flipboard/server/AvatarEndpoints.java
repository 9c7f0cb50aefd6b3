package flipboard.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's avatar upload, as FlapClient's UploadImageRequest shapes it:
 * POST /v1/flipboard/uploadImage/{userid}?type=Avatar with the raw image as the body and its mime
 * type as Content-Type. The image is kept, becomes the profileImageUrl of the user's "flipboard"
 * account, and the answer is {"success": true, "image": url}; a GET of that url gives the image
 * back. The user must have a "flipboard" account (in its "myServices") and the body must be an
 * image, otherwise the answer is {"success": false, "errormessage": ...}.
 */
final class AvatarEndpoints {
    private static final String UPLOAD = "/v1/flipboard/uploadImage";
    private static final String IMAGES = "/v1/flipboard/images/";

    private final FlapServer server;
    /** The uploaded images, each a mime type and the bytes; the index is in the image's url. */
    private final List<Object[]> images = new ArrayList<>();

    AvatarEndpoints(FlapServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext(UPLOAD, this::upload);
        http.createContext(IMAGES, this::image);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(UPLOAD.length());
        JsonObject user = server.users.get(path.startsWith("/") ? Long.parseLong(path.substring(1)) : 0L);
        String mimeType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] image = exchange.getRequestBody().readAllBytes();

        JsonObject account = flipboardAccount(user);
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("success", false);
            answer.addProperty("errormessage", "Sign in to Flipboard to set a photo");
        } else if (mimeType == null || !mimeType.startsWith("image/") || image.length == 0) {
            answer.addProperty("success", false);
            answer.addProperty("errormessage", "Not an image");
        } else {
            int index;
            synchronized (images) {
                images.add(new Object[]{mimeType, image});
                index = images.size() - 1;
            }
            String url = server.getBaseUrl() + IMAGES + index + ".jpg";
            account.addProperty("profileImageUrl", url);
            answer.addProperty("success", true);
            answer.addProperty("image", url);
        }
        send(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES.length());
        int index = name.matches("\\d+\\.jpg") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
        Object[] image;
        synchronized (images) {
            image = index >= 0 && index < images.size() ? images.get(index) : null;
        }
        if (image == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, (String) image[0], (byte[]) image[1]);
        }
    }

    /** The user's "flipboard" entry in "myServices", or null. */
    private static JsonObject flipboardAccount(JsonObject user) {
        if (user != null && user.has("myServices")) {
            for (JsonElement service : user.getAsJsonArray("myServices")) {
                JsonElement name = service.getAsJsonObject().get("service");
                if (name != null && "flipboard".equals(name.getAsString())) {
                    return service.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
