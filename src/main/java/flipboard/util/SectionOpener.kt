package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.service.Section

/** Opens a section's screen. */
object SectionOpener {
    /** Starts [SectionActivity] for the section's remote id; [navFrom] tells where it was opened from. */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) {
        val intent = Intent(context, SectionActivity::class.java)
                .putExtra(SectionActivity.EXTRA_SECTION_ID, section.tocSection.remoteid)
                .putExtra(SectionActivity.EXTRA_NAV_FROM, navFrom)
        context.startActivity(intent)
    }
}
