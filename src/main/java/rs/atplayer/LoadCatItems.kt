package rs.atplayer

import rs.atplayer.StalkerClient.Cat
import rs.atplayer.StalkerClient.Item

/** List channels in a category. */
suspend fun ListActivity.loadCatItems(cat: Cat): List<Item> =
    Session.get(prefs).channelsByGenre(cat.id)
