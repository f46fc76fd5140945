/*
 * Makes a new object whenever Pool has no freed one to hand out.
 */
package pl.zallatia.android.opt.infrastructure

interface PoolObjectFactory<T> {
    fun createObject(): T
}
