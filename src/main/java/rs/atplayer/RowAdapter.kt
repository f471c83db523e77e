/*
 * Shows a list of strings as RecyclerView rows and reports clicks and focus gains by adapter
 * position. set replaces all rows, and append adds rows at the end with a range notification.
 * select marks one row, which is drawn through the view's activated state.
 */
package rs.atplayer

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Prost red — prikazuje stringove; klik i fokus se javljaju po poziciji. */
class RowAdapter(
    private val onClick: (Int) -> Unit,
    private val onFocus: ((Int) -> Unit)? = null,
) : RecyclerView.Adapter<RowAdapter.VH>() {

    private val items = ArrayList<String>()
    private var selected = RecyclerView.NO_POSITION

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false) as TextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        h.tv.text = items[pos]
        h.tv.isActivated = pos == selected
        // The position is read when the event fires, not captured at bind time, so it stays
        // correct after rows shift. Detached rows give NO_POSITION and are ignored.
        h.tv.setOnClickListener { val p = h.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onClick(p) }
        h.tv.setOnFocusChangeListener { _, hasFocus ->
            val p = h.bindingAdapterPosition
            if (hasFocus && p != RecyclerView.NO_POSITION) onFocus?.invoke(p)
        }
    }

    fun set(list: List<String>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    /** Dodaje redove na kraj liste. */
    fun append(list: List<String>) {
        val from = items.size
        items += list
        // With 10 rows and 5 appended, rows 10 through 14 are announced as inserted.
        notifyItemRangeInserted(from, list.size)
    }

    /** Označava izabrani red i osvežava stari i novi. */
    fun select(pos: Int) {
        val old = selected
        selected = pos
        // On the first call there is no previous selection, because NO_POSITION is negative, so
        // only the new row is refreshed.
        if (old >= 0) notifyItemChanged(old)
        if (pos >= 0) notifyItemChanged(pos)
    }
}
