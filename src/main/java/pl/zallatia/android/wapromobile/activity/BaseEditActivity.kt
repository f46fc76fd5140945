package pl.zallatia.android.wapromobile.activity

import android.content.Context

import pl.zallatia.android.wapromobile.WaproMobileApplication

/**
 * Abstract class helping in tracking edit activity events
 */
abstract class BaseEditActivity : BaseActivity() {

    private var _context: Context? = null

    /**
     * Method which set context for EditActivity on enter
     * @param context: Context is parameter against which gets set
     */
    fun setContext(context: Context) {
        _context = context
    }

    /**
     * Method which provides context of EditActivity by stored parameter
     * @param context: Context is a parameter which isn't used
     */
    fun getContext(context: Context): Context? {
        return _context
    }

    /**
     * Method which override onResume method from activity class.
     * Method goal is to track EditScreen opened event.
     */
    override fun onResume() {
        super.onResume()
        // Registered only after super.onResume, so the screen counts as opened once it is resumed.
        // Every call here is paired with the close call in onPause.
        WaproMobileApplication.registerEditScreenOpened()
    }

    /**
     * Method which override onPause method from activity class.
     * Method goal is to track EditScreen closed event.
     */
    override fun onPause() {
        // Registered before super.onPause, mirroring onResume, so each opened event gets exactly
        // one closed event.
        WaproMobileApplication.registerEditScreenClosed()
        super.onPause()
    }
}
