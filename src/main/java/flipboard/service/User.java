package flipboard.service;

import android.content.ContentValues;

import flipboard.io.SectionDataCache;
import flipboard.json.JsonMapper;
import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.util.DebugLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user of the app: anonymous (id "0") until the server gives an id. Its followed sections
 * (the "sections" table) and its state (the "userstate" table) are kept in the database, its id and
 * its services in the settings.
 */
public class User {
    public static final DebugLog log = DebugLog.create("user");

    /** Changes the user state; returns whether anything changed. */
    public interface UserStateListener {
        boolean update();
    }

    public String userId;
    private final List<Section> sections = new ArrayList<>();
    private List<UserService> services = Collections.emptyList();
    private List<UserService> readLaterServices = Collections.emptyList();
    private UserState state;
    private boolean stateChanged;
    private int serverRevision;
    /** The ids of the users this user has blocked; their comments are left out. */
    private final Set<String> blockedUserIds = new HashSet<>();
    /** The section the user reads first and the home-screen widget shows: the cover stories. */
    public Section currentSection;
    /** When the cover stories were last fetched in the background (ms since the epoch), 0 before. */
    public long lastRefreshTime;

    User() {
        userId = FlipboardManager.getPreferences().getString("uid", "0");
        services = loadServices("services");
        readLaterServices = loadServices("read_later_services");
        DatabaseHandler.query("sections", "pos", row -> {
            Section section = Section.fromDatabase(row);
            if (section != null) {
                sections.add(section);
            }
        });
        Section coverStories = getSectionById(Section.COVER_STORIES_REMOTE_ID);
        currentSection = coverStories != null ? coverStories : new Section(new TocSection(Section.COVER_STORIES_REMOTE_ID));
    }

    /** The cover stories are fetched now: the next background refresh waits a full interval from here. */
    public void fetchCoverStories() {
        lastRefreshTime = System.currentTimeMillis();
    }

    public boolean isAnonymous() {
        return "0".equals(userId);
    }

    /** The server knows the user by an id. */
    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    /** Adopts the id the server gave; it is kept for the next start. */
    public void setUserId(String userId) {
        this.userId = userId;
        FlipboardManager.getPreferences().edit().putString("uid", userId).apply();
    }

    /** Every user has the cover stories; other sections only while followed. */
    public synchronized boolean hasSection(String remoteId) {
        if (Section.COVER_STORIES_REMOTE_ID.equals(remoteId)) {
            return true;
        }
        for (Section section : sections) {
            if (section.matchesRemoteId(remoteId)) {
                return true;
            }
        }
        return false;
    }

