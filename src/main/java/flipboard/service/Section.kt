/*
 * Models one feed section: a TocSection descriptor, the feed's items, the chosen table-of-contents
 * and cover items, sidebar groups, and a Meta record that is lazily read from a per-remoteid
 * store. fetchNew and loadMore start a fetch, either through SectionUpdater or through a
 * FlipboardManager request. In the old request path, newUpdateListener hands out an UpdateHandler
 * that receives onStart, then onItem for each item, then onEnd or onError. The handler collects
 * items into its own list, swaps them in with setItems at the end, then reports through Notifier
 * SectionChange messages and FetchEvents on changes. markModified and saveIfModified write the
 * descriptor through the current user and the items to SectionDataCache, and fromDatabase rebuilds
 * a section from its "sections" row.
 */
package flipboard.service

import android.support.v4.util.ArrayMap

import com.google.gson.annotations.SerializedName

import rx.Observable

import flipboard.app.AppContext
import flipboard.app.R
import flipboard.gui.section.SectionItemUtil
import flipboard.io.ConnectivityMonitor
import flipboard.io.SectionDataCache
import flipboard.json.JsonMapper
import flipboard.json.JsonSerializable
import flipboard.model.AdMetricValues
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.SearchResultItem
import flipboard.model.SectionListItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.toolbox.Notifier
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.StringFormatUtil
import flipboard.toolbox.UrlEncoder
import flipboard.toolbox.ValueUtil
import flipboard.toolbox.rx.EventBus
import flipboard.toolbox.rx.TypedEventBus
import flipboard.util.DebugLog

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every other value is derived from tocSection; each secondary constructor first builds a
 * TocSection from a remote id and then fills in fields from its source object.
 */
class Section(@JvmField var tocSection: TocSection) : Notifier<Section, Section.SectionChange, Any>(), DatabaseRow {

    /**
     * Uses the descriptor's boardId if set. Otherwise it strips the board prefix and URL-decodes
     * the rest, so "auth/flipboard/board%2Fabc" gives "abc". A remoteid without that prefix is
     * decoded whole.
     */
    val boardId: String
        get() = tocSection.boardId ?: UrlEncoder.decode(tocSection.remoteid.removePrefix("auth/flipboard/board%2F"))

