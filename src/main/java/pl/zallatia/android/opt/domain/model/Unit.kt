/*
 * Holds a unit's id and name; the protected constructor and private setters mean values are set
 * only through Build.
 */
package pl.zallatia.android.opt.domain.model

public class Unit protected constructor() {
    var unitId: Int = 0
        private set

    var name: String = ""
        private set

    companion object {
        /**
         * Shared placeholder with id 0 and an empty name.
         */
        @JvmField
        val Empty = Unit.Build(0, "")

        @JvmStatic
        fun Build(unitId: Int, name: String): Unit {
            val unit = Unit()
            unit.unitId = unitId
            unit.name = name
            return unit
        }
    }
}