    /** The followed section with this remote id, or null. */
    public synchronized Section getSectionById(String remoteId) {
        for (Section section : sections) {
            if (section.matchesRemoteId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Follows or unfollows the section here, after the server has: a followed section is one of
     * the user's sections and has its row (its sectionId), an unfollowed one has neither.
     */
    public synchronized void setFollowing(Section section, boolean follow) {
        if (follow && getSectionById(section.tocSection.getRemoteid()) == null) {
            ContentValues values = new ContentValues();
            values.put("remoteid", section.tocSection.getRemoteid());
            values.put("descriptor", JsonMapper.toJson(section.tocSection).getBytes(StandardCharsets.UTF_8));
            values.put("pos", sections.size());
            section.sectionId = DatabaseHandler.insert("sections", values);
            sections.add(section);
        } else if (!follow && sections.remove(section)) {
            DatabaseHandler.delete(section);
            section.sectionId = 0;
        }
    }

    public synchronized Section getMagazineByRemoteId(String remoteId) {
        for (Section section : sections) {
            if (section.isMagazine() && section.matchesRemoteId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Keeps the section's meta in the meta store and, for a followed section, its descriptor in
     * its row. Runs on a background thread.
     */
    public void saveSection(Section section) {
        SectionDataCache.getMetaStore().put(section.tocSection.getRemoteid(), section.getMeta());
        saveRow(section);
    }

    private void saveRow(Section section) {
        if (section.sectionId != 0) {
            ContentValues values = new ContentValues();
            values.put("remoteid", section.tocSection.getRemoteid());
            values.put("descriptor", JsonMapper.toJson(section.tocSection).getBytes(StandardCharsets.UTF_8));
            DatabaseHandler.update(section, values);
        }
    }

    public synchronized void setServices(List<UserService> myServices, List<UserService> myReadLaterServices) {
        services = myServices != null ? myServices : Collections.<UserService>emptyList();
        readLaterServices = myReadLaterServices != null ? myReadLaterServices : Collections.<UserService>emptyList();
        FlipboardManager.getPreferences().edit().putString("services", JsonMapper.toJson(services))
                .putString("read_later_services", JsonMapper.toJson(readLaterServices)).apply();
    }

    /** The services kept under the key by setServices for the next start; none before. */
    private static List<UserService> loadServices(String key) {
        String json = FlipboardManager.getPreferences().getString(key, null);
        return json != null ? Arrays.asList(JsonMapper.fromJson(json.getBytes(StandardCharsets.UTF_8), UserService[].class))
                : Collections.<UserService>emptyList();
    }

    /** The user's account at the service (e.g. "flipboard", "twitter"), or null when signed out there. */
    public synchronized Account findServiceByName(String service) {
        for (UserService userService : services) {
            if (service.equals(userService.service)) {
                return new Account(userService.service, userService.name, userService.profileImageUrl, userService);
            }
        }
        return null;
    }

    /** Whether the user has an account at the service of the remote id. */
    public synchronized boolean isLoggedInToService(String remoteId) {
        String service = FlipboardManager.serviceOf(remoteId);
        for (UserService userService : services) {
            if (service.equals(userService.service)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isBlocked(String userid) {
        return blockedUserIds.contains(userid);
    }

    /** The server has blocked these users for this user. */
    public synchronized void block(Collection<String> userids) {
        blockedUserIds.addAll(userids);
    }

    /** Items by a muted author are not shown. */
    public boolean isMuted(FeedItem item) {
        List<String> mutedAuthors = getUserState().state.data.mutedAuthors;
        String author = item.getPrimaryItem().authorUsername;
        return mutedAuthors != null && author != null && mutedAuthors.contains(author);
    }

    /** The user state, read from the database on first use; an empty one for a new user. */
    public synchronized UserState getUserState() {
        if (state == null) {
            DatabaseHandler.query("userstate", null, row ->
                    state = JsonMapper.fromJson(row.getBlob("state"), UserState.class));
            if (state == null) {
                state = new UserState();
            }
            if (state.state == null) {
                state.state = new UserState.State();
            }
            if (state.state.data == null) {
                state.state.data = new UserState.Data();
            }
        }
        return state;
    }

    /**
     * Applies a change to the user state (the followed sections' descriptors are part of it). A
     * null listener marks the whole state changed, e.g. to keep it under a new user id.
     */
    public synchronized void updateState(UserStateListener listener) {
        getUserState();
        if (listener == null || listener.update()) {
            stateChanged = true;
        }
    }

    /** The server's revision of the user state, from the latest feed fetch. */
    public synchronized void setServerRevision(int revision) {
        serverRevision = revision;
        if (revision > getUserState().getRevision()) {
            log.info("server has user state revision %d, ours is %d", revision, getUserState().getRevision());
        }
    }

    /**
     * Whether our state is loaded and not behind the server's, so it can be synced from here
     * without losing the server's changes.
     */
    public synchronized boolean isSyncPending() {
        return state != null && serverRevision <= state.getRevision();
    }

    /** Writes a changed state, and the followed sections' descriptors, to the database. */
    public synchronized void saveState() {
        if (stateChanged) {
            stateChanged = false;
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("state", JsonMapper.toJson(state).getBytes(StandardCharsets.UTF_8));
            DatabaseHandler.replace("userstate", values);
            for (Section section : sections) {
                saveRow(section);
            }
        }
    }
}
