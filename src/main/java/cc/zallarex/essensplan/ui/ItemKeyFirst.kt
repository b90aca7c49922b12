/*
 * Applies key to items[index], turning a per-item key function into one looked up by list index.
 */
package cc.zallarex.essensplan.ui

import cc.zallarex.essensplan.data.Pantry.Item

internal class ItemKeyFirst(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any {
        return key(items[index])
    }
}
