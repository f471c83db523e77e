package rs.atplayer

// A failure to load the archive set falls back to no archive channels.
internal suspend fun ListActivity.loadArchiveChannels(): Map<String, Int> = try {
    Session.get(prefs).archiveChannels()
} catch (_: Exception) {
    emptyMap()
}
