package app.model

import d.s.s

/**
 * Base type for every row ItemAdapter shows; open so other models can extend it.
 */
open class ItemModel : s()
