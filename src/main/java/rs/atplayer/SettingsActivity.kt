/*
 * Settings screen for the portal URL, MAC, PIN, server address and boot autostart. onCreate binds
 * the views, wires the buttons and then calls applyLock, which shows or hides the portal fields
 * depending on the stored unlock flag or a PIN entered on this screen. The autostart box and the
 * Clear button write to prefs at once, while the other fields are written only by save after the
 * MAC and PIN pass their checks. pinUnlocked is shared between the unlock callback and applyLock.
 */
package rs.atplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var etPortal: EditText
    private lateinit var etMac: EditText
    private lateinit var etPin: EditText
    private lateinit var etServer: EditText
    private lateinit var lockedBox: View
    private lateinit var portalBox: View
    /**
     * Kept only in this activity instance and never saved in the Bundle, so a recreated screen
     * starts locked again.
     */
    private var pinUnlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)

        etPortal = findViewById(R.id.etPortal)
        etMac = findViewById(R.id.etMac)
        etPin = findViewById(R.id.etPin)
        etServer = findViewById(R.id.etServer)
        lockedBox = findViewById(R.id.lockedBox)
        portalBox = findViewById(R.id.portalBox)

        val cbBoot = findViewById<CheckBox>(R.id.cbBoot)
        cbBoot.isChecked = prefs.autostart
        // Stored at once, not on Save, so leaving with Back keeps the change; the overlay request
        // is made only when the box is turned on.
        cbBoot.setOnCheckedChangeListener { _, on ->
            prefs.autostart = on
            if (on) askOverlayPermission()
        }

        findViewById<Button>(R.id.btnUnlock).setOnClickListener {
            // The callback sets pinUnlocked and reruns applyLock, so the portal box appears with
            // the stored values loaded.
            Ui.askPin(this, prefs) {
                pinUnlocked = true
                applyLock()
                etPortal.requestFocus()
            }
        }
        findViewById<Button>(R.id.btnNewMac).setOnClickListener {
            etMac.setText(Prefs.randomMac())
        }
        findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Cleared in prefs at once without Save, and the screen stays open.
            prefs.portalUrl = ""
            etPortal.setText("")
            Session.reset()
            Toast.makeText(this, R.string.url_cleared, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }

        // Must follow every findViewById above, because applyLock touches each bound view.
        applyLock()
        cbBoot.requestFocus()
    }

    // The portal fields are shown only once unlocked (stored flag or PIN entered
    // here); the unlock box is hidden while a server URL is set and not unlocked.
    private fun applyLock() {
        val unlocked = prefs.unlocked || pinUnlocked
        val serverLocked = prefs.serverUrl.isNotBlank() && !prefs.unlocked
        // Example: not unlocked and a blank server URL shows the unlock box and hides the portal
        // box; with a server URL set, both boxes are hidden.
        lockedBox.visibility = if (unlocked || serverLocked) View.GONE else View.VISIBLE
        portalBox.visibility = if (unlocked) View.VISIBLE else View.GONE
        if (unlocked) {
            etPortal.setText(prefs.portalUrl)
            etMac.setText(prefs.mac)
            findViewById<TextView>(R.id.deviceInfo).text =
                getString(R.string.device_id, prefs.deviceKey)
        } else {
            // The MAC field is left untouched here; only the portal and server fields are blanked.
            etPortal.setText("")
            etServer.setText("")
        }
    }

    private fun askOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23 (M), so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (Settings.canDrawOverlays(this)) return
        Toast.makeText(this, R.string.boot_perm, Toast.LENGTH_LONG).show()
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {}
    }

    private fun save() {
        // The trimmed, uppercased form is both checked against MAC_REGEX and stored.
        val mac = etMac.text.toString().trim().uppercase()
        if (!Prefs.MAC_REGEX.matches(mac)) {
            Toast.makeText(this, R.string.bad_mac, Toast.LENGTH_LONG).show()
            return
        }
        val pin = etPin.text.toString().trim()
        // An empty PIN keeps the stored one; otherwise it needs at least 4 characters, all digits,
        // so "123" and "12a4" are rejected.
        if (pin.isNotEmpty() && (pin.length < 4 || !pin.all { it.isDigit() })) {
            Toast.makeText(this, R.string.bad_pin, Toast.LENGTH_LONG).show()
            return
        }
        // The portal URL is stored untrimmed, unlike the MAC, PIN and server values.
        prefs.portalUrl = etPortal.text.toString()
        prefs.mac = mac
        if (pin.isNotEmpty()) prefs.pin = pin
        // An empty server field keeps the current address, as with the PIN.
        etServer.text.toString().trim().let { if (it.isNotEmpty()) prefs.serverUrl = it }
        // Reached only when both checks pass; finish then closes the screen.
        Session.reset()
        Session.adultOk = false
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        finish()
    }
}
