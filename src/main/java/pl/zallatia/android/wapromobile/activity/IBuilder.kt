/*
 * Declares one method that creates and returns a view.
 */
package pl.zallatia.android.wapromobile.activity

import android.view.View

interface IBuilder {
    fun build(): View
}
