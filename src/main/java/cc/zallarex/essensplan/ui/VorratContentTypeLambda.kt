/*
 * A stateless singleton, so every list and composition shares one instance.
 */
package cc.zallarex.essensplan.ui

/**
 * contentType-Funktion für die Vorrat-Liste: liefert für jeden Eintrag `null`.
 */
internal object VorratContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
