/*
 * Browses live TV channels, VOD titles or radio stations, chosen by the intent's mode extra,
 * through four stages: genres, a genre's items, a series' episodes and a channel's archive.
 * Clicks, focus changes and keys all move one cursor (sel) and the stage, and showStage,
 * updateInfo and updateDetail redraw the title, page counter and right panel from them. Live
 * channels and radio play in an embedded preview whose view lives in videoLayer, which placeVideo
 * lays over previewHost or stretches to full screen. Results of lifecycleScope loads are applied
 * only if their stage or selection still holds; other playback goes to PlayerActivity through
 * Session.playlist.
 */
package rs.atplayer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lista kanala / VOD-a / radija sa preview-om u desnom panelu.
 * OK na kanalu otvara ga preko celog ekrana; tamo P+/P− menja kanale.
 */
class ListActivity : AppCompatActivity() {

    companion object {
        /**
         * Rows per page. updateInfo derives the page counter from it, and PAGE_UP/DOWN and
         * CHANNEL_UP/DOWN move the cursor by this many rows.
         */
        const val PAGE = 14
    }

    private lateinit var title: TextView
    /**
     * Shows the page counter written by updateInfo, or the connecting, loading and error texts set
     * while loads run.
     */
    lateinit var info: TextView
    private lateinit var clock: TextView
    private lateinit var catList: RecyclerView
    private lateinit var itemList: RecyclerView
    /**
     * Container for both the ITEMS and EPISODES stages; showStage shows it, catList or archiveBox,
     * never more than one of them.
     */
    private lateinit var stageItems: View
    private lateinit var previewBox: FrameLayout
    private lateinit var previewHost: FrameLayout   // mesto za video u detail panelu
    private lateinit var listRoot: FrameLayout      // roditelj za preračun pozicije
    private lateinit var videoLayer: FrameLayout    // sloj u koji se smešta video (preko liste)
    private lateinit var layerMsg: TextView
    /**
     * Full-screen strip with channel number, name and, once loaded, an EPG line; trackMsg reuses
     * it for track-change messages, and hideBanner clears it after a delay.
     */
    private lateinit var fullBanner: TextView
    /**
     * Shows the channel-number digits typed so far; goToNumber and openNumberPad hide it again.
     */
    private lateinit var fullNum: TextView
    /**
     * Touch overlay with previous, next and close buttons, shown only on full screen and hidden by
     * hideTouchBar after 5 s.
     */
    private lateinit var touchBar: View
    private lateinit var touchName: TextView
    private lateinit var poster: ImageView
    private lateinit var previewMsg: TextView
    private lateinit var dTitle: TextView
    private lateinit var dSub: TextView
    private lateinit var dDesc: TextView
    private lateinit var yellowText: TextView
    lateinit var radioLogo: View
    lateinit var radioName: TextView
    private lateinit var dArchive: TextView
    // ── TV arhiva ─────────────────────────────────────────────────────────
    private lateinit var archiveBox: View
    private lateinit var dayList: RecyclerView
    private lateinit var progList: RecyclerView
    private lateinit var progMsg: TextView
    /**
     * Set by openArchive before the archive stage opens; selectDay and playProg read the channel
     * from items at this position.
     */
    private var archPos = -1                    // poz. kanala u `items`
    private var archDates: List<String> = emptyList()   // yyyy-MM-dd, najnoviji prvi
    /**
     * Index into archDates of the day whose programmes are listed, -1 until openArchive selects
     * day 0; selectDay ignores a repeat of the current value.
     */
    private var daySel = -1
    /**
     * Programmes of the selected day, replaced by each selectDay; updateInfo counts them in the
     * ARCHIVE stage.
     */
    private var progs: List<StalkerClient.Prog> = emptyList()
    /**
     * Cursor in progs; a click on the row already at progSel plays it, any other click only moves
     * it.
     */
    private var progSel = -1
    /**
     * Programme load for the selected day; cancelled on a new day or when leaving the archive, so
     * a late result never overwrites a newer list.
     */
    private var progJob: Job? = null
    /**
     * EPG load for the selected channel's detail panel; each updateDetail cancels the previous one
     * first.
     */
    private var detailJob: Job? = null
    private lateinit var catAdapter: MagAdapter
    private lateinit var dayAdapter: MagAdapter
    private lateinit var progAdapter: MagAdapter
    lateinit var itemAdapter: MagAdapter

    lateinit var prefs: Prefs
    /**
     * Set from the mode extra in onCreate; live and radio test for "tv" and "radio", and any other
     * value is treated as VOD.
     */
    private var mode = "tv"
    val live get() = mode == "tv"
    private val radio get() = mode == "radio"

    /** Žanr koji namera traži da se odmah otvori. */
    private var wantCat: String? = null
    /**
     * True when the intent named a genre: the activity opens straight into ITEMS, and backing out
     * of ITEMS finishes it instead of showing the genre list.
     */
    private var direct = false

    /**
     * ITEMS and EPISODES share itemList and itemAdapter; goBack rebuilds the rows when returning
     * from EPISODES to ITEMS.
     */
    enum class Stage { CATS, ITEMS, EPISODES, ARCHIVE }
    var stage = Stage.CATS
    /**
     * Genres shown in CATS; load puts an entry with id "*" first when the server list has none,
     * and showCat treats that id as all channels.
     */
    private val cats = ArrayList<StalkerClient.Cat>()
    /**
     * Rows of the open genre, or all radio stations; sel, previewPos, archPos and seriesPos are
     * positions in this list.
     */
    val items = ArrayList<StalkerClient.Item>()
    /**
     * Playables of the open series, built by openItem from the item's series numbers or from
     * loadSeasons.
     */
    private var episodes: List<Playable> = emptyList()
    /**
     * Genres filter this list by genreId, and goToNumber searches it for a channel number;
     * findArchive marks channels with archive in it.
     */
    var channels: List<StalkerClient.Item> = emptyList()  // svi kanali
    /**
     * Position in cats of the open genre; goBack refocuses it, and onStart checks whether it is
     * censored.
     */
    private var catPos = -1
    /**
     * Updated by the genre adapter's focus callback; the green button opens this genre and
     * updateInfo pages by it in CATS.
     */
    private var catFocus = 0             // koji žanr je fokusiran
    private var catTitle = ""            // naslov žanra sa kog je lista otvorena
    var vodCat = ""                       // VOD: žanr koji se trenutno učitava
    /**
     * Guards late results in showCat: fetched channels are shown only if this still equals the
     * genre they were requested for.
     */
    private var tvCat = ""                // TV: žanr čiji se kanali dohvataju
    private var vodTotal = 0              // koliko naslova žanr ima na serveru
    var vodPageNo = 1                     // sledeća stranica za VOD žanr
    var vodMore = false                   // ima još naslova za dohvat
    /**
     * Position in items of the series whose episodes are open; EPISODES uses it for the title and
     * detail text, and goBack refocuses it.
     */
    private var seriesPos = -1
    private var sel = -1                 // selektovana stavka liste (kursor; NE svira se)
    /**
     * Radio station that is playing, -1 when none; releasePreview resets it, and updateDetail
     * skips the radio hint for that station.
     */
    var radioPlaying = -1
    var previewPos = -1           // koji kanal se trenutno prikazuje u rezervisanom prostoru
    var previewUrl: String? = null
    var previewKind = "exo"       // "exo" ili "vlc"
    /**
     * Coroutine starting the current preview; schedulePreview and releasePreview cancel it before
     * anything new starts.
     */
    private var previewJob: Job? = null
    /**
     * Main-thread handler for every delayed UI task here: clock tick, ExoPlayer watchdog, banner
     * and touch-bar hiding, digit entry and held OK.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var preview: Engine? = null   // ugrađeni preview player
    /**
     * Set by loadVod while a page is requested; the scroll listener asks for no further page while
     * it is true.
     */
    var loading = false
    /**
     * True while video fills the screen; dispatchKeyEvent then offers keys to fullKey first, and
     * placeVideo stretches videoLayer with a black background.
     */
    private var full = false
    /**
     * Asks for full screen for the preview being scheduled; togglePlayer carries the old full
     * state through it, and releasePreview clears it.
     */
    var wantFull = false
    /**
     * Set by longOk once OK has been held 1.5 s, so the matching key-up is swallowed instead of
     * also acting as a short press.
     */
    private var okLong = false

