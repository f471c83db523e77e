package rs.atplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fallback for audio the preview can't play as is: resolve the VLC URL off the
// main thread, then play it in the preview engine and mark the row as playing.
internal suspend fun ListActivity.playVlc(k: String?, u: String, pos: Int, radioPos: Int) {
    val url = withContext(Dispatchers.IO) { Net.vlcUrl(u) }
    val p = ensurePreview()
    // Trailing colons are stripped only for the track key; Live.key keeps k unchanged.
    p.setTrackKey(k?.trimEnd(':'))
    p.play(url, true)
    Live.key = k
    // This keeps the original URL, not the resolved one.
    Live.url = u
    previewPos = pos
    itemAdapter.setPlaying(pos)
    // A negative radioPos leaves radioPlaying untouched.
    if (radioPos >= 0) radioPlaying = radioPos
    placeVideo()
}
