package app.ui.filter

import android.view.View

/**
 * Wraps a predicate on a view as a plain function.
 */
class ViewPredicateFunction(private val predicate: (View) -> Boolean) : (View) -> Boolean
{
    // Forwards every call unchanged, so the result is always the wrapped predicate's result.
    override fun invoke(view: View): Boolean
    {
        return predicate(view)
    }
}