    /** Ako ExoPlayer ne krene na vreme, prelazi se na VLC. */
    private val exoWatch: Runnable = Runnable {
        // Runs only if nothing removed it within the delay; when the preview is not already VLC,
        // it takes the same path as an unsupported-audio report.
        if (previewKind != "vlc" && preview != null) previewListener.onUnsupportedAudio()
    }
    private val previewListener = object : Engine.Listener {
        // Playback started, so the pending watchdog is dropped; radio keeps its message area,
        // other kinds hide it.
        override fun onReady() {
            handler.removeCallbacks(exoWatch)
            if (!radio) hidePreviewMsg()
        }

        // A non-VLC player retries with VLC unless the message starts with "HTTP"; those errors
        // and any VLC error show the unavailable text instead.
        override fun onError(msg: String) {
            handler.removeCallbacks(exoWatch)
            if (previewKind != "vlc" && !msg.startsWith("HTTP")) onUnsupportedAudio()
            else showPreviewMsg(getString(R.string.preview_unavailable))
        }

        override fun onBuffering() {}

        // Switches the preview to VLC at most once per stream, since a second call returns early.
        // URL, station, Live.key and position are captured first because releasePreview clears
        // previewPos and radioPlaying. The key loses its trailing colon: "itv:abc:" becomes
        // "itv:abc", the same form schedulePreview passes to VlcMemory.kindFor.
        override fun onUnsupportedAudio() {
            handler.removeCallbacks(exoWatch)
            if (previewKind == "vlc") return
            previewKind = "vlc"
            val u = previewUrl
            val chan = radioPlaying
            val k = Live.key
            VlcMemory.add(this@ListActivity, k?.trimEnd(':'))
            val pos = previewPos
            // Posted, so the engine is released from a fresh main-thread task rather than from
            // inside its own listener call.
            handler.post {
                val wasFull = full           // ostaje na celom ekranu i posle promene playera
                releasePreview()
                // releasePreview always clears full; restoring it lets placeVideo keep the video
                // on full screen for the VLC restart.
                full = wasFull
                placeVideo()
                // Restarts the captured stream with VLC only when a URL was known; without one the
                // preview just stays released.
                if (u != null) lifecycleScope.launch { playVlc(k, u, pos, chan) }
            }
        }
    }

    /** Ako ExoPlayer za 2 s ne javi spremnost, prelazi se na VLC. */
    fun watchExo() {
        // Removing first keeps at most one watchdog pending; when VLC is already chosen, no
        // watchdog is armed.
        handler.removeCallbacks(exoWatch)
        if (previewKind == "exo") handler.postDelayed(exoWatch, 2_000)
    }
    private var digits = ""
    /**
     * Redraws the clock as HH:mm and reposts itself every 20 s; onResume starts the chain and
     * onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            clock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        Ui.fullscreen(this)
        prefs = Prefs(this)

        // With no mode extra the activity shows TV; the preview player kind starts from the saved
        // preference.
        mode = intent.getStringExtra("mode") ?: "tv"
        previewKind = prefs.player
        wantCat = intent.getStringExtra("cat")
        // A requested genre makes the whole activity a single-genre list (see direct).
        direct = wantCat != null

        title = findViewById(R.id.title)
        info = findViewById(R.id.info)
        clock = findViewById(R.id.clock)
        catList = findViewById(R.id.cats)
        itemList = findViewById(R.id.items)
        stageItems = findViewById(R.id.stageItems)
        previewBox = findViewById(R.id.previewBox)
        previewHost = findViewById(R.id.previewHost)
        listRoot = findViewById(R.id.listRoot)
        videoLayer = findViewById(R.id.videoLayer)
        layerMsg = findViewById(R.id.layerMsg)
        fullBanner = findViewById(R.id.fullBanner)
        fullNum = findViewById(R.id.fullNum)
        // A tap on the video shows the touch bar on full screen; in the small window it opens the
        // selected row with full screen requested.
        videoLayer.setOnClickListener {
            if (full) showTouchBar()            // dodir na celom ekranu: prikaži traku
            else if (sel >= 0) openItem(sel, true)
        }
        touchBar = findViewById(R.id.touchBar)
        touchName = findViewById(R.id.touchName)
        // Touch zapping moves to the previous or next unlocked channel and restarts the 5 s hide
        // timer of the bar.
        findViewById<View>(R.id.touchPrev).setOnClickListener { zap(-1); showTouchBar() }
        findViewById<View>(R.id.touchNext).setOnClickListener { zap(+1); showTouchBar() }
        findViewById<View>(R.id.touchClose).setOnClickListener { exitFull() }
        // Video prati box kad se raspored promeni.
        previewBox.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            videoLayer.post { placeVideo() }
        }
        poster = findViewById(R.id.poster)
        previewMsg = findViewById(R.id.previewMsg)
        dTitle = findViewById(R.id.dTitle)
        dSub = findViewById(R.id.dSub)
        dDesc = findViewById(R.id.dDesc)
        yellowText = findViewById(R.id.btnYellowText)
        radioLogo = findViewById(R.id.radioLogo)
        radioName = findViewById(R.id.radioName)
        dArchive = findViewById(R.id.dArchive)
        archiveBox = findViewById(R.id.archiveBox)
        dayList = findViewById(R.id.dayList)
        progList = findViewById(R.id.progList)
        progMsg = findViewById(R.id.progMsg)
        // Clicking or focusing a day both load its programmes; selectDay ignores the day already
        // shown.
        dayAdapter = MagAdapter({ selectDay(it) }, { selectDay(it) })
        // First argument handles clicks, second focus changes: focus only moves the cursor, and a
        // click on the focused programme plays it.
        progAdapter = MagAdapter(
            { if (it != progSel) selectProg(it) else playProg(it) },
            { selectProg(it) }
        )
        dayList.layoutManager = LinearLayoutManager(this)
        dayList.adapter = dayAdapter
        progList.layoutManager = LinearLayoutManager(this)
        progList.adapter = progAdapter
        (dayList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        (progList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        // A click opens the genre; focus only records catFocus for the green button and the page
        // counter.
        catAdapter = MagAdapter({ selectCat(it) }, { catFocus = it })
        // Click, focus and long-press callbacks: focus moves the cursor without playing, a click
        // on the cursor row opens it, and a long press shows the raw channel data.
        itemAdapter = MagAdapter({ clickItem(it) }, { setSelected(it) }, { showRaw(it) })

        catList.layoutManager = LinearLayoutManager(this)
        catList.adapter = catAdapter
        itemList.layoutManager = LinearLayoutManager(this)
        itemList.adapter = itemAdapter
        // Bez animacije promene: osvežavanje liste ne sme da cima stavku pod prstom.
        (catList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        (itemList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // The back button and the red button both follow goBack, so they leave full screen before
        // changing stage.
        findViewById<View>(R.id.backBtn).setOnClickListener { goBack() }
        previewBox.setOnClickListener { if (sel >= 0) openItem(sel, true) }
        findViewById<View>(R.id.btnRed).setOnClickListener { goBack() }
        findViewById<View>(R.id.btnGreen).setOnClickListener { green() }
        findViewById<View>(R.id.btnYellow).setOnClickListener { goHome() }
        findViewById<View>(R.id.btnBlue).setOnClickListener { exitApp() }
        // Sets the yellow button label.
        updateYellow()

        // Visina preview-a: 16:9 po širini panela, najviše 56% njegove visine.
        findViewById<View>(R.id.detail).addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val h = minOf(v.width * 9 / 16, v.height * 56 / 100)
            val lp = previewBox.layoutParams
            // Skipping equal heights and zero sizes avoids reassigning layout params, which would
            // start another layout pass on every change.
            if (h > 0 && lp.height != h) { lp.height = h; previewBox.layoutParams = lp }
        }

        // Infinite scroll for VOD only: with 40 items loaded, showing row 35 or later requests the
        // next page, as long as the server reported more and no load is running.
        itemList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                if (!live && stage == Stage.ITEMS && vodMore && !loading &&
                    lm.findLastVisibleItemPosition() >= items.size - 5
                ) loadVod(false)
            }
        })

        // Genre name from the intent, used in the title when the activity opens straight into
        // ITEMS.
        catTitle = intent.getStringExtra("catTitle") ?: ""
        // Stage is set before load so the title and visible list match the intent while data is
        // still loading.
        showStage(if (direct) Stage.ITEMS else Stage.CATS)
        load()
    }

    // ── stanja ────────────────────────────────────────────────────────────

    private fun showStage(s: Stage) {
        // Toggles the three stage containers, rebuilds the title and then repositions the video
        // and page counter for the new stage.
        stage = s
        catList.visibility = if (s == Stage.CATS) View.VISIBLE else View.GONE
        stageItems.visibility = if (s == Stage.ITEMS || s == Stage.EPISODES) View.VISIBLE else View.GONE
        archiveBox.visibility = if (s == Stage.ARCHIVE) View.VISIBLE else View.GONE
        // Example for TV items: "TV  /  Sports  /  by number", where each label comes from string
        // resources and the genre title.
        title.text = buildString {
            append(when { live -> getString(R.string.tv); radio -> getString(R.string.title_radio); else -> getString(R.string.title_vod) })
            when (s) {
                Stage.CATS -> Unit
                Stage.ITEMS ->
                    append("  /  ").append(catTitle).also {
                        if (live) append("  /  ").append(getString(R.string.by_number))
                    }
                Stage.EPISODES ->
                    append("  /  ").append(catTitle).append("  /  ")
                        .append(items.getOrNull(seriesPos)?.name ?: "")
                Stage.ARCHIVE ->
                    append("  /  ").append(getString(R.string.arch_title)).append("  /  ")
                        .append(items.getOrNull(archPos)?.name ?: "")
            }
        }
        // Položaj videa zavisi od stage-a (na žanrovima nema preview-a) — preračunaj ga svaki
        // put kad se ovo vidljivo stanje promeni.
        videoLayer.post { placeVideo() }
        // Back on the genre list nothing is previewed or selected, so the player is released and
        // the detail panel emptied.
        if (s == Stage.CATS) { releasePreview(); clearDetail(); sel = -1 }
        updateInfo()
    }

    private fun clearDetail() {
        dTitle.text = ""; dSub.text = ""; dDesc.text = ""; poster.visibility = View.GONE
        hidePreviewMsg()
    }

    fun updateInfo() {
        // In VOD ITEMS the server total is counted when it exceeds what is loaded, so pages cover
        // the whole genre and not just the fetched part.
        val total = when (stage) {
            Stage.CATS -> cats.size
            Stage.ITEMS -> if (!live && vodTotal > items.size) vodTotal else items.size
            Stage.EPISODES -> episodes.size
            Stage.ARCHIVE -> progs.size
        }
        // With nothing to count, the previous text (such as loading or an error) is left in place.
        if (total == 0) return
        // Example: 30 rows with the cursor on row 15 gives pages = (30 + 13) / 14 = 3 and page 15
        // / 14 + 1 = 2, shown as page 2 of 3 with 30 items.
        val cur = when (stage) { Stage.CATS -> catFocus; Stage.ARCHIVE -> progSel.coerceAtLeast(0); else -> sel.coerceAtLeast(0) }
        val pages = (total + PAGE - 1) / PAGE
        info.text = getString(R.string.page_info, cur / PAGE + 1, pages, total)
    }

    /**
     * Steps back one level; full screen is always left first, without a stage change.
     */
    private fun goBack() {
        if (full) { exitFull(); return }
        when (stage) {
            // Leaving a genre or the activity ends any adult-content consent given for it.
            Stage.CATS -> { Session.adultOk = false; finish() }
            Stage.ITEMS -> {
                Session.adultOk = false
                // A genre opened from the intent has no genre list to return to.
                if (direct) { finish(); return }
                showStage(Stage.CATS); focusAt(catList, catPos.coerceAtLeast(0))
            }
            Stage.EPISODES -> {
                showStage(Stage.ITEMS)
                // itemAdapter still holds episode rows, so the series list is rebuilt; sel = -1
                // makes the next setSelected run even at the old position.
                itemAdapter.set(items.map { row(it) }); sel = -1
                selectAndFocus(seriesPos.coerceAtLeast(0))
            }
            // Sa liste emisija nazad na kanale.
            Stage.ARCHIVE -> {
                // Stops a programme load still running so it cannot update the archive lists after
                // leaving them.
                progJob?.cancel()
                showStage(Stage.ITEMS); sel = -1
                selectAndFocus(archPos.coerceAtLeast(0))
            }
        }
    }

