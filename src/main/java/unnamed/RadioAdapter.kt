/*
 * RecyclerView adapter that lists stations as text rows sorted by name, with the playing station
 * in bold and in the accent color. It re-sorts every new list using the stored sort direction, and
 * it redraws fully when the player reports a change. Taps go to the caller's callback.
 */
package unnamed

import android.content.Context
import android.graphics.*
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.*
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio

class RadioAdapter(private val context: Context, radios: List<Radio>?, private val onRadioSelected: (Radio) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdapterListener {
    /**
     * Always stored sorted, so callers that pass it to the player get the order shown on screen.
     */
    var radios = sort(radios.orEmpty())
        private set

    /**
     * Sorts by lowercased name, so case is ignored: ["b","A","c"] gives A, b, c ascending and c,
     * b, A descending.
     */
    private fun sort(list: List<Radio>) = list.sortedBy { it.name.lowercase() }
        .let { if (RadioPreferences.getInstance(context).isSortAscending()) it else it.reversed() }

    fun setRadios(radios: List<Radio>) {
        this.radios = sort(radios)
        // Redraws everything, since the list may have changed in any way.
        notifyDataSetChanged()
    }

    /**
     * Re-sorts the current list after the sort preference has changed.
     */
    fun applySortOrder() = setRadios(radios)

    fun createList() = RecyclerView(context).also {
        it.layoutManager = LinearLayoutManager(context)
        it.adapter = this
    }

    /**
     * The playing station may be any row, so all rows rebind.
     */
    override fun onPlayerChanged() = notifyDataSetChanged()

    override fun getItemCount() = radios.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val radio = radios[position]
        // Matches by radioId, so a copy of the station from another list still highlights.
        val playing = RadioPlayer.getInstance(context).getCurrentRadioValue()?.radioId == radio.radioId
        val text = holder.itemView as TextView
        text.text = radio.name
        text.setPadding(40, 40, 40, 40)
        text.setTypeface(null, if (playing) Typeface.BOLD else Typeface.NORMAL)
        text.setTextColor(if (playing) ContextCompat.getColor(context, R.color.colorAccent) else Color.WHITE)
        // Set on each bind, so a recycled row calls back with the radio it now shows.
        text.setOnClickListener { onRadioSelected(radio) }
    }
}
