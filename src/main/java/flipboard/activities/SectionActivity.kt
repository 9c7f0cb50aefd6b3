package flipboard.activities

import android.os.Bundle
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The screen of one section, started by SectionOpener with the section's remote id. For now it
 * only holds the section: the user's followed section with that id, or else a new one.
 */
class SectionActivity : FlipboardActivity() {
    var section: Section? = null
        private set
    /** Where the section was opened from, e.g. "follow_discovery". */
    var navFrom: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = intent.getStringExtra(EXTRA_SECTION_ID)
        section = remoteId?.let { FlipboardManager.instance.user.getSectionById(it) ?: Section(TocSection(it)) }
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
    }

    companion object {
        const val EXTRA_SECTION_ID = "flipboard.extra.section_id"
        const val EXTRA_NAV_FROM = "flipboard.extra.nav_from"
    }
}
