/*
 * Open ViewModel base type for the list entries that ItemAdapter binds to rows.
 */
package app.model

import androidx.lifecycle.ViewModel

open class ItemModel : ViewModel()
