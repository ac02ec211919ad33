package app.browser

import d.s.s

class DialogViewModel : s() {
    /**
     * Starts at zero; nothing in this class changes or bounds it.
     */
    var count: Int = 0
}
