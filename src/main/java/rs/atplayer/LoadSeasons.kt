/*
 * Fetches an item's seasons, looked up by its id, from the session.
 */
package rs.atplayer

internal suspend fun ListActivity.loadSeasons(item: StalkerClient.Item): List<StalkerClient.Item> =
    Session.get(prefs).seasons(item.id)