    private fun exitApp() { releasePreview(); Ui.exitApp(this) }
    private fun goHome() { Session.adultOk = false; finish() }

    /**
     * Green acts as OK for the current stage: open the focused genre, play the chosen programme,
     * or open the selected row with full screen requested.
     */
    private fun green() {
        when (stage) {
            Stage.CATS -> selectCat(catFocus)
            // Na arhivi zeleno pušta izabranu emisiju.
            Stage.ARCHIVE -> if (progSel >= 0) playProg(progSel)
            else -> if (sel >= 0) openItem(sel, true)
        }
    }

    /**
     * Cycles the saved player preference and restarts the playing TV channel in the new player,
     * keeping full screen if it was on.
     */
    private fun togglePlayer() {
        prefs.player = Prefs.nextPlayer(prefs.player)
        previewKind = prefs.player
        updateYellow()
        // Kanal se nastavlja u novom playeru.
        val pos = previewPos
        val wasFull = full
        releasePreview()
        // Playback resumes in the new player only on the TV channel list, on full screen if it was.
        if (live && stage == Stage.ITEMS && pos in items.indices) {
            wantFull = wasFull
            schedulePreview(pos, items[pos], "itv", 0L)
        }
    }

    private fun updateYellow() {
        yellowText.setText(R.string.btn_yellow)
    }

    // ── tasteri ───────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    override fun onBackPressed() { goBack() }

