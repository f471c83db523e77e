package rs.atplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [cond] holds; the app's IO work runs on real threads meanwhile. */
fun waitUntil(ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advancing the clock lets ExoPlayer's loopers and the app's delayed tasks run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Texts of a RecyclerView's rows (each row's TextViews joined with a space). */
fun rows(rv: RecyclerView): List<String> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 900, 5000)
    return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
}

fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Types [pin] and OK on the latest Keypad dialog. */
fun typePin(pin: String) {
    val root = ShadowDialog.getLatestDialog().window!!.decorView
    (pin.map { it.toString() } + "OK").forEach { find(root, it)!!.performClick() }
    waitUntil { true }
}

fun find(v: View, t: String): View? = when {
    v is TextView && v.text.toString() == t -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
    else -> null
}
