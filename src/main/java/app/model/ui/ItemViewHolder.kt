/*
 * Holds one row's data binding so the adapter can rebind it.
 */
package app.model.ui

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
