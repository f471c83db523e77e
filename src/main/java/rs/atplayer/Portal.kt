/*
 * Declares what the app needs from a portal: connecting, its URL, MAC and parent password, account
 * validity, live, radio and VOD listings by genre, category or page, short EPG, archive days and
 * links, and stream links. Session builds one implementation and reuses it while URL and MAC stay
 * the same.
 */
package rs.atplayer

/** Zajednički interfejs portala. */
interface Portal {
    fun allChannels(): List<StalkerClient.Item>
    fun archiveChannels(): Map<String, Int>
    fun archiveDay(chId: String, date: String): List<StalkerClient.Prog>
    fun archiveLink(progId: String): String
    fun channelsByGenre(genre: String): List<StalkerClient.Item>
    fun connect()
    fun createLink(type: String, cmd: String, series: Int?): String
    fun genres(): List<StalkerClient.Cat>
    val mac: String
    val parentPassword: String?
    val portalUrl: String
    fun radioChannels(): List<StalkerClient.Item>
    fun seasons(movieId: String): List<StalkerClient.Item>
    fun shortEpg(chId: String, size: Int = 5): List<String>
    fun validUntil(): String
    fun vodCategories(): List<StalkerClient.Cat>
    fun vodPage(category: String, page: Int): Pair<List<StalkerClient.Item>, Boolean>
}
