/*
 * Talks to a portal's JSON API through Net.client and identifies the device by its MAC. connect
 * logs in, stores the session id and expiry, then loads the whole channel list into memory. Group
 * and channel queries read those stored lists, while EPG and link calls make one request each with
 * the stored session id. connect must run first, or those requests carry an empty id. The archive,
 * radio and VOD members return empty results, and archiveLink throws.
 */
package rs.atplayer

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * Klijent za Nice portale — JSON API, implementira Portal.
 */
class NiceClient(override val portalUrl: String, override val mac: String) : Portal {

    /**
     * Stays empty until a login returns a session id; a later connect replaces it.
     */
    private var sid = ""
    private var expire = ""
    /**
     * groups and channels are replaced together at the end of loadChannels, so a failed load
     * leaves the earlier lists in place.
     */
    private var groups: List<StalkerClient.Cat> = emptyList()
    private var channels: List<StalkerClient.Item> = emptyList()
    override val parentPassword = "0000" // Nice roditeljska lozinka inicijalno 0000

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun base(): String {
        var u = portalUrl.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        u = u.replace(Regex("/(c|stalker_portal(/c)?)/?$"), "").trimEnd('/')
        return "$u/"
    }

    /**
     * Blocks the calling thread. A non-2xx reply throws "HTTP <code> (<path>)", which Net.errText
     * shows as is; the query, which holds the login or session id, is left out of the message.
     */
    private fun get(path: String): JSONObject {
        val req = Request.Builder().url(base() + path)
            .header("User-Agent", StalkerClient.UA)
            .header("Accept", "application/json")
            .build()
        Net.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} (${path.substringBefore('?')})")
            // A missing body becomes an empty string, which fails to parse and is reported with
            // the first 60 characters of the body.
            val body = r.body?.string().orEmpty()
            return try { JSONObject(body) } catch (e: Exception) {
                throw IOException("Neispravan odgovor (${path.substringBefore('?')}): ${body.take(60)}")
            }
        }
    }

    override fun connect() {
        // A MAC of a1:B2:c3 gives the login "A1B2C3" and the password "a1:b2:c3".
        val login = mac.replace(":", "").uppercase()
        val pass = mac.lowercase()
        val j = get("api/json/login?login=${enc(login)}&pass=${enc(pass)}&device=all&settings=all")
        val newSid = j.optString("sid")
        // Without a sid, the portal's error.message is used if present, and the previous sid is
        // kept.
        if (newSid.isEmpty()) {
            val err = j.optJSONObject("error")?.optString("message") ?: ""
            throw IOException(err.ifEmpty { "Prijava na Nice nije uspela" })
        }
        sid = newSid
        // account may come as an object or as a JSON-encoded string. If neither parses, expire
        // becomes empty.
        val account = j.optJSONObject("account") ?: try { JSONObject(j.optString("account")) } catch (_: Exception) { null }
        expire = account?.optString("packet_expire") ?: ""
        // A failure here propagates out of connect even though sid is already set.
        loadChannels()
    }

    private fun loadChannels() {
        val j = get("api/json/channel_list?MW_SSID=${enc(sid)}")
        val gs = j.optJSONArray("groups") ?: throw IOException("Nema liste kanala")
        val cats = ArrayList<StalkerClient.Cat>()
        val items = ArrayList<StalkerClient.Item>()
        // Numbers run across all groups from 1 and grow only for added channels. If group 0 has
        // three channels and one is local, they get 1 and 2, and group 1 starts at 3.
        var num = 1
        for (gi in 0 until gs.length()) {
            // A null group adds no category, yet gi still advances, so category ids can skip
            // values.
            val g = gs.optJSONObject(gi) ?: continue
            // A matching group name marks the category and every channel in it. A channel is also
            // marked when protected is 1.
            val adult = Regex("18\\+|xxx|adult", RegexOption.IGNORE_CASE).containsMatchIn(g.optString("name"))
            // The category id is the group's index as a string, the same value stored as each
            // channel's genreId, which channelsByGenre filters on.
            cats.add(StalkerClient.Cat(gi.toString(), g.optString("name"), adult))
            val chs = g.optJSONArray("channels") ?: continue
            for (ci in 0 until chs.length()) {
                val c = chs.optJSONObject(ci) ?: continue
                if (c.optBoolean("local", false)) continue // preskoci lokalne kanale
                items.add(
                    StalkerClient.Item(
                        c.optString("id"),
                        c.optString("name"),
                        num.toString(),
                        c.optString("id"), // Nice cmd = kanal id
                        gi.toString(),
                        false,
                        emptyList(),
                        adult || c.optInt("protected", 0) == 1
                    )
                )
                num++
            }
        }
        groups = cats
        channels = items
    }

    override fun genres() = groups
    override fun allChannels() = channels
    override fun channelsByGenre(genre: String) = channels.filter { it.genreId == genre }

    /**
     * Any failure, including calling before connect, gives an empty list. At most size entries are
     * returned, each "start – programme", and a size of 0 or less returns none.
     */
    override fun shortEpg(chId: String, size: Int): List<String> = try {
        val j = get("api/json/epg_next?cid=${enc(chId)}&MW_SSID=${enc(sid)}")
        val epg = j.optJSONArray("epg")
        val out = ArrayList<String>()
        if (epg != null) for (i in 0 until minOf(epg.length(), size)) {
            val e = epg.optJSONObject(i) ?: continue
            out.add("${e.optString("t_start")} – ${e.optString("progname")}")
        }
        out
    } catch (e: Exception) { emptyList() }

    /**
     * cmd is the channel id; type and series are not used.
     */
    override fun createLink(type: String, cmd: String, series: Int?): String {
        val j = get("api/json/get_url?cid=${enc(cmd)}&MW_SSID=${enc(sid)}")
        val raw = j.optString("url")
        if (raw.isEmpty()) throw IOException("Portal nije dao link za puštanje")
        // otvoreni link: odseci sve posle prvog razmaka
        if (raw.startsWith("http")) return raw.substringBefore(' ')
        // inace je link hex-kodiran
        return raw.decodeUrl().trim().substringBefore(' ')
    }

    // svaki hex bajt umanjen za 1..5, redom u krug
    private fun String.decodeUrl(): String {
        val sb = StringBuilder()
        var k = 0
        var i = 0
        // A trailing odd character is ignored because only full pairs are read.
        while (i + 1 < length) {
            if (k > 4) k = 0
            k++
            sb.append((substring(i, i + 2).toInt(16) - k).toChar())
            i += 2
        }
        return sb.toString()
    }

    /**
     * Empty when the login reply lacked packet_expire.
     */
    override fun validUntil() = expire
    override fun archiveChannels() = emptyMap<String, Int>()
    override fun archiveDay(chId: String, date: String) = emptyList<StalkerClient.Prog>()
    override fun archiveLink(progId: String): String = throw IOException("Arhiva još nije podržana")

    override fun radioChannels() = emptyList<StalkerClient.Item>()
    override fun vodCategories() = emptyList<StalkerClient.Cat>()
    override fun vodPage(category: String, page: Int) = emptyList<StalkerClient.Item>() to false
    override fun seasons(movieId: String) = emptyList<StalkerClient.Item>()
}
