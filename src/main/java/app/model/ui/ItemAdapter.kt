/*
 * Shows a list of ItemModel entries in a RecyclerView through data binding. onCreateViewHolder
 * passes the view type to DataBindingUtil.inflate and wraps the result in an ItemViewHolder.
 * onBindViewHolder then sets the item as a binding variable. DiffCallback compares an old and a
 * new list by equality so DiffUtil can work out the changes.
 */
package app.model.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.model.ItemModel
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil

class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list does not notify the adapter, so the caller must notify it or dispatch a
     * DiffUtil result afterwards.
     */
    var items: List<ItemModel> = listOf()
    var enabled = true

    /**
     * Every item maps to view type 0, and onCreateViewHolder passes this value on as the second
     * argument to DataBindingUtil.inflate.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, viewType, parent, false)
        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast assumes that every holder came from onCreateViewHolder, which creates only
        // ItemViewHolder.
        val binding = (holder as ItemViewHolder).binding
        val item = items[position]
        when (item) {
            else -> {
                // 7 is the binding variable id of the view model
                binding.setVariable(7, item)
            }
        }
        // Applies the variable now instead of on the next frame, so the row shows the new item
        // before RecyclerView measures it.
        binding.executePendingBindings()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class DiffCallback(val oldItems: List<ItemModel>, val newItems: List<ItemModel>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            // Identity and contents use the same equality, so an item whose data changed is
            // reported as a removal plus an insertion, not as a change.
            return areContentsTheSame(oldPosition, newPosition)
        }

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            // getOrNull gives null for an out-of-range index, so two out-of-range positions
            // compare as equal.
            return oldItems.getOrNull(oldPosition) == newItems.getOrNull(newPosition)
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }
    }
}
