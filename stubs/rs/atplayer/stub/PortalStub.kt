// Stand-in for an IPTV portal (Stalker/Ministra portal.php API, or the Nice JSON API): a small working
// server on 127.0.0.1 answering from /portal-data.json. Test/run class path only; not part of the app.
package rs.atplayer.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * IPTV portal stand-in.
 *
 * Stalker mode (default): `/stalker_portal/server/load.php` (as Ministra portals serve it) answers the
 * JsHttpRequest calls of StalkerClient; every call but the handshake needs `Authorization: Bearer <token>`
 * with a token from a handshake (401 and an empty body otherwise).
 * Nice mode ([nice] = true): those paths answer 404 and `/api/json/{login,channel_list,epg_next,get_url}`
 * answer NiceClient.
 * Both: `GET /play/<type>/<name>.wav` serves a short 8 kHz tone as audio/wav, `/stub/poster/<vodId>.png` a tiny
 * PNG; anything else (e.g. `/missing/...`) is 404.
 *
 * Links are computed from the request: create_link with cmd `ffrt http://localhost/ch/11` gives
 * `ffmpeg http://127.0.0.1:PORT/play/itv/11.wav`; a cmd with `/missing/` gives `.../missing/<name>.wav` (404);
 * a VOD episode adds `-e<series>`; an archive programme gives `/play/arch/<progId>.wav`.
 *
 * [data] is read on every request, so a test may change it while the server runs.
 */
