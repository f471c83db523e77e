package rs.atplayer

import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Image loading (posters) through [Net.client]. */
object Img {

    /**
     * Loads [url] into [iv]; [done] gets false when the fetch or decode fails. A load that a
     * newer one for the same view has replaced neither sets its bitmap nor reports.
     */
    fun load(scope: CoroutineScope, url: String, iv: ImageView, done: (Boolean) -> Unit) {
        iv.tag = url
        iv.setImageDrawable(null)
        scope.launch {
            val bmp = try {
                withContext(Dispatchers.IO) {
                    Net.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                        val body = r.body
                        if (!r.isSuccessful || body == null) null
                        else body.bytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (iv.tag != url) return@launch
            if (bmp == null) done(false)
            else { iv.setImageBitmap(bmp); done(true) }
        }
    }
}
