/*
 * Backs a RecyclerView list of timer choices where only one item is selected at a time. Six fixed
 * TimeSelectorItem entries are built at construction, each pairing a label with a duration in
 * milliseconds. The first and last positions get their own view types, so their edge decoration
 * can be hidden when the holder is created. Tapping a row clears every selection flag, marks that
 * row, redraws the list and reports the position to itemClickListener, which must be assigned
 * before any tap.
 */
package com.galvabex.hotsocks.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvabex.hotsocks.R
import com.galvabex.hotsocks.model.TimeSelectorItem

class HotSocksTimeSelectAdapter: RecyclerView.Adapter<HotSocksTimeSelectAdapter.SocksTimeItemViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
    /**
     * Because this is lateinit, a tap before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemClickListener: OnItemClickListener
    var items = ArrayList<TimeSelectorItem>()
    companion object {
        const val TAG = "TimeSelectAdapter"
        const val VIEW_TYPE_NORMAL = 0
        const val VIEW_TYPE_START = 1
        const val VIEW_TYPE_END = 2
    }
    init {
        // Only this entry starts selected, so OFF shows the marker at first. Each duration is
        // minutes times 60000; for example, 30 gives 1800000.
        items.add(TimeSelectorItem("OFF",true, 0L))
        items.add(TimeSelectorItem("30", false, 1800000L))
        items.add(TimeSelectorItem("45",false, 2700000L))
        items.add(TimeSelectorItem("60",false, 3600000L))
        items.add(TimeSelectorItem("90",false, 5400000L))
        items.add(TimeSelectorItem("120Min",false, 7200000L))
    }
    class SocksTimeItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var text = itemView.findViewById<TextView>(R.id.time_show_name)
        var scale = itemView.findViewById<ImageView>(R.id.time_scale)
        var dotRed = itemView.findViewById<ImageView>(R.id.time_select_red_dot)
        var iconClock = itemView.findViewById<ImageView>(R.id.time_select_index_clock)
        var decorationStart = itemView.findViewById<View>(R.id.decoration_start)
        var decorationEnd = itemView.findViewById<View>(R.id.decoration_end)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SocksTimeItemViewHolder {
        Log.d(TAG, "onCreateViewHolder: $viewType")
        // Inflated with no parent, so the layout width and height set on the item's root view are
        // not applied.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_time_selector, null)
        val item = SocksTimeItemViewHolder(itemView)
        // Decoration is hidden only once per holder. This stays correct because RecyclerView
        // reuses holders only within the same view type.
        when (viewType) {
            VIEW_TYPE_START -> {
                item.decorationStart?.visibility = View.INVISIBLE
            }
            VIEW_TYPE_END -> {
                item.decorationEnd?.visibility = View.INVISIBLE
            }
            else -> {
            }
        }
        return item
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_START
            // With six items, position 5 maps to END. With a single item, position 0 would match
            // START first.
            items.size -1 ->  VIEW_TYPE_END
            else ->  VIEW_TYPE_NORMAL
        }
    }

    override fun onBindViewHolder(holder: SocksTimeItemViewHolder, position: Int) {
        Log.d("adapter", "onBindViewHolder: $position  ${holder.text}")
        val item = items[position]
        holder.text?.text = item.name
        if (item.isSelect) {
            holder.dotRed?.visibility = View.VISIBLE
            holder.iconClock?.visibility = View.VISIBLE
        } else {
            holder.dotRed?.visibility = View.INVISIBLE
            holder.iconClock?.visibility = View.INVISIBLE
        }
        // A new listener is set on every bind, so it captures the position of this bind.
        holder.itemView?.setOnClickListener {
            Log.d(TAG, "item : $position")
            items.let {
                for (i in items.indices) {
                    it[i].isSelect = false
                }
                it[position].isSelect = true
            }
            // A full refresh makes the previously selected row rebind as well and hide its dot and
            // clock.
            notifyDataSetChanged()
            itemClickListener.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
