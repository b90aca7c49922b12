/*
 * Applies contentType to items[index], so a per-item content type can be looked up by list index.
 */
package cc.zallarex.essensplan.ui

import cc.zallarex.essensplan.data.Pantry.Item

internal class ItemContentTypeFirst(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(items[index])
    }
}
