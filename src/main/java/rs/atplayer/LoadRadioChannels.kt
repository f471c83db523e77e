/*
 * Fetches radio channel items through the session obtained from prefs.
 */
package rs.atplayer

internal suspend fun ListActivity.loadRadioChannels(): List<StalkerClient.Item> =
    Session.get(prefs).radioChannels()
