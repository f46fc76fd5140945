/*
 * Contract for components that reset with clear and load elements for a given InitializeLevel.
 */
package pl.zallatia.android.wapromobile

interface IInitializer {
    fun clear()
    @Throws(Exception::class)
    fun initializeElements(initializeLevel:InitializeLevel)
}
