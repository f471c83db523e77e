/*
 * Drives SettingsActivity on a landscape screen, with prefs written before each open(); open()
 * also sets prefs.unlocked first, which decides whether the portal box starts shown. click()
 * drains the main looper after each click, so toasts, dialogs and saved prefs are in place before
 * the checks. Toasts are read as the text of the latest one shown. Tests cover PIN unlocking,
 * field checks on save, clearing the portal URL and making a new MAC.
 */
package rs.atplayer

import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsActivityTest {
    private lateinit var prefs: Prefs
    private lateinit var a: SettingsActivity

    @Before fun setUp() {
        prefs = Prefs(RuntimeEnvironment.getApplication())
        Session.reset(); Session.adultOk = false
    }

    private fun open(unlocked: Boolean = true) {
        prefs.unlocked = unlocked
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(id: Int) { a.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun field(id: Int) = a.findViewById<EditText>(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The portal box being visible is the sign that settings are unlocked.
     */
    private fun portalShown() = a.findViewById<View>(R.id.portalBox).visibility == View.VISIBLE

    /** Types [pin] on the Keypad dialog that the unlock button opens. */
    private fun unlockWith(pin: String) {
        click(R.id.btnUnlock)
        typePin(pin)
    }

    @Test fun unlockOnlyWithTheRightPin() {
        open(unlocked = false)
        assertFalse(portalShown())
        // "1111" is refused with a wrong_pin toast and the box stays hidden. "2875" shows it, with
        // prefs.mac filled into etMac.
        unlockWith("1111")
        assertEquals(a.getString(R.string.wrong_pin), toast())
        assertFalse(portalShown())
        unlockWith("2875")
        assertTrue(portalShown())
        assertEquals(prefs.mac, field(R.id.etMac).text.toString())
    }

    @Test fun saveChecksAndKeepsValues() {
        prefs.serverUrl = "http://127.0.0.1:1"
        open()
        // "ZZ" is not hex, so saving stops with bad_mac.
        field(R.id.etMac).setText("00:1A:79:ZZ:00:01")
        click(R.id.btnSave)
        assertEquals(a.getString(R.string.bad_mac), toast())
        // Spaces and lowercase pass the MAC check; the value is saved trimmed and uppercased as
        // "00:1A:79:AB:CD:EF".
        field(R.id.etMac).setText(" 00:1a:79:ab:cd:ef ")
        field(R.id.etPin).setText("123")
        click(R.id.btnSave)
        assertEquals(a.getString(R.string.bad_pin), toast())
        // A three-digit PIN gives bad_pin and the activity stays open.
        assertFalse(a.isFinishing)
        field(R.id.etPin).setText("4321")
        field(R.id.etPortal).setText("http://portal.example/c/")
        click(R.id.btnSave)
        // A valid save finishes the activity.
        assertTrue(a.isFinishing)
        // serverUrl keeps its earlier value because its field was filled from prefs and left
        // alone.
        assertEquals(listOf("http://portal.example/c/", "00:1A:79:AB:CD:EF", "4321", "http://127.0.0.1:1"),
            listOf(prefs.portalUrl, prefs.mac, prefs.pin, prefs.serverUrl))
        open()
        // Reopening loads the saved values. Only the server field changes here, and it is saved
        // trimmed while the PIN stays "4321".
        field(R.id.etServer).setText(" http://127.0.0.1:2 ")
        click(R.id.btnSave)
        assertEquals("http://127.0.0.1:2", prefs.serverUrl)
        assertEquals("4321", prefs.pin)
    }

    @Test fun clearUrl() {
        prefs.portalUrl = "http://portal.example/c/"
        open()
        // Clearing empties both the saved portal URL and its field, and shows url_cleared.
        click(R.id.btnClear)
        assertEquals(a.getString(R.string.url_cleared), toast())
        assertEquals("", prefs.portalUrl)
        assertEquals("", field(R.id.etPortal).text.toString())
    }

    @Test fun newMacIsValid() {
        open()
        val old = field(R.id.etMac).text.toString()
        // The new MAC must match Prefs.MAC_REGEX and differ from the one shown before.
        click(R.id.btnNewMac)
        val mac = field(R.id.etMac).text.toString()
        assertTrue(mac, Prefs.MAC_REGEX.matches(mac))
        assertNotEquals(old, mac)
    }
}
