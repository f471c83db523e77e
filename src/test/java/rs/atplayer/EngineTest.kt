package rs.atplayer

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.videolan.libvlc.MediaPlayer
import rs.atplayer.stub.PortalStub

/** Shared by the engine and player tests: the portal stand-in, a fresh Session, the engine released after. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class EngineTestBase {
    lateinit var portal: PortalStub
    var owner: Any? = null
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    @Before fun startStub() {
        portal = PortalStub().start()
        MediaPlayer.resetTest()
        Session.reset(); Session.adultOk = false
        prefs.portalUrl = portal.url
    }

    @After fun stopStub() { owner?.let { Live.release(it) }; portal.stop() }

    /** The stream URL the stand-in hands out for a create_link. */
    fun link(type: String, name: String) = "${portal.origin}/play/$type/$name.wav"
}

class EngineTest : EngineTestBase() {
    private lateinit var a: ListActivity
    private lateinit var items: RecyclerView
    private val msg get() = a.findViewById<TextView>(R.id.previewMsg)

    /** Opens the TV list in genre "All" with the given player. */
    private fun list(player: String = "exo") {
        prefs.player = player
        a = Robolectric.buildActivity(ListActivity::class.java, Intent().putExtra("mode", "tv")).setup().get()
        owner = a
        val cats = a.findViewById<RecyclerView>(R.id.cats)
        waitUntil { (cats.adapter?.itemCount ?: 0) > 0 }
        click(cats, 0)
        items = a.findViewById(R.id.items)
        waitUntil { (items.adapter?.itemCount ?: 0) > 0 }
    }

    private fun click(rv: RecyclerView, pos: Int) {
        rows(rv); rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    /** Clicks the channel's row twice (select, then play); returns its Live.key once the preview runs. */
    private fun preview(name: String, id: String): String {
        val pos = rows(items).indexOfFirst { it.endsWith(name) }
        click(items, pos); click(items, pos)
        val k = "itv:ffrt http://localhost/ch/$id:"
        waitUntil { Live.key == k }
        return k
    }

    @Test fun tvPreviewPlaysInExoPlayer() {
        list()
        val k = preview("Info 24", "12")
        waitUntil { msg.visibility != View.VISIBLE }
        assertEquals("exo", Live.kind)
        assertTrue(Live.engine is ExoEngine)
        assertEquals(k, Live.key)
        assertEquals(1, portal.count("itv.create_link"))
        assertTrue(portal.count("play") > 0)
        assertEquals("/play/itv/12.wav", portal.lastStream)
    }

    @Test fun unsupportedAudioSwitchesToVlcAndIsRemembered() {
        list()
        val k = preview("Info 24", "12")
        Live.engine!!.listener.onUnsupportedAudio()
        waitUntil { Live.kind == "vlc" && MediaPlayer.lastUrl == link("itv", "12") }
        assertEquals(k, Live.key)
        assertTrue(VlcMemory.has(a, k.trimEnd(':')))
        preview("Sport 1", "21")
        assertEquals("exo", Live.kind)
        preview("Info 24", "12")
        assertEquals("vlc", Live.kind)
        assertEquals(2, MediaPlayer.playCount)
    }

    @Test fun manualAudioChoiceIsAppliedOnNextPlay() {
        MediaPlayer.testAudioTracks = arrayOf(MediaPlayer.TrackDescription(1, "Srpski"),
            MediaPlayer.TrackDescription(2, "English"))
        list("vlc")
        // Chooses the track at [i] through the track menu's dialog, as the channel menu does.
        fun choose(i: Int) {
            TrackMenu.chooseAudio(a, Live.engine!!)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0)
        }
        preview("Info 24", "12"); choose(1)
        assertEquals(2, Live.engine!!.currentAudio())
        preview("Sport 1", "21"); choose(0)
        assertEquals(1, Live.engine!!.currentAudio())
        preview("Info 24", "12")
        assertEquals("vlc", Live.kind)
        assertEquals(2, Live.engine!!.currentAudio())
    }

    @Test fun httpErrorShowsUnavailableAndStaysOnExo() {
        list()
        val pos = rows(items).indexOfFirst { it.endsWith("Sport 2") }
        click(items, pos); click(items, pos)
        val none = a.getString(R.string.preview_unavailable)
        waitUntil { msg.visibility == View.VISIBLE && msg.text.toString() == none }
        assertEquals(1, portal.count("missing"))
        // Past the 2 s ExoPlayer watchdog: still ExoPlayer, nothing remembered for VLC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("exo", Live.kind)
        assertEquals(0, MediaPlayer.playCount)
        assertFalse(VlcMemory.has(a, "itv:ffrt http://localhost/missing/22"))
        assertEquals(none, msg.text.toString())
    }

    @Test fun channelMenuSwitchesPlayerAndLongPressShowsRawData() {
        list()
        val k = preview("Info 24", "12")
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        find(ShadowDialog.getLatestDialog().window!!.decorView, a.getString(R.string.menu_player))!!.performClick()
        waitUntil { Live.kind == "vlc" && Live.key == k }
        assertEquals("vlc", prefs.player)
        rows(items); items.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        typePin("2875")
        val raw = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        assertTrue(raw.startsWith("Kanal 1") && raw.contains("tv_archive_duration = \"168\""))
    }

    @Test fun refreshKeepsAStreamThatShowsVideo() {
        var ready = 0
        val l = object : Engine.Listener {
            override fun onReady() { ready++ }
            override fun onError(msg: String) {}
            override fun onBuffering() {}
            override fun onUnsupportedAudio() {}
        }
        var sys: android.media.MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> sys = p }
        val url = link("itv", "12")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(0, 0))
        for (kind in listOf("vlc", "sys")) {
            val e = Engine.create(app, kind, l)
            ready = 0
            e.play(url, true)
            waitUntil { ready > 0 }
            sys?.let { shadowOf(it).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) }
            val seen = ready
            // Past the engine's no-video check: the stream showing video is not played again.
            e.refresh(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(kind, seen, ready)
            e.release()
        }
    }

    @Test fun timeTextAndTrackRules() {
        assertEquals("1:05 / 2:05", Engine.fmt(65_000, 125_000))
        assertEquals("0:05", Engine.fmt(5_000L, -1L))
        assertEquals("0:01:01 / 1:01:40", Engine.fmt(61_000L, 3_700_000L))

        val tr = listOf(Trk(1, "srp", "Srpski"), Trk(2, "ENG", "Glavni"), Trk(3, "", "Komentar"))
        TrackRules.saveAudio(app, "a", Trk(0, "eng", "English"))
        assertEquals(2, TrackRules.chooseAudio(app, "a", tr)?.id)          // language, any case
        TrackRules.saveAudio(app, "b", Trk(0, "deu", "Komentar"))
        assertEquals(3, TrackRules.chooseAudio(app, "b", tr)?.id)          // no such language: by name
        assertNull(TrackRules.chooseAudio(app, "c", tr))                    // no rule
        assertNull(TrackRules.chooseAudio(app, null, tr))

        val tt = listOf(Trk(4, "srp", "Srpski"), Trk(5, "eng", "English"))
        TrackRules.saveText(app, "a", tt[1])
        assertEquals(5, TrackRules.chooseText(app, "a", tr[0], tt)?.id)
        assertNull(TrackRules.chooseText(app, "a", tr[1], tt))              // audio speaks it already
        TrackRules.saveText(app, "a", null)
        assertNull(TrackRules.chooseText(app, "a", tr[0], tt))              // off
        assertNull(TrackRules.chooseText(app, "c", tr[0], tt))              // no rule
    }
}
