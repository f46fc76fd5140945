/*
 * Predicate over candidates of type T, checked with isSatisfiedBy and combined into new predicates
 * through and, or and not.
 */
package pl.zallatia.android.opt.tools.specification

interface Specification<T> {
    fun and(specification: Specification<T>): Specification<T>

    fun isSatisfiedBy(candidate: T): Boolean

    fun not(specification: Specification<T>): Specification<T>

    fun or(specification: Specification<T>): Specification<T>
}
