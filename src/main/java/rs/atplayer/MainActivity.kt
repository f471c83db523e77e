package rs.atplayer

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home screen: tiles for TV, VOD, radio and settings, clock and date, the device state
 * (blocked / no portal / server down) and the home menu on the menu key.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var clock: TextView
    private lateinit var date: TextView
    private lateinit var msg: TextView
    private lateinit var blocked: TextView
    private lateinit var popup: View
    private lateinit var popList: RecyclerView
    private val handler = Handler(Looper.getMainLooper())
    private var syncJob: Job? = null
    /** Set when the last sync returned an error. */
    private var serverDown = false

    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            val locale = if (Lang.isEn()) Locale.ENGLISH else Locale.forLanguageTag("sr-Latn")
            clock.text = SimpleDateFormat("HH:mm", locale).format(now)
            date.text = SimpleDateFormat("EEEE, dd.MM.yyyy.", locale).format(now)
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lang.ensureDefault()
        setContentView(R.layout.activity_main)
        Ui.fullscreen(this)
        prefs = Prefs(this)

        clock = findViewById(R.id.clock)
        date = findViewById(R.id.date)
        msg = findViewById(R.id.msg)
        blocked = findViewById(R.id.blocked)
        popup = findViewById(R.id.popup)
        popList = findViewById(R.id.popList)

        findViewById<View>(R.id.tileTv).setOnClickListener { openList("tv") }
        findViewById<View>(R.id.tileVod).setOnClickListener { openList("vod") }
        findViewById<View>(R.id.tileRadio).setOnClickListener { openList("radio") }
        findViewById<View>(R.id.tileSettings).setOnClickListener { openSettings() }

        popList.layoutManager = LinearLayoutManager(this)
        popList.adapter = RowAdapter({ menuClick(it) }).apply {
            set(listOf(getString(R.string.pop_settings), getString(R.string.pop_player),
                getString(R.string.pop_language), getString(R.string.info)))
        }

        findViewById<View>(R.id.tileTv).requestFocus()
    }

    override fun onResume() {
        super.onResume()
        Ui.fullscreen(this)
        handler.post(tick)
        applyState()
        // The sync may change the portal, the blocked flag and the message, so the state is
        // applied again when it returns.
        syncJob?.cancel()
        syncJob = lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) {
                try { Remote.sync(prefs, Build.MODEL) } catch (e: Exception) { e.message ?: "error" }
            }
            serverDown = err != null
            applyState()
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
    }

    /** Blocked view, and the no-portal / server-down message. */
    private fun applyState() {
        if (prefs.blocked) {
            blocked.text = getString(R.string.blocked_long) + "\n" + prefs.blockMessage
            blocked.visibility = View.VISIBLE
        } else blocked.visibility = View.GONE
        val lines = ArrayList<String>()
        if (serverDown) lines.add(getString(R.string.server_down))
        if (prefs.portalUrl.isBlank()) lines.add(getString(R.string.no_portal))
        msg.text = lines.joinToString("\n")
        msg.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
    }

    /** A blocked device opens no list; the check is made on every open. */
    private fun openList(mode: String) {
        if (prefs.blocked) { applyState(); return }
        val i = Intent(this, ListActivity::class.java).putExtra("mode", mode)
        // Radio has no genres: it opens straight on all stations, and back closes it.
        if (mode == "radio") i.putExtra("cat", "*").putExtra("catTitle", getString(R.string.all))
        startActivity(i)
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    // ── home menu ─────────────────────────────────────────────────────────

    private fun showPopup(show: Boolean) {
        popup.visibility = if (show) View.VISIBLE else View.GONE
        if (show) popList.post {
            popList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        } else findViewById<View>(R.id.tileTv).requestFocus()
    }

    private fun menuClick(pos: Int) {
        showPopup(false)
        when (pos) {
            0 -> openSettings()
            1 -> choosePlayer()
            2 -> Lang.toggle()
            3 -> showInfo()
        }
    }

    private fun choosePlayer() {
        val kinds = arrayOf("exo", "vlc", "sys")
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_player)
            .setSingleChoiceItems(kinds, kinds.indexOf(prefs.player)) { d, which ->
                prefs.player = kinds[which]
                d.dismiss()
            }
            .show()
    }

    private fun infoText(valid: String): String = listOf(
        getString(R.string.info_version, BuildConfig.VERSION_NAME),
        getString(R.string.info_mac, prefs.mac),
        getString(R.string.info_portal, prefs.portalUrl),
        getString(R.string.info_valid, valid),
        getString(R.string.info_id, prefs.deviceKey),
        getString(R.string.info_device, Build.MODEL),
        getString(R.string.info_player, prefs.player),
    ).joinToString("\n")

    /** Shows the stored date at once and the portal's one when it arrives. */
    private fun showInfo() {
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.info)
            .setMessage(infoText(prefs.validUntil))
            .setPositiveButton("OK", null)
            .show()
        lifecycleScope.launch {
            val v = withContext(Dispatchers.IO) {
                try { Session.get(prefs).validUntil() } catch (e: Exception) { "" }
            }
            if (v.isNotBlank() && dlg.isShowing) dlg.setMessage(infoText(v))
        }
    }

    // ── keys ──────────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The menu key toggles the home menu; its other events are consumed too.
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                showPopup(popup.visibility != View.VISIBLE)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (popup.visibility == View.VISIBLE) { showPopup(false); return }
        super.onBackPressed()
    }
}
