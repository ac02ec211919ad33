package util.misc

import d.m.f_2

class ContentWrapper(
    val content: Function2<f_2, Int, Unit>,
) : f_2.a() {
    /**
     * Forwards each sender and propertyId pair to content unchanged.
     */
    override fun a(
        sender: f_2,
        propertyId: Int,
    ) {
        content.invoke(sender, propertyId)
    }
}
