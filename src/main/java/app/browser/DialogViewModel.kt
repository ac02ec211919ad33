/*
 * Keeps an integer scroll offset, starting at zero, across configuration changes.
 */
package app.browser

import androidx.lifecycle.ViewModel

class DialogViewModel : ViewModel() {
    var scrollY: Int = 0
}
