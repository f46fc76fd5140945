package pl.zallatia.android.opt.infrastructure

import kotlin.jvm.JvmStatic

/**
 * Klasa ObjectFactory odpowiada za tworzenie i zwracanie obiektów z puli.
 * Klasa jest oparta na wzorcu singleton.
 */
class ObjectFactory private constructor() {

    private val integerPool: Pool<Int>
    private val doublePool: Pool<Double>

    /**
     * Pobiera obiekt typu [Int] z puli.
     */
    fun getInteger(): Int = integerPool.newObject()

    /**
     * Zwrócenie obiektu typu [Int] do puli.
     */
    fun free(obj: Int) {
        integerPool.free(obj)
    }

    /**
     * Pobiera obiekt typu [Double] z puli.
     */
    fun getDouble(): Double = doublePool.newObject()

    /**
     * Zwrócenie obiektu typu [Double] do puli.
     */
    fun free(obj: Double) {
        doublePool.free(obj)
    }

    /**
     * The pools are assigned here because their properties have no initializers; new pooled values
     * start as 0 and 0.0.
     */
    init {
        val integerObjectFactory: PoolObjectFactory<Int> = object : PoolObjectFactory<Int> {
            override fun createObject(): Int = 0
        }
        integerPool = Pool(integerObjectFactory, INTEGER_MAX)

        val doubleObjectFactory: PoolObjectFactory<Double> = object : PoolObjectFactory<Double> {
            override fun createObject(): Double = 0.0
        }
        doublePool = Pool(doubleObjectFactory, DOUBLE_MAX)
    }

    companion object {
        private const val INTEGER_MAX = 1000
        private const val DOUBLE_MAX = 1000

        /**
         * Volatile so a thread reading outside the lock sees the instance only once it is fully
         * built.
         */
        @Volatile
        private var instance: ObjectFactory? = null

        /**
         * Tworzenie singleton-a.
         */
        @JvmStatic
        fun getInstance(): ObjectFactory {
            if (instance == null) {
                synchronized(ObjectFactory::class.java) {
                    // Checked again under the lock, so two threads that both saw null create only
                    // one instance.
                    if (instance == null) {
                        instance = ObjectFactory()
                    }
                }
            }
            // Cannot be null here: it is set before this point and never reset.
            return instance!!
        }
    }
}
