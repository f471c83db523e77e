/*
 * Waits the given delay, resolves a stream URL off the main thread, then starts inline playback
 * and records it in Live and the item list. Cancellation is rethrown; any other failure hides the
 * radio views and shows an unavailable message.
 */
package rs.atplayer

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rs.atplayer.StalkerClient.Item

/** Play the item inline (preview mode) after the given delay. */
suspend fun ListActivity.playPreview(wait: Long, type: String, item: Item, pos: Int) {
    delay(wait)
    try {
        // Resolving may ask the session to create a link, so it runs on the IO dispatcher.
        val url = withContext(Dispatchers.IO) { resolvePreviewUrl(item, type) }
        ensurePreview().also { it.setTrackKey("$type:" + item.cmd); it.play(url, true); watchExo() }
        // Live.url takes previewUrl, which resolvePreviewUrl sets to the link before any IP-style
        // conversion.
        Live.key = "$type:" + item.cmd + ":"; Live.url = previewUrl
        previewPos = pos; itemAdapter.setPlaying(pos)
        if (wantFull) { wantFull = false; enterFull() }
        // Radio shows the logo and station name instead of video.
        if (type == "radio") {
            radioPlaying = pos
            hidePreviewMsg(); placeVideo()
            radioLogo.visibility = View.VISIBLE
            radioName.text = item.name; radioName.visibility = View.VISIBLE
        } else { radioLogo.visibility = View.GONE; radioName.visibility = View.GONE }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { radioLogo.visibility = View.GONE; radioName.visibility = View.GONE; showPreviewMsg(getString(R.string.preview_unavailable)) }
}
