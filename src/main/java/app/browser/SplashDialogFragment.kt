/*
 * Shows the splash layout as a dialog in the obscure_screen_dialog style, with its busy indicator
 * hidden. The style is set in onCreate, before onCreateView inflates the view. A caller can set a
 * no-argument listener that runs on attach.
 */
package app.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import edu.mbl.m.R

class SplashDialogFragment : DialogFragment() {

    var onAttachListener: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This fires on every onAttach call, after super.onAttach, not when the dialog is
        // dismissed.
        onAttachListener?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.obscure_screen_dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.splash, container, false)
        // If the layout has no splashBusyBox, the safe call leaves the view unchanged.
        view.findViewById<View>(R.id.splashBusyBox)?.setVisibility(View.GONE)
        return view
    }

    fun dismissDialog() {
        // Dismisses even after state has been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    companion object
}
