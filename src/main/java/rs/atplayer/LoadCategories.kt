/*
 * Returns live genres, caching all channels first, or VOD categories when not live.
 */
package rs.atplayer

internal suspend fun ListActivity.loadCategories(): List<StalkerClient.Cat> {
    val portal = Session.get(prefs)
    return if (live) {
        channels = portal.allChannels()
        portal.genres()
    } else {
        portal.vodCategories()
    }
}
