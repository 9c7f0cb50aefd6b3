/*
 * Fetches feed items from the server for one or more sections, reads the JSON response one item at
 * a time and routes each item to the section it belongs to. updateSections and loadMore each build
 * an Rx pipeline that parses the body, drops items not worth processing, stops at a reset-user
 * meta item and hands each remaining item to processItem. processItem splits items into user
 * metadata, meta items (start, end, invite) and content items, and passes them to the section's
 * fetch listener. One SyncState per request is shared by all its items: processItem records a user
 * revision or new user ID in it, and syncUserState applies it only when the stream completes. Each
 * section's updating flag is set before the request and cleared when its stream terminates, and
 * shouldUpdateSection checks that flag to refuse overlapping requests.
 */
package flipboard.service

import android.os.SystemClock

import flipboard.experiment.ExperimentManager
import flipboard.gui.section.StoryBoardHelper
import flipboard.json.JsonMapper
import flipboard.model.FeedItem
import flipboard.toolbox.Listener
import flipboard.toolbox.UrlEncoder
import flipboard.toolbox.createObservable
import flipboard.toolbox.rx.FlapSubscriber
import flipboard.toolbox.textEquals
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.wrapRequest
import flipboard.toolbox.wrapStream
import flipboard.util.DebugLog

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException

import rx.Emitter
import rx.Observable

import java.util.ArrayList

object SectionUpdater {
    /**
     * Every debug call below checks log.enabled first, so the message string is only built when
     * logging is on.
     */
    val log = DebugLog.create("updateFeed")
    /**
     * Content type of the refresh request body, which carries the local items as form fields.
     */
    private val formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
    /**
     * Counter behind nextRequestId; the IDs only tag log lines so the lines of one request can be
     * told apart. It starts at 1337 and grows by one per request.
     */
    private var nextId = 1337L

    /**
     * Synchronized so two threads starting updates at the same moment never read and increment the
     * same value.
     */
    @Synchronized private fun nextRequestId(): Long { return nextId++ }

