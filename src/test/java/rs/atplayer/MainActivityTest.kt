package rs.atplayer

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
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
import rs.atplayer.stub.ManagementStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var server: ManagementStub
    private lateinit var a: MainActivity

    @Before fun setUp() {
        // Port 0 lets the system pick a free port, and server.url reads back the port that was
        // actually bound.
        server = ManagementStub().start()
        Session.reset(); Session.adultOk = false
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        prefs = Prefs(app)
        // A non-empty portal keeps the home screen from showing no_portal. serverDownAndNoPortal
        // clears it to get that message.
        prefs.portalUrl = "http://127.0.0.1:1/c/"
    }

    @After fun tearDown() {
        server.stop()
        // Application locales are process-wide and the menu test changes them, so they are emptied
        // again here to keep the next test unaffected.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * setup() runs create, start and resume before get() returns the activity.
     */
    private fun open() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun view(id: Int) = a.findViewById<View>(id)
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each call takes the next recorded start intent, or null when no activity was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Opens the popup with MENU, checks the four rows in their fixed order, then clicks row i: 1
     * is player and 2 is language. The popup must close once the click has been handled.
     */
    private fun menuRow(i: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        val list = a.findViewById<RecyclerView>(R.id.popList)
        assertEquals(View.VISIBLE, view(R.id.popup).visibility)
        assertEquals(listOf(R.string.pop_settings, R.string.pop_player, R.string.pop_language, R.string.info)
            .map { a.getString(it) }, rows(list))
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        idle()
        assertEquals(View.GONE, view(R.id.popup).visibility)
    }

    @Test fun startShowsTilesAndTvOpensList() {
        open()
        listOf(R.id.tileTv, R.id.tileVod, R.id.tileRadio, R.id.tileSettings)
            .forEach { assertEquals(View.VISIBLE, view(it).visibility) }
        // The clock must show two-digit hours and minutes, e.g. "09:05".
        assertTrue(text(R.id.clock).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(text(R.id.date).isNotBlank())
        assertEquals(View.GONE, view(R.id.msg).visibility)
        view(R.id.tileTv).performClick()
        val i = started()
        assertEquals(ListActivity::class.java.name, i.component!!.className)
        assertEquals("tv", i.getStringExtra("mode"))
    }

    @Test fun blockedDeviceOpensNoList() {
        prefs.blocked = true
        prefs.blockMessage = "Call us"
        open()
        assertEquals(View.VISIBLE, view(R.id.blocked).visibility)
        // The blocked text is blocked_long, then a newline, then prefs.blockMessage.
        assertEquals(a.getString(R.string.blocked_long) + "\nCall us", text(R.id.blocked))
        view(R.id.tileTv).performClick()
        // A blocked device starts nothing from the TV tile.
        assertNull(started())
    }

    @Test fun serverDownAndNoPortal() {
        // With failing set, every request gets HTTP 500.
        server.failing = true
        prefs.serverUrl = server.url
        prefs.portalUrl = ""
        open()
        val msg = a.getString(R.string.server_down) + "\n" + a.getString(R.string.no_portal)
        // The message comes after background work, so this polls. Both reasons are joined with a
        // newline, server_down first.
        waitUntil { text(R.id.msg) == msg }
        assertEquals(View.VISIBLE, view(R.id.msg).visibility)
    }

    @Test fun homeMenuSwitchesPlayerAndLanguage() {
        open()
        menuRow(1)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(d.window!!.decorView).contains(a.getString(R.string.choose_player)))
        val lv = d.listView
        // Clicks the second entry of the player dialog, which the test expects to store "vlc" and
        // close the dialog.
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 1)
        idle()
        assertEquals("vlc", prefs.player)
        assertFalse(d.isShowing)
        // At this point the locales read sr-Latn. One press of the language row then switches them
        // to en.
        assertEquals("sr-Latn", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        menuRow(2)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test fun bootStartsHomeOnlyWithAutostart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The receiver is called directly with the boot intent; nothing is broadcast.
        BootReceiver().onReceive(app, boot)
        assertNull(started())
        prefs.autostart = true
        BootReceiver().onReceive(app, boot)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    @Test fun syncRegistersNewDevice() {
        prefs.serverUrl = server.url
        // A null result means the sync reported no error.
        assertNull(Remote.sync(prefs, "Box"))
        val rec = server.get(prefs.deviceKey)!!
        assertEquals(prefs.mac, rec.getString("mac"))
        // Exactly one POST shows the unknown device was registered once.
        assertEquals(1, server.postCount())
    }

    @Test fun syncAppliesBlockThenRelease() {
        prefs.serverUrl = server.url
        prefs.pin = "1111"
        // put keeps this same object, so adding "oslobodi" to it later changes what the next
        // look-up returns.
        val rec = JSONObject().put("blokiran", true).put("poruka", "Call us")
        server.put(prefs.deviceKey, rec)
        // Remote's hidden date pattern makes this sync end in an error after the flags are set.
        Remote.sync(prefs, "Box")
        assertTrue(prefs.blocked)
        assertEquals("Call us", prefs.blockMessage)
        rec.put("oslobodi", true)
        assertNull(Remote.sync(prefs, "Box"))
        // After release the portal URL is emptied, the PIN "1111" is replaced by "2875", and
        // blocked is cleared while released and unlocked are set.
        assertEquals(listOf("", "2875", false, true, true),
            listOf(prefs.portalUrl, prefs.pin, prefs.blocked, prefs.released, prefs.unlocked))
    }
}
