package pl.zallatia.android.opt.tools

import pl.zallatia.android.opt.tools.specification.Specification

/**
 * Klasa udostępniająca metody do budowania specyfikacji poprzez łączenie ich z użyciem metod logicznych.
 */
object BoolOperations {

    enum class BoolOperation{
        AND,
        OR,
        NOT
    }

    /**
     * Dodaje nowe kryteria do istniejącej specyfikacji.
     * @param spec Istniejąca specyfikacja.
     * @param newSpec Nowa specyfikacja.
     * @param operationType Wybrany operator logiczny.
     * @return Nowa specyfikacja.
     */
    @JvmStatic
    fun <T> addSpecification(spec: Specification<T>?, newSpec: Specification<T>, operationType: BoolOperation): Specification<T>{
        if (spec == null)
            return newSpec
        else
        {
            return  when(operationType){
                BoolOperation.AND -> spec.and(newSpec)
                BoolOperation.OR->spec.or(newSpec)
                BoolOperation.NOT ->spec.not(newSpec)
            }
        }
    }
}
