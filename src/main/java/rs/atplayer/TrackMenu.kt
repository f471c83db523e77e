package rs.atplayer

import android.app.Activity
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Audio and subtitle choice for an engine: remote keys, button labels and pick lists. */
object TrackMenu {

    /** The keys that open the menu (the same set as on full screen). */
    fun isMenuKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_TV, KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_BOOKMARK, KeyEvent.KEYCODE_SETTINGS -> true
        else -> false
    }

    /** Switches to the next audio track (a manual choice) and returns the message to show. */
    fun cycleAudio(a: Activity, e: Engine): String {
        val tracks = e.audioTracks()
        if (tracks.isEmpty()) return a.getString(R.string.track_none)
        val i = tracks.indexOfFirst { it.id == e.currentAudio() }
        val next = tracks[(i + 1) % tracks.size]
        e.selectAudio(next.id, manual = true)
        return a.getString(R.string.track_audio, next.name)
    }

    /** Switches to the next subtitle track, "off" included (a manual choice); returns the message. */
    fun cycleText(a: Activity, e: Engine): String {
        val tracks = e.textTracks()
        if (tracks.isEmpty()) return a.getString(R.string.track_none)
        // Position 0 is "off", the tracks follow from 1.
        val cur = tracks.indexOfFirst { it.id == e.currentText() } + 1
        val next = (cur + 1) % (tracks.size + 1)
        if (next == 0) {
            e.selectText(-1, manual = true)
            return a.getString(R.string.track_text, a.getString(R.string.track_off))
        }
        val t = tracks[next - 1]
        e.selectText(t.id, manual = true)
        return a.getString(R.string.track_text, t.name)
    }

    fun audioName(a: Activity, e: Engine): String {
        val tracks = e.audioTracks()
        val name = tracks.find { it.id == e.currentAudio() }?.name
            ?: a.getString(if (tracks.isEmpty()) R.string.track_none else R.string.track_off)
        return a.getString(R.string.track_audio, name)
    }

    fun textName(a: Activity, e: Engine): String {
        val name = e.textTracks().find { it.id == e.currentText() }?.name ?: a.getString(R.string.track_off)
        return a.getString(R.string.track_text, name)
    }

    fun chooseAudio(a: Activity, e: Engine) {
        val tracks = e.audioTracks()
        if (tracks.isEmpty()) { Toast.makeText(a, R.string.track_none, Toast.LENGTH_SHORT).show(); return }
        val names = tracks.map { it.name }.toTypedArray()
        AlertDialog.Builder(a).setTitle(audioName(a, e))
            .setSingleChoiceItems(names, tracks.indexOfFirst { it.id == e.currentAudio() }) { d, which ->
                d.dismiss()
                e.selectAudio(tracks[which].id, manual = true)
            }
            .show()
    }

    /** The list starts with "off" (id -1). */
    fun chooseText(a: Activity, e: Engine) {
        val tracks = e.textTracks()
        if (tracks.isEmpty()) { Toast.makeText(a, R.string.track_none, Toast.LENGTH_SHORT).show(); return }
        val names = (listOf(a.getString(R.string.track_off)) + tracks.map { it.name }).toTypedArray()
        val checked = tracks.indexOfFirst { it.id == e.currentText() } + 1
        AlertDialog.Builder(a).setTitle(textName(a, e))
            .setSingleChoiceItems(names, checked) { d, which ->
                d.dismiss()
                e.selectText(if (which == 0) -1 else tracks[which - 1].id, manual = true)
            }
            .show()
    }
}
