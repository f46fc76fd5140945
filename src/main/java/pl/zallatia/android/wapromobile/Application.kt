/*
 * Holds a single process-wide WaproMobileApplication behind a lazily created holder. initialize
 * must store the application before it is read, because the lateinit property throws
 * UninitializedPropertyAccessException when read unset.
 */
package pl.zallatia.android.wapromobile

/**
 * Klasa zarządzająca instancją klasy WaproMobileApplication zgodnie ze wzorcem Singleton.
 *
 */
class Application  private constructor(){
    @get:JvmName("application")
    lateinit var application : WaproMobileApplication
        private set
    fun getApplication(): WaproMobileApplication = application
    fun initialize(application : WaproMobileApplication){
        this.application = application
    }
    companion object {
        @Volatile
        private var _instance: Application? = null
        val instance: Application
            @JvmName("instance") get() = getInstance()
        @JvmStatic
        fun getInstance(): Application {
            if (_instance == null) {
                // The volatile field and the second null check inside the lock stop two threads
                // from each creating a holder.
                synchronized(Application::class.java) {
                    if (_instance == null) {
                        _instance = Application()
                    }
                }
            }
            // The non-null assertion cannot fail, because the block above assigns the field
            // whenever it was null.
            return _instance!!
        }
    }
}
