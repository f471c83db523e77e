package rs.atplayer

import android.view.ViewGroup
import android.widget.FrameLayout

/** Single shared player engine for the app. Activities adopt the existing
 *  engine instead of recreating it; only the current owner shows its view. */
object Live {
    var engine: Engine? = null; private set
    var kind = ""; private set
    /** Which object currently displays the surface. */
    private var owner: Any? = null
    var key: String? = null
    var url: String? = null

    /** Build a new engine (releasing any previous one), take it, show it. */
    fun create(owner: Any, host: FrameLayout, kind: String, l: Engine.Listener): Engine {
        // Releases the previous engine whoever owns it.
        releaseNow()
        val e = Engine.create(host.context, kind, l)
        engine = e; Live.kind = kind; this.owner = owner
        put(e, host)
        return e
    }

    /** Re-attach the existing engine to another/new activity (no recreate). */
    fun adopt(owner: Any, host: FrameLayout, l: Engine.Listener): Engine? {
        val e = engine ?: return null
        e.setListener(l); this.owner = owner
        put(e, host)
        return e
    }

    /**
     * Detach first, because a view that already has a parent cannot be added to another.
     */
    private fun put(e: Engine, host: FrameLayout) {
        (e.view.parent as? ViewGroup)?.removeView(e.view)
        // Index 0 keeps the surface beneath the host's other children.
        host.addView(e.view, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun owns(o: Any) = owner === o
    /** Releases the engine only if the caller is the current owner. */
    fun release(o: Any) {
        // Non-owners do nothing, so an activity that lost the engine to an adopter cannot stop its
        // playback.
        if (owner === o) releaseNow()
    }
    private fun releaseNow() {
        val e = engine ?: return
        (e.view.parent as? ViewGroup)?.removeView(e.view)
        e.release(); engine = null; owner = null; key = null; url = null
    }
}
