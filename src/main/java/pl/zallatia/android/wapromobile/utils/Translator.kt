package pl.zallatia.android.wapromobile.utils

import android.content.res.Resources

/**
 * Holds the application resources used to translate texts outside an activity.
 */
class Translator private constructor() {
    var resources: Resources? = null
        private set

    fun initialize(resources: Resources) {
        this.resources = resources
    }

    companion object {
        private val _instance = Translator()

        @JvmStatic
        fun getInstance(): Translator = _instance
    }
}
