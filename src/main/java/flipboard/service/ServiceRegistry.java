/*
 * Reads the bundled services.json asset once, on the first getServices call, and keeps its
 * services keyed by id in the file's order. Later calls return the same read-only map, and the
 * synchronized method means concurrent first callers parse the file only once.
 */
package flipboard.service;

import flipboard.app.AppContext;
import flipboard.json.JsonMapper;
import flipboard.model.ConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The services the app knows, as the bundled services.json describes them, by id in the file's order. */
public class ServiceRegistry {
    private static Map<String, ConfigService> services;

    public static synchronized Map<String, ConfigService> getServices() {
        if (services == null) {
            Map<String, ConfigService> loaded = new LinkedHashMap<>();
            try (InputStream in = AppContext.getContext().getAssets().open("services.json")) {
                for (ConfigService configService : JsonMapper.parse(in, ConfigService[].class)) {
                    // Entries without an id are skipped; a repeated id keeps the later entry's
                    // value at the first entry's position.
                    if (configService.id != null) {
                        loaded.put(configService.id, configService);
                    }
                }
            } catch (IOException e) {
                FlapClient.log.info("no bundled services.json: %s", e);
            }
            // After an IOException this caches an empty map, so the asset is not tried again.
            services = Collections.unmodifiableMap(loaded);
        }
        return services;
    }
}
