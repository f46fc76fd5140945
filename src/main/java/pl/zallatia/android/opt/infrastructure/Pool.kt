package pl.zallatia.android.opt.infrastructure

/**
 * Keeps up to maxSize freed objects for reuse; newObject takes one of them or makes a new one.
 */
class Pool<T>(private val factory: PoolObjectFactory<T>, private val maxSize: Int) {
    private val freeObjects = ArrayList<T>()

    @Synchronized
    fun newObject(): T =
        if (freeObjects.isEmpty()) factory.createObject() else freeObjects.removeAt(freeObjects.size - 1)

    @Synchronized
    fun free(obj: T) {
        if (freeObjects.size < maxSize) freeObjects.add(obj)
    }
}
