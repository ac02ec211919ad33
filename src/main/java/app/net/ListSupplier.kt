package app.net

/**
 * Returns the same list on every call. No copy is made here.
 */
class ListSupplier(private val list: List<*>) : () -> List<*>
{
    override fun invoke(): List<*>
    {
        return list
    }
}
