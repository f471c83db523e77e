package rs.atplayer

import rs.atplayer.StalkerClient.Item
import rs.atplayer.StalkerClient.Prog

/** Archive programmes for a whole day. */
suspend fun ListActivity.loadDayProgs(ch: Item, date: String): List<Prog> =
    Session.get(prefs).archiveDay(ch.id, date)
