// Stand-in for the management server that Remote.sync talks to (records of the collection "uredjaji"):
// a plain server on 127.0.0.1 keeping the records in memory. Test/run class path only; not part of the app.
package rs.atplayer.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * `GET /api/collections/uredjaji/records?perPage=1&filter=device_key='KEY'` → `{"items":[record]}` (or no items);
 * `POST /api/collections/uredjaji/records` with a JSON body → stores the record (adds an "id") and returns it.
 * Records are kept by device_key; [put]/[get]/[remove] let a test or the start command manage them.
 * [failing] makes every request answer HTTP 500.
 */
class ManagementStub(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "management-stub").apply { isDaemon = true } }
    private val records = LinkedHashMap<String, JSONObject>()
    private val gets = AtomicInteger()
    private val posts = AtomicInteger()

    /** Answer every request with HTTP 500. */
    @Volatile var failing = false
    /** X-Device-Key header of the last request. */
    @Volatile var lastDeviceKey: String? = null
        private set

    val port: Int get() = server.address.port
    /** Server address as kept in prefs.serverUrl. */
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): ManagementStub { server.start(); return this }

    fun stop() { server.stop(0); pool.shutdownNow() }

    /** Stores (or replaces) the record of a device; the object is kept as is, so later changes to it count. */
    fun put(key: String, rec: JSONObject) {
        rec.put("device_key", key)
        if (!rec.has("id")) rec.put("id", newId())
        synchronized(records) { records[key] = rec }
    }

    /** The stored record of a device (the live object), or null. */
    fun get(key: String): JSONObject? = synchronized(records) { records[key] }

    fun remove(key: String): JSONObject? = synchronized(records) { records.remove(key) }

    fun keys(): List<String> = synchronized(records) { records.keys.toList() }

    /** Number of record look-ups (GET) and registrations (POST) answered. */
    fun getCount(): Int = gets.get()
    fun postCount(): Int = posts.get()

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(15)

    private fun handle(ex: HttpExchange) {
        try {
            lastDeviceKey = ex.requestHeaders.getFirst("X-Device-Key")
            val path = ex.requestURI.path.orEmpty().trimEnd('/')
            when {
                failing -> send(ex, 500, JSONObject().put("code", 500).put("message", "Server error"))
                path != "/api/collections/uredjaji/records" -> send(ex, 404, JSONObject().put("code", 404).put("message", "Not found"))
                ex.requestMethod == "GET" -> list(ex)
                ex.requestMethod == "POST" -> create(ex)
                else -> send(ex, 405, JSONObject().put("code", 405).put("message", "Method not allowed"))
            }
        } catch (e: Exception) {
            try { send(ex, 500, JSONObject().put("code", 500).put("message", e.toString())) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun list(ex: HttpExchange) {
        gets.incrementAndGet()
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            dec(it.substringBefore('=')) to (if ('=' in it) dec(it.substringAfter('=')) else "")
        }
        val filter = q["filter"].orEmpty()
        val key = Regex("device_key\\s*=\\s*'([^']*)'").find(filter)?.groupValues?.get(1)
        val all = synchronized(records) { records.values.toList() }
        val found = if (key != null) all.filter { it.optString("device_key") == key }
        else if (filter.isBlank()) all else emptyList()
        val perPage = q["perPage"]?.toIntOrNull()?.coerceAtLeast(1) ?: 30
        val items = JSONArray()
        found.take(perPage).forEach { items.put(JSONObject(it.toString())) }
        send(ex, 200, JSONObject().put("page", 1).put("perPage", perPage).put("totalItems", found.size)
            .put("totalPages", if (found.isEmpty()) 0 else (found.size + perPage - 1) / perPage).put("items", items))
    }

    private fun create(ex: HttpExchange) {
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val rec = try { JSONObject(body) } catch (_: Exception) { null }
        val key = rec?.optString("device_key").orEmpty()
        if (rec == null || key.isEmpty()) {
            send(ex, 400, JSONObject().put("code", 400).put("message", "device_key is required"))
            return
        }
        posts.incrementAndGet()
        val stored = synchronized(records) {
            val old = records[key]
            if (old != null) return@synchronized null
            rec.put("id", newId()).put("collectionName", "uredjaji")
            records[key] = rec
            rec
        }
        if (stored == null) send(ex, 400, JSONObject().put("code", 400).put("message", "device_key must be unique"))
        else send(ex, 200, JSONObject(stored.toString()))
    }

    private fun dec(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

    private fun send(ex: HttpExchange, code: Int, o: JSONObject) {
        val b = o.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
