@file:Suppress("DEPRECATION")

package rs.atplayer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.video.VideoSize
import java.util.Locale

/**
 * ExoPlayer engine (the default). HTTP goes through DefaultHttpDataSource with the portal's
 * User-Agent; hosts resolve with the system resolver (see Prefs.needsIpUrl).
 */
class ExoEngine(private val ctx: Context, override var listener: Engine.Listener) : Engine {

    private val frame = FrameLayout(ctx)
    private val texture = LayoutInflater.from(ctx).inflate(R.layout.exo_texture, frame, false) as TextureView
    private val player: ExoPlayer
    private var trackKey: String? = null
    private var autoAudioDone = false
    private var autoTextDone = false
    private var autoAudio: Trk? = null
    private var unsupportedSent = false
    private var released = false
    private var vw = 0
    private var vh = 0

    /** One track of a type: its Trk and where it sits in the player's track groups. */
    private class Ref(val trk: Trk, val group: Tracks.Group, val index: Int)

    init {
        frame.setBackgroundColor(Color.BLACK)
        frame.keepScreenOn = true
        frame.addView(texture, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Posted so layout params are not changed during the layout pass.
        frame.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) frame.post { fit() }
        }

        val http = DefaultHttpDataSource.Factory().setUserAgent(StalkerClient.UA)
            .setAllowCrossProtocolRedirects(true)
        val sources = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, http))
            .setLoadErrorHandlingPolicy(NoHttpRetry())
        player = ExoPlayer.Builder(ctx).setMediaSourceFactory(sources).build()
        player.setVideoTextureView(texture)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> listener.onBuffering()
                    Player.STATE_READY -> listener.onReady()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val code = httpCode(error)
                listener.onError(if (code != null) "HTTP $code" else error.message ?: error.errorCodeName)
            }

            override fun onTracksChanged(tracks: Tracks) {
                val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Audio that no renderer can decode: reported once per stream, so VLC can take over.
                if (!unsupportedSent && audio.isNotEmpty() && audio.none { it.isSupported(true) }) {
                    unsupportedSent = true
                    listener.onUnsupportedAudio()
                    return
                }
                autoTracks()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    vw = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt(); vh = videoSize.height
                    fit()
                }
            }
        })
    }

    override val view: View get() = frame
    override val hasOwnControls: Boolean get() = false

    /** Keeps the video's aspect ratio inside the frame; fills the frame until the size is known. */
    private fun fit() {
        if (released) return
        val cw = frame.width; val ch = frame.height
        var w = FrameLayout.LayoutParams.MATCH_PARENT; var h = FrameLayout.LayoutParams.MATCH_PARENT
        if (vw > 0 && vh > 0 && cw > 0 && ch > 0) {
            if (vw.toLong() * ch > vh.toLong() * cw) { w = cw; h = (cw.toLong() * vh / vw).toInt() }
            else { h = ch; w = (ch.toLong() * vw / vh).toInt() }
        }
        val lp = texture.layoutParams as FrameLayout.LayoutParams
        if (lp.width != w || lp.height != h) {
            lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER
            texture.layoutParams = lp
        }
    }

    override fun play(url: String, live: Boolean) {
        // Each new stream gets one automatic track choice and one unsupported-audio report.
        autoAudioDone = false; autoTextDone = false; autoAudio = null; unsupportedSent = false
        try {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build()
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        } catch (e: Exception) {
            // E.g. a stream type no media source of this build handles. Posted: the caller sets
            // its state for this stream after play() returns.
            Handler(Looper.getMainLooper()).post { listener.onError(e.message ?: "ExoPlayer") }
        }
    }

    override fun stop() { player.stop() }

    // Nothing to re-attach: the TextureView hands its new surface to the player by itself.
    override fun refresh() { fit() }

    override fun release() {
        released = true
        player.release()
    }

    override fun togglePause() { player.playWhenReady = !player.playWhenReady }

    override fun seekBy(ms: Long) {
        if (!player.isCurrentMediaItemSeekable) return
        val d = player.duration
        var t = (player.currentPosition + ms).coerceAtLeast(0)
        if (d != C.TIME_UNSET && d > 0) t = t.coerceAtMost(d)
        player.seekTo(t)
    }

    override fun positionText(): String =
        if (player.playbackState == Player.STATE_IDLE) "" else Engine.fmt(player.currentPosition, player.duration)

    override fun setTrackKey(key: String?) { trackKey = key }

    /** Supported tracks of a type; ids count every track of that type, so they stay stable. */
    private fun refs(type: Int): List<Ref> {
        val out = ArrayList<Ref>()
        var n = 0
        for (g in player.currentTracks.groups) {
            if (g.type != type) continue
            for (i in 0 until g.length) {
                val id = n++
                if (g.isTrackSupported(i, true)) out += Ref(trk(id, g.getTrackFormat(i)), g, i)
            }
        }
        return out
    }

    private fun trk(id: Int, f: Format): Trk {
        val lang = f.language?.takeIf { it != "und" } ?: ""
        val name = f.label?.takeIf { it.isNotBlank() }
            ?: lang.takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it).displayLanguage.ifEmpty { it } }
            ?: "${id + 1}"
        return Trk(id, lang, name)
    }

    override fun audioTracks(): List<Trk> = refs(C.TRACK_TYPE_AUDIO).map { it.trk }
    override fun textTracks(): List<Trk> = refs(C.TRACK_TYPE_TEXT).map { it.trk }

    override fun currentAudio(): Int =
        refs(C.TRACK_TYPE_AUDIO).firstOrNull { it.group.isTrackSelected(it.index) }?.trk?.id ?: -1

    override fun currentText(): Int =
        refs(C.TRACK_TYPE_TEXT).firstOrNull { it.group.isTrackSelected(it.index) }?.trk?.id ?: -1

    override fun selectAudio(id: Int, manual: Boolean) {
        val r = refs(C.TRACK_TYPE_AUDIO).find { it.trk.id == id } ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(r.group.mediaTrackGroup, r.index))
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()
        // Only manual choices are stored, so automatic picks never overwrite the remembered rule.
        if (manual) TrackRules.saveAudio(ctx, trackKey, r.trk)
    }

    /** -1 (or an unknown id) turns subtitles off. */
    override fun selectText(id: Int, manual: Boolean) {
        val r = if (id >= 0) refs(C.TRACK_TYPE_TEXT).find { it.trk.id == id } else null
        val b = player.trackSelectionParameters.buildUpon()
        if (r == null) b.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        else b.setOverrideForType(TrackSelectionOverride(r.group.mediaTrackGroup, r.index))
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        player.trackSelectionParameters = b.build()
        if (manual) TrackRules.saveText(ctx, trackKey, r?.trk)
    }

    /** Applies the remembered audio/subtitle rule once per stream, as VlcEngine does. */
    private fun autoTracks() {
        if (!autoAudioDone) {
            val at = audioTracks()
            // Tried again on the next track change until audio tracks appear.
            if (at.isEmpty()) return
            autoAudioDone = true
            val pick = TrackRules.chooseAudio(ctx, trackKey, at)
            if (pick != null && pick.id != currentAudio()) selectAudio(pick.id, manual = false)
            autoAudio = pick
        }
        if (!autoTextDone) {
            val tt = textTracks()
            if (tt.isEmpty()) return
            autoTextDone = true
            // A just-made audio pick is not yet in currentTracks, so it is used directly.
            val audio = autoAudio ?: audioTracks().find { it.id == currentAudio() }
            val pick = TrackRules.chooseText(ctx, trackKey, audio, tt)
            // Without a matching rule subtitles are turned off.
            selectText(pick?.id ?: -1, manual = false)
        }
    }

    override fun sizeInfo(): String =
        "Exo ${vw}x${vh} -> ${frame.width}x${frame.height} / ${texture.width}x${texture.height}"

    /** An HTTP status error fails at once, so it is reported before the preview's 2 s watchdog. */
    private class NoHttpRetry : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            if (httpCode(loadErrorInfo.exception) != null) C.TIME_UNSET
            else super.getRetryDelayMsFor(loadErrorInfo)
    }

    private companion object {
        /** The status code of an HTTP status error anywhere in the cause chain, else null. */
        fun httpCode(t: Throwable?): Int? {
            var c = t
            var depth = 0
            while (c != null && depth++ < 10) {
                if (c is HttpDataSource.InvalidResponseCodeException) return c.responseCode
                c = c.cause
            }
            return null
        }
    }
}
