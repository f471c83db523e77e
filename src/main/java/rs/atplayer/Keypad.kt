/*
 * Builds and shows a modal dialog that collects up to eight digits, entered by tapping on-screen
 * tiles or pressing hardware digit and delete keys, then passes them to onDone when OK is tapped.
 * The local text variable holds the entry; press changes it and refresh redraws the display. Extra
 * buttons close the dialog and run their own action, so onDone is not called. The dialog variable
 * is lateinit because click handlers capture it before the dialog is created; it is set just
 * before show.
 */
package rs.atplayer

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/** On-screen numeric keypad dialog (digits only, max 8) with optional "extras" shortcut buttons. */
object Keypad {

    /** @param extras list of (label, action) shortcut buttons shown below the keypad */
    fun ask(
        a: Activity, title: String, masked: Boolean = true, phone: Boolean = false,
        extras: List<Pair<String, () -> Unit>> = emptyList(), onDone: (String) -> Unit
    ) {
        val dp = a.resources.displayMetrics.density
        var text = ""
        lateinit var dlg: AlertDialog

        // Dialog content is wrapped in a ScrollView
        val wrapper = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), (8 * dp).toInt())
        }
        val sv = ScrollView(a).apply { addView(wrapper) }
        val disp = TextView(a).apply {
            gravity = Gravity.CENTER; textSize = 28f
            setTextColor(ContextCompat.getColor(a, R.color.text)); letterSpacing = 0.3f
        }
        wrapper.addView(disp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (44 * dp).toInt()))
        fun refresh() {
            // An empty entry shows placeholder dashes; when masked, each digit becomes one dot, so
            // "123" shows as "●●●".
            disp.text = if (text.isEmpty()) "– – – –"
                        else if (masked) "●".repeat(text.length) else text
        }
        fun press(k: String) {
            when {
                // Backspace and OK are checked before the length guard, so both still work at
                // eight digits. Any ninth digit is ignored. dropLast on an empty entry leaves it
                // empty.
                k == "⌫" -> text = text.dropLast(1)
                // The dialog is dismissed before onDone runs, and the return skips refresh because
                // the display is already gone.
                k == "OK" -> { dlg.dismiss(); onDone(text); return }
                text.length < 8 -> text += k
            }
            refresh()
        }
        var firstBtn: TextView? = null
        // The phone layout is a 3×4 grid; otherwise there are two rows of five digits and a final
        // row of ⌫ and OK.
        val rows = if (phone) listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("⌫","0","OK"))
                   else listOf(listOf("1","2","3","4","5"), listOf("6","7","8","9","0"), listOf("⌫","OK"))
        for (row in rows) {
            val r = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            for (k in row) {
                val b = TextView(a).apply {
                    this.text = k; gravity = Gravity.CENTER; textSize = 22f
                    setTextColor(ContextCompat.getColor(a, R.color.text))
                    setBackgroundResource(R.drawable.tile_bg)
                    isFocusable = true; isClickable = true
                    setOnClickListener { press(k) }
                }
                // A width of 0 with a weight of 1 splits each row evenly among its tiles.
                val lp = LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f)
                lp.setMargins((4*dp).toInt(), (4*dp).toInt(), (4*dp).toInt(), (4*dp).toInt())
                r.addView(b, lp)
                // This keeps the first tile created, "1", which gets focus after show so D-pad
                // navigation starts there.
                if (firstBtn == null) firstBtn = b
            }
            wrapper.addView(r)
        }

        // Extra shortcut row, set apart from the keypad by a larger top margin
        if (extras.isNotEmpty()) {
            val r = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            for ((label, action) in extras) {
                val b = TextView(a).apply {
                    this.text = label; gravity = Gravity.CENTER; textSize = 16f; maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding((6*dp).toInt(), 0, (6*dp).toInt(), 0)
                    setTextColor(ContextCompat.getColor(a, R.color.text))
                    setBackgroundResource(R.drawable.tile_bg)
                    isFocusable = true; isClickable = true
                    // Extras close the dialog without calling onDone, so any entered digits are
                    // discarded.
                    setOnClickListener { dlg.dismiss(); action() }
                }
                val lp = LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f)
                lp.setMargins((4*dp).toInt(), (10*dp).toInt(), (4*dp).toInt(), (4*dp).toInt())
                r.addView(b, lp)
            }
            wrapper.addView(r)
        }

        refresh()
        dlg = AlertDialog.Builder(a).setTitle(title).setView(sv).create()
        dlg.setOnKeyListener { _, kc, e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (kc) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> press((kc - KeyEvent.KEYCODE_0).toString())
                KeyEvent.KEYCODE_DEL -> press("⌫")
                else -> return@setOnKeyListener false
            }
            // Returning true consumes the key so the dialog does not handle it as well.
            true
        }
        dlg.show()
        firstBtn?.requestFocus()
    }
}