class PortalStub(
    val nice: Boolean = false,
    port: Int = 0,
    /** max_page_items of the itv/vod/radio lists. */
    val pageSize: Int = 14,
    val data: JSONObject = loadData(),
) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "portal-stub").apply { isDaemon = true } }
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    /** Handshake tokens → whether do_auth was done with them. */
    private val tokens = ConcurrentHashMap<String, Boolean>()
    private val sids: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Length of the served tone in ms. */
    @Volatile var wavMillis = 1500
    /** MAC from the last Stalker cookie or Nice login. */
    @Volatile var lastMac = ""
        private set
    /** Path of the last stream request (/play/... or /missing/...). */
    @Volatile var lastStream: String? = null
        private set

    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"
    /** Portal address as a user enters it. */
    val url: String get() = "$origin/c/"

    init {
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): PortalStub { server.start(); return this }

    fun stop() { server.stop(0); pool.shutdownNow() }

    /**
     * Requests seen per action: "itv.get_ordered_list", "stb.handshake", "tv_archive.create_link", ...
     * (Stalker "type.action"), "nice.login", "nice.get_url", ... (Nice), "play", "poster", "missing",
     * "401" (rejected for a missing/unknown token).
     */
    fun count(action: String): Int = counts[action]?.get() ?: 0

    fun counts(): Map<String, Int> = counts.mapValues { it.value.get() }

    fun resetCounts() = counts.clear()

    /** Forgets every token and Nice session, as a portal restart would. */
    fun dropSessions() { tokens.clear(); sids.clear() }

    companion object {
        /** The portal data from the class path. */
        fun loadData(): JSONObject {
            val s = PortalStub::class.java.getResourceAsStream("/portal-data.json")
                ?: error("portal-data.json is not on the class path")
            return JSONObject(s.use { it.readBytes().toString(Charsets.UTF_8) })
        }

        /** 8 kHz mono 16-bit PCM WAV with a 440 Hz tone. */
        fun wav(millis: Int): ByteArray {
            val rate = 8000
            val n = rate * millis / 1000
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".toByteArray(Charsets.US_ASCII))
            b.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1).putShort(1)
                .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            b.put("data".toByteArray(Charsets.US_ASCII)).putInt(n * 2)
            for (i in 0 until n) b.putShort((sin(2 * PI * 440.0 * i / rate) * 8000).toInt().toShort())
            return b.array()
        }

        /** A w×h PNG of one colour. */
        fun png(w: Int, h: Int, rgb: Int): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(h) {
                raw.write(0) // filter: none
                repeat(w) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
            }
            val z = ByteArrayOutputStream()
            DeflaterOutputStream(z).use { it.write(raw.toByteArray()) }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
            val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h)
                .put(8.toByte()).put(2.toByte()).put(0.toByte()).put(0.toByte()).put(0.toByte()).array()
            chunk(out, "IHDR", ihdr)
            chunk(out, "IDAT", z.toByteArray())
            chunk(out, "IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun chunk(out: ByteArrayOutputStream, type: String, d: ByteArray) {
            val td = type.toByteArray(Charsets.US_ASCII) + d
            val crc = CRC32().apply { update(td) }
            out.write(ByteBuffer.allocate(4).putInt(d.size).array())
            out.write(td)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
    }

    // ---- dispatch ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.orEmpty()
            val q = query(ex.requestURI.rawQuery)
            when {
                // Every /play/ path gets the same generated 440 Hz tone, wavMillis long, whatever
                // channel, archive programme or episode its name names; a real portal's stream
                // links lead to that item's own media.
                path.startsWith("/play/") -> { hit("play"); lastStream = path; send(ex, 200, wav(wavMillis), "audio/wav") }
                path.startsWith("/stub/poster/") -> poster(ex, path)
                path.endsWith("/stalker_portal/server/load.php") ->
                    if (nice) send(ex, 404, "Not Found") else stalker(ex, q)
                path.startsWith("/api/json/") && nice -> niceApi(ex, path.removePrefix("/api/json/"), q)
                else -> {
                    if (path.startsWith("/missing/")) { hit("missing"); lastStream = path }
                    send(ex, 404, "Not Found")
                }
            }
        } catch (e: Exception) {
            try { send(ex, 500, e.toString()) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun hit(key: String) { counts.computeIfAbsent(key) { AtomicInteger() }.incrementAndGet() }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            dec(it.substringBefore('=')) to (if ('=' in it) dec(it.substringAfter('=')) else "")
        }

    private fun dec(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "text/plain; charset=UTF-8") =
        send(ex, code, body.toByteArray(Charsets.UTF_8), type)

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD" || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun sendJson(ex: HttpExchange, o: JSONObject) =
        send(ex, 200, o.toString(), "application/json; charset=UTF-8")

    // ---- data ----

    private fun objs(key: String): List<JSONObject> {
        val a = data.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    private fun arr(list: List<Any>): JSONArray = JSONArray().apply { list.forEach { put(it) } }

    private fun stubbed(s: String) = s.replace("{stub}", origin)

    /** Copy as sent: no "_" keys, {stub} filled in. */
    private fun pub(o: JSONObject): JSONObject {
        val out = JSONObject()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k.startsWith("_")) continue
            val v = o.get(k)
            out.put(k, if (v is String) stubbed(v) else v)
        }
        return out
    }

    private fun vodItem(o: JSONObject): JSONObject = pub(o).apply {
        val id = o.optString("id")
        if (!has("cmd")) put("cmd", "/media/$id.mpg")
        if (!has("screenshot_uri")) put("screenshot_uri", "/stub/poster/$id.png")
    }

    private fun account(): JSONObject = data.optJSONObject("account") ?: JSONObject()

    private fun channel(id: String): JSONObject? = objs("channels").firstOrNull { it.optString("id") == id }

    private fun page(all: List<JSONObject>, q: Map<String, String>, size: Int): JSONObject {
        val p = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val from = ((p - 1).toLong() * size).coerceAtMost(all.size.toLong()).toInt()
        val to = (from + size).coerceAtMost(all.size)
        return JSONObject().put("total_items", all.size).put("max_page_items", size)
            .put("selected_item", 0).put("cur_page", p).put("data", arr(all.subList(from, to)))
    }

    /** Stream link for a cmd: /play/<type>/<name>.wav, or /missing/<name>.wav when the cmd points there. */
    private fun streamUrl(type: String, cmd: String, series: Int?): String {
        val u = cmd.trim().substringAfterLast(' ')
        val name = u.substringBefore('?').trimEnd('/').substringAfterLast('/').substringBefore('.')
        val dir = if ("/missing/" in u) "missing" else "play/$type"
        return "$origin/$dir/$name" + (series?.let { "-e$it" } ?: "") + ".wav"
    }

    // ---- EPG: programmes laid out from 00:00 of each day, prog_minutes each, cycling through _epg ----

    private class Prog(val id: String, val name: String, val start: Long, val stop: Long)

    private fun dayFmt() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }

    /**
     * The guide here is generated, not stored: each day from local midnight is cut into
     * prog_minutes slots whose titles cycle through _epg, starting at the day-of-year offset so
     * that days differ. For example, with 60 minutes and three titles, the 2nd of January (day 2)
     * gives 24 slots titled by index 2, 0, 1, 2, and so on. On a 23- or 25-hour day, minOf clips
     * the last slot at the next midnight. A Ministra portal returns programmes from its imported
     * guide data instead.
     */
    private fun progs(ch: JSONObject, date: String): List<Prog> {
        val titles = ch.optJSONArray("_epg") ?: return emptyList()
        if (titles.length() == 0) return emptyList()
        val d = try { dayFmt().parse(date) } catch (_: Exception) { null } ?: return emptyList()
        val cal = Calendar.getInstance().apply { time = d }
        val from = cal.timeInMillis / 1000
        val shift = cal.get(Calendar.DAY_OF_YEAR)
        cal.add(Calendar.DATE, 1)
        val to = cal.timeInMillis / 1000
        val len = data.optInt("prog_minutes", 60).coerceAtLeast(1) * 60L
        val key = date.replace("-", "")
        val out = ArrayList<Prog>()
        var s = from
        var i = 0
        while (s < to) {
            val e = minOf(s + len, to)
            out.add(Prog("${ch.optString("id")}_${key}_$i", titles.optString((i + shift) % titles.length()), s, e))
            s = e; i++
        }
        return out
    }

    private fun date(offsetDays: Int): String =
        dayFmt().format(Calendar.getInstance().apply { add(Calendar.DATE, offsetDays) }.time)

    private fun now() = System.currentTimeMillis() / 1000

    /** Days of archive the channel keeps (tv_archive_duration: days, or hours when above 31). */
    private fun archiveDays(ch: JSONObject): Int {
        var d = ch.optString("tv_archive_duration").trim().toIntOrNull() ?: return 7
        if (d <= 0) return 7
        if (d > 31) d = (d + 23) / 24
        return d.coerceAtMost(31)
    }

    private fun recorded(ch: JSONObject, p: Prog): Boolean =
        ch.optString("tv_archive") == "1" && p.stop <= now() && p.start >= now() - archiveDays(ch) * 86400L

    private fun progJson(ch: JSONObject, p: Prog): JSONObject {
        val hm = SimpleDateFormat("HH:mm", Locale.US)
        val full = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return JSONObject().put("id", p.id).put("ch_id", ch.optString("id")).put("name", p.name)
            .put("time", full.format(Date(p.start * 1000))).put("time_to", full.format(Date(p.stop * 1000)))
            .put("duration", p.stop - p.start)
            .put("t_time", hm.format(Date(p.start * 1000))).put("t_time_to", hm.format(Date(p.stop * 1000)))
            .put("start_timestamp", p.start).put("stop_timestamp", p.stop)
            .put("mark_archive", if (recorded(ch, p)) 1 else 0)
    }

    /** Programmes of today and tomorrow that have not ended. */
    private fun upcoming(ch: JSONObject, size: Int): List<Prog> =
        (progs(ch, date(0)) + progs(ch, date(1))).filter { it.stop > now() }.take(size)

    // ---- Stalker ----

    private fun stalker(ex: HttpExchange, q: Map<String, String>) {
        val type = q["type"].orEmpty()
        val action = q["action"].orEmpty()
        ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("mac=") }?.let { lastMac = dec(it.removePrefix("mac=")) }
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val handshake = type == "stb" && action == "handshake"
        if (!handshake && !tokens.containsKey(token)) { hit("401"); send(ex, 401, ""); return }
        hit("$type.$action")
        val js: Any = when ("$type.$action") {
            "stb.handshake" -> {
                val t = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
                tokens[t] = false
                JSONObject().put("token", t)
            }
            "stb.get_profile" -> JSONObject().put("id", "1").put("name", account().optString("login"))
                .put("mac", lastMac).put("status", if (tokens[token] == true) 0 else 2)
                .put("parent_password", account().optString("parent_password", "0000"))
            "stb.do_auth" -> {
                // The password is the MAC, as the STB sends it.
                val ok = q["password"].orEmpty().equals(lastMac, ignoreCase = true)
                if (ok) tokens[token] = true
                ok
            }
            "itv.get_genres" -> arr(objs("genres").map { pub(it) })
            "itv.get_all_channels" -> {
                val list = objs("channels").filter { !it.optBoolean("_hidden_in_all", false) }.map { pub(it) }
                JSONObject().put("total_items", list.size).put("max_page_items", list.size).put("data", arr(list))
            }
            "itv.get_ordered_list" -> {
                val g = q["genre"].orEmpty()
                val list = objs("channels").filter { g.isEmpty() || g == "*" || it.optString("tv_genre_id") == g }
                page(sortByNumber(list, q).map { pub(it) }, q, pageSize)
            }
            "itv.get_short_epg" -> {
                val ch = channel(q["ch_id"].orEmpty())
                if (ch == null) JSONArray()
                else arr(upcoming(ch, q["size"]?.toIntOrNull() ?: 10).map { progJson(ch, it) })
            }
            "epg.get_simple_data_table" -> {
                val ch = channel(q["ch_id"].orEmpty())
                val list = if (ch == null) emptyList() else progs(ch, q["date"].orEmpty()).map { progJson(ch, it) }
                page(list, q, 10)
            }
            "tv_archive.create_link" -> JSONObject().put("cmd", archiveLink(q["cmd"].orEmpty()))
            "itv.create_link", "vod.create_link", "radio.create_link" -> createLink(type, q)
            "vod.get_categories" -> arr(objs("vod_categories").map { pub(it) })
            "vod.get_ordered_list" -> {
                val movieId = q["movie_id"].orEmpty()
                if (movieId.isNotEmpty()) page(seasons(movieId), q, pageSize)
                else {
                    val c = q["category"].orEmpty()
                    val list = objs("vod").filter { c.isEmpty() || c == "*" || it.optString("category_id") == c }
                    page(list.map { vodItem(it) }, q, pageSize)
                }
            }
            "radio.get_ordered_list" -> page(sortByNumber(objs("radio"), q).map { pub(it) }, q, pageSize)
            "account_info.get_main_info" -> JSONObject().put("mac", lastMac).put("phone", "")
                .put("end_date", account().optString("end_date"))
            else -> false
        }
        sendJson(ex, JSONObject().put("js", js))
    }

    private fun sortByNumber(list: List<JSONObject>, q: Map<String, String>): List<JSONObject> =
        if (q["sortby"] == "number") list.sortedBy { it.optString("number").toIntOrNull() ?: Int.MAX_VALUE } else list

    private fun createLink(type: String, q: Map<String, String>): JSONObject {
        val cmd = q["cmd"].orEmpty()
        val series = q["series"]?.toIntOrNull()
        // Live and radio links only for a cmd the portal handed out; VOD for any /media/ cmd.
        val known = when (type) {
            "itv" -> objs("channels").any { stubbed(it.optString("cmd")) == cmd }
            "radio" -> objs("radio").any { stubbed(it.optString("cmd")) == cmd }
            else -> "/media/" in cmd
        }
        val link = if (known) "ffmpeg " + streamUrl(type, cmd, series) else ""
        return JSONObject().put("id", cmd.substringAfterLast('/').substringBefore('.')).put("cmd", link)
    }

    /** "auto /media/<chId>_<yyyyMMdd>_<n>.mpg" → a link if that programme is recorded, else "". */
    private fun archiveLink(cmd: String): String {
        val progId = cmd.substringAfter("/media/", "").substringBefore(".mpg")
        val parts = progId.split('_')
        if (parts.size != 3 || parts[1].length != 8) return ""
        val ch = channel(parts[0]) ?: return ""
        val date = parts[1].substring(0, 4) + "-" + parts[1].substring(4, 6) + "-" + parts[1].substring(6)
        val p = progs(ch, date).firstOrNull { it.id == progId } ?: return ""
        return if (recorded(ch, p)) "ffmpeg $origin/play/arch/$progId.wav" else ""
    }

    /** A series' seasons as items whose "series" lists the episode numbers. */
    private fun seasons(movieId: String): List<JSONObject> {
        val movie = objs("vod").firstOrNull { it.optString("id") == movieId } ?: return emptyList()
        val ss = movie.optJSONArray("_seasons") ?: return emptyList()
        return (0 until ss.length()).mapNotNull { i ->
            val s = ss.optJSONObject(i) ?: return@mapNotNull null
            JSONObject().put("id", "$movieId:${i + 1}").put("name", s.optString("name"))
                .put("category_id", movie.optString("category_id")).put("is_season", "1")
                .put("cmd", "/media/${movieId}_${i + 1}.mpg").put("series", s.optJSONArray("series") ?: JSONArray())
        }
    }

    private fun poster(ex: HttpExchange, path: String) {
        val id = path.removePrefix("/stub/poster/").removeSuffix(".png")
        if (!path.endsWith(".png") || objs("vod").none { it.optString("id") == id }) { send(ex, 404, "Not Found"); return }
        hit("poster")
        // A poster is a flat 20×30 image in one colour derived from the id's hash, not real cover
        // art. The 0x3F mask per byte keeps red within 0x20..0x5F, green within 0x40..0x7F and
        // blue within 0x60..0x9F, so no byte carries into the next.
        val rgb = 0x204060 + (id.hashCode() and 0x3F3F3F)
        send(ex, 200, png(20, 30, rgb), "image/png")
    }

    // ---- Nice ----

    private fun niceApi(ex: HttpExchange, name: String, q: Map<String, String>) {
        hit("nice.$name")
        fun err(msg: String) = JSONObject().put("error", JSONObject().put("message", msg))
        val j: JSONObject = when {
            name == "login" -> {
                val login = q["login"].orEmpty()
                if (login.isEmpty()) err("Neispravna prijava")
                else {
                    lastMac = q["pass"].orEmpty()
                    val sid = UUID.randomUUID().toString().replace("-", "")
                    sids.add(sid)
                    JSONObject().put("sid", sid).put("account", JSONObject().put("login", login)
                        .put("packet_expire", account().optString("end_date")))
                }
            }
            name !in setOf("channel_list", "epg_next", "get_url") -> { send(ex, 404, "Not Found"); return }
            q["MW_SSID"].orEmpty() !in sids -> err("Sesija je istekla")
            name == "channel_list" -> JSONObject().put("groups", arr(objs("genres").map { g ->
                val chs = objs("channels").filter { it.optString("tv_genre_id") == g.optString("id") }.map {
                    JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                        .put("protected", if (it.optString("censored") == "1") 1 else 0)
                }
                JSONObject().put("id", g.optString("id")).put("name", g.optString("title")).put("channels", arr(chs))
            }))
            name == "epg_next" -> {
                val ch = channel(q["cid"].orEmpty())
                val hm = SimpleDateFormat("HH:mm", Locale.US)
                JSONObject().put("epg", arr(if (ch == null) emptyList() else upcoming(ch, 8).map {
                    JSONObject().put("t_start", hm.format(Date(it.start * 1000))).put("progname", it.name)
                        .put("ut_start", it.start).put("ut_end", it.stop)
                }))
            }
            else -> {
                val ch = channel(q["cid"].orEmpty())
                if (ch == null) err("Nepoznat kanal")
                else JSONObject().put("url", streamUrl("itv", stubbed(ch.optString("cmd")), null))
            }
        }
        sendJson(ex, j)
    }
}
