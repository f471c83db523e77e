package rs.atplayer

import rs.atplayer.StalkerClient.Item

/** Short EPG for the full-screen banner; empty on error. */
suspend fun ListActivity.loadBannerEpg(ch: Item): List<String> =
    try { Session.get(prefs).shortEpg(ch.id) } catch (e: Exception) { emptyList() }
