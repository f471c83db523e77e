/*
 * Plays a URL with android.media.MediaPlayer and renders it into a SurfaceView centered in a black
 * FrameLayout, which is the view the engine exposes. play reuses one player through reset and
 * prepareAsync, and the player's callbacks report ready, buffering and error states to the
 * listener. fit letterboxes the surface to the video's aspect ratio whenever the video size or the
 * frame size changes. refresh arms a 2000 ms watchdog that replays the last URL if no frame has
 * rendered, and release stops that for good. The surface callbacks keep holderReady current, so
 * the display is attached whenever a player and a live surface both exist.
 */
package rs.atplayer

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/**
 * System engine built on android.media.MediaPlayer.
 */
class SysEngine(private val ctx: Context, override var listener: Engine.Listener) :
    Engine, SurfaceHolder.Callback {

    private val frame = FrameLayout(ctx)
    private val surface = SurfaceView(ctx)
    /**
     * Created lazily by player() and reused by every play(); it is set back to null only in
     * release.
     */
    private var mp: MediaPlayer? = null
    /**
     * True from onPrepared until stop, an error or the next play; it gates togglePause, seekBy and
     * positionText.
     */
    private var prepared = false
    private var holderReady = false
    private var lastUrl: String? = null
    private var lastLive = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first rendered frame and cleared by each play; check reads it.
     */
    private var hasVideo = false

    init {
        frame.setBackgroundColor(Color.BLACK)
        frame.keepScreenOn = true
        // The surface starts at 1x1 until fit gives it a real size.
        frame.addView(surface, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        surface.holder.addCallback(this)
        // Only size changes trigger fit, and it is posted so it runs after the layout pass has set
        // the new width and height.
        frame.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) frame.post { fit() }
        }
    }

    override val view: View get() = frame
    override val hasOwnControls: Boolean get() = false

    private var vw = 0
    private var vh = 0

    private var released = false

    // Replays the last stream if no video frame has rendered since play().
    private val check = Runnable {
        val url = lastUrl
        if (!hasVideo && !released && url != null) play(url, lastLive)
    }

    private fun fit() {
        val cw = frame.width; val ch = frame.height
        // Before the first layout the frame is 0x0, so fit waits for the layout listener.
        if (cw <= 0 || ch <= 0) return
        var w = cw; var h = ch
        if (vw > 0 && vh > 0) {
            // Aspect ratios are compared by cross-multiplying in Long. Example: frame 1920x1080
            // and video 640x480 give 691200 vs 921600, so the else branch sets w = 1080*640/480 =
            // 1440.
            if (vw.toLong() * ch > vh.toLong() * cw) {   // boki
                h = (cw.toLong() * vh / vw).toInt()
            } else {                                     // gore/dole
                w = (ch.toLong() * vw / vh).toInt()
            }
            // The buffer keeps the video's own size and the view scales it to w by h.
            surface.holder.setFixedSize(vw, vh)
        }
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        // Layout params are reassigned only on change, so repeated fit calls with the same size do
        // not trigger another layout.
        if (lp.width != w || lp.height != h) {
            lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER
            surface.layoutParams = lp
        }
    }

    private fun player(): MediaPlayer {
        mp?.let { return it }
        val p = MediaPlayer()
        p.setOnPreparedListener {
            prepared = true
            // onReady can fire several times per stream: after prepare, at the first rendered
            // frame and at the end of buffering.
            it.start()
            listener.onReady()
        }
        p.setOnVideoSizeChangedListener { _, w, h ->
            if (w > 0 && h > 0) { vw = w; vh = h; fit() }
        }
        p.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> { hasVideo = true; listener.onReady() }
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> listener.onBuffering()
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> listener.onReady()
            }
            false
        }
        p.setOnErrorListener { _, w, e ->
            prepared = false
            listener.onError("MediaPlayer $w/$e")
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // OnCompletionListener.
            true
        }
        // Without a surface yet, surfaceCreated attaches the display later.
        if (holderReady) p.setDisplay(surface.holder)
        mp = p
        return p
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        holderReady = true
        try { mp?.setDisplay(holder) } catch (_: Exception) {}
        fit()
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        holderReady = false
        try { mp?.setDisplay(null) } catch (_: Exception) {}
    }

    override fun play(url: String, live: Boolean) {
        // play never arms the watchdog itself; a replay from check therefore happens at most once
        // per refresh.
        handler.removeCallbacks(check)
        lastUrl = url
        lastLive = live
        prepared = false
        hasVideo = false
        val p = player()
        try {
            // reset returns a reused player to the idle state, so setDataSource is allowed again.
            p.reset()
            p.setDataSource(ctx, Uri.parse(url), mapOf("User-Agent" to StalkerClient.UA))
            if (holderReady) p.setDisplay(surface.holder)
            p.setScreenOnWhilePlaying(true)
            // Returns at once; playback starts in the OnPreparedListener.
            p.prepareAsync()
        } catch (e: Exception) {
            // Posted: the caller sets its state for this stream after play() returns.
            handler.post { listener.onError(e.message ?: "MediaPlayer") }
        }
    }

    override fun stop() {
        handler.removeCallbacks(check)
        prepared = false
        // The player and lastUrl are kept, so a later play reuses them.
        try { mp?.reset() } catch (_: Exception) {}
    }

    override fun refresh() {
        fit()
        handler.removeCallbacks(check)
        // Watchdog: unless a video frame has rendered by 2000 ms, check replays the last URL.
        handler.postDelayed(check, 2000)
    }
    /**
     * Sets released so a pending or later check never replays, then drops the player.
     */
    override fun release() { handler.removeCallbacks(check); released = true; try { mp?.release() } catch (_: Exception) {}; mp = null }

    override fun togglePause() {
        val p = mp ?: return
        if (!prepared) return
        if (p.isPlaying) p.pause() else p.start()
    }

    override fun seekBy(ms: Long) {
        val p = mp ?: return
        // A duration of 0 or less means there is no seekable length, so seeking is skipped.
        // Otherwise the target is clamped, so a position of 10000 with ms = -30000 seeks to 0.
        if (!prepared || p.duration <= 0) return
        p.seekTo((p.currentPosition + ms).coerceIn(0, p.duration.toLong()).toInt())
    }

    override fun positionText(): String {
        val p = mp ?: return ""
        return if (prepared) Engine.fmt(p.currentPosition, p.duration) else ""
    }
}
