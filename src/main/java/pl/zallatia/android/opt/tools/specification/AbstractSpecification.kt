/*
 * Builds composite specifications as anonymous subclasses that evaluate their parts anew on each
 * isSatisfiedBy call; and and or use Kotlin's short-circuit operators, so the right side is
 * checked only when needed.
 */
package pl.zallatia.android.opt.tools.specification

/**
 * Base of the specifications: and/or join this one with another, not negates the one given.
 */
abstract class AbstractSpecification<T> : Specification<T> {

    abstract override fun isSatisfiedBy(candidate: T): Boolean

    override fun and(specification: Specification<T>): Specification<T> {
        // Keeps the outer instance, because this inside the object expression refers to the new
        // specification.
        val self = this
        return object : AbstractSpecification<T>() {
            override fun isSatisfiedBy(candidate: T) = self.isSatisfiedBy(candidate) && specification.isSatisfiedBy(candidate)
        }
    }

    override fun or(specification: Specification<T>): Specification<T> {
        val self = this
        return object : AbstractSpecification<T>() {
            override fun isSatisfiedBy(candidate: T) = self.isSatisfiedBy(candidate) || specification.isSatisfiedBy(candidate)
        }
    }

    override fun not(specification: Specification<T>): Specification<T> =
        object : AbstractSpecification<T>() {
            override fun isSatisfiedBy(candidate: T) = !specification.isSatisfiedBy(candidate)
        }
}
