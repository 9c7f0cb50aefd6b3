/*
 * Stores each section's feed items and sidebar groups as JSON files in a "sections" folder under
 * the app's cache dir, and section metadata in one under its files dir. Each file is named by its
 * URL-encoded key plus a suffix. Every disk access goes through read, write and clear, which are
 * static synchronized, so none of them overlaps another. A missing or unreadable file reads as
 * null, which the list readers turn into an empty list. Write failures are only logged.
 */
package flipboard.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.app.AppContext;
import flipboard.json.JsonMapper;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.util.DebugLog;
import rx.Observable;

/**
 * Sections' data on disk, as JSON files named by remote id: their items and sidebar groups in the
 * cache dir, their metadata (the meta store) in the files dir. The key is read at call time.
 */
public class SectionDataCache {
    private static final DebugLog log = DebugLog.create("cache");

    /** Section metadata by remote id. */
    public static class MetaStore {
        public <T> T get(String key, Class<T> type) {
            // Metadata lives in the files dir, so clear leaves it in place.
            return read(file(false, key, ".meta"), type);
        }

        public void put(String key, Object value) {
            write(file(false, key, ".meta"), value);
        }
    }

    private static final MetaStore metaStore = new MetaStore();

    public static MetaStore getMetaStore() {
        return metaStore;
    }

    /** The cached items, read on subscription; empty when none are cached. */
    public static Observable<List<FeedItem>> readItems(Section section) {
        // fromCallable puts the disk read off until subscription, on whatever scheduler the
        // subscriber picks.
        return Observable.fromCallable(() -> readItemsSync(section));
    }

    public static List<FeedItem> readItemsSync(Section section) {
        return listOf(read(file(true, section.tocSection.getRemoteid(), ".items"), FeedItem[].class));
    }

    public static void saveItems(Section section) {
        write(file(true, section.tocSection.getRemoteid(), ".items"), section.items);
    }

    /** The cached sidebar groups, read on subscription; empty when none are cached. */
    public static Observable<List<SidebarGroup>> readSidebarGroups(Section section) {
        return Observable.fromCallable(() -> listOf(read(file(true, section.tocSection.getRemoteid(), ".sidebar"), SidebarGroup[].class)));
    }

    public static void saveSidebarGroups(Section section) {
        // With no sidebar groups, the earlier file stays as it was.
        if (section.sidebarGroups != null) {
            write(file(true, section.tocSection.getRemoteid(), ".sidebar"), section.sidebarGroups);
        }
    }

    /** Drops the section's cached items and sidebar groups. */
    public static synchronized void clear(Section section) {
        file(true, section.tocSection.getRemoteid(), ".items").delete();
        file(true, section.tocSection.getRemoteid(), ".sidebar").delete();
    }

    private static <T> List<T> listOf(T[] array) {
        // The result is a fresh ArrayList, so callers may add to or remove from it, which a bare
        // Arrays.asList would refuse.
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
    }

    private static File file(boolean cache, String key, String suffix) {
        File dir = new File(cache ? AppContext.getContext().getCacheDir() : AppContext.getContext().getFilesDir(), "sections");
        try {
            // Encoding keeps the key inside the folder: "a/b" becomes "a%2Fb.items".
            // String.valueOf turns a null key into "null".
            return new File(dir, URLEncoder.encode(String.valueOf(key), "UTF-8") + suffix);
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this cannot be reached.
            throw new AssertionError(e);
        }
    }

    private static synchronized <T> T read(File file, Class<T> type) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return JsonMapper.parse(in, type);
        } catch (IOException | RuntimeException e) {
            log.error("could not read %s: %s", file, e);
            return null;
        }
    }

    private static synchronized void write(File file, Object value) {
        // This creates the folder on first write. If that fails, the FileOutputStream below throws
        // and the error is logged.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(JsonMapper.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("could not write %s: %s", file, e);
        }
    }
}
