/*
 * Shows the inner adapter's rows followed by one extra row at index innerAdapter.count, which is
 * inflated from menuItemLayoutId and calls onClickMenuItem when tapped. Each call first checks
 * isMenuItemPosition, then either answers for the extra row or passes the same position to
 * innerAdapter. Observers are registered on the inner adapter, so its change notices refresh the
 * combined list.
 */
package app.fragment

import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

// A wrapper around another adapter that appends a custom menu item to the end of the list.
class MenuListAdapter(
    private val innerAdapter: ListAdapter,
    private val menuItemViewType: Int,
    private val menuItemLayoutId: Int,
    private val menuItem: Any,
    @JvmField val onClickMenuItem: () -> Unit
) : ListAdapter {

    /**
     * With an inner count of 3, positions 0 to 2 go to innerAdapter and position 3 is the extra
     * row.
     */
    private fun isMenuItemPosition(position: Int) = position == innerAdapter.count

    /**
     * ListView expects item view types from 0 up to this count minus one.
     */
    override fun getViewTypeCount() = innerAdapter.viewTypeCount + 1
    override fun isEnabled(position: Int): Boolean {
        return if (isMenuItemPosition(position)) true else innerAdapter.isEnabled(position)
    }
    override fun areAllItemsEnabled() = innerAdapter.areAllItemsEnabled()
    override fun hasStableIds() = innerAdapter.hasStableIds()
    override fun isEmpty() = false
    override fun getItemViewType(position: Int): Int {
        return if (isMenuItemPosition(position)) menuItemViewType else innerAdapter.getItemViewType(position)
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) = innerAdapter.registerDataSetObserver(observer)
    override fun unregisterDataSetObserver(observer: DataSetObserver?) = innerAdapter.unregisterDataSetObserver(observer)

    override fun getCount() = 1 + innerAdapter.count
    override fun getItem(position: Int): Any = if (isMenuItemPosition(position)) menuItem else innerAdapter.getItem(position)
    override fun getItemId(position: Int): Long = if (isMenuItemPosition(position)) position.toLong() else innerAdapter.getItemId(position)
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (isMenuItemPosition(position)) {
            // A new view is inflated each time, ignoring convertView.
            return LayoutInflater.from(parent.context).inflate(menuItemLayoutId, null).apply {
                setOnClickListener { onClickMenuItem() }
            }
        }
        return innerAdapter.getView(position, convertView, parent)
    }
}
