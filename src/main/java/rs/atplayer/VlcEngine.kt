/*
 * Plays streams through LibVLC and shows the video in a SurfaceView inside a black FrameLayout,
 * which is the engine's view. Layout and attach-state listeners connect VLC's video output once
 * the frame is in a window with a nonzero size, then keep the output sized to the frame. Player
 * events are passed to the listener as buffering, ready or error, and trigger a one-time pick of
 * audio and subtitle tracks for each stream through TrackRules. refresh schedules a retry that
 * replays the last URL if no video has been reported. After release, the released flag turns
 * layout callbacks and the retry into no-ops.
 */
package rs.atplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class VlcEngine(private val ctx: Context, override var listener: Engine.Listener) : Engine {

    private val frame = FrameLayout(ctx)
    private val surface = SurfaceView(ctx)
    private val lib = LibVLC(ctx, arrayListOf(
        "--network-caching=1500", "--live-caching=1500",
        "--http-reconnect", "--adaptive-logic=highest",
        // — nema preskakanja frejmova/dekoderskih petlji —
        "--avcodec-skiploopfilter=0",     // full loop filter (čistija slika)
        "--avcodec-skip-frame=0",         // ne preskači frejmove
        "--avcodec-skip-idct=0",
        "--no-drop-late-frames",          // ne baci frejm koji kasni
        "--no-skip-frames"))
    private val mp = MediaPlayer(lib)
    private var attached = false
    private var released = false
    private var lastUrl: String? = null
    private var lastLive = true
    private var trackKey: String? = null
    private var autoAudioDone = false
    private var autoTextDone = false
    private var hasVideo = false
    private val handler = Handler(Looper.getMainLooper())

    init {
        frame.setBackgroundColor(Color.BLACK)
        frame.keepScreenOn = true
        frame.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Uvek držimo površinu usklađenom sa veličinom frejma.
        frame.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            if (released) return@addOnLayoutChangeListener
            // Example: l=0, r=1920, t=0, b=1080 gives 1920x1080. The first nonzero layout attaches
            // the output, and later layouts only resize it.
            val w = r - l; val h = b - t
            if (w > 0 && h > 0) {
                if (attached) mp.vlcVout.setWindowSize(w, h) else attach()
            }
        }
        frame.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Posting defers attach until after layout, so width and height can be nonzero. If
            // they are still zero, attach returns and the layout listener attaches later.
            override fun onViewAttachedToWindow(v: View) { frame.post { attach() } }
            override fun onViewDetachedFromWindow(v: View) {
                // Clearing attached lets a later reattach call attachViews again. The released
                // check skips the output once the player is gone.
                if (attached && !released) { mp.vlcVout.detachViews(); attached = false }
            }
        })

        mp.setEventListener { e -> onEvent(e) }
    }

    override val view: View get() = frame

    private fun attach() {
        // Makes attach idempotent, so play, refresh and both listeners can call it freely.
        if (attached || released || !frame.isAttachedToWindow) return
        val w = frame.width; val h = frame.height
        if (w <= 0 || h <= 0) return
        val vout = mp.vlcVout
        vout.setVideoView(surface)
        vout.setWindowSize(w, h)
        vout.attachViews()
        mp.aspectRatio = null
        // A null aspect ratio and a scale of 0 let VLC fit the picture to the window size set
        // above.
        mp.scale = 0f
        attached = true
    }

    private fun onEvent(e: MediaPlayer.Event) {
        when (e.type) {
            MediaPlayer.Event.Vout -> {
                hasVideo = e.voutCount > 0
            }
            // Buffering below 100 percent reports buffering, and 100 reports ready, so onReady can
            // arrive both here and on Playing.
            MediaPlayer.Event.Buffering -> if (e.buffering < 100f) listener.onBuffering() else listener.onReady()
            MediaPlayer.Event.Playing -> {
                listener.onReady()
                autoTracks()
            }
            MediaPlayer.Event.ESAdded -> autoTracks()
            MediaPlayer.Event.EncounteredError -> listener.onError(ctx.getString(R.string.vlc_error))
        }
    }

    override fun play(url: String, live: Boolean) {
        // Cancels a pending retry, so it cannot replay an older URL over this one.
        handler.removeCallbacks(retry)
        lastUrl = url; lastLive = live
        // Resetting these flags makes the new stream's tracks get picked automatically again.
        autoAudioDone = false; autoTextDone = false
        // A new stream shows no video until its Vout event reports some.
        hasVideo = false
        attach()
        val media = Media(lib, Uri.parse(url))
        media.setHWDecoderEnabled(true, false)
        media.addOption(":http-user-agent=${StalkerClient.UA}")
        media.addOption(":network-caching=1500")
        mp.setMedia(media)
        media.release()
        mp.play()
    }

    override fun stop() { mp.stop() }
    override fun setTrackKey(key: String?) { trackKey = key }

    /**
     * Entries with a negative id, such as the -1 used to switch subtitles off, are dropped so that
     * only real tracks are listed.
     */
    override fun audioTracks(): List<Trk> =
        (mp.audioTracks ?: emptyArray<MediaPlayer.TrackDescription>())
            .filter { it.id >= 0 }
            .map { Trk(it.id, "", it.name ?: "") }

    override fun textTracks(): List<Trk> =
        (mp.spuTracks ?: emptyArray<MediaPlayer.TrackDescription>())
            .filter { it.id >= 0 }
            .map { Trk(it.id, "", it.name ?: "") }

    override fun currentAudio(): Int = mp.audioTrack
    override fun currentText(): Int = mp.spuTrack

    override fun selectAudio(id: Int, manual: Boolean) {
        mp.audioTrack = id
        // Only manual choices are saved under trackKey, so automatic picks never overwrite the
        // remembered rule.
        if (manual) audioTracks().find { it.id == id }?.let { TrackRules.saveAudio(ctx, trackKey, it) }
    }

    override fun selectText(id: Int, manual: Boolean) {
        mp.spuTrack = id
        // find gives null when the id is not listed, for example -1, and that null is what gets
        // saved.
        if (manual) TrackRules.saveText(ctx, trackKey, textTracks().find { it.id == id })
    }

    /** Bira audio/titl po zapamćenom pravilu. */
    private fun autoTracks() {
        if (!autoAudioDone) {
            val at = audioTracks()
            // Returning with both flags unset lets a later ESAdded or Playing event try again once
            // tracks appear.
            if (at.isEmpty()) return
            autoAudioDone = true
            val pick = TrackRules.chooseAudio(ctx, trackKey, at)
            if (pick != null && pick.id != currentAudio()) selectAudio(pick.id, manual = false)
        }
        if (!autoTextDone) {
            val tt = textTracks()
            // Audio is already settled here, and the text pick waits for the next event.
            if (tt.isEmpty()) return
            autoTextDone = true
            // The current audio track is passed in so the subtitle rule can depend on it.
            val curLang = audioTracks().find { it.id == currentAudio() }
            val pick = TrackRules.chooseText(ctx, trackKey, curLang, tt)
            selectText(pick?.id ?: -1, manual = false)   // -1 = isključene
        }
    }

    override fun refresh() {
        attach()
        if (attached && frame.width > 0) mp.vlcVout.setWindowSize(frame.width, frame.height)
        // The retry replays the stream unless a Vout event has reported video by 1500 ms.
        handler.removeCallbacks(retry); handler.postDelayed(retry, 1500)
    }

    /** Ponovo pušta poslednji URL ako slika još nije stigla. */
    private val retry = Runnable {
        val u = lastUrl
        // play cancels the retry and clears hasVideo, so replays stop unless refresh is called
        // again.
        if (!hasVideo && !released && u != null) play(u, lastLive)
    }
    override fun release() {
        // The retry is cancelled and the views are detached before the player and library are
        // released, and released is set so that listeners ignore later callbacks.
        handler.removeCallbacks(retry)
        mp.stop()
        if (attached) mp.vlcVout.detachViews()
        attached = false
        released = true
        mp.release()
        lib.release()
    }

    override fun togglePause() { if (mp.isPlaying) mp.pause() else mp.play() }
    override fun seekBy(ms: Long) {
        // Example: time 3000 ms, seek -5000 gives 0 instead of -2000.
        if (mp.isSeekable) mp.time = (mp.time + ms).coerceAtLeast(0)
    }

    override fun positionText(): String = Engine.fmt(mp.time, mp.length)
    override val hasOwnControls: Boolean get() = false

    /**
     * Any exception while reading the video track falls back to showing only the frame size.
     */
    override fun sizeInfo(): String = try {
        val vt = mp.currentVideoTrack
        "VLC ${vt?.width ?: 0}x${vt?.height ?: 0} -> ${frame.width}x${frame.height} / ${surface.width}x${surface.height}"
    } catch (e: Exception) {
        "VLC -> ${frame.width}x${frame.height}"
    }
}
