/*
 * Holds one output line for the exporters. The public constructors give free content with a
 * height. The factories give text or raw bytes with a line height and a lower font density. isRaw
 * tells raw lines apart, and inline marks raw bytes built through inlineRaw.
 */
package pl.zallatia.android.wapromobile.printing.export

class SectionLine {
    var height = 0f
    /**
     * Stays 3 until setFontDensity changes it.
     */
    var lowerFontDensity = 3
            private set
    var content: Any? = null
    var text: String? = null
            private set
    var raw: ByteArray? = null
            private set
    var isInline: Boolean = false
            private set
    /**
     * Factory-made lines set this and not height, so their height stays 0 until it is assigned.
     */
    private var lineHeight = 0f
    val isRaw: Boolean
        get() = raw != null

    constructor() {}
    constructor(content: Any?, height: Float) {
        this.content = content
        this.height = height
    }

    private constructor(text: String?, raw: ByteArray?, lineHeight: Float) {
        this.text = text
        this.raw = raw
        this.lineHeight = lineHeight
    }

    fun setFontDensity(fontDensity: Int) {
        lowerFontDensity = fontDensity
    }

    companion object {
        @JvmStatic
        fun text(text: String?, lineHeight: Float, lowerFontDensity: Int): SectionLine {
            val sectionLine = SectionLine(text, null, lineHeight)
            sectionLine.setFontDensity(lowerFontDensity)
            return sectionLine
        }

        @JvmStatic
        fun raw(raw: ByteArray?, lineHeight: Float, lowerFontDensity: Int): SectionLine {
            val sectionLine = SectionLine(null, raw, lineHeight)
            sectionLine.setFontDensity(lowerFontDensity)
            return sectionLine
        }

        @JvmStatic
        fun inlineRaw(raw: ByteArray?, lineHeight: Float, lowerFontDensity: Int): SectionLine {
            // Builds through raw and then only adds the inline flag.
            val sectionLine = raw(raw, lineHeight, lowerFontDensity)
            sectionLine.isInline = true
            return sectionLine
        }
    }
}
