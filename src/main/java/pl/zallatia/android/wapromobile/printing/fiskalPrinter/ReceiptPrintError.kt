/*
 * Maps a numeric status code to a receipt printing error; any code that no constant carries yields
 * KNoError.
 */
package pl.zallatia.android.wapromobile.printing.fiskalPrinter

import kotlin.jvm.JvmStatic

enum class ReceiptPrintError(val value: Int) {
    ErrPaperOut(1),
    ErrPrintingMechanism(2),
    ErrCommunication(3),
    KNoError(99);

    companion object {
        @JvmStatic
        fun getType(value: Int): ReceiptPrintError {
            var result: ReceiptPrintError = KNoError

            // The labelled return exits the whole run block at the first match, which ends the
            // search.
            values().run forLoop@{
                this.forEach {
                    if (it.value == value) {
                        result = it
                        return@forLoop
                    }
                }
            }
            return result
        }
    }
}
