package rs.atplayer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Page-at-a-time fill of the VOD list: a reset rebuilds the list view,
// otherwise the new rows are appended to the adapter.
internal suspend fun ListActivity.loadVodPage(cat: String, pageNo: Int, reset: Boolean) {
    try {
        val (list, more) = withContext(Dispatchers.IO) { Session.get(prefs).vodPage(cat, pageNo) }
        // Stale guard: a category switch or leaving the list mid-load drops the page
        if (cat != vodCat || stage != ListActivity.Stage.ITEMS) return
        items.addAll(list)
        vodMore = more
        // The page counter only advances once a page is accepted; stale or failed pages leave it
        // as is.
        vodPageNo = pageNo + 1
        if (reset) showItems() else itemAdapter.append(list.map { row(it) })
        updateInfo()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        info.text = getString(R.string.error_prefix, Net.errText(this@loadVodPage, e))
    } finally {
        // This runs on every exit, including the stale-guard return, so the next page can be
        // requested.
        loading = false
    }
}