    /**
     * The iterator reads items from the response stream one at a time as the loop pulls them, and
     * BUFFER mode holds items the subscriber has not yet requested instead of dropping them. The
     * cancellation closes the iterator, so unsubscribing stops reading the body.
     */
    fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        val items = JsonMapper.parseIterator(responseBody.byteStream(), FeedItem::class.java)
        return wrapStream(createObservable(Emitter.BackpressureMode.BUFFER) { emitter ->
            emitter.setCancellation { items.close() }
            while (items.hasNext()) {
                // Null entries are skipped, as FlapClient's nextItem() does.
                items.next()?.let { emitter.onNext(it) }
            }
            emitter.onCompleted()
        })
    }

    /**
     * Runs from doOnCompleted, so a failed request applies nothing. A nonzero revision takes
     * priority: if processItem recorded both a revision and a new user ID, only setServerRevision
     * runs. With revision 0, newUserId true and a sync pending, updateState(null) runs instead.
     */
    fun syncUserState(requestId: Long, state: SyncState) {
        if (state.revision != 0) {
            if (log.enabled) {
                log.debug("[$requestId] checking for new user state revision")
            }
            FlipboardManager.instance.user.setServerRevision(state.revision)
        } else if (state.newUserId && FlipboardManager.instance.user.isSyncPending()) {
            if (log.enabled) {
                log.debug("[$requestId] updating to new user ID in user state")
            }
            FlipboardManager.instance.user.updateState(null)
        }
    }

    /**
     * Returns true only when none of the three skip cases match. In updateSections, typeless items
     * have already been swapped for their local copies where one exists, so only unmatched
     * typeless items are dropped here.
     */
    fun shouldProcessItem(requestId: Long, item: FeedItem?): Boolean {
        if (item == null) {
            if (log.enabled) {
                log.debug("[$requestId] skipping item (item is null)")
            }
        } else if (item.type == null) {
            if (log.enabled) {
                log.debug("[$requestId] skipping item (item has no type, may be the end-of-stream item)")
            }
        } else if (item.isSidebar && "group" == item.sidebarType && item.items == null) {
            if (log.enabled) {
                log.debug("[$requestId] skipping item (item is a sidebar group, but has no child items)")
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Refresh path: loadMore is false, so an end-of-stream meta item also clears the section's
     * refreshRequested flag.
     */
    fun dispatchItem(requestId: Long, item: FeedItem, section: Section, listener: SectionFetchListener, state: SyncState) {
        processItem(requestId, item, section, false, listener, state)
    }

    /**
     * Used as a takeWhile predicate, so a true result ends the stream: the reset item and every
     * item after it reach no section. The reset itself runs as a side effect of the check.
     */
    fun resetUserIfRequested(requestId: Long, item: FeedItem): Boolean {
        val reset = textEquals(item.type, "meta") && item.action == "resetUser"
        if (reset) {
            if (log.enabled) {
                log.debug("[$requestId] resetting user")
            }
            FlipboardManager.resetUserState()
        }
        return reset
    }

    /**
     * Single-section form of updateSections with no change listener.
     */
    fun updateSection(section: Section, refresh: Boolean, initialItemCount: Int = -1, excludeSections: List<Section>? = null, paginationInfo: Map<String, String>? = null): Boolean
        = updateSections(listOf(section), refresh, initialItemCount, excludeSections, paginationInfo)

    fun updateSections(sectionsToUpdate: Collection<Section>, refresh: Boolean, initialItemCount: Int = -1, excludeSections: List<Section>? = null, paginationInfo: Map<String, String>? = null, listener: Listener<Section, Section.SectionChange, Any>? = null): Boolean {
        val requestId = nextRequestId()

        // Collected into an ArrayList so that unsyncedSections[0] can be indexed later to pick the
        // section that receives userMetadata.
        val unsyncedSections = sectionsToUpdate.filterTo(ArrayList()) {
            shouldUpdateSection(requestId, it, false)
        }
        // No request is sent when every section is already updating or needs a service login the
        // user lacks; false tells the caller nothing was started.
        if (unsyncedSections.isEmpty()) {
            if (log.enabled) {
                log.debug("[$requestId] no sections to update")
            }
            return false
        }

        // One request covers all sections, e.g. two sections give "idA,idB".
        val sectionIds = unsyncedSections.joinToString(",") { it.feedRemoteId }
        // A negative count, including the default of -1, falls back to the remote config value;
        // 0 falls back to 10, as in FlapClient.
        val feedFetchItemCount = (if (initialItemCount >= 0) initialItemCount else FeedConfig.getSettings().FeedFetchInitialItemCount).takeIf { it != 0 } ?: 10

        // Stays null when no exclusions are passed. Unlike sectionIds, this uses
        // tocSection.remoteid rather than feedRemoteId.
        val sectionsToExclude = excludeSections?.joinToString(",") { it.tocSection.remoteid }

        // Keyed by item ID; used both to build the request body and to restore abbreviated items
        // in the response. An ID present in two sections keeps the later section's item.
        val localItems = mutableMapOf<String, FeedItem>()

        unsyncedSections.forEach { section ->
            if (log.enabled) {
                log.debug("[$requestId] [${section.title}] attempting to update section, isLoadMore: false, remote ID: ${section.tocSection.remoteid}")
            }

            // The listener is added to each updated section here and is not removed in this file.
            listener?.let { section.addListener(it) }

            section.stale = false
            // Set before the request so any other update call reaching shouldUpdateSection skips
            // this section until doOnTerminate clears the flag.
            section.setUpdating(true)
            // elapsedRealtime counts from boot and is not affected by wall-clock changes.
            section.lastUpdatedAt = SystemClock.elapsedRealtime()

            // Up to feedFetchItemCount items with an ID per section; with a count of 10 and three
            // sections, up to 30 items are sent. Items without an ID are left out because they
            // could not be matched back to an abbreviated response item.
            localItems += section.items.filter { it.id != null }.take(feedFetchItemCount).map { it.id!! to it }
        }

        // With no local items the body is empty; otherwise each item is sent as URL-encoded JSON in
        // its own item= field, e.g. two items give "item=<json1>&item=<json2>".
        val syncBody = when (localItems.isEmpty()) {
            true -> byteArrayOf()
            else -> localItems.values.joinToString("&item=", "item=") { UrlEncoder.encode(JsonMapper.toJson(it)) }.toByteArray(Charsets.UTF_8)
        }
        val requestBody = RequestBody.create(formMediaType, syncBody)
        // Shared by every section of this request, since userMetadata is handled once and the
        // revision applies to the whole user.
        val state = SyncState()

        // The 418 mapping wraps the API call before parsing starts, and publish() turns the chain
        // into a connectable stream, so nothing runs until connect() below.
        val sectionFetch = wrapRequest(serverDownOn418(ApiManager.getApi().refreshFeeds(sectionIds, refresh, feedFetchItemCount, sectionsToExclude, paginationInfo?.get("apic"), paginationInfo?.get("apiv"), paginationInfo?.get("apit"), requestBody)))
                .flatMap { parseFeedItems(it) }
                .map { item ->
                    // Items without a type are abbreviated; replace them with the local copy sent in the request
                    val id = item.id
                    // An item that has both no type and no ID can't be matched and passes through
                    // unchanged, to be dropped by shouldProcessItem.
                    if (item.type == null && id != null) {
                        localItems[id]?.let { existing ->
                            if (log.enabled) {
                                log.debug("[$requestId] swapping abbreviated item for existing item ($id)")
                            }
                            existing
                        } ?: run {
                            if (log.enabled) {
                                log.debug("[$requestId] couldn't find existing item match for abbreviated item ($id)")
                            }
                            item
                        }
                    } else {
                        item
                    }
                }
                .filter {
                    shouldProcessItem(requestId, it)
                }
                .takeWhile {
                    !resetUserIfRequested(requestId, it)
                }
                .doOnCompleted {
                    syncUserState(requestId, state)
                }
                .doOnTerminate {
                    if (log.enabled) {
                        log.debug("[$requestId] all section updates completed!")
                    }
                    FlipboardManager.instance.user.saveState()
                }
                .publish()

        // All sections share one request through publish(), started by connect() once every
        // branch is subscribed; each section's branch keeps only items whose sectionID matches its
        // feed remote ID, so items for other IDs reach no section. userMetadata items belong to no
        // section and go to the first one only.
        unsyncedSections.forEach { section ->
            val handler = section.newUpdateListener()

            sectionFetch
                    .filter {
                        // && binds tighter than ||, so this reads: matching section ID, or a
                        // userMetadata item when this is the first section.
                        it.sectionID == section.feedRemoteId || it.isType("userMetadata") && section === unsyncedSections[0]
                    }
                    .doOnSubscribe {
                        if (log.enabled) {
                            log.debug("[$requestId] [${section.title}] section event: FETCH_TRIGGERED")
                        }
                        section.changes.post(Section.FetchEvent(Section.FetchMessage.FETCH_TRIGGERED, null, false))
                    }
                    .doOnNext {
                        dispatchItem(requestId, it, section, handler, state)
                    }
                    .doOnError {
                        if (log.enabled) {
                            log.debug("[$requestId] [${section.title}] section event: EXCEPTION")
                        }
                        handler.onError(it)
                    }
                    .doOnTerminate {
                        if (log.enabled) {
                            log.debug("[$requestId] [${section.title}] section update completed!")
                        }
                        // doOnTerminate runs on completion and on error, so the updating flag is
                        // cleared either way and later updates are not blocked.
                        section.overrideRemoteId = null
                        section.setUpdating(false)
                    }
                    .subscribe(FlapSubscriber())
        }
        // Must come after the loop: connecting earlier could emit items before later sections
        // subscribe, and those sections would miss them.
        sectionFetch.connect()

        // True means the request was started, not that it succeeded.
        return true
    }

    fun refreshSections(sections: Collection<Section>, refresh: Boolean): Boolean = updateSections(sections, refresh)

    /**
     * Always asks for a refresh.
     */
    fun refreshSection(section: Section): Boolean = updateSection(section, true)

    /**
     * Fetches the page after pageKey for one section. Like FlapClient's page requests, it sends no
     * local items, uses the load-more item count and does not stamp lastUpdatedAt.
     */
    fun loadMore(section: Section, pageKey: String, paginationInfo: Map<String, String>?): Boolean {
        val requestId = nextRequestId()
        // Passes loadMore = true, so a section that already reached the end of its feed is also
        // refused.
        if (!shouldUpdateSection(requestId, section, true)) {
            return false
        }
        if (log.enabled) {
            log.debug("[$requestId] [${section.title}] attempting to update section, isLoadMore: true, remote ID: ${section.feedRemoteId}")
        }
        section.stale = false
        section.setUpdating(true)
        // Unlike the refresh count, there is no caller override here; a config value of 0 becomes
        // 10.
        val itemCount = FeedConfig.getSettings().FeedFetchLoadMoreItemCount.takeIf { it != 0 } ?: 10
        val handler = section.newUpdateListener()
        val state = SyncState()

        // Only one section is involved, so this stream is subscribed directly without publish().
        wrapRequest(serverDownOn418(ApiManager.getApi().loadMoreFeeds(section.feedRemoteId, itemCount, pageKey, paginationInfo?.get("apic"), paginationInfo?.get("apiv"), paginationInfo?.get("apit"))))
                .flatMap { parseFeedItems(it) }
                .filter {
                    // Unlike updateSections, every userMetadata item is accepted, since this
                    // section is the only receiver.
                    shouldProcessItem(requestId, it) && (it.sectionID == section.feedRemoteId || it.isType("userMetadata"))
                }
                .takeWhile {
                    !resetUserIfRequested(requestId, it)
                }
                .doOnSubscribe {
                    // The true flag marks this fetch as a load-more in the posted event.
                    section.changes.post(Section.FetchEvent(Section.FetchMessage.FETCH_TRIGGERED, null, true))
                }
                .doOnNext {
                    processLoadMoreItem(requestId, it, section, handler, state)
                }
                .doOnCompleted {
                    syncUserState(requestId, state)
                }
                .doOnError {
                    handler.onError(it)
                }
                .doOnTerminate {
                    // User state is saved before the section's flags are cleared, on success and
                    // on error alike.
                    FlipboardManager.instance.user.saveState()
                    section.overrideRemoteId = null
                    section.setUpdating(false)
                }
                .subscribe(FlapSubscriber())
        return true
    }

    /**
     * A 418 answer means the server is down for maintenance: the sections get a ServiceDownError,
     * as from FlapClient.
     */
    private fun <T> serverDownOn418(request: Observable<T>): Observable<T> = request.onErrorResumeNext { e: Throwable ->
        Observable.error<T>(if (e is HttpException && e.code() == 418) FlapClient.ServiceDownError() else e)
    }

    /**
     * updateSections always passes loadMore = false, so the pending-update branch is reached only
     * from loadMore.
     */
    private fun shouldUpdateSection(requestId: Long, section: Section, loadMore: Boolean): Boolean {
        // Checked first, so a section already updating is refused whatever the other conditions
        // say.
        if (section.updating.get()) {
            if (log.enabled) {
                log.debug("[$requestId] [${section.title}] skipping section (another update request for this section is already in progress)")
            }
        } else if (loadMore && section.hasPendingUpdate) {
            if (log.enabled) {
                log.debug("[$requestId] [${section.title}] skipping section (trying to load more items, but already reached end of feed)")
            }
            // Clearing stale here means the section is not left marked stale even though no
            // request is sent.
            section.stale = false
        } else if (FlipboardManager.requiresServiceLogin(section.tocSection.remoteid) && !FlipboardManager.instance.user.isLoggedInToService(section.tocSection.remoteid)) {
            if (log.enabled) {
                log.debug("[$requestId] [${section.title}] skipping section (not logged in to section's service account)")
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Load-more path: an end-of-stream item leaves refreshRequested unchanged.
     */
    fun processLoadMoreItem(requestId: Long, item: FeedItem, section: Section, listener: SectionFetchListener, state: SyncState) {
        processItem(requestId, item, section, true, listener, state)
    }

    /**
     * Sorts items into three kinds: userMetadata, meta items (invite, end of stream, section
     * start) and content items passed to listener.onItem.
     */
    private fun processItem(requestId: Long, item: FeedItem, section: Section, loadMore: Boolean, listener: SectionFetchListener, state: SyncState) {
        if (item.isType("userMetadata")) {
            if (log.enabled) {
                log.debug("[$requestId] [${section.title}] processing user meta data")
            }

            val user = item.user
            if (user != null) {
                // A logged-in user gets the revision recorded for syncUserState and the service
                // lists replaced; a logged-out one with a positive userid adopts that ID and flags
                // newUserId. Experiments apply in both cases when user is non-null.
                if (FlipboardManager.instance.user.isLoggedIn()) {
                    val stateRevisions = user.stateRevisions
                    if (stateRevisions != null) {
                        val userRevision = stateRevisions.user
                        if (userRevision != null) {
                            state.revision = userRevision.toInt()
                            if (log.enabled) {
                                log.debug("[${requestId}] [${section.title}] processing user meta data - discovered new user state revision")
                            }
                        }
                    }
                    FlipboardManager.instance.user.setServices(user.myServices, user.myReadLaterServices)
                } else if (user.userid > 0) {
                    if (log.enabled) {
                        log.debug("[${requestId}] [${section.title}] processing user meta data - found new user ID: ${user.userid}")
                    }
                    FlipboardManager.instance.user.setUserId(user.userid.toString())
                    state.newUserId = true
                }

                ExperimentManager.apply(user.experiments)
            }
        } else if (textEquals(item.type, "meta")) {
            // An invite acts only when both its token and magazine target are present; it logs a
            // usage event, notifies observers and posts an AcceptInvite change.
            item.invite?.let { invite ->
                if (invite.inviteToken != null && invite.magazineTarget != null) {
                    if (log.enabled) {
                        log.debug("[${requestId}] [${section.title}] processing magazine contributor invite")
                    }
                    UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                            .submit()

                    section.notifyObservers(Section.SectionChange.ACCEPT_INVITE, invite)
                    section.postChange(Section.ChangeEvent.AcceptInvite(invite))
                }
            }

            // The end-of-stream item ends the fetch; refreshRequested is cleared only on refresh,
            // since a load-more does not fulfil a refresh request.
            if (item.eos) {
                if (!loadMore) {
                    section.refreshRequested = false
                }

                if (log.enabled) {
                    log.debug("[${requestId}] [${section.title}] section event: FETCH_ENDED")
                }
                listener.onEnd(item)
            } else {
                // A non-end meta item starts the fetch and may carry section info, which is copied
                // into the table-of-contents entry inside updateState.
                item.section?.let { feedSection ->
                    FlipboardManager.instance.user.updateState(object : User.UserStateListener {
                        override fun update(): Boolean {
                            return section.tocSection.let { tocSection ->
                                var modified = false

                                val isBlockingAuthor = feedSection.isBlockingAuthor
                                // Each comparison is made before the assignment, so a title going
                                // from "A" to "B" sets modified to true; the listener returns
                                // whether anything changed.
                                modified = modified || tocSection.isBlockingAuthor != isBlockingAuthor
                                tocSection.isBlockingAuthor = isBlockingAuthor

                                feedSection.title?.let {
                                    modified = modified || tocSection.title != it
                                    tocSection.title = it
                                }

                                feedSection.description?.let {
                                    modified = modified || tocSection.description != it
                                    tocSection.description = it
                                }

                                feedSection.feedType?.let {
                                    modified = modified || tocSection.feedType != it
                                    tocSection.feedType = it
                                }

                                modified
                            }
                        }
                    })

                    // modified here is the meta object's own flag; once true it stays true, and
                    // every field is still copied.
                    section.meta.apply {
                        modified = modified || mastheadLogoLight != feedSection.mastheadLogoLight
                        mastheadLogoLight = feedSection.mastheadLogoLight

                        modified = modified || mastheadLogoDark != feedSection.mastheadLogoDark
                        mastheadLogoDark = feedSection.mastheadLogoDark

                        modified = modified || numbered != feedSection.enumerated
                        numbered = feedSection.enumerated

                        modified = modified || topicImage != feedSection.brick
                        topicImage = feedSection.brick

                        modified = modified || magazineContributorsCanInviteOthers != feedSection.magazineContributorsCanInviteOthers
                        magazineContributorsCanInviteOthers = feedSection.magazineContributorsCanInviteOthers
                    }

                    // Set on every start item with section info, whether or not anything else
                    // changed.
                    section.currentStyle = feedSection.noContentDisplayStyle
                    section.saveIfModified()
                }

                if (log.enabled) {
                    log.debug("[${requestId}] [${section.title}] section event: FETCH_STARTED")
                }

                // Called for every non-end meta item, including those without section info.
                listener.onStart(item, loadMore)
            }
        } else {
            // Content items are cleaned before the listener sees them.
            prepareItem(item)
            // Computed after prepareItem so it sees the cleaned child list and excerpt.
            item.urlsToPrepareForMinimalOffline = OfflineUrls.urlsFor(item, false)
            if (log.enabled) {
                log.debug("[${requestId}] [${section.title}] section event: NEW_ITEM (${item.id})")
            }
            listener.onItem(item)
        }
    }

    /**
     * Recursive: group and album items lose their null children and have each child prepared in
     * turn; any other item is treated as a leaf.
     */
    private fun prepareItem(item: FeedItem) {
        val children = item.items

        if (children != null && (item.isGroup || item.isAlbum)) {
            item.items = children.filterNotNull()

            // Runs after the nulls are removed, so the helper only sees real children.
            if (item.isStoryBoard) {
                StoryBoardHelper.prepare(item)
            }

            item.items?.forEach { this.prepareItem(it) }
        } else {
            val excerptText = item.excerptText
            // A blank excerpt, e.g. "   ", becomes null, so it counts the same as no excerpt.
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }
            // Accessed for their side effect of computing the cached text
            item.plainText
            item.strippedExcerptText
        }
    }
}
