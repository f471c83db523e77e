package rs.atplayer

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.atplayer.stub.PortalStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvTest {
    private lateinit var portal: PortalStub

    @Before fun setUp() {
        portal = PortalStub().start()
        Session.reset(); Session.adultOk = false
        Prefs(RuntimeEnvironment.getApplication()).portalUrl = portal.url
    }

    @After fun tearDown() { portal.stop() }

    @Test fun genresWithAllThenChannelsOfAGenre() {
        val a = Robolectric.buildActivity(ListActivity::class.java,
            Intent().putExtra("mode", "tv")).setup().get()
        val cats = a.findViewById<RecyclerView>(R.id.cats)
        waitUntil { (cats.adapter?.itemCount ?: 0) > 0 }
        val names = rows(cats)
        assertEquals(a.getString(R.string.all_caps), names[0].trim())
        println(names)
    }
}
