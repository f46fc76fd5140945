/*
 * Three levels telling initializeElements what to prepare: database, application or data cache.
 */
package pl.zallatia.android.wapromobile

enum class InitializeLevel {
    Database,
    Application,
    DataCache
}
