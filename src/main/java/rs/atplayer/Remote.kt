/*
 * Keeps local Prefs in step with this device's record in the `uredjaji` server collection, sending
 * the device key both in the query filter and as the X-Device-Key header. sync looks the record up
 * first. A found record is either handled as a release request or copied into Prefs by apply, and
 * a missing one is registered with a POST whose response is then applied. Lookup and registration
 * failures come back as an error string. apply calls Session.reset when the portal or MAC changes,
 * so the next Session.get connects again.
 */
package rs.atplayer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

/** Sinhronizacija uređaja sa serverom preko kolekcije `uredjaji`. */
object Remote {

    /** Vraća poruku greške ili `null` kad je sve prošlo (ili server nije podešen). */
    fun sync(p: Prefs, deviceName: String): String? {
        // A blank server URL turns sync off: it returns null without sending any request.
        val base = p.serverUrl.trim().trimEnd(*charArrayOf())
        if (base.isEmpty()) return null
        val created: String
        try {
            val key = p.deviceKey
            // The filter is URL-encoded because it carries quotes, spaces and an equals sign.
            val filter = URLEncoder.encode("device_key='$key'", "UTF-8")
            val items = JSONObject(http("GET", "$base/api/collections/uredjaji/records?perPage=1&filter=$filter", key, null))
                .optJSONArray("items")
            if (items != null && items.length() != 0) {
                val rec = items.getJSONObject(0)
                // The released flag makes release run only once per release request; it is cleared
                // below as soon as the server stops asking, so a later request releases again.
                if (rec.optBoolean("oslobodi", false)) {
                    if (!p.released) {
                        release(p)
                        p.released = true
                    }
                    return null
                }
                p.released = false
                apply(p, rec)
                return null
            }
            // uređaj još nije upisan — prijavi ga
            val body = JSONObject().put("device_key", key).put("mac", p.mac).put("", deviceName)
            created = http("POST", "$base/api/collections/uredjaji/records", key, body.toString())
        } catch (e: Exception) {
            // An exception without a message still yields a non-null result, so the caller always
            // sees the failure.
            return e.message ?: "greška"
        }
        // If the registration response cannot be parsed or applied, the error is ignored and
        // registration still counts as a success.
        try {
            apply(p, JSONObject(created))
        } catch (_: Exception) {
        }
        return null
    }

    /** Vraća uređaj u oslobođeno stanje. */
    private fun release(p: Prefs) {
        p.portalUrl = ""
        p.pin = "2875"
        p.blocked = false
        p.blockMessage = ""
        p.unlocked = true
        p.validUntil = ""
        Session.reset()
    }

    /** Primenjuje zapis sa servera na podešavanja; sesija se resetuje ako su se promenili portal ili MAC. */
    private fun apply(p: Prefs, r: JSONObject) {
        val oldPortal = p.portalUrl
        val oldMac = p.mac
        p.blocked = r.optBoolean("blokiran", false)
        p.unlocked = r.optBoolean("", false)
        p.blockMessage = r.optString("poruka", "")
        p.validUntil = niceDate(r.optString("", "").trim())
        val pin = r.optString("pin", "").trim()
        if (pin.isNotEmpty()) p.pin = pin
        val mac = r.optString("mac", "").trim().uppercase(Locale.ROOT)
        // The MAC is uppercased and kept only when it matches Prefs.MAC_REGEX; otherwise the
        // stored MAC stays.
        if (Prefs.MAC_REGEX.matches(mac)) p.mac = mac
        val portal = r.optString("portal_url", "").trim()
        // obrisi_url takes precedence over portal_url, and an empty portal_url leaves the current
        // one unchanged.
        if (r.optBoolean("obrisi_url", false)) {
            p.portalUrl = ""
        } else if (portal.isNotEmpty()) {
            p.portalUrl = portal
        }
        val server = r.optString("novi_server", "").trim().trimEnd(*charArrayOf())
        if (server.startsWith("http") && server != p.serverUrl.trim().trimEnd(*charArrayOf())) {
            p.serverUrl = server
        }
        if (oldPortal != p.portalUrl || oldMac != p.mac) Session.reset()
    }

    /** Preslaže godinu, mesec i dan u oblik `d.m.g`; bez poklapanja vraća ulaz. */
    private fun niceDate(s: String): String {
        val m = Regex("").find(s) ?: return s
        val (y, mo, d) = m.destructured
        return "$d.$mo.$y"
    }

    private fun http(method: String, url: String, key: String, body: String?): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 15000
        c.setRequestProperty("X-Device-Key", key)
        c.setRequestProperty("Accept", "application/json")
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // Any status outside 2xx, such as 404, becomes IOException "server HTTP 404", which
            // sync returns as its error message.
            if (code !in 200..299) throw IOException("server HTTP $code")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
