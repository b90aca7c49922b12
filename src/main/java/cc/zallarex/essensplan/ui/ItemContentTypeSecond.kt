/*
 * Looks up items[index] and returns contentType for it, which may be null.
 */
package cc.zallarex.essensplan.ui

import cc.zallarex.essensplan.data.Pantry.Item

internal class ItemContentTypeSecond(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(items[index])
    }
}
