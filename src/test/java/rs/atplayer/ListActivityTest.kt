package rs.atplayer

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import rs.atplayer.stub.PortalStub

/** TV, archive, VOD, radio and both portals through ListActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ListActivityTest {
    private val stubs = ArrayList<PortalStub>()
    private var a: ListActivity? = null

    @Before fun setUp() { Session.reset(); Session.adultOk = false }

    @After fun tearDown() { a?.let { Live.release(it) }; stubs.forEach { it.stop() } }

    private fun portal(nice: Boolean = false) = PortalStub(nice = nice).start().also { stubs.add(it) }

    /** Opens the list in [mode] on [url] and waits for its first list (categories, or items for radio). */
    private fun open(mode: String, url: String = portal().url, wait: Boolean = true,
                     intent: Intent = Intent().putExtra("mode", mode)): ListActivity {
        Prefs(RuntimeEnvironment.getApplication()).portalUrl = url
        val act = Robolectric.buildActivity(ListActivity::class.java, intent).setup().get()
        a = act
        if (wait) waitUntil { count(rv(if (mode == "radio") R.id.items else R.id.cats)) > 0 }
        return act
    }

    private fun rv(id: Int) = a!!.findViewById<RecyclerView>(id)
    private fun count(r: RecyclerView) = r.adapter?.itemCount ?: 0
    private fun row(r: RecyclerView, pos: Int): View { rows(r); return r.findViewHolderForAdapterPosition(pos)!!.itemView }
    private fun click(r: RecyclerView, pos: Int) { row(r, pos).performClick(); waitUntil { true } }
    /** First click selects, the next one opens; a row selected already needs only the second. */
    private fun open2(r: RecyclerView, pos: Int) { if (!row(r, pos).isActivated) click(r, pos); click(r, pos) }
    private fun str(id: Int) = a!!.getString(id)

    private fun started(): Playable {
        val i = shadowOf(a!!).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        return Session.playlist[i.getIntExtra("index", -1)]
    }

    @Test fun tvGenresChannelsAndGenreMissingFromFullList() {
        open("tv")
        val cats = rv(R.id.cats); val items = rv(R.id.items)
        assertEquals(listOf(str(R.string.all_caps), "INFORMATIVNI", "SPORT", "DEČIJI"), rows(cats).take(4))
        click(cats, 1)
        val r = rows(items)
        assertEquals(3, r.size)
        assertTrue(r[0].endsWith("Kanal 1") && r[2] == "3 Vesti Plus")
        a!!.findViewById<View>(R.id.backBtn).performClick()
        click(cats, 3)
        waitUntil { count(items) > 0 }
        assertEquals(listOf("6 Crtani"), rows(items))
        assertTrue(stubs[0].count("itv.get_ordered_list") > 0)
    }

    @Test fun channelNumberOnTheGenreListOpensItInAll() {
        open("tv")
        click(rv(R.id.cats), 1)
        a!!.findViewById<View>(R.id.backBtn).performClick()
        a!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2))
        waitUntil { Live.key == "itv:ffrt http://localhost/ch/12:" }
        assertEquals(ListActivity.Stage.ITEMS, a!!.stage)
        assertEquals(7, count(rv(R.id.items)))
    }

    @Test fun lockedGenreAsksAdultPin() {
        open("tv")
        val cats = rv(R.id.cats)
        click(cats, 4)
        typePin("9999")
        assertEquals(str(R.string.wrong_pin), ShadowToast.getTextOfLatestToast())
        assertEquals(ListActivity.Stage.CATS, a!!.stage)
        assertFalse(Session.adultOk)
        click(cats, 4)
        typePin("1234")
        assertEquals(ListActivity.Stage.ITEMS, a!!.stage)
        assertTrue(Session.adultOk)
        val r = rows(rv(R.id.items))
        assertTrue(r.size == 2 && r[0].endsWith("Noćni kanal") && r[1].endsWith("Privat TV"))
    }

    @Test fun tvArchiveDaysProgrammesAndPlay() {
        open("tv")
        click(rv(R.id.cats), 1)
        // Robolectric's Activity.getCurrentFocus reads its own field, not the focused view.
        row(rv(R.id.items), 0).also { it.requestFocusFromTouch(); shadowOf(a!!).setCurrentFocus(it) }
        a!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(ListActivity.Stage.ARCHIVE, a!!.stage)
        val days = rv(R.id.dayList); val progs = rv(R.id.progList)
        assertEquals(listOf(str(R.string.arch_today), str(R.string.arch_yesterday)), rows(days).take(2))
        waitUntil { count(progs) > 0 }
        click(days, 1) // yesterday: every programme recorded, whatever the time of day
        waitUntil { count(progs) > 0 }
        assertTrue(rows(progs).any { it.endsWith("Dnevnik") })
        open2(progs, 2)
        val p = started()
        assertEquals("arch", p.type)
        assertTrue(p.cmd.startsWith("11_"))
    }

    // A short screen: the first page does not reach within 5 rows of the list's end until it scrolls.
    @Config(qualifiers = "w960dp-h300dp-land-mdpi")
    @Test fun vodCategoriesPagesSeriesAndMovie() {
        open("vod")
        val cats = rv(R.id.cats); val items = rv(R.id.items)
        assertEquals(listOf(str(R.string.all_caps), "FILMOVI", "SERIJE"), rows(cats))
        click(cats, 1)
        waitUntil { count(items) > 0 }
        assertEquals(14, count(items))
        items.scrollToPosition(13)
        waitUntil { count(items) == 20 }
        open2(items, 1)
        val m = started()
        assertEquals("vod" to "/media/102.mpg", m.type to m.cmd)
        a!!.findViewById<View>(R.id.backBtn).performClick()
        click(cats, 2)
        waitUntil { count(items) > 0 }
        open2(items, 0)
        waitUntil { a!!.stage == ListActivity.Stage.EPISODES }
        val e = rows(items)
        assertEquals(5, e.size)
        assertEquals(a!!.getString(R.string.episode, "Sezona 2", 2), e[4])
        assertTrue(stubs[0].count("vod.get_ordered_list") >= 4)
    }

    @Test fun radioPlaysInPreview() {
        // As the home screen's radio tile opens it: straight on the station list.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tileRadio).performClick()
        open("radio", intent = shadowOf(home).nextStartedActivity)
        assertEquals(View.VISIBLE, a!!.findViewById<View>(R.id.stageItems).visibility)
        val items = rv(R.id.items)
        assertEquals(listOf("1 Radio Jedan", "2 Radio Dva", "3 Radio Tri"), rows(items))
        open2(items, 1)
        waitUntil { Live.key == "radio:ffrt http://localhost/radio/302:" }
        assertNotNull(Live.engine)
        waitUntil { stubs[0].count("play") > 0 } // the engine fetches the stub's WAV
        val name = a!!.radioName
        assertEquals(View.VISIBLE to "Radio Dva", name.visibility to name.text.toString())
    }

    @Test fun nicePortalGenresAndChannels() {
        open("tv", portal(nice = true).url)
        val cats = rv(R.id.cats)
        assertEquals(listOf(str(R.string.all_caps), "INFORMATIVNI", "SPORT"), rows(cats).take(3))
        click(cats, 2)
        assertEquals(listOf("4 Sport 1", "5 Sport 2"), rows(rv(R.id.items)))
        assertTrue(stubs[0].count("nice.channel_list") > 0)
    }

    @Test fun unreachablePortalShowsError() {
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val act = open("tv", "http://127.0.0.1:$port/c/", wait = false)
        val info = act.findViewById<TextView>(R.id.info)
        val want = act.getString(R.string.error_prefix, act.getString(R.string.portal_unavailable))
        waitUntil { info.text.toString() == want }
    }
}
