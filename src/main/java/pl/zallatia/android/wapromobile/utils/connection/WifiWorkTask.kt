package pl.zallatia.android.wapromobile.utils.connection

/**
 * Work done around a Wi-Fi task: doAfter runs when the task has finished.
 */
abstract class WifiWorkTask {
    abstract fun doBefore()

    abstract fun doAfter()
}
