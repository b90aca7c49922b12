/*
 * The return type Nothing? permits only null, whatever argument is passed.
 */
package cc.zallarex.essensplan.ui

// Default content type: every item has none
internal object NullContentType : (Any?) -> Nothing? {

    override fun invoke(
        item: Any?,
    ): Nothing? {
        return null
    }
}
