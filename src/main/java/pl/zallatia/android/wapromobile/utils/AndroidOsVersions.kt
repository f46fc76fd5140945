package pl.zallatia.android.wapromobile.utils

/** Android API levels compared with Build.VERSION.SDK_INT. */
object AndroidOsVersions {
    const val ICE_CREAM_SANDWICH = 14
}
