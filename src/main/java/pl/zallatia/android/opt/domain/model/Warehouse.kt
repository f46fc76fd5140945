/*
 * Holds a warehouse id and name created through Build; the name sits in a private field and is
 * exposed read-only through name.
 */
package pl.zallatia.android.opt.domain.model

public class Warehouse protected constructor() {
    var warehouseId: Int = 0
        private set

    private var warehouseName: String = ""

    val name: String
        get() = warehouseName

    companion object {
        /**
         * Shared instance with id 0 and an empty name.
         */
        @JvmField
        val Empty = Warehouse.Build(0, "")

        @JvmStatic
        fun Build(warehouseId: Int, warehouseName: String): Warehouse {
            val warehouse = Warehouse()
            warehouse.warehouseId = warehouseId
            warehouse.warehouseName = warehouseName
            return warehouse
        }
    }
}
