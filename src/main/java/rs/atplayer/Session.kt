package rs.atplayer

/** Jedna konekcija i jedna lista kategorija za čitavu aplikaciju. */
object Session {

    private var client: Portal? = null

    var playlist: List<Playable> = emptyList()
    var lastIndex = 0

    var tvCats: List<StalkerClient.Cat>? = null
    var vodCats: List<StalkerClient.Cat>? = null

    var adultOk = false

    @Volatile
    var lastError: String? = null

    @Synchronized
    fun get(prefs: Prefs): Portal {
        val portalUrl = prefs.portalUrl
        val mac = prefs.mac
        if (portalUrl.isBlank())
            throw IllegalStateException("Portal nije podešen")

        client?.let {
            if (it.portalUrl == portalUrl && it.mac == mac) return it
        }

        // Klijent se pamti tek posle uspešnog connect()
        // Kad Stalker ne uspe ni na jednom kandidatu, probaj Nice; ako ni on ne uspe, važi greška Stalkera.
        val fresh: Portal = try {
            StalkerClient(portalUrl, mac).also { it.connect() }
        } catch (e: Exception) {
            try { NiceClient(portalUrl, mac).also { it.connect() } } catch (_: Exception) { throw e }
        }
        client = fresh
        return fresh
    }

    @Synchronized
    fun parentPassword(): String = client?.parentPassword ?: parentDefault

    @Synchronized
    fun reset() {
        client = null
        tvCats = null
        vodCats = null
    }

    private const val parentDefault = "0000"
}
