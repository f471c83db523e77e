package rs.atplayer

import rs.atplayer.StalkerClient.Item

/** Resolve the preview stream URL for an item. Radio uses its direct URL unless it points to localhost;
 *  otherwise a link is created, retrying once after a session reset. */
fun ListActivity.resolvePreviewUrl(item: Item, type: String): String {
    val raw = StalkerClient.extractUrl(item.cmd)
    // A failed createLink resets the session and retries once; a second failure propagates to the
    // caller.
    val cmd = if (type == "radio" && raw.isNotEmpty() && !raw.contains("localhost")) raw
              else try { Session.get(prefs).createLink(type, item.cmd, null) }
              catch (e: Exception) { Session.reset(); Session.get(prefs).createLink(type, item.cmd, null) }
    // previewUrl keeps the link from before any vlcUrl rewrite.
    previewUrl = cmd
    return if (Prefs.needsIpUrl(previewKind)) Net.vlcUrl(cmd) else cmd
}