    /**
     * Order matters: full-screen keys first, then held OK, menu, track, digit and colour keys,
     * then wrap-around and paging, and finally the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Na celom ekranu tastere prvo obrađuje fullKey.
        if (full && fullKey(event)) return true
        // OK na kanalu: dug pritisak otvara meni.
        if (live && stage == Stage.ITEMS && isOk(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Auto-repeats are swallowed, so holding OK doesn't restart the 1.5 s menu
                    // timer.
                    if (event.repeatCount != 0) return true
                    okLong = false
                    handler.removeCallbacks(longOk)
                    handler.postDelayed(longOk, 1500)
                    // Held OK is the menu: the row's own key long press (raw data) is cancelled,
                    // so the raw data stays on a touch long press.
                    return super.dispatchKeyEvent(event).also { currentFocus?.cancelLongPress() }
                }
                KeyEvent.ACTION_UP -> {
                    // A release before the timer fires is a normal OK; after the menu opened, the
                    // release is consumed.
                    handler.removeCallbacks(longOk)
                    if (okLong) { okLong = false; return true }
                }
            }
        }
        // Taster za meni otvara unos broja kanala i izbor traka.
        if (!full && live && preview != null && TrackMenu.isMenuKey(event.keyCode)) {
            // Menu keys only act on the first key-down; every event of such a key is consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) openMenu()
            return true
        }
        // Audio/titl tasteri na daljinskom menjaju traku direktno, bez menija.
        if (!full && preview != null && (event.keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK
                        || event.keyCode == KeyEvent.KEYCODE_CAPTIONS)) {
            // Key-ups are also consumed, so only one track change happens per press.
            if (event.action == KeyEvent.ACTION_DOWN) {
                preview?.let {
                    trackMsg(if (event.keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK)
                        TrackMenu.cycleAudio(this, it) else TrackMenu.cycleText(this, it))
                }
            }
            return true
        }
        // Cifre biraju kanal po broju.
        if (event.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && live &&
            stage != Stage.ARCHIVE) {
            // Digits pick channels everywhere in TV except the archive, including on the genre
            // list, where goToNumber falls back to the all-channels genre.
            if (event.action == KeyEvent.ACTION_DOWN) digit(event.keyCode - KeyEvent.KEYCODE_0)
            return true
        }
        // Everything below acts on key-down only; other actions go straight to the default
        // dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_PROG_RED -> { goBack(); return true }
            KeyEvent.KEYCODE_PROG_GREEN -> { green(); return true }
            KeyEvent.KEYCODE_PROG_YELLOW -> { goHome(); return true }
            KeyEvent.KEYCODE_PROG_BLUE -> { exitApp(); return true }
        }

        // Decisions below depend on which list owns the focused row, since focus can also be on
        // buttons.
        val focused = currentFocus

        // Žanrovi su kružna lista: DOLE na poslednjem vodi na prvi, GORE na prvom na poslednji.
        if (stage == Stage.CATS && focused != null && focused.parent === catList && cats.size > 1) {
            // Wrap-around needs more than one genre; with a single genre the default navigation
            // handles the key.
            val idx = catList.getChildAdapterPosition(focused)
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && idx == cats.size - 1) {
                focusAt(catList, 0); return true
            }
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && idx == 0) {
                focusAt(catList, cats.size - 1); return true
            }
        }
        // Desno na kanalu otvara arhivu.
        if (stage == Stage.ITEMS && live && focused?.parent === itemList &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && sel in items.indices) {
            // Right on a channel row opens its archive even when the channel is not marked as
            // having one.
            openArchive(sel)
            return true
        }
        // LEVO sa liste vraća nazad.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && stage != Stage.CATS && stage != Stage.ARCHIVE &&
            focused?.parent === itemList) { goBack(); return true }
        // In the archive, left leaves only from the day list; from the programme list it moves
        // focus the usual way.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && stage == Stage.ARCHIVE &&
            focused?.parent === dayList) { goBack(); return true }
        // Na arhivi ostalo radi standardna navigacija.
        if (stage == Stage.ARCHIVE) return super.dispatchKeyEvent(event)
        // Items and episodes also wrap around: down on the last row selects the first and up on
        // the first selects the last.
        if (stage != Stage.CATS && focused?.parent === itemList) {
            val total = if (stage == Stage.EPISODES) episodes.size else items.size
            if (total > 1 && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && sel == total - 1) {
                selectAndFocus(0); return true
            }
            if (total > 1 && event.keyCode == KeyEvent.KEYCODE_DPAD_UP && sel == 0) {
                selectAndFocus(total - 1); return true
            }
        }

        // PAGE i CH tasteri listaju po stranicu.
        if (stage != Stage.CATS) {
            // Example with sel = 20 and 30 rows: page up goes to 6, page down to min(34, 29) = 29;
            // with no cursor (sel = -1), page down lands on 13.
            val total = if (stage == Stage.EPISODES) episodes.size else items.size
            when (event.keyCode) {
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    if (total > 0) selectAndFocus((sel - PAGE).coerceAtLeast(0)); return true
                }
                KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    if (total > 0) selectAndFocus((sel + PAGE).coerceAtMost(total - 1)); return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    // ── učitavanje ────────────────────────────────────────────────────────

    private fun load() {
        // Radio has no genres; it loads the station list directly into items.
        info.setText(R.string.connecting)
        if (radio) { loadRadio(); return }
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadCategories() }
                // Ako nijedan kanal nema oznaku arhive, dohvati je u pozadini.
                if (live && channels.none { it.archive }) findArchive()
                cats.clear()
                // Stavka "Sve" na vrhu, ako je server ne daje.
                if (list.none { it.id == "*" })
                    cats.add(StalkerClient.Cat("*", getString(R.string.all_caps)))
                cats.addAll(list)
                // Censored genres get a lock prefix, and titles are shown in upper case.
                catAdapter.set(cats.map { MagAdapter.Row("", (if (it.censored) "🔒  " else "") + it.title.uppercase()) })
                // Opens the genre the intent asked for once; an unknown id gives -1, coerced to 0,
                // the first genre, and the return skips focusing the genre list.
                wantCat?.let { wc ->
                    wantCat = null
                    val idx = cats.indexOfFirst { it.id == wc }
                    selectCat(idx.coerceAtLeast(0)); return@launch
                }
                updateInfo()
                focusAt(catList, 0)
            } catch (e: Exception) {
                // Cancellation is rethrown so leaving the activity stops the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                Session.reset()
                info.text = getString(R.string.error_prefix, Net.errText(this@ListActivity, e))
            }
        }
    }

    /** Dohvata u pozadini koji kanali imaju arhivu i obeležava ih na listi. */
    private fun findArchive() {
        // Marks channels whose ids appear in the archive map, with the map value as archiveDays,
        // in both channels and the open genre's items.
        lifecycleScope.launch {
            fun markArchive(
                withArchive: Map<String, Int>,
                list: List<StalkerClient.Item>,
            ): List<StalkerClient.Item> = list.map { c ->
                val d = withArchive[c.id]
                if (d != null) c.copy(archive = true, archiveDays = d) else c
            }

            val withArchive = withContext(Dispatchers.IO) { loadArchiveChannels() }
            // An empty result changes nothing, so no rows are redrawn.
            if (withArchive.isEmpty()) return@launch
            channels = markArchive(withArchive, channels)
            val marked = markArchive(withArchive, items)
            // Replaced in place because items is a val list that the whole activity shares.
            items.clear(); items.addAll(marked)
            // Rows are redrawn only when the TV channel list is on screen; otherwise the marks
            // appear the next time rows are built.
            if (stage == Stage.ITEMS && live) itemAdapter.update(items.map { row(it) })
        }
    }

