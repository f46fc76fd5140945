/*
 * Defines a Posnet exporter that takes all of its behaviour unchanged from TextFileExporter.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context

import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

class PosnetExporter(print: PrintBase, contex: Context) : TextFileExporter(print, contex)
