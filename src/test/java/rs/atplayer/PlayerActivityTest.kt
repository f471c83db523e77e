/*
 * Plays Playable items through PlayerActivity on EngineTestBase, checking which link call the
 * portal gets, which stream path is then fetched, and what Live records. start() puts the items in
 * Session.playlist before building the activity with index 0. Tests poll portal counters with
 * waitUntil because link and play requests happen off the main thread.
 */
package rs.atplayer

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PlayerActivityTest : EngineTestBase() {
    private lateinit var a: PlayerActivity

    private fun start(vararg list: Playable) {
        Session.playlist = list.toList()
        a = Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("index", 0)).setup().get()
        owner = a
    }

    /**
     * For id "101" this gives path "/media/101.mpg", which the tests expect to be streamed as
     * "/play/vod/101.wav".
     */
    private fun vod(id: String) = Playable("Film $id", "vod", "/media/$id.mpg")

    @Test fun vodItemPlaysFromItsLink() {
        start(vod("101"))
        waitUntil { portal.count("play") > 0 }
        assertEquals(1, portal.count("vod.create_link"))
        assertEquals("/play/vod/101.wav", portal.lastStream)
        // Live.key is kind, path and an empty last part joined by colons.
        assertEquals("vod:/media/101.mpg:", Live.key)
        assertEquals(link("vod", "101"), Live.url)
    }

    @Test fun archiveProgrammeAsksArchiveLink() {
        var prog = ""
        // A recorded programme of channel 11: today's, or yesterday's just after midnight.
        thread {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Tries d = 0 (today), then d = 1 (86,400,000 ms back) and takes the first recorded
            // programme found. firstNotNullOf throws if neither day has one.
            prog = listOf(0L, 1L).firstNotNullOf { d ->
                Session.get(prefs).archiveDay("11", day.format(Date(System.currentTimeMillis() - d * 86_400_000)))
                    .firstOrNull { it.recorded }
            }.id
        }.join()
        start(Playable("Arhiva", "arch", prog))
        waitUntil { portal.count("play") > 0 }
        assertEquals(1, portal.count("tv_archive.create_link"))
        // An archive item asks tv_archive.create_link only, never the live itv link.
        assertEquals(0, portal.count("itv.create_link"))
        assertEquals("/play/arch/$prog.wav", portal.lastStream)
    }

    @Test fun downKeyPlaysTheNextItemAndStopsAtTheLast() {
        start(vod("101"), vod("102"))
        waitUntil { portal.lastStream == "/play/vod/101.wav" }
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // DOWN moves to index 1 and plays the second item.
        a.dispatchKeyEvent(down)
        assertEquals(1, Session.lastIndex)
        waitUntil { portal.lastStream == "/play/vod/102.wav" }
        assertEquals("vod:/media/102.mpg:", Live.key)
        a.dispatchKeyEvent(down)
        // At the last item DOWN leaves the index at 1 and makes no third link request.
        assertEquals(1, Session.lastIndex)
        assertEquals(2, portal.count("vod.create_link"))
    }

    @Test fun failingLinkShowsPlayError() {
        start(Playable("Nema", "vod", "/nothing/1.mpg"))
        val status = a.findViewById<TextView>(R.id.status)
        waitUntil { status.text.toString() == a.getString(R.string.play_error) }
        assertEquals(1, portal.count("vod.create_link"))
        // When the link fails, no stream is fetched and the status shows play_error.
        assertEquals(0, portal.count("play"))
    }
}
