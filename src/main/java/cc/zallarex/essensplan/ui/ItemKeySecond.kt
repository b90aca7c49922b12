/*
 * Applies key to items[index] to give an index-based key; an index outside items throws.
 */
package cc.zallarex.essensplan.ui

import cc.zallarex.essensplan.data.Pantry.Item

internal class ItemKeySecond(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any {
        return key(items[index])
    }
}
