/*
 * Turns recognised speech text into numeric command codes or digit values by checking whether it
 * contains localized phrases from the app's string resources. Each function fetches Resources
 * through Application.instance, so that instance must be ready before any call. Checks run in a
 * fixed order and the first match wins, so text holding several phrases yields the earliest listed
 * one. getCommand and getNumber both return 0 when nothing matches.
 */
package pl.zallatia.android.wapromobile.voice

import android.content.res.Resources
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R

class CommandChecker {
    companion object {
        /**
         * Each code is a mutable var exposed to Java as a static field. Reassigning one changes
         * the value that getCommand returns for that phrase.
         */
        @JvmField
        var COMMAND_START: Int = 1
        @JvmField
        var COMMAND_PICKED: Int = 2
        @JvmField
        var COMMAND_CONTINUE: Int = 3
        @JvmField
        var COMMAND_PREVIOUS: Int = 4
        @JvmField
        var COMMAND_REPEAT: Int = 5
        @JvmField
        var COMMAND_SAVE: Int = 6
        @JvmField
        var COMMAND_CLEAR: Int = 7
        @JvmField
        var COMMAND_YES: Int = 8
        @JvmField
        var COMMAND_NO: Int = 9
        @JvmField
        var COMMAND_STOCKTAKING: Int = 10
        @JvmField
        var COMMAND_REPEAT_DETAIL: Int = 11
        @JvmField
        var COMMAND_CLEAR_SINGLE: Int = 12
        @JvmField
        var COMMAND_COMMAND: Int = 13

        // Returns the first command whose localized phrase occurs in the text, or 0 if none does.
        @JvmStatic
        fun getCommand(text: String): Int {
            // Resources are fetched again on every call and not cached.
            val resources: Resources = Application.instance.getApplication().resources

            // Each branch condition is compared with true, and the first branch that holds
            // returns. The matches are case-sensitive substring checks, so a phrase inside a
            // longer word also matches.
            when (true) {
                text.contains(resources.getString(R.string.CommandStart)) -> return COMMAND_START
                text.contains(resources.getString(R.string.CommandPicked)) -> return COMMAND_PICKED
                text.contains(resources.getString(R.string.CommandContinue)) -> return COMMAND_CONTINUE
                text.contains(resources.getString(R.string.CommandPrevious)) -> return COMMAND_PREVIOUS
                text.contains(resources.getString(R.string.CommandRepeat)) -> return COMMAND_REPEAT
                text.contains(resources.getString(R.string.CommandSave)) -> return COMMAND_SAVE
                text.contains(resources.getString(R.string.CommandClear)) -> return COMMAND_CLEAR
                // The yes and no phrases are checked only after the seven command phrases. Text
                // that contains both the save phrase and the yes phrase therefore returns
                // COMMAND_SAVE (6).
                text.contains(resources.getString(R.string.yes)) -> return COMMAND_YES
                text.contains(resources.getString(R.string.no)) -> return COMMAND_NO
                text.contains(resources.getString(R.string.Stocktaking)) -> return COMMAND_STOCKTAKING
                text.contains(resources.getString(R.string.CommandRepeatDetail)) -> return COMMAND_REPEAT_DETAIL
                text.contains(resources.getString(R.string.CommandClearSingle)) -> return COMMAND_CLEAR_SINGLE
                text.contains(resources.getString(R.string.CommandCommand)) -> return COMMAND_COMMAND
                else -> {}
            }

            // 0 lies outside the codes 1 to 13 and means that no phrase matched.
            return 0
        }

        @JvmStatic
        fun getNumber(text: String): Int {
            val resources: Resources = Application.instance.getApplication().resources

            when (true) {
                text.contains(resources.getString(R.string.one)) -> return 1
                text.contains(resources.getString(R.string.two)) -> return 2
                text.contains(resources.getString(R.string.three)) -> return 3
                text.contains(resources.getString(R.string.four)) -> return 4
                text.contains(resources.getString(R.string.five)) -> return 5
                text.contains(resources.getString(R.string.six)) -> return 6
                text.contains(resources.getString(R.string.seven)) -> return 7
                text.contains(resources.getString(R.string.eight)) -> return 8
                text.contains(resources.getString(R.string.nine)) -> return 9
                else -> {}
            }

            // The zero phrase is not checked here, so text that says zero and text with no digit
            // word both return 0. isNumeric tells these two cases apart.
            return 0;
        }

        @JvmStatic
        fun isNumeric(text: String): Boolean {
            val resources: Resources = Application.instance.getApplication().resources

            when (true) {
                text.contains(resources.getString(R.string.one)) -> return true
                text.contains(resources.getString(R.string.two)) -> return true
                text.contains(resources.getString(R.string.three)) -> return true
                text.contains(resources.getString(R.string.four)) -> return true
                text.contains(resources.getString(R.string.five)) -> return true
                text.contains(resources.getString(R.string.six)) -> return true
                text.contains(resources.getString(R.string.seven)) -> return true
                text.contains(resources.getString(R.string.eight)) -> return true
                text.contains(resources.getString(R.string.nine)) -> return true
                // Zero is checked only in this function.
                text.contains(resources.getString(R.string.zero)) -> return true
                else -> {}
            }

            return false
        }
    }
}
