/*
 * Gives an ExecutorService interface in which each member declared here has a default body, so an
 * implementer overrides only the calls it needs. The defaults act on nothing: execute and shutdown
 * return at once, the methods that return futures, lists or results return null, and isShutdown,
 * isTerminated and awaitTermination return false.
 */
package pl.zallatia.android.opt.presentation.shared

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
* Egzekutor z domyślnymi, pustymi implementacjami metod
*/
interface CustomExecService: ExecutorService
{
  // A task passed here is dropped without running unless an implementer overrides this.
  override fun execute(runnable: Runnable) {}

  override fun <T> invokeAll(collection: Collection<Callable<T>>): List<Future<T>>? {
    return null
  }

  override fun <T> invokeAll(collection: Collection<Callable<T>>, timeout: Long, timeUnit: TimeUnit): List<Future<T>>? {
    return null
  }

  override fun <T> invokeAny(collection: Collection<Callable<T>>): T? {
    return null
  }

  override fun <T> invokeAny(collection: Collection<Callable<T>>, timeout: Long, timeUnit: TimeUnit): T? {
    return null
  }

  override fun isShutdown(): Boolean {
    return false
  }

  override fun isTerminated(): Boolean {
    return false
  }

  override fun shutdown() {}

  override fun shutdownNow(): MutableList<Runnable>? {
    return null
  }

  override fun submit(runnable: Runnable): Future<*>? {
    return null
  }

  override fun <T> submit(runnable: Runnable, result: T): Future<T>? {
    return null
  }

  override fun <T> submit(callable: Callable<T>): Future<T>? {
    return null
  }

  // Returns false at once and does not wait out the timeout.
  override fun awaitTermination(timeout: Long, timeUnit: TimeUnit): Boolean {
    return false
  }
}
