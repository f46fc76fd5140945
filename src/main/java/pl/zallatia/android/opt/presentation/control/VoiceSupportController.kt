/*
 * Declares a control that reports whether voice support is active and toggles it.
 */
package pl.zallatia.android.opt.presentation.control

interface VoiceSupportController {
    val isVoiceSupportActive: Boolean

    fun toggleVoiceSupport()
}
