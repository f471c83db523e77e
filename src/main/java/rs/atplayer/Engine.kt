package rs.atplayer

import android.content.Context
import android.view.View
import java.util.Locale

/** One audio or subtitle track as the engines list it. */
data class Trk(val id: Int, val lang: String, val name: String)

/** A video player the lists and the player screen drive (ExoPlayer, VLC or the system player). */
interface Engine {
    interface Listener {
        fun onReady()
        fun onError(msg: String)
        fun onBuffering()
        fun onUnsupportedAudio()
    }

    var listener: Listener
    val view: View
    val hasOwnControls: Boolean

    fun play(url: String, live: Boolean)
    fun stop()
    fun refresh()
    fun release()
    fun togglePause()
    fun seekBy(ms: Long)
    fun positionText(): String

    // Track handling; engines without it keep these defaults.
    fun setTrackKey(key: String?) {}
    fun audioTracks(): List<Trk> = emptyList()
    fun textTracks(): List<Trk> = emptyList()
    fun currentAudio(): Int = -1
    fun currentText(): Int = -1
    fun selectAudio(id: Int, manual: Boolean) {}
    fun selectText(id: Int, manual: Boolean) {}
    fun sizeInfo(): String = ""

    companion object {
        /** "vlc" → VLC, "sys" → android.media.MediaPlayer, anything else → ExoPlayer. */
        fun create(ctx: Context, kind: String, l: Listener): Engine = when (kind) {
            "vlc" -> VlcEngine(ctx, l)
            "sys" -> SysEngine(ctx, l)
            else -> ExoEngine(ctx, l)
        }

        fun fmt(pos: Int, dur: Int): String = fmt(pos.toLong(), dur.toLong())

        /** "m:ss / m:ss" (h:mm:ss from an hour on); only the position when the duration is unknown. */
        fun fmt(pos: Long, dur: Long): String {
            val p = pos.coerceAtLeast(0)
            val hours = maxOf(p, dur) >= 3_600_000L
            return if (dur <= 0) time(p, hours) else time(p, hours) + " / " + time(dur, hours)
        }

        private fun time(ms: Long, hours: Boolean): String {
            val s = ms / 1000
            return if (hours) "%d:%02d:%02d".format(Locale.ROOT, s / 3600, s / 60 % 60, s % 60)
            else "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
        }
    }
}

/** A member would clash with the JVM setter of [Engine.listener], so this is an extension. */
fun Engine.setListener(l: Engine.Listener) { listener = l }
