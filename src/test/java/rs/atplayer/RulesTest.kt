/*
 * Checks client rules against a PortalStub that serves pages of two items: Stalker paging, the URL
 * forms connect accepts, Session choosing NiceClient or keeping the Stalker error, Net.errText,
 * and Prefs.nextPlayer. Session is reset before and after each test, so a client built in one test
 * never serves another.
 */
package rs.atplayer

import java.io.IOException
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.atplayer.stub.PortalStub

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mac = "00:1A:79:00:00:01"
    private lateinit var portal: PortalStub

    @Before fun setUp() { portal = PortalStub(pageSize = 2).start(); Session.reset() }
    @After fun tearDown() { portal.stop(); Session.reset() }

    /**
     * Builds a client for the given URL and the fixed MAC, and connects before returning it.
     */
    private fun stalker(url: String = portal.url) = StalkerClient(url, mac).apply { connect() }

    @Test fun stalkerPagesUntilTheLastPage() {
        val c = stalker()
        // vodPage returns the items and whether more pages follow. Page 1 has 2 items and more =
        // true; page 10 has 2 and more = false.
        val (first, more) = c.vodPage("10", 1)
        assertEquals(2, first.size); assertTrue(more)
        val (last, more2) = c.vodPage("10", 10)
        assertEquals(2, last.size); assertFalse(more2)
        // Three ids at a page size of two, so radioChannels returns more than one page's items.
        assertEquals(listOf("301", "302", "303"), c.radioChannels().map { it.id })
    }

    @Test fun connectTriesPortalPathForms() {
        val port = portal.port
        // Both the full /stalker_portal/c/ URL and a bare host:port must reach the 4 genres. u is
        // the assertion message, naming the failing form.
        for (u in listOf("http://127.0.0.1:$port/stalker_portal/c/", "127.0.0.1:$port"))
            assertEquals(u, 4, stalker(u).genres().size)
    }

    @Test fun sessionFallsBackToNiceAndKeepsStalkerError() {
        val prefs = Prefs(app)
        val nice = PortalStub(nice = true).start()
        try {
            prefs.portalUrl = nice.url
            assertTrue(Session.get(prefs) is NiceClient)
        } finally { nice.stop() }
        Session.reset()
        // The socket is bound and then closed, leaving a port with nothing listening, so every
        // connect attempt fails.
        prefs.portalUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/c/"
        try {
            Session.get(prefs); fail()
        } catch (e: IOException) {
            // The frames show the IOException came from StalkerClient and not NiceClient.
            val frames = e.stackTrace.map { it.className }
            assertTrue(StalkerClient::class.java.name in frames)
            assertFalse(NiceClient::class.java.name in frames)
        }
    }

    @Test fun errTextAndPlayerCycle() {
        assertEquals("HTTP 404", Net.errText(app, IOException("HTTP 404")))
        assertEquals(app.getString(R.string.portal_unavailable), Net.errText(app, RuntimeException()))
        // The cycle is exo → vlc → sys → exo, and an unknown value such as "x" gives exo.
        assertEquals(listOf("vlc", "sys", "exo", "exo"), listOf("exo", "vlc", "sys", "x").map { Prefs.nextPlayer(it) })
    }
}
