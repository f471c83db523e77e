/*
 * Supplies the shared HTTP client with a resolver that tries the system DNS first and, only when
 * that reports an unknown host, falls back to two DNS-over-HTTPS services. Addresses come from the
 * fallback cache. vlcUrl uses the same resolver to rewrite a URL's host as an IP literal, and
 * errText turns exceptions into text for the user.
 */
package rs.atplayer

import android.content.Context
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Centralna mreza: DNS-over-HTTPS (Cloudflare/Google) kao rezerva kad
 * sistemski DNS zakaze.
 */
object Net {
    /**
     * A separate plain client carries the DoH queries, so they never pass through dns itself.
     */
    private val bootstrap: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS).build()
    }

    /**
     * The resolvers are tried in list order and built on the first fallback. Their fixed bootstrap
     * hosts let them reach the DoH servers without the system DNS.
     */
    private val resolvers: List<DnsOverHttps> by lazy {
        listOf(
            DnsOverHttps.Builder().client(bootstrap)
                .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
                .build(),
            DnsOverHttps.Builder().client(bootstrap)
                .url("https://dns.google/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4"))
                .build()
        )
    }

    /**
     * Holds only fallback answers, with no expiry. It is checked before the system resolver, so
     * once a host has fallen back it keeps that address for the life of the process.
     */
    private val cache = ConcurrentHashMap<String, List<InetAddress>>()

    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Only UnknownHostException moves to the fallback; any other exception from the system
            // lookup propagates.
            cache[hostname]?.let { return it }
            try {
                return Dns.SYSTEM.lookup(hostname) // brzi put kad sistemski radi
            } catch (e: UnknownHostException) {
                // Errors and empty answers from a resolver move on to the next one. If both fail,
                // a new UnknownHostException carrying only the host name is thrown.
                for (r in resolvers) {
                    try {
                        val lst = r.lookup(hostname)
                        if (lst.isNotEmpty()) {
                            cache[hostname] = lst
                            return lst
                        }
                    } catch (_: Exception) {}
                }
                throw UnknownHostException(hostname)
            }
        }
    }

    /**
     * Every portal request goes through this client and the fallback resolver.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(dns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Kad sistemski DNS ne razrijesi host iz URL-a, zamjenjuje host
     * IP adresom dobijenom preko DoH (prednost IPv4) za VLC.
     */
    fun vlcUrl(url: String): String {
        // A string that doesn't parse as an HTTP URL is returned unchanged.
        val hu = url.toHttpUrlOrNull() ?: return url
        val host = hu.host
        return try {
            // The result is discarded; only whether the system lookup succeeds matters.
            Dns.SYSTEM.lookup(host) // radi → ne diraj linkovima
            url
        } catch (e: Exception) {
            try {
                // A 4-byte address is IPv4 and preferred; otherwise the first address is used. An
                // empty list throws, and that is caught below, giving back the original URL.
                val ip = dns.lookup(host).firstOrNull { it.address.size == 4 }
                    ?: dns.lookup(host).first()
                val ipStr = ip.hostAddress ?: return url
                hu.newBuilder().host(ipStr).build().toString()
            } catch (_: Exception) {
                url
            }
        }
    }

    /**
     * Korisnicka poruka greske. Poruke koje pocinju sa "HTTP " se
     * prikazuju kakve jesu; za sve ostale greske portal_unavailable.
     */
    fun errText(ctx: Context, e: Throwable): String {
        // A null message becomes empty and gets the generic text. NiceClient's "HTTP 403
        // (api/json/login)" passes through as is, while its invalid-response errors get the
        // generic text.
        val m = e.message.orEmpty()
        return if (m.startsWith("HTTP ")) m
        else ctx.getString(R.string.portal_unavailable)
    }
}
