/*
 * Maps the integer ids used through IBinaryService to app resources, returning them as Drawables
 * or as decoded Bitmaps, and converts drawables to bitmaps. One lazily created instance is shared
 * through getInstance, and it holds the Context that both lookups read. getDrawable fills that
 * Context from the Application on first use, but getBitmap reads it as is, so initialize or an
 * earlier getDrawable call must come before getBitmap. A null id or one not in a table gives null,
 * not an error.
 */
package pl.zallatia.android.wapromobile.utils

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Service.Binary.IBinaryService

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R

class BinaryService private constructor() : IBinaryService {

    /**
     * Context used for every resource lookup; it stays null until initialize or getDrawable sets
     * it.
     */
    private var _context: Context? = null

    override fun setTint(drawable: Drawable, color: Int): Drawable = ColorManager.setTint(drawable, color)

    override fun drawableToBitmap(drawable: Drawable): Bitmap {

        // A BitmapDrawable hands back the bitmap it holds, so drawing on the result also changes
        // what the drawable shows.
        if (drawable is BitmapDrawable)
            return drawable.bitmap

        // Other drawables are rendered at their intrinsic size; one that reports no intrinsic size
        // (-1, as a plain colour drawable does) makes createBitmap throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        // Create a canvas to draw the Drawable's bitmap
        val canvas = Canvas(bitmap)
        // setBounds changes the caller's drawable itself, so it keeps these bounds after the call.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Looks up a drawable in a fixed id table whose ids are separate from R.drawable values. A
     * null id or an unlisted one falls to else and returns null, and each call loads the resource
     * again through ContextCompat.
     */
    override fun getDrawable(id: Int?): Drawable? {

        // The Context is filled only when none is set, so a Context given to initialize takes
        // precedence; the !! throws if the Application holds no application object yet.
        if (_context == null)
            _context = Application.getInstance().application!!.applicationContext

        return when {
            id == 106 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_shopping_cart)

            id == 100 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_handlowe)
            id == 101 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_zamowienia)
            id == 102 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_zamowienia_zewnetrzne)
            id == 103 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_magazynowe)
            id == 104 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_finansowe)
            id == 105 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_dokumenty_rozliczenia)
            id == 107 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_ankiety)
            id == 108 -> ContextCompat.getDrawable(_context!!, R.drawable.ic_historia_sprzedazy)


            id == 10000 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_kalendarz)
            id == 10001 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_klienci)
            id == 10002 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_produkty)
            id == 10003 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_zamowienia)
            id == 10004 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_handel)
            id == 10005 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_magazyn)
            id == 10006 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_finanse)
            id == 10007 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_trasowka)
            id == 10008 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_raporty)
            id == 10009 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_wiadomosci)
            id == 10010 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_replikacja)
            id == 10013 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_ankiety)

            id == 10011 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_start_day)
            id == 10012 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_end_day)

            // Here 1277, 1278 and 1280 each get their own icon, whereas getBitmap maps all three
            // to one shared image.
            id == 1277 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_car)
            id == 1278 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_call)
            id == 1280 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_mail)
            id == 11001 -> ContextCompat.getDrawable(_context!!, R.drawable.ico_add_circle)

            else -> null
        }
    }

    /**
     * Draws any drawable, vector ones included, onto a new ARGB_8888 bitmap at its intrinsic size.
     * The vector resources need this because BitmapFactory.decodeResource, used for the other ids,
     * decodes only raster images. The !! throws if the id resolves to no drawable.
     */
    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)

        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Decodes a bitmap from a fixed id table: most ids are decoded directly from raster resources,
     * while 300, 301 and 1277/1278/1280 go through getBitmapFromVectorDrawable. Unlike
     * getDrawable, it never sets _context, so a call before initialize or getDrawable throws at
     * the first !!.
     */
    @Throws(Exception::class)
    override fun getBitmap(id: Int?): Bitmap? {

        return when {
            id == 0 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_header_product)

            id == 1 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_header_services)

            id == 2 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_header_packages)

            // Id 10 gives null, the same result as an unknown id.
            id == 10 -> null

            id == 412 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_printer)

            id == 411 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_device)

            id == 413 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_smartphone)

            id == 11 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_warning_box)

            id == 201 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.separator)

            id == 200 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_more_horizontal)

            id == 300 ->
                getBitmapFromVectorDrawable(_context!!, R.drawable.ico_call)

            id == 301 ->
                getBitmapFromVectorDrawable(_context!!, R.drawable.ico_mail)

            id == 401 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.folder)

            id == 402 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.xml_file_document)

            id == 502 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.button_plus_down)

            id == 501 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.button_minus_down)

            // All three ids share one image here, unlike in getDrawable.
            id == 1277 || id == 1278 || id == 1280 ->
                getBitmapFromVectorDrawable(_context!!, R.drawable.ico_call_person)

            id == 1033 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_visit_white)

            id == 1034 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_visit_white_small)


            id == 1031 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_phone_white)

            id == 1032 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_phone_white_small)


            id == 1027 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_email_white)

            id == 1028 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_calendar_email_white_small)

            id == 1036 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_priority_wapro_normal)

            id == 1037 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_priority_normal)

            id == 1039 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_priority_high)

            id == 1038 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_priority_low)

            id == 1418 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_priority_unknown)

            // Id 10007 also appears in getDrawable, which returns the same resource as a Drawable.
            id == 10007 ->
                BitmapFactory.decodeResource(_context!!.resources, R.drawable.ico_trasowka)


            else -> null
        }
    }

    /**
     * No images are kept between calls, so there is nothing to clear.
     */
    override fun clearCache() {}

    companion object {

        @Volatile
        private var _instance: BinaryService? = null

        @JvmStatic
        fun getInstance(): BinaryService {
            if (_instance == null) {
                synchronized(BinaryService::class.java) {
                    if (_instance == null)
                        _instance = BinaryService()
                }
            }
            return _instance!!
        }
    }

    private val serialVersionUID = 3406521948363108019L

    /**
     * Replaces any Context set earlier, including one getDrawable took from the Application; the
     * singleton keeps whatever is passed for as long as it lives.
     */
    fun initialize(context: Context) {
        _context = context
    }
}