    companion object {
        // Only gates the extra per-item id logging inside UpdateHandler.
        private val verboseLogging = false

        // isCoverStories compares against this value, and that comparison switches the title to a
        // localized string and exempts the section from reset.
        @JvmField
        var COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"
        const val NOTIFICATIONS_REMOTE_ID = "auth/flipboard/curator%2Fnotifications"
        @JvmField
        var LIKES_REMOTE_ID = "auth/flipboard/curator%2Flikes"
        const val LIKES_FEED_ID = "flipboard/curator%2Flikes"
        const val RESERVED_USER_ID = "259206932"
        const val SHARED_WITH_YOU_REMOTE_ID = "auth/flipboard/curator/magazine/sharedwithyou"
        @JvmField
        var DEFAULT_SERVICE = "flipboard"
        const val FULL_CONTENT_GUIDE_REMOTE_ID = "synthetic/fullContentGuide"
        @JvmField
        var FEED_TYPE_BOARD = "board"
        @JvmField
        var FEED_TYPE_PROFILE = "profile"
        @JvmField
        var FEED_TYPE_MAGAZINE = "magazine"
        @JvmField
        var FEED_TYPE_TOPIC = "topic"

        private val log = DebugLog.create("section")
        private var PROFILE_STYLE = "profile"
        private var PAGEBOX_PROFILE_TYPE = "pageboxProfile"

        @JvmField
        var DENSITY_HIGH = "highDensity"
        @JvmField
        var DENSITY_LOW = "lowDensity"
        @JvmField
        var DENSITY_SMART = "smartDensity"

        // One bus shared by all sections; markModified posts a Modified event on it.
        private val eventBus = EventBus<SectionEvent>()

        // Looked up on every access, so it always reflects the user FlipboardManager currently
        // holds.
        private val currentUser: User
            get() = FlipboardManager.instance.getUser()

        // Prefers the remoteid of the user service's profile section, then the user service name,
        // then the account's own service.
        private fun remoteIdFor(account: Account): String {
            return account.getUserService()?.profileSection?.remoteid
                    ?: account.getUserService()?.service
                    ?: account.service
        }

        @JvmStatic
        fun isMuted(item: FeedItem): Boolean {
            return FlipboardManager.instance.getUser().isMuted(item)
        }

        @JvmStatic
        fun fromContentDrawerItem(item: ContentDrawerListItem?): Section? {
            // A null item, or any other item type, gives null. A section list item also needs
            // the type "feed".
            if (item != null) {
                if (item.itemType == ContentDrawerListItem.TYPE_CONFIG_SECTION) {
                    return Section(item as ConfigSection)
                }
                if (item.itemType == ContentDrawerListItem.TYPE_SECTION_LIST_ITEM && (item as SectionListItem).type == "feed") {
                    return Section(item)
                }
            }
            return null
        }

        // Rebuilds a section from a database row: the "descriptor" blob is parsed as a TocSection,
        // and the "pos" and "id" columns become position and sectionId. Any exception while
        // parsing or checking is printed and gives null, as does a missing blob.
        @JvmStatic
        fun fromDatabase(dh: DatabaseHandler): Section? {
            val bytes = dh.getBlob("descriptor")
            if (bytes != null) {
                try {
                    val tocSection = JsonMapper.fromJson(bytes, TocSection::class.java)
                    if (tocSection != null) {
                        // Throws IllegalStateException for a descriptor without a remoteid; the
                        // catch below turns that into a null result.
                        checkNotNull(tocSection.remoteid)
                        val section = Section(tocSection)
                        section.position = dh.getInt("pos")
                        section.sectionId = dh.getInt("id")
                        return section
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * Events carried on the shared companion bus; each one holds the section it concerns.
     */
    sealed class SectionEvent(@JvmField val section: Section) {
        class ContributorsLoaded(section: Section) : SectionEvent(section)
        class Modified(section: Section) : SectionEvent(section)
    }

    /**
     * UpdateHandler posts FETCH_STARTED from onStart, NEW_ITEM for each non-sidebar item,
     * FETCH_ENDED from onEnd and EXCEPTION from onError.
     */
    enum class FetchMessage {
        FETCH_TRIGGERED,
        FETCH_STARTED,
        NEW_ITEM,
        FETCH_ENDED,
        EXCEPTION
    }

    /**
     * item is only non-null for NEW_ITEM; isLoadMore tells listeners whether the fetch appends to
     * existing items or replaces them.
     */
    class FetchEvent(message: FetchMessage, @JvmField val item: FeedItem?, @JvmField var isLoadMore: Boolean)
        : TypedEventBus.Event<FetchMessage>(message)

    sealed class ChangeEvent {
        class AcceptInvite(@JvmField val invite: Invite) : ChangeEvent()
    }

    /**
     * The SerializedName annotations map the JSON strings "public" and "private" to these
     * constants, and toString gives the same key back.
     */
    enum class MagazineVisibility(val key: String) {
        @SerializedName("public") publicMagazine("public"),
        @SerializedName("private") privateMagazine("private");

        override fun toString(): String {
            return key
        }
    }

    /**
     * Per-section metadata, persisted in the meta store under the section's remoteid.
     */
    class Meta : JsonSerializable() {
        var authorDisplayName: String? = null
        var authorUsername: String? = null
        var campaignTarget: String? = null
        var contentService: String? = null
        var ecommerceCheckoutURL: String? = null
        var magazineContributorsCanInviteOthers = false
        var magazineTarget: String? = null
        var mastheadLogoDark: Image? = null
        var mastheadLogoLight: Image? = null
        /**
         * Gson skips transient fields, so this dirty flag is never stored; saveIfModified reads it
         * and clears it.
         */
        @Transient
        var modified = false
        var noItemsText: String? = null
        var numbered = false
        var partnerId: String? = null
        var profileSectionLink: FeedSectionLink? = null
        var rootTopic: String? = null
        var shouldWaitForSidebar = false
        var topicImage: Image? = null
        var magazineVisibility = MagazineVisibility.publicMagazine
    }

    /**
     * isEndMessage is true only for RELOGIN, END_UPDATE and EXCEPTION.
     */
    enum class SectionChange(val isEndMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        RELOGIN(true),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        ACCEPT_INVITE(false),
        CONTRIBUTORS_CHANGED(false)
    }

    /**
     * Set when a fetch ends with the "refresh" action; while true, loadMore starts nothing.
     */
    @JvmField var refreshRequested = false
    @JvmField
    var fetchedAt: Long = 0
    @JvmField
    var contributors: MutableList<Commentary>? = null
    @JvmField
    var debugEnabled = false
    @JvmField
    var sectionId = 0
    /**
     * While true, loadMore starts nothing, and hasPendingUpdate reports true.
     */
    private var pendingLoad = false
    /**
     * Timestamp written by markFetched each time it is called.
     */
    private var lastFetchTime: Long = 0
    private var pendingCoverItem: FeedItem? = null
    internal var position = 0
    @JvmField
    var retainItems = false
    internal var reloginRequired = false
    @JvmField
    var lastUpdatedAt: Long = 0
    internal var sidebarReady = false
    internal var waitingForSidebar = false
    @JvmField var currentStyle: String? = null
    @JvmField var overrideRemoteId: String? = null
    @JvmField
    var pageCount = 0
    @JvmField
    var remoteTitle: String? = null
    @JvmField
    var layoutName: String? = null
    @JvmField
    var adMetrics: AdMetricValues? = null
    @JvmField
    var tocItem: FeedItem? = null
    @JvmField
    var coverItem: FeedItem? = null
    @JvmField
    var fetchedOnce = false
    @JvmField
    var stale = false

    /**
     * Hiding a visible section marks it stale, which makes canRefresh true. Setting the value it
     * already has returns early and changes nothing.
     */
    var visible = false
        set(value) {
            if (field == value) {
                return
            }
            if (!value) {
                stale = true
            }
            field = value
        }

    @JvmField
    var sameAuthor = false
    @JvmField
    var endReached = false
    /**
     * Set by the FeedItem constructors. Such sections never start a fetch in fetchNew or loadMore,
     * and isVisibleTo returns false for them.
     */
    private var singleItem = false

    /**
     * Immutable set that is replaced by a union on each add. It keeps items from earlier lists so
     * findItem can still resolve their ids after setItems swaps the list. reset empties it.
     */
    private var pendingItems: Set<FeedItem> = emptySet()
    @JvmField
    var enabled = true
    @JvmField
    val changes = TypedEventBus<FetchEvent, FetchMessage>()
    /**
     * toSerialized lets postChange be called from several threads without overlapping emissions.
     */
    @JvmField
    val changeEvents: rx.subjects.Subject<ChangeEvent, ChangeEvent> = rx.subjects.PublishSubject.create<ChangeEvent>().toSerialized()
    /**
     * null means "not loaded yet", and observeSidebarGroups then reads the cache. reset sets it to
     * null, while clear sets it to an empty list.
     */
    @JvmField
    var sidebarGroups: List<SidebarGroup>? = ArrayList(4)

    /**
     * Evaluated once, on first access. If onStart later changes tocSection.remoteid, this instance
     * is kept and is not reloaded under the new id.
     */
    val meta: Meta by lazy {
        SectionDataCache.getMetaStore().get(tocSection.remoteid, Meta::class.java) ?: Meta()
    }

    @JvmField
    var items: List<FeedItem> = emptyList()
    /**
     * setUpdating flips updating. clear and reset skip their work while it is true.
     */
    @JvmField
    val fetching = AtomicBoolean()
    @JvmField
    val updating = AtomicBoolean()

    private var googleReaderService: Boolean = false
    private var pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    /**
     * The service falls back to the remote id. Secondary constructors may overwrite it afterwards,
     * but the googleReaderService flag below is computed only from the value present here.
     */
    init {
        if (tocSection.service == null) {
            tocSection.service = tocSection.remoteid
        }
        googleReaderService = tocSection.service != null && tocSection.service == "googlereader"
    }

    fun postChange(change: ChangeEvent) {
        changeEvents.onNext(change)
    }

    /**
     * A per-section override wins; otherwise the user's global prominence override is used.
     */
    val prominenceStyle: String?
        get() = tocSection.prominenceOverrideType
                ?: FlipboardManager.instance.getUser().getUserState().state.data.prominenceOverrideType

    /**
     * For a group, the first child becomes the toc item. An empty group or a group with null
     * children stays as the group itself.
     */
    fun setTocItem(item: FeedItem?) {
        tocItem = item
        val items = item?.items
        if (item?.isGroup == true && items != null) {
            items.firstOrNull()?.let { firstItem ->
                tocItem = firstItem
            }
        }
    }

    /**
     * Replaces the item list. The old items are first moved into pendingItems, and each new item
     * is passed to DataHolderUtil.release. The new list is then scanned for the cover item and for
     * sameAuthor.
     */
    fun setItems(items: List<FeedItem>) {
        addPendingItems(this.items)
        items.forEach {
            DataHolderUtil.release(it)
        }
        this.items = items
        sameAuthor = true
        var author: String? = null
        var coverFound: FeedItem? = null
        for (item in this.items) {
            // Only the first item that is a section cover and passes CoverFilter is taken; later
            // covers are ignored.
            if (item.isSectionCover && CoverFilter.accept(item) && coverFound == null) {
                coverFound = item
            }
            val primaryItem = item.primaryItem
            // sameAuthor stays true only if every primary item has the same non-null
            // authorUsername. One missing or different name makes it false; the scan goes on for
            // the cover. An empty list leaves it true.
            if (author == null && primaryItem.authorUsername != null) {
                author = primaryItem.authorUsername
            } else if (primaryItem.authorUsername != null && author == primaryItem.authorUsername) {
            } else {
                sameAuthor = false
            }
        }
        // When no cover is found, the previous coverItem is kept, so even setItems(emptyList())
        // leaves it set; clear nulls it separately.
        coverFound?.let {
            coverItem = it
        }
    }

    fun hasStyle(style: String): Boolean {
        return style == currentStyle
    }

    /**
     * setGoogleReaderService only updates the flag. The service argument is not written to
     * tocSection.service, which keeps whatever init gave it.
     */
    constructor(remoteId: String,
                feedType: String?,
                title: String?,
                service: String?,
                image: String?,
                isPrivate: Boolean) : this(TocSection(remoteId)) {
        tocSection.sectionTitle = title
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = image
        tocSection.feedType = feedType
        tocSection.set_private(isPrivate)
        // A null service counts as DEFAULT_SERVICE when setting the flag.
        setGoogleReaderService(service ?: DEFAULT_SERVICE)
    }

    /**
     * The service is assigned after init has already run, so it replaces the remote-id fallback.
     */
    constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString())) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.title
        tocSection.imageUrl = item.imageURL
        tocSection.service = item.service
    }

    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid)) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = link.image
        tocSection.set_private(link._private)
        tocSection.setFollowingAuthor(link.isFollowingAuthor)
        tocSection.userid = link.userID
        tocSection.feedType = link.feedType
        setGoogleReaderService(link.service)
    }

    /**
     * markModified at the end posts a Modified event and saves the new section straight away.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = DEFAULT_SERVICE
        tocSection.set_private(false)
        tocSection.feedType = frs.feedType
        markModified()
    }

    /**
     * A null service gives an empty remote id. The title comes from the matching config service
     * name and is null when none is found.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        val configService = FlipboardManager.findConfigService(us.service)
        tocSection.sectionTitle = configService?.name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection.set_private(true)
        setGoogleReaderService(us.service ?: "")
    }

    /**
     * Delegates to the private ContentDrawerListItemSection constructor, then defaults a missing
     * service to DEFAULT_SERVICE.
     */
    constructor(cs: ConfigSection) : this(cs as ContentDrawerListItemSection) {
        if (tocSection.service == null) {
            tocSection.service = DEFAULT_SERVICE
        }
    }

    /**
     * Wraps one item as a private, complete section; item.id must be non-null or the !! throws.
     * endReached and singleItem keep it from fetching.
     */
    constructor(item: FeedItem)
            : this(item.id!!, item.feedType,
            null, item.service, null, true) {
        setItems(arrayListOf(item))
        endReached = true
        singleItem = true
    }

    /**
     * The section's items are the children of item. Each child without a sourceURL takes item's
     * sourceURL, and the image comes from the primary item's author.
     */
    constructor(item: FeedItem, primaryItem: FeedItem)
            : this(item.id!!,
            item.feedType, item.title, item.service,
            primaryItem.authorImage?.image, false) {
        setItems(ArrayList(item.items.orEmpty()))
        items.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
        endReached = true
        singleItem = true
    }

    /**
     * Writing meta.numbered triggers the lazy meta load from the store for this remoteid.
     */
    private constructor(item: ContentDrawerListItemSection) : this(TocSection(item.remoteid.toString())) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.sectionTitle ?: tocSection.title
        tocSection.imageUrl = item.imageURL
        tocSection.set_private(item._private)
        meta.numbered = item.enumerated
        setGoogleReaderService(item.service ?: DEFAULT_SERVICE)
    }

    /**
     * Both branches set the title to the account name and mark the section private. Only the
     * branch without a user service sets tocSection.service explicitly.
     */
    constructor(account: Account) : this(TocSection(remoteIdFor(account))) {
        val us = account.getUserService()
        if (us != null) {
            tocSection.title = account.name
            tocSection.imageUrl = us.profileImageUrl
            tocSection.set_private(true)
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.imageUrl
            tocSection.set_private(true)
        }
    }

    val service: String
        get() = tocSection.service ?: DEFAULT_SERVICE

    fun setGoogleReaderService(service: String) {
        googleReaderService = service == "googlereader"
    }

    /**
     * Meta may name a separate content service; otherwise it is the section's service.
     */
    val contentService: String?
        get() = meta.contentService ?: service

    val title: String?
        get() = when {
            isCoverStories -> {
                AppContext.getContext().getString(R.string.cover_stories_section_name)
            }
            else -> tocSection.title ?: tocSection.sectionTitle
        }

    val isPublicMagazine: Boolean
        get() = meta.magazineVisibility == MagazineVisibility.publicMagazine

    val feedRemoteId: String
        get() = overrideRemoteId ?: tocSection.remoteid

    /**
     * getAndSet returns the previous value, so observers hear IN_PROGRESS only on a real
     * transition: calling true twice notifies once.
     */
    fun setUpdating(inProgress: Boolean) {
        if (updating.getAndSet(inProgress) != inProgress) {
            notifyObservers(SectionChange.IN_PROGRESS, inProgress)
        }
    }

    /**
     * && binds tighter than ||, so this reads stale || (tocItem == null && !reloginRequired). A
     * stale section can refresh even when a relogin is required.
     */
    val canRefresh: Boolean
        get() = stale || tocItem == null && !reloginRequired

    /**
     * Cached items are returned at once when present. Otherwise the cache read is subscribed on
     * IO, and its result is applied through setItems, with endReached cleared, before being
     * delivered on the main thread.
     */
    fun observeItems(): Observable<List<FeedItem>> {
        return when {
            items.isNotEmpty() -> Observable.just(items)
            else -> {
                val task = SectionDataCache.readItems(this)
                return ObservableUtil.observeOnMain(
                        ObservableUtil.subscribeOnIo(task).map { feedItems ->
                            setItems(feedItems)
                            endReached = false
                            return@map feedItems
                        })
            }
        }
    }

    /**
     * null groups are read from the cache and stored as they arrive. Loaded groups, including an
     * empty list, are re-emitted on the main thread.
     */
    fun observeSidebarGroups(): Observable<List<SidebarGroup>> {
        val groups = sidebarGroups
        return when {
            groups == null -> {
                SectionDataCache.readSidebarGroups(this).map {
                    sidebarGroups = it
                    return@map it
                }
            }
            else -> ObservableUtil.observeOnMain(Observable.just(groups))
        }
    }

    val hasPendingUpdate: Boolean
        get() = endReached || pendingLoad

    val hasItems: Boolean
        get() = items.isNotEmpty()

    /**
     * Synchronized because the set is replaced by a union. Items already present by equals are not
     * duplicated, and an empty list leaves the set untouched.
     */
    @Synchronized
    fun addPendingItems(items: List<FeedItem>) {
        if (items.isNotEmpty()) {
            pendingItems = pendingItems + items
        }
    }

    val boardWithoutRoot: Boolean
        get() = tocSection.feedType == FEED_TYPE_BOARD && meta.rootTopic == null

    /**
     * Reads the item cache synchronously, but only when no items are loaded. Sidebar items found
     * in the cache are replayed through handleSidebarItem without a handler, and a toc item is
     * picked if none is set.
     */
    fun loadItems(): List<FeedItem> {
        if (items.isEmpty()) {
            setItems(SectionDataCache.readItemsSync(this))
            items.filter { it.isSidebar }.forEach {
                handleSidebarItem(it, null)
            }
            if (tocItem == null) {
                pickTocItem()
            }
        }
        return items
    }

    /**
     * FlapClient lists the known items in its request, so they are loaded from the cache first.
     */
    fun prepareForUpdate() {
        loadItems()
    }

    /**
     * pendingItems and sidebarGroups are always dropped. Items are dropped only if they are not
     * retained, no update is running, the section is not cover stories and it has items.
     * saveIfModified runs first so dirty meta or freshly fetched items are written before the list
     * is emptied.
     */
    fun reset() {
        pendingItems = emptySet()
        sidebarGroups = null
        if (!retainItems && !updating.get() && !isCoverStories && items.isNotEmpty()) {
            saveIfModified()
            setItems(emptyList())
            endReached = false
        }
    }

    /**
     * A null id gives null. Otherwise cached items are loaded, then the current items are searched
     * before the pending ones, and DataHolderUtil.itemById is the last resort.
     */
    fun findItem(id: String?): FeedItem? {
        if (id == null) return null

        loadItems()

        return (items.asSequence() + pendingItems.asSequence())
                .mapNotNull { findItemRecursive(it, id) }
                .firstOrNull()
                ?: DataHolderUtil.itemById(id)
    }

    // Searches the item itself, its primary and original items, sub items, similar items and referenced items
    private fun findItemRecursive(item: FeedItem, id: String): FeedItem? {
        var current = item
        // Non-group items loop so that an activity item can follow its refersTo chain. Each step
        // checks the item, its primary item and that item's original.
        while (!current.isGroup) {
            if (current.id != null && current.id == id) {
                return current
            }
            if (current.primaryItem.id != null && current.primaryItem.id == id) {
                return current.primaryItem
            }
            if (current.primaryItem.findOriginal().id != null && current.primaryItem.findOriginal().id == id) {
                return current.primaryItem.findOriginal()
            }
            val subItems = current.items
            // A non-group item with children only checks its direct children and returns the match
            // or null, without looking at similar or referenced items.
            if (subItems != null && subItems.isNotEmpty()) {
                return subItems.firstOrNull { it.id == id }
            }
            // Similar items are checked only where there is no activity reference to follow.
            if (!current.isActivityItem || current.refersTo == null) {
                return current.similarItems?.firstOrNull { it.id == id }
            }
            current = current.refersTo!!
        }
        if (current.id != null && current.id == id) {
            return current
        }
        // For a group, each child is searched in full in order; the first match wins.
        current.items?.let { subItems ->
            for (subItem in subItems) {
                val match = findItemRecursive(subItem, id)
                if (match != null) {
                    return match
                }
            }
        }
        return null
    }

    /**
     * Does nothing while an update is running, unless forced (a relogin ends the update). With no
     * items left, pickTocItem clears the toc item and notifies.
     */
    fun clear(force: Boolean = false) {
        if (updating.get() && !force) {
            return
        }
        setItems(emptyList())
        coverItem = null
        pendingCoverItem = null
        // Set to an empty list rather than null, so observeSidebarGroups emits nothing instead of
        // reading the cache that is cleared on the next lines.
        sidebarGroups = ArrayList(4)
        pickTocItem()
        SectionDataCache.clear(this)
    }

    override fun getRowId(): Int {
        return sectionId
    }

    override fun getTableName(): String {
        return "sections"
    }

    /**
     * Hidden for single-item sections, disabled ones, the user's own profile and own magazines,
     * private profiles, blocked profiles and boards.
     */
    fun isVisibleTo(user: User): Boolean {
        val privateProfile = hasStyle("privateProfile")
        val ownMagazine = isMagazine && user.getMagazineByRemoteId(tocSection.remoteid) != null
        return !singleItem && enabled && !isOwnedBy(user) && !ownMagazine && !privateProfile && !isBlocked && !isBoard
    }

    /**
     * A non-zero sectionId means the section has a stored row.
     */
    val isFollowed: Boolean
        get() = sectionId != 0 || tocSection.isFollowingAuthor

    val isBlocked: Boolean
        get() = isProfile && tocSection.isBlockingAuthor

    val isCoverStories: Boolean
        get() = COVER_STORIES_REMOTE_ID == tocSection.remoteid

    /**
     * Also accepts an id given without the "auth/" prefix: "flipboard/x" matches a remoteid of
     * "auth/flipboard/x". An id that starts with "auth/" must match exactly.
     */
    fun matchesRemoteId(id: String): Boolean {
        val matches = id == tocSection.remoteid
        return if (!matches && !id.startsWith("auth/")) {
            "auth/$id" == tocSection.remoteid
        } else {
            matches
        }
    }

    fun matchesLink(link: FeedSectionLink?): Boolean {
        return link != null && link.remoteid != null && matchesRemoteId(link.remoteid)
    }

    fun newUpdateListener(): SectionFetchListener {
        return UpdateHandler()
    }

    /**
     * Returns false when offline, when connectivity is paused and the call is not forced, or for
     * single-item sections. In the request path, true means fetchSectionPage accepted the page and
     * the request was started; itemCount -1 is passed through unchanged.
     */
    fun fetchNew(force: Boolean, paginationInfo: Map<String, String>? = null, itemCount: Int = -1): Boolean {
        var started = false
        if (!FlipboardManager.isOffline()) {
            if (!force && ConnectivityMonitor.isPaused()) {
                return started
            }
            if (!singleItem) {
                if (FeedConfig.getInstance().UseNewUpdateFeed) {
                    started = SectionUpdater.updateSection(this, !force, itemCount, paginationInfo = paginationInfo)
                } else {
                    val request = FlipboardManager.instance
                            .newSectionFetchWithFlag(FlipboardManager.instance.getUser(), force)
                    request.setItemCount(itemCount)
                    if (request.fetchSectionPage(this, null, paginationInfo)) {
                        request.start()
                        started = true
                    }
                }
            }
        }
        return started
    }

    // By default continues from the last page key found in the loaded items
    fun loadMore(force: Boolean,
                 pageKey: String? = items.reversed().mapNotNull { it.nextPageKey }.firstOrNull(),
                 paginationInfo: Map<String, String>? = null): Boolean {
        var started = false
        if (pageKey != null) {
            if (!FlipboardManager.isOffline() && !pendingLoad && !refreshRequested) {
                if (!singleItem) {
                    if (FeedConfig.getInstance().UseNewUpdateFeed) {
                        SectionUpdater.loadMore(this, pageKey, paginationInfo)
                    } else {
                        val request = FlipboardManager.instance
                                .newSectionFetchWithFlag(FlipboardManager.instance.getUser(), force)
                        if (request.fetchSectionPage(this, pageKey, paginationInfo)) {
                            request.start()
                        }
                    }
                }
                // Set whenever the offline, pendingLoad and refresh guards pass, even for
                // single-item sections or when fetchSectionPage declines.
                started = true
            }
        }
        return started
    }

    /**
     * Takes the first item that tryPickTocItem accepts. If none qualifies, an existing toc item is
     * cleared and observers get NEW_TOC_ITEM with null.
     */
    fun pickTocItem() {
        for (item in items) {
            if (tryPickTocItem(item, null)) {
                return
            }
        }
        if (tocItem != null) {
            setTocItem(null)
            notifyObservers(SectionChange.NEW_TOC_ITEM, null)
        }
    }

    /**
     * A candidate needs a type and an id and must be neither a cover nor a sidebar item. Muted
     * items are skipped. A group succeeds through its first child that succeeds, and other items
     * need an image. Observers and onChanged fire only when the toc item actually changes.
     */
    fun tryPickTocItem(item: FeedItem?, onChanged: Runnable?): Boolean {
        var picked = false
        if (item != null && item.type != null && !item.isSectionCover && !item.isSidebar && item.id != null) {
            if (isMuted(item)) {
                log.info("not picking item as toc item, is muted: %s", item)
            } else if (item.isGroup) {
                picked = item.items?.firstOrNull { tryPickTocItem(it, onChanged) } != null
            } else if (SectionItemUtil.findImage(item) != null || item.imageUrl != null) {
                val oldTocItem = tocItem
                setTocItem(item)
                if (oldTocItem == null || oldTocItem != item) {
                    onChanged?.run()
                    log.info("NEW TOC ITEM for %s: old=%s new=%s", tocSection.remoteid, oldTocItem?.id, item.id)
                    notifyObservers(SectionChange.NEW_TOC_ITEM, tocItem)
                }
                picked = true
            }
        } else {
            log.info("item is not valid for picking as tocItem: %s", item)
        }
        return picked
    }

    fun isSameSection(s: Section): Boolean {
        return tocSection.remoteid == s.tocSection.remoteid
    }

    /**
     * fetchedOnce true makes the next saveIfModified write the items to the cache.
     */
    fun markFetched(fetched: Boolean) {
        lastFetchTime = System.currentTimeMillis()
        fetchedOnce = fetched
    }

    val isBoard: Boolean
        get() = tocSection.feedType == FEED_TYPE_BOARD

    val isMagazine: Boolean
        get() = tocSection.feedType == FEED_TYPE_MAGAZINE

    val isTopic: Boolean
        get() = tocSection.feedType == FEED_TYPE_TOPIC

    val authorName: String?
        get() = when {
            !meta.authorDisplayName.isNullOrEmpty() -> meta.authorDisplayName
            else -> meta.authorUsername
        }

    val isProfile: Boolean
        get() = tocSection.feedType == FEED_TYPE_PROFILE

    val isFlipboardProfile: Boolean
        get() = isProfile && "flipboard" == service

    fun isOwnedBy(user: User): Boolean {
        return matchesUserId(user.userId)
    }

    /**
     * A null id or "0" never matches, even if the section's userid holds that value.
     */
    fun matchesUserId(searchUserId: String?): Boolean {
        return searchUserId != null && searchUserId != "0" && searchUserId == tocSection.userid
    }

    /**
     * Handles the sidebar stream. "sidebar" replaces the group list and the profile link. "group"
     * fills the group with the same groupId, or queues the item when no such group exists yet.
     * "EOS" applies the queued items, notifies, marks the sidebar ready, sends an END_UPDATE that
     * onEnd deferred, and saves the groups.
     */
    fun handleSidebarItem(item: FeedItem, handler: UpdateHandler?) {
        if (item.sidebarType == "sidebar") {
            sidebarGroups = ArrayList<SidebarGroup>(item.groups.orEmpty())
            if (meta.profileSectionLink != item.profileSectionLink) {
                meta.profileSectionLink = item.profileSectionLink
                markModified()
            }
            sidebarReady = false
        } else if (item.sidebarType == "group") {
            if (updateSidebarGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            for (pendingItem in pendingSidebarItems) {
                updateSidebarGroup(pendingItem)
            }
            pendingSidebarItems.clear()
            notifyObservers(SectionChange.NEW_SIDEBAR_DATA, null)
            sidebarReady = true
            // Only a call with a handler can finish a deferred update, because END_UPDATE needs
            // the handler's endUpdateData.
            if (waitingForSidebar && handler != null) {
                waitingForSidebar = false
                notifyObservers(SectionChange.END_UPDATE, handler.endUpdateData())
            }
            SectionDataCache.saveSidebarGroups(this)
        }
    }

    /**
     * Replaces the items of the group with a matching groupId; impressionValue is overwritten only
     * when the item carries one. sidebarReady is cleared even when no group matches.
     */
    private fun updateSidebarGroup(item: FeedItem): SidebarGroup? {
        sidebarReady = false
        val groups = sidebarGroups
        if (groups != null) {
            val group = groups.firstOrNull { it.groupId == item.groupId }
            if (group != null) {
                group.clearItems()
                group.addItems(item.items)
                if (item.impressionValue != null) {
                    group.impressionValue = item.impressionValue
                }
                return group
            }
        }
        return null
    }

    /**
     * On success the contributor is removed from the local list, the caller is told and observers
     * get CONTRIBUTORS_CHANGED; errors are only forwarded.
     */
    fun removeContributor(magazineTarget: String,
                          contributorToRemove: Commentary,
                          observer: FlapClient.ResponseCallback<Map<String, Any>>?) {
        FlipboardManager.instance.removeContributor(magazineTarget, contributorToRemove.userid,
                object : FlapClient.ResponseCallback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        contributors?.remove(contributorToRemove)
                        observer?.onSuccess(result)
                        notifyObservers(SectionChange.CONTRIBUTORS_CHANGED, null)
                    }

                    override fun onError(msg: String) {
                        observer?.onError(msg)
                    }
                })
    }

    /**
     * Because saveIfModified runs right away, the modified flag is already false again when this
     * returns.
     */
    fun markModified() {
        meta.modified = true
        eventBus.post(SectionEvent.Modified(this))
        saveIfModified()
    }

    /**
     * The descriptor is saved on a background thread, but the flag is cleared at once, before that
     * save finishes. Items are written only after a fetch has marked them, and the flag is reset
     * so repeated calls do not rewrite them.
     */
    fun saveIfModified() {
        if (meta.modified) {
            log.info("save section %s", this)
            FlipboardManager.runInBackground {
                currentUser.saveSection(this)
            }
            meta.modified = false
        }

        if (fetchedOnce) {
            SectionDataCache.saveItems(this)
            fetchedOnce = false
        }
    }

    override fun toString(): String {
        return "Section[id=$sectionId, pos=$position: service=$service, sectionId=${tocSection.remoteid}, remoteId=${tocSection.remoteid}, title=$title, nitems=${items.size}, meta=$meta, observers=${observers()}]"
    }

    /**
     * One handler serves one fetch. Between onStart and onEnd it builds newItems while the section
     * keeps showing its old list.
     */
    inner class UpdateHandler : SectionFetchListener {
        private var pickTocItem = false
        private var loadMore = false
        private var newItems: MutableList<FeedItem> = ArrayList()

        /**
         * Copies the descriptor fields the server sent for this section, resets per-fetch state
         * and posts FETCH_STARTED.
         */
        override fun onStart(meta: FeedItem, isLoadMore: Boolean) {
            loadMore = isLoadMore
            log.debug("begin meta: %s", meta)
            meta.section?.let {
                if (tocSection.remoteid != it.remoteid) {
                    // Runs before remoteid is overwritten, so the cache is cleared while the
                    // section still carries its previous id.
                    SectionDataCache.clear(this@Section)
                }
                tocSection.remoteid = it.remoteid
                tocSection.set_private(it._private)
                tocSection.service = it.service
            }
            meta.section?.title?.let { tocSection.title = it }
            meta.section?.image?.let { tocSection.imageUrl = it }
            meta.section?.service?.let { setGoogleReaderService(it) }
            meta.section?.contentService?.let { this@Section.meta.contentService = it }
            meta.section?.userid?.let { tocSection.userid = it }
            meta.section?.magazineVisibility?.let { this@Section.meta.magazineVisibility = it }
            meta.section?.let { this@Section.meta.shouldWaitForSidebar = it.shouldWaitForSidebar }

            // On load-more the new list starts as a copy of the current items, so fetched items
            // are appended; a fresh load starts empty.
            newItems = if (isLoadMore) items.toMutableList() else ArrayList(30)
            if (!isLoadMore) {
                endReached = false
            }
            // Only a fresh load looks for a new toc item among incoming items.
            pickTocItem = !isLoadMore

            val sectionMeta = this@Section.meta
            // If any of these six fields differs, all six are overwritten with the server's values
            // (null when absent) and saved with a single markModified.
            if (!ValueUtil.areEqual(sectionMeta.partnerId, meta.section?.partnerId)
                    || !ValueUtil.areEqual(sectionMeta.ecommerceCheckoutURL, meta.section?.ecommerceCheckoutURL)
                    || !ValueUtil.areEqual(sectionMeta.campaignTarget, meta.section?.campaignTarget)
                    || !ValueUtil.areEqual(sectionMeta.authorDisplayName, meta.section?.authorDisplayName)
                    || !ValueUtil.areEqual(sectionMeta.authorUsername, meta.section?.authorUsername)
                    || !ValueUtil.areEqual(sectionMeta.magazineTarget, meta.section?.magazineTarget)) {
                sectionMeta.partnerId = meta.section?.partnerId
                sectionMeta.ecommerceCheckoutURL = meta.section?.ecommerceCheckoutURL
                sectionMeta.campaignTarget = meta.section?.campaignTarget
                sectionMeta.authorDisplayName = meta.section?.authorDisplayName
                sectionMeta.authorUsername = meta.section?.authorUsername
                sectionMeta.magazineTarget = meta.section?.magazineTarget
                markModified()
            }

            log.info("section %s: starting: more=%s, size = %d", title, isLoadMore, newItems.size)
            if (verboseLogging) {
                log.info("existing items:\n   %s", StringFormatUtil.join("\n   ", newItems,
                        object : StringFormatUtil.Converter {
                            override fun convert(item: Any?): String? {
                                return (item as FeedItem).id
                            }
                        }))
            }
            changes.post(FetchEvent(FetchMessage.FETCH_STARTED, null, isLoadMore))
        }

        /**
         * Sidebar items go to handleSidebarItem and never reach newItems. pickTocItem stays true
         * until one item is accepted as the toc item.
         */
        override fun onItem(item: FeedItem) {
            if (item.isSidebar) {
                handleSidebarItem(item, this)
            } else {
                if (verboseLogging) {
                    log.info("item %s", item.id)
                }
                newItems.add(item)
                if (pickTocItem) {
                    pickTocItem = !tryPickTocItem(item, null)
                }
                changes.post(FetchEvent(FetchMessage.NEW_ITEM, item, loadMore))
            }
        }

        override fun onEnd(meta: FeedItem) {
            // A "relogin" or "refresh" action does not apply the fetched items; "relogin" clears
            // the section.
            if (meta.action != null) {
                if (meta.action == "relogin") {
                    clear(true)
                    notifyObservers(SectionChange.RELOGIN, meta.service)
                    reloginRequired = true
                } else if (meta.action == "refresh") {
                    refreshRequested = true
                }
            } else {
                val sectionMeta = this@Section.meta
                // A null noItemsText from the server leaves the stored text unchanged.
                if (meta.noItemsText != null && meta.noItemsText != sectionMeta.noItemsText) {
                    sectionMeta.noItemsText = meta.noItemsText
                    markModified()
                }
                log.info("section %s: completed", title)
                addPendingItems(items)
                setItems(newItems)
                log.debug("END UPDATE: %s", meta)
                // With neverLoadMore, endReached is set; if the new list is empty, the toc item is
                // cleared without a NEW_TOC_ITEM notification.
                if (meta.neverLoadMore) {
                    endReached = true
                    if (!hasItems) {
                        setTocItem(null)
                    }
                }
                // Only fresh loads mark the items as fetched, which is what makes saveIfModified
                // write them to the cache.
                if (!loadMore) {
                    markFetched(true)
                }
                saveIfModified()
                // Cover stories immediately fetch their next page after a fresh load
                if (!loadMore && isCoverStories && hasItems) {
                    FlipboardManager.postDelayed(100L) {
                        this@Section.loadMore(false)
                    }
                }
            }
            changes.post(FetchEvent(FetchMessage.FETCH_ENDED, null, loadMore))
            // When meta asks to wait for the sidebar and no EOS has arrived yet, END_UPDATE is
            // held back for handleSidebarItem to send. This also applies after relogin or refresh
            // actions.
            if (!sidebarReady && this@Section.meta.shouldWaitForSidebar) {
                waitingForSidebar = true
            } else {
                notifyObservers(SectionChange.END_UPDATE, endUpdateData())
            }
        }

        /**
         * "refresh" is true for a fresh load and false for a load-more.
         */
        fun endUpdateData(): Map<String, Any> {
            val data = ArrayMap<String, Any>()
            data["refresh"] = !loadMore
            return data
        }

        /**
         * The item list is left untouched. Observers get EXCEPTION followed by END_UPDATE, and
         * FETCH listeners get an EXCEPTION event.
         */
        override fun onError(t: Throwable) {
            log.warning("exception in section %s: %E", tocSection.remoteid, t)
            notifyObservers(SectionChange.EXCEPTION, t)
            notifyObservers(SectionChange.END_UPDATE, endUpdateData())
            changes.post(FetchEvent(FetchMessage.EXCEPTION, null, loadMore))
        }
    }
}
