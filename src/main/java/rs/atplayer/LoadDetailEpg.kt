package rs.atplayer

import rs.atplayer.StalkerClient.Item

/** Short EPG for the detail panel; empty on error. */
suspend fun ListActivity.loadDetailEpg(ch: Item): List<String> =
    try { Session.get(prefs).shortEpg(ch.id) } catch (e: Exception) { emptyList() }
