/*
 * Shows a scrolling list of rows, each with an optional number, a name and a play marker. The
 * caller replaces rows with set, refreshes them in place with update, or extends them with append.
 * select and setPlaying move two separate highlights, each stored as a row index where -1 means
 * none, and redraw only the old and new rows. Clicks, focus gains and long presses are reported to
 * the caller as the row's current adapter position.
 */
package rs.atplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MagAdapter(
    private val onClick: (Int) -> Unit,
    private val onFocus: ((Int) -> Unit)? = null,
    private val onLong: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<MagAdapter.VH>() {

    /**
     * An empty num hides the number view when the row is bound.
     */
    data class Row(val num: String, val name: CharSequence)

    /**
     * Views are looked up once per inflated item and reused each time the holder is rebound.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.num)
        val play: TextView = v.findViewById(R.id.play)
        val name: TextView = v.findViewById(R.id.name)
    }

    private val rows = ArrayList<Row>()
    private var selected = -1   // ‹--› trenutni medij
    private var playing = -1    // ▶ pušta se sada (nezavisno od fokusa/selekcije)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_mag, parent, false)
        return VH(v)
    }

    override fun getItemCount() = rows.size

    /**
     * Listeners are set again on every bind because holders are recycled. Each listener reads
     * bindingAdapterPosition when the event fires rather than capturing position, so a row that
     * has moved reports its current index and events with NO_POSITION are dropped.
     */
    override fun onBindViewHolder(h: VH, position: Int) {
        val r = rows[position]
        h.num.text = r.num
        h.num.visibility = if (r.num.isEmpty()) View.GONE else View.VISIBLE
        h.name.text = r.name
        h.play.visibility = if (position == playing) View.VISIBLE else View.GONE
        h.itemView.isActivated = position == selected
        h.itemView.setOnClickListener {
            val p = h.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onClick(p)
        }
        // dugi pritisak
        if (onLong != null) {
            h.itemView.setOnLongClickListener {
                h.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { onLong.invoke(it); true } ?: false
            }
        } else {
            // Removes any long-click listener left from an earlier bind of this recycled view and
            // turns long clicks off.
            h.itemView.setOnLongClickListener(null)
            h.itemView.isLongClickable = false
        }
        h.itemView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            val p = h.bindingAdapterPosition
            if (hasFocus && p != RecyclerView.NO_POSITION) onFocus?.invoke(p)
        }
    }

    /**
     * Both highlights are reset because the old indices no longer point at the same rows, and
     * every row is redrawn.
     */
    fun set(list: List<Row>) {
        rows.clear(); rows.addAll(list); selected = -1; playing = -1
        notifyDataSetChanged()
    }

    // osvjezi sadrzaj istog broja redova bez prevjetravanja liste
    fun update(list: List<Row>) {
        // A change in size can't be shown as a range change, so it falls back to set, which also
        // clears the highlights. With equal sizes the highlights keep their indices: 10 rows
        // updated with 10 keep selected=3, but updated with 11 it becomes -1.
        if (list.size != rows.size) { set(list); return }
        rows.clear(); rows.addAll(list)
        notifyItemRangeChanged(0, rows.size)
    }

    // dopuni listu bez prevjetravanja
    fun append(list: List<Row>) {
        // from is taken before addAll. For example, 20 rows plus 5 give an inserted range of
        // 20..24, and the existing indices and highlights stay valid.
        val from = rows.size
        rows.addAll(list)
        notifyItemRangeInserted(from, list.size)
    }

    /**
     * Pass -1 to clear the selection.
     */
    fun select(pos: Int) {
        val prev = selected
        selected = pos
        if (prev >= 0) notifyItemChanged(prev)
        if (pos >= 0) notifyItemChanged(pos)
    }

    /**
     * Pass -1 to clear the marker; this index is kept apart from selected.
     */
    fun setPlaying(pos: Int) {
        val prev = playing
        playing = pos
        if (prev >= 0) notifyItemChanged(prev)
        if (pos >= 0) notifyItemChanged(pos)
    }
}