    private fun loadRadio() {
        info.setText(R.string.connecting)
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadRadioChannels() }
                items.clear(); items.addAll(list)
                showItems()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Session.reset()
                info.text = getString(R.string.error_prefix, Net.errText(this@ListActivity, e))
            }
        }
    }

    // ── žanrovi ───────────────────────────────────────────────────────────

    private fun selectCat(p: Int) {
        // Censored genres need adult consent first; the lambda given to Ui.askAdult opens the
        // genre afterwards.
        if (p !in cats.indices) return
        if (cats[p].censored && !Session.adultOk) { Ui.askAdult(this) { showCat(p) }; return }
        showCat(p)
    }

    private fun showCat(p: Int) {
        // Clearing sel and the detail panel before showStage keeps no stale selection from the
        // previous genre.
        catPos = p; catAdapter.select(p); val cat = cats[p]; catTitle = cat.title
        sel = -1
        clearDetail()
        showStage(Stage.ITEMS)
        if (live) {
            tvCat = cat.id
            items.clear()
            // TV genres are filtered locally from channels; "*" shows them all.
            val show = if (cat.id == "*") channels else channels.filter { it.genreId == cat.id }
            items.addAll(show)
            // Žanr bez kanala u punom spisku se dohvata posebno sa servera.
            if (items.isEmpty() && cat.id != "*") {
                itemAdapter.set(emptyList())
                info.setText(R.string.loading)
                lifecycleScope.launch {
                    try {
                        val list = withContext(Dispatchers.IO) { loadCatItems(cat) }
                        if (tvCat == cat.id && stage == Stage.ITEMS) { items.clear(); items.addAll(list); showItems() }
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        info.text = getString(R.string.error_prefix, Net.errText(this@ListActivity, e))
                    }
                }
                return
            }
            showItems()
        } else {
            // VOD genres are always paged from the server, starting again at page 1.
            vodCat = cat.id
            loadVod(true)
        }
    }

    /**
     * Builds one list row for the current mode: TV shows the number and archive mark, radio the
     * number, VOD the name, with "   ▸" for series.
     */
    fun row(c: StalkerClient.Item): MagAdapter.Row {
        val lock = if (c.censored) "🔒 " else ""
        return if (live) MagAdapter.Row(c.number, archName(lock, c))
        else if (radio) MagAdapter.Row(c.number, lock + c.name)
        else if (!c.isSeries && c.series.isEmpty()) MagAdapter.Row("", lock + c.name)
        else MagAdapter.Row("", lock + c.name + "   ▸")
    }

    /** TV stavka sa arhivom dobija žutu ikonicu ispred naziva — vidi se bez otvaranja. */
    private fun archName(lock: String, c: StalkerClient.Item): CharSequence {
        // Channels without an archive get plain text; others get a yellow, bold, 1.3 times larger
        // "↺" between the lock and the name.
        if (!c.archive) return lock + c.name
        return SpannableStringBuilder(lock).apply {
            val start = length
            append("↺")
            setSpan(ForegroundColorSpan(Color.rgb(255, 196, 0)), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(1.3f), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append("  ").append(c.name)
        }
    }

    /**
     * Resets the cursor so selectAndFocus(0) also redraws the detail panel for the first row.
     */
    fun showItems() {
        itemAdapter.set(items.map { row(it) })
        sel = -1; updateInfo()
        if (items.isNotEmpty()) selectAndFocus(0)
    }

    /**
     * reset clears paging state and rows for a new genre. Genre and page are read before
     * launching, so later changes to vodCat or vodPageNo don't alter this request.
     */
    private fun loadVod(reset: Boolean) {
        if (reset) { vodPageNo = 1; vodMore = false; vodTotal = 0; items.clear(); itemAdapter.set(emptyList()) }
        loading = true; info.setText(R.string.loading)
        val cat = vodCat; val page = vodPageNo
        lifecycleScope.launch { loadVodPage(cat, page, reset) }
    }

    // ── rad sa listom ─────────────────────────────────────────────────────

    private fun focusAt(rv: RecyclerView, pos: Int) {
        // Scrolls first, then looks up the row in a posted task, because the row may not be laid
        // out until after the scroll; if it still isn't there, focus stays where it was.
        rv.scrollToPosition(pos)
        rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    /** Selekcija + fokus — za P+/P−, paging i automatski odabir. */
    private fun selectAndFocus(pos: Int) {
        setSelected(pos)
        focusAt(itemList, pos)
    }

    /** Klik na stavku: pomera kursor na nju; daljim klikom na istu stavku pušta. */
    private fun clickItem(pos: Int) {
        // First click moves the cursor only; a click on the row already selected opens it, without
        // full screen.
        if (pos != sel) setSelected(pos) else openItem(pos)
    }

    private fun setSelected(pos: Int) {
        // Repeating the current position does nothing, which is why callers set sel = -1 when they
        // need the panel redrawn.
        if (pos == sel) return
        sel = pos
        itemAdapter.select(pos)
        updateInfo()
        updateDetail(pos)
    }

    /**
     * First EPG line in white, later lines in a muted blue, joined with line breaks.
     */
    private fun epgText(lines: List<String>): CharSequence = SpannableStringBuilder().apply {
        lines.forEachIndexed { i, s ->
            if (i > 0) append("\n")
            val st = length
            append(s)
            setSpan(ForegroundColorSpan(if (i == 0) Color.WHITE else Color.rgb(159, 183, 217)), st, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Detalj selektovane stavke u desnom panelu. */
    private fun updateDetail(pos: Int) {
        // A slow EPG load for the previous row must not land in the panel of the new one.
        detailJob?.cancel()
        // Episodes show the episode title with the parent series' year, rating and description.
        if (stage == Stage.EPISODES) {
            val e = episodes.getOrNull(pos) ?: return
            dTitle.text = e.title
            val s = items.getOrNull(seriesPos)
            dSub.text = s?.let {
                listOf(it.year, if (it.rating.isEmpty()) "" else "IMDb ${it.rating}")
                    .filter { f -> f.isNotEmpty() }.joinToString("  ·  ")
            } ?: ""
            dDesc.text = s?.desc ?: ""
            return
        }
        val c = items.getOrNull(pos) ?: return
        // Radio shows only the station name; the hint appears unless that station is already
        // playing.
        if (radio) {
            dTitle.text = c.name
            dSub.text = ""
            dDesc.text = ""
            poster.visibility = View.GONE
            if (pos != radioPlaying) showPreviewMsg(getString(R.string.radio_hint))
            return
        }
        dArchive.visibility = View.GONE
        // The TV hint or lock notice is shown only when no preview is playing or being started, so
        // it doesn't cover the running video.
        if (live) {
            dTitle.text = c.name
            dSub.text = ""; dDesc.text = ""
            poster.visibility = View.GONE
            if (previewPos < 0 && previewJob?.isActive != true)
                showPreviewMsg(getString(if (c.censored && !Session.adultOk) R.string.preview_locked else R.string.tv_hint))
            // Locked channels get no EPG until consent is given.
            if (c.censored && !Session.adultOk) return
            detailJob = lifecycleScope.launch {
                val epg = withContext(Dispatchers.IO) { loadDetailEpg(c) }
                // EPG is shown only if the same row is still selected in ITEMS when it arrives.
                if (sel == pos && stage == Stage.ITEMS) dSub.text = epgText(epg)
            }
            return
        }
        // VOD
        dTitle.text = c.name
        // Example: year "2019", rating "7.1" and time "120" give "2019  ·  IMDb 7.1  ·  120 min";
        // empty parts are dropped.
        dSub.text = listOf(c.year, if (c.rating.isNotEmpty()) "IMDb ${c.rating}" else "",
            if (c.time.isNotEmpty()) c.time + " min" else "")
            .filter { it.isNotEmpty() }.joinToString("  ·  ")
        dDesc.text = c.desc
        hidePreviewMsg()
        if (c.poster.isNotEmpty() && (!c.censored || Session.adultOk)) {
            poster.visibility = View.VISIBLE
            // A failed image hides the poster only if its row is still selected.
            Img.load(lifecycleScope, c.poster, poster) { ok ->
                if (!ok && sel == pos) poster.visibility = View.GONE
            }
        } else {
            poster.visibility = View.GONE
            if (c.censored && !Session.adultOk) showPreviewMsg(getString(R.string.preview_locked))
        }
    }

    /** Poruka u rezervisanom prostoru (loading / greška / zaključano). */
    fun showPreviewMsg(t: String) {
        previewMsg.text = t; previewMsg.visibility = View.VISIBLE
        // Ista poruka i na sloju videa.
        layerMsg.text = t; layerMsg.visibility = View.VISIBLE
    }

    fun hidePreviewMsg() {
        previewMsg.visibility = View.GONE; layerMsg.visibility = View.GONE
    }

    // ── preview plejer (u rezervisani prostor, ne na celi ekran) ─────────

    /** Smesti video u rezervisani prostor, ili preko celog ekrana u full. */
    fun placeVideo() {
        // Outside full screen the video shows only for TV or radio items with a preview and a
        // visible preview box.
        val show = if (full) true
            else stage == Stage.ITEMS && (live || radio) && preview != null && previewBox.isShown
        val lp = videoLayer.layoutParams as FrameLayout.LayoutParams
        if (full) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.leftMargin = 0; lp.topMargin = 0
        } else if (previewHost.width > 0) {
            val loc = IntArray(2); val rl = IntArray(2)
            previewHost.getLocationInWindow(loc); listRoot.getLocationInWindow(rl)
            lp.width = previewHost.width; lp.height = previewHost.height
            // Margins are relative to listRoot: a host at (1200, 300) in a root at (0, 40) gives
            // margins 1200 and 260.
            lp.leftMargin = loc[0] - rl[0]; lp.topMargin = loc[1] - rl[1]
        }
        lp.gravity = Gravity.START or Gravity.TOP
        videoLayer.layoutParams = lp
        videoLayer.setBackgroundColor(if (full) Color.BLACK else Color.TRANSPARENT)
        videoLayer.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Full screen needs a running preview position; otherwise nothing changes.
     */
    fun enterFull() {
        if (previewPos < 0) return
        full = true; placeVideo()
        showFullBanner(previewPos)
    }

    /** Dodir na celom ekranu: traka sa kanalom i dugmadima, nestaje posle 5 s. */
    private fun showTouchBar() {
        if (!full) return
        // Uses the cursor row, falling back to the playing channel.
        val c = items.getOrNull(if (sel >= 0) sel else previewPos)
        touchName.text = if (c == null) "" else listOf(
            if (c.number.isNotEmpty()) c.number + "   " else "", c.name
        ).joinToString("")
        touchBar.visibility = View.VISIBLE
        touchBar.bringToFront()
        handler.removeCallbacks(hideTouchBar)
        handler.postDelayed(hideTouchBar, 5000)
    }

    /**
     * Posted with a 5 s delay by showTouchBar, and removed when full screen ends.
     */
    private val hideTouchBar = Runnable { touchBar.visibility = View.GONE }

    /** Iz full screena vraćamo se U MALI prozor — dakle na listu, gde smo bili. Ne na žanrove. */
    private fun exitFull() {
        // Leaves full screen and puts the cursor back on the channel that is playing.
        if (!full) return
        full = false
        handler.removeCallbacks(hideTouchBar)
        touchBar.visibility = View.GONE
        fullBanner.visibility = View.GONE; fullNum.visibility = View.GONE
        placeVideo()
        // sel = -1 forces setSelected to redraw even when the cursor was already there.
        if (previewPos >= 0) { sel = -1; selectAndFocus(previewPos) }
    }

    /**
     * Hides the full-screen banner; showFullBanner and trackMsg each restart it.
     */
    private val hideBanner = Runnable { fullBanner.visibility = View.GONE }

    /** Traka na celom ekranu: kanal i tekući program iz EPG-a. */
    private fun showFullBanner(pos: Int) {
        // Shows the number and name at once; the EPG line is added when it loads, and the banner
        // hides after 5 s.
        val c = items.getOrNull(pos) ?: return
        val base = buildString {
            if (c.number.isNotEmpty()) append(c.number).append("   ")
            append(c.name)
        }
        fullBanner.text = base
        fullBanner.visibility = View.VISIBLE
        handler.removeCallbacks(hideBanner)
        handler.postDelayed(hideBanner, 5000)
        lifecycleScope.launch {
            val epg = withContext(Dispatchers.IO) { loadBannerEpg(c) }
            // The EPG line is added only if full screen still shows (or is starting, after a zap)
            // the same channel when it arrives.
            if (full && (previewPos == pos || sel == pos) && epg.isNotEmpty())
                // Only the first EPG line is used on the banner.
                fullBanner.text = base + "\n" + epg[0]
        }
    }

    /** Prelazak na susedni kanal; zaključani se preskaču. */
    private fun zap(dir: Int) {
        // Steps from the playing channel, or the cursor, skipping locked ones. Example with 5
        // items, p = 0 and dir = -1: ((-1) % 5 + 5) % 5 = 4. After at most one full lap, if only
        // locked channels were found, nothing changes.
        if (items.isEmpty()) return
        var p = if (previewPos >= 0) previewPos else sel.coerceAtLeast(0)
        for (i in 0 until items.size) {
            p = ((p + dir) % items.size + items.size) % items.size
            if (!items[p].censored || Session.adultOk) break
        }
        if (items[p].censored && !Session.adultOk) return
        // Resetting sel makes selectAndFocus redraw the panel before the preview restarts.
        sel = -1; selectAndFocus(p)
        schedulePreview(p, items[p], "itv", 0)
        showFullBanner(p)
    }

    // ── broj kanala + track meni ──────────────────────────────────────────

    private val applyDigits = Runnable { goToNumber() }

    /**
     * Four digits at most: a fifth starts a new number. Each digit restarts the 1.5 s timer, after
     * which goToNumber applies them.
     */
    private fun digit(d: Int) {
        if (digits.length >= 4) digits = ""
        digits += d
        fullNum.text = digits
        fullNum.visibility = View.VISIBLE
        handler.removeCallbacks(applyDigits)
        handler.postDelayed(applyDigits, 1500)
    }

    /** Poruka o promeni audio/titl trake. */
    private fun trackMsg(text: String) {
        // On full screen the banner carries the message for 3 s; in the window a toast is used.
        if (full) {
            fullBanner.text = text; fullBanner.visibility = View.VISIBLE
            handler.removeCallbacks(hideBanner); handler.postDelayed(hideBanner, 3000)
        } else Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun openMenu() {
        openNumberPad()
    }

    /** Unos broja kanala; uz njega i izbor audio i titl trake. */
    private fun openNumberPad() {
        // Typing on the keypad replaces any pending remote digits, so their timer and display are
        // cleared.
        handler.removeCallbacks(applyDigits)
        digits = ""; fullNum.visibility = View.GONE
        val p = preview
        // With no preview the list is empty; the player entry is only added together with the
        // audio and subtitle entries.
        val inputs = if (p == null) emptyList() else listOf(
            TrackMenu.audioName(this, p) to { TrackMenu.chooseAudio(this, p) },
            TrackMenu.textName(this, p) to { TrackMenu.chooseText(this, p) },
        ) + (getString(R.string.menu_player) to { togglePlayer() })
        // The entered text goes through the same path as typed digits.
        Keypad.ask(this, getString(R.string.channel_number), false, true, inputs) {
            digits = it
            goToNumber()
        }
    }

    /** Prelazi na kanal po unetom broju; ako ga nema na listi, traži ga u "Sve". */
    private fun goToNumber() {
        val n = digits.trimStart('0')      // 022 je 22, ali 000 nije ništa
        digits = ""; fullNum.visibility = View.GONE
        if (n.isEmpty()) return
        // Numbers compare without padding: " 022" and "22" both become "22".
        val matches = { it: StalkerClient.Item -> it.number.trim().trimStart('0') == n }
        // On the genre list `items` still holds the last genre's channels: look in "All" instead.
        var target = if (stage == Stage.ITEMS) items.indexOfFirst(matches) else -1
        // A number not found in the current list is looked up in channels; if present, the "*"
        // genre is opened and the search runs again on its rows.
        if (target < 0) {
            val all = cats.indexOfFirst { it.id == "*" }
            if (all >= 0 && channels.any(matches)) {
                showCat(all)
                target = items.indexOfFirst(matches)
            }
        }
        if (target < 0) {
            Toast.makeText(this, getString(R.string.no_channel_number, n),
                Toast.LENGTH_SHORT).show()
            return
        }
        // Moves the cursor, starts the preview and refreshes the banner if on full screen.
        val go = {
            sel = -1; selectAndFocus(target)
            schedulePreview(target, items[target], "itv", 0L)
            if (full) showFullBanner(target)
        }
        // Locked channels need consent before switching.
        if (items[target].censored) Ui.askAdult(this) { go() } else go()
    }

    /**
     * dir +1 and -1 match AudioManager.ADJUST_RAISE and ADJUST_LOWER; FLAG_SHOW_UI shows the
     * system volume bar.
     */
    private fun volume(dir: Int) {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).adjustStreamVolume(
            AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI
        )
    }

    private val longOk = Runnable {
        okLong = true
        // Clears the pressed look of the focused row, since its key-up is swallowed.
        currentFocus?.isPressed = false
        openMenu()
    }

    /** Tasteri na celom ekranu: OK/back za izlazak, P±, glasnoća, meni i cifre. */
    private fun fullKey(event: KeyEvent): Boolean {
        // Kratak OK izlazi iz celog ekrana, dug otvara meni.
        if (isOk(event.keyCode)) {
            // On full screen a short OK leaves full screen; a hold of 1.5 s opens the menu
            // instead, and all OK events are consumed.
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) {
                    okLong = false
                    handler.removeCallbacks(longOk)
                    handler.postDelayed(longOk, 1500)
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                handler.removeCallbacks(longOk)
                if (!okLong) exitFull()
                okLong = false
            }
            return true
        }
        // Swallowing key-ups keeps full-screen keys from also moving the hidden list.
        if (event.action != KeyEvent.ACTION_DOWN) return true   // ostalo ne sme stići do liste
        when (event.keyCode) {
            // Returning false lets dispatchKeyEvent go on with its usual handling, so the system
            // still handles home and volume.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> return false
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_PROG_RED -> exitFull()
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_TV, KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_BOOKMARK, KeyEvent.KEYCODE_SETTINGS -> openMenu()
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> preview?.let { trackMsg(TrackMenu.cycleAudio(this, it)) }
            KeyEvent.KEYCODE_CAPTIONS -> preview?.let { trackMsg(TrackMenu.cycleText(this, it)) }
            // Up moves to the next position in the list and down to the previous one.
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> zap(+1)
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> zap(-1)
            // Left and right change the music volume instead of moving focus.
            KeyEvent.KEYCODE_DPAD_LEFT -> volume(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> volume(+1)
            KeyEvent.KEYCODE_PROG_YELLOW -> goHome()
            KeyEvent.KEYCODE_PROG_BLUE -> exitApp()
            // A first INFO shows the banner; INFO while it is visible opens the menu.
            KeyEvent.KEYCODE_INFO -> {
                // Dok je traka vidljiva, INFO otvara meni; inače prikazuje traku.
                if (preview != null && fullBanner.visibility == View.VISIBLE) openMenu()
                else if (previewPos >= 0) showFullBanner(previewPos)
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> digit(event.keyCode - KeyEvent.KEYCODE_0)
        }
        // Every other key-down is consumed while on full screen.
        return true
    }

    // ── player preview (pravi video u rezervisanom prostoru) ─────────────

    /** Pokreće preview stavke; prethodni zahtev se otkazuje. */
    private fun schedulePreview(pos: Int, c: StalkerClient.Item, type: String, delay: Long) {
        // Cancels the previous request and watchdog, chooses the player kind for this stream,
        // clears the playing state and starts playPreview with the given delay.
        previewJob?.cancel()
        handler.removeCallbacks(exoWatch)
        // Player za ovaj strim: podešeni, ili VLC ako je zapamćen za njega.
        val kind = VlcMemory.kindFor(this, prefs.player, "$type:${c.cmd}")
        // A different kind needs a new engine, so the current one is released and ensurePreview
        // will create one of the new kind.
        if (previewKind != kind) { Live.release(this); preview = null; previewKind = kind }
        // Nothing counts as playing until playPreview starts, so the playing mark and position are
        // cleared.
        preview?.stop(); Live.key = null; previewPos = -1; itemAdapter.setPlaying(-1)
        showPreviewMsg(getString(R.string.loading))
        previewJob = lifecycleScope.launch {
            playPreview(delay, type, c, pos)
        }
    }

    /**
     * Creates the engine lazily inside videoLayer with the shared listener, and places the layer
     * once a view exists.
     */
    fun ensurePreview(): Engine {
        preview?.let { return it }
        val e = Live.create(this, videoLayer, previewKind, previewListener)
        noFocus(e)
        preview = e
        placeVideo()
        return e
    }

    /** Preview player ne sme da uzme fokus daljinskog. */
    private fun noFocus(e: Engine) { e.view.isFocusable = false; e.view.isFocusableInTouchMode = false }

    /**
     * Stops the preview completely and clears radio, full-screen and banner state; placeVideo then
     * hides the empty layer.
     */
    private fun releasePreview() {
        handler.removeCallbacks(exoWatch)
        radioPlaying = -1
        if (::radioLogo.isInitialized) radioLogo.visibility = View.GONE
        if (::radioName.isInitialized) radioName.visibility = View.GONE
        previewPos = -1
        previewJob?.cancel(); Live.release(this); preview = null
        itemAdapter.setPlaying(-1); full = false; wantFull = false
        fullBanner.visibility = View.GONE; layerMsg.visibility = View.GONE
        placeVideo()
    }

    // ── arhiva ────────────────────────────────────────────────────────────

    /** TV: dani koliko server drži arhivu za ovaj kanal. */
    private fun openArchive(pos: Int) {
        // Builds the day list, from today back through the channel's archive days, and opens
        // today's programmes.
        val c = items.getOrNull(pos) ?: return
        // After consent the same call runs again, now past the check.
        if (c.censored && !Session.adultOk) { Ui.askAdult(this) { openArchive(pos) }; return }
        archPos = pos
        releasePreview()
        // Row labels follow the app language; stored dates use Locale.US so their digits stay
        // "yyyy-MM-dd" in any locale.
        val locale = if (Lang.isEn()) Locale.ENGLISH else Locale.forLanguageTag("sr-Latn")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val rowFmt = SimpleDateFormat("EEE dd.MM.", locale)
        val dates = ArrayList<String>(); val rows = ArrayList<MagAdapter.Row>()
        val cal = Calendar.getInstance()     // danas
        // Without a positive day count from the server, 7 days are offered.
        val days = c.archiveDays.takeIf { it > 0 } ?: 7
        // Inclusive range: archiveDays 3 gives 4 rows, today, yesterday and two dated days.
        for (i in 0..days) {
            dates.add(fmt.format(cal.time))
            rows.add(MagAdapter.Row("", when (i) {
                0 -> getString(R.string.arch_today)
                1 -> getString(R.string.arch_yesterday)
                else -> rowFmt.format(cal.time).uppercase(locale)
            }))
            cal.add(Calendar.DATE, -1)
        }
        // daySel = -1 makes selectDay(0) load even if day 0 was selected for a previous channel.
        archDates = dates; daySel = -1
        progs = emptyList(); progAdapter.set(emptyList())
        dayAdapter.set(rows)

        showStage(Stage.ARCHIVE)
        selectDay(0)                    // danas po difoltu
        focusAt(dayList, 0)
    }

    /** Sirovi JSON kanala, iza PIN-a. */
    private fun showRaw(pos: Int) {
        // Raw data is shown only for TV channels, after the PIN check.
        if (!live) return

        val c = items.getOrNull(pos) ?: return
        Ui.askPin(this, prefs) {
            // Samo polja koja liče na arhivska.
            val arch = Regex("\"(\\w*(arch|pvr|record|timeshift|duration|catch)\\w*)\"\\s*:\\s*([^,\\n]*)",
                RegexOption.IGNORE_CASE).findAll(c.raw)
                .joinToString("\n") { "${it.groupValues[1]} = ${it.groupValues[3].trim()}" }
            val tv = TextView(this).apply {
                setTextIsSelectable(true); textSize = 12f; setPadding(40, 20, 40, 20)
                // Arhivska polja na vrhu, pa ceo JSON.
                text = c.name + "\n\n" + (if (arch.isNotEmpty()) arch + "\n\n"
                    else "(nema polja za arhivu)\n\n") + c.raw
            }
            val box = ScrollView(this).apply { addView(tv) }
            AlertDialog.Builder(this).setView(box)
                .setPositiveButton("OK", null).show()
        }
    }

    private fun selectDay(d: Int) {
        // Repeats and positions outside the list are ignored.
        if (d == daySel || d !in archDates.indices) return
        daySel = d
        dayAdapter.select(d)
        val ch = items.getOrNull(archPos) ?: return
        val date = archDates[d]
        progJob?.cancel()
        // Old programmes are cleared at once, so the loading message doesn't sit next to the
        // previous day's list.
        progs = emptyList(); progSel = -1; progAdapter.set(emptyList())
        progMsg.setText(R.string.loading); progMsg.visibility = View.VISIBLE
        progJob = lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadDayProgs(ch, date) }
                // Recorded on each load; playProg uses it to refuse unrecorded programmes on days
                // that have recordings.
                anyRec = list.any { it.recorded }
                progs = list
                progAdapter.set(progs.map { MagAdapter.Row(it.from, progName(it)) })
                progMsg.visibility = if (progs.isEmpty()) View.VISIBLE else View.GONE
                if (progs.isEmpty()) progMsg.setText(R.string.arch_empty)
                updateInfo()
                // Danas: lista se otvara na kraju, kod najnovijih emisija.
                if (progs.isNotEmpty() && d == 0) progList.scrollToPosition(progs.size - 1)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                progMsg.text = getString(R.string.error_prefix, Net.errText(this@ListActivity, e))
                progMsg.visibility = View.VISIBLE
            }
        }
    }

    /** Da li izabrani dan ima bar jednu snimljenu emisiju. */
    private var anyRec = false

    /** Snimljena emisija dobija žutu tačku ispred naziva. */
    private fun progName(p: StalkerClient.Prog): CharSequence = if (!p.recorded) "    ${p.name}"
    else SpannableStringBuilder().apply {
        append("●").setSpan(ForegroundColorSpan(Color.rgb(255, 196, 0)), 0, 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(RelativeSizeSpan(1.20f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        append("  ").append(p.name)
    }

    private fun selectProg(p: Int) {
        // Repeats are ignored, so focus and click callbacks can both call this.
        if (p == progSel) return
        progSel = p
        progAdapter.select(p)
        updateInfo()
    }

    /** Pušta izabranu emisiju iz arhive. */
    private fun playProg(p: Int) {
        val ch = items.getOrNull(archPos) ?: return
        val pr = progs.getOrNull(p) ?: return
        // Ako dan ima snimke, nesnimljene emisije se ne puštaju.
        if (anyRec && !pr.recorded) {
            Toast.makeText(this, R.string.arch_not_recorded,
                Toast.LENGTH_SHORT).show(); return
        }
        // Title example: "News 24  •  18:00  Evening news"; the programme id is passed as the
        // stream command.
        val pl = Playable("${ch.name}  •  ${pr.from}  ${pr.name}", "arch", pr.id)
        play(listOf(pl), 0)
    }

    /**
     * full asks for full screen when a TV channel starts; other kinds ignore it.
     */
    private fun openItem(pos: Int, full: Boolean = false) {
        if (stage == Stage.EPISODES) {
            if (pos in episodes.indices) play(episodes, pos)
            return
        }
        if (pos !in items.indices) return
        val c = items[pos]
        // Radio se pušta samo u preview-u.
        if (radio) { schedulePreview(pos, c, "radio", 0L); return }
        if (c.censored && !Session.adultOk) {
            // After consent the row is reselected, which redraws the now unlocked detail, and
            // opening is retried.
            Ui.askAdult(this) { sel = -1; setSelected(pos); openItem(pos, full) }; return
        }
        if (live) {
            // Kanal koji već teče odmah ide preko celog ekrana.
            if (preview != null && previewPos == pos && Live.key == "itv:${c.cmd}:")
                enterFull()
            else if (full) { wantFull = true; schedulePreview(pos, c, "itv", 0L) }
            else schedulePreview(pos, c, "itv", 0L)
            return
        }
        // Known episode numbers become episode entries at once; otherwise isSeries triggers a
        // season fetch.
        if (c.series.isNotEmpty()) {
            val eps = c.series.map { n ->
                Playable(getString(R.string.episode, c.name, n), "vod", c.cmd, n)
            }
            showEpisodes(pos, eps)
            return
        }
        if (c.isSeries) {
            info.setText(R.string.loading)
            lifecycleScope.launch {
                try {
                    val children = withContext(Dispatchers.IO) { loadSeasons(c) }
                    val eps = ArrayList<Playable>()
                    for (ch in children) {
                        // Seasons without episode numbers play as a single entry.
                        if (ch.series.isEmpty()) eps.add(Playable(ch.name, "vod", ch.cmd, null))
                        else ch.series.forEach { n -> eps.add(Playable(getString(R.string.episode, ch.name, n), "vod", ch.cmd, n)) }
                    }
                    showEpisodes(pos, eps)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    info.text = getString(R.string.error_prefix, Net.errText(this@ListActivity, e))
                }
            }
            return
        }
        play(listOf(Playable(c.name, "vod", c.cmd, null)), 0)
    }

    /**
     * The cursor is reset so selectAndFocus(0) also fills the detail panel.
     */
    private fun showEpisodes(fromPos: Int, eps: List<Playable>) {
        seriesPos = fromPos; episodes = eps
        showStage(Stage.EPISODES)
        itemAdapter.set(eps.map { MagAdapter.Row("", it.title) })
        sel = -1
        if (eps.isNotEmpty()) selectAndFocus(0)
    }

    /**
     * Hands a playlist to PlayerActivity. The id uses the same form as Live.key, and the preview
     * is kept only when it is already playing this exact stream.
     */
    private fun play(list: List<Playable>, index: Int) {
        // Preview se oslobađa, osim ako se pušta upravo ono što već teče.
        val item = list.getOrNull(index)
        val id = item?.let { "${it.type}:${it.cmd}:${it.series ?: ""}" }
        if (id == null || id != Live.key) releasePreview()
        Session.playlist = list
        Session.lastIndex = index
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", index))
        // No transition animation between the list and the player.
        overridePendingTransition(0, 0)
    }

    // ── životni ciklus ────────────────────────────────────────────────────

    override fun onStart() {
        super.onStart()
        // Dozvola za sadržaj za odrasle ostaje samo dok je otvoren zaključan žanr.
        if (stage != Stage.CATS) {
            val cat = cats.getOrNull(catPos)
            if (cat == null || !cat.censored) Session.adultOk = false
        }
        // Kanali
        if (stage == Stage.ITEMS && live && items.isNotEmpty() &&
            Session.playlist.size == items.size) {
            val pos = Session.lastIndex.coerceIn(0, items.size - 1)
            // Ako player još pušta isti kanal, preuzmi ga u preview.
            preview = null; previewPos = -1
            if (Live.key == "itv:${items[pos].cmd}:") {
                Live.adopt(this, videoLayer, previewListener)?.let {
                    noFocus(it); preview = it; previewPos = pos; previewUrl = Live.url
                    previewKind = Live.kind; itemAdapter.setPlaying(pos); hidePreviewMsg()
                    // The adopted engine gets the listener and layer, and refresh is called so it
                    // draws in its new view.
                    placeVideo(); it.refresh()
                }
            }
            sel = -1; selectAndFocus(pos)
        // Epizode
        } else if (stage == Stage.EPISODES && episodes.isNotEmpty() &&
            Session.playlist.size == episodes.size) {
            val pos = Session.lastIndex.coerceIn(0, episodes.size - 1)
            sel = -1; selectAndFocus(pos)
        }
    }

    /**
     * Restores full screen, which dialogs or other activities may change, and starts the clock.
     */
    override fun onResume() {
        super.onResume()
        Ui.fullscreen(this)
        handler.post(tick)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
    }

    /**
     * No preview plays while the activity is not visible; onStart may later adopt the player's
     * engine.
     */
    override fun onStop() {
        super.onStop()
        releasePreview()
    }

    /**
     * Treats centre, enter and numeric-keypad enter as OK.
     */
    private fun isOk(code: Int) = code == KeyEvent.KEYCODE_DPAD_CENTER ||
            code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
}
