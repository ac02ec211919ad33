package app.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import d.p.a.c_2
import edu.mbl.m.R

class SplashDialogFragment : c_2() {

    var onDismissListener: (() -> Unit)? = null

    override fun F(context: Context) {
        super.F(context)
        // Despite its name, this fires on every F call, after super.F, not when the dialog is
        // dismissed.
        onDismissListener?.invoke()
    }

    override fun G(savedInstanceState: Bundle?) {
        super.G(savedInstanceState)
        l0(0, R.style.obscure_screen_dialog)
    }

    override fun H(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val r1 = inflater.inflate(R.layout.splash, container, false)
        // The busy box is hidden, so the splash layout shows without it.
        r1.findViewById<View>(R.id.splashBusyBox)?.setVisibility(View.GONE)
        return r1
    }

    fun dismissDialog() {
        j0(true, false)
    }

    companion object
}
