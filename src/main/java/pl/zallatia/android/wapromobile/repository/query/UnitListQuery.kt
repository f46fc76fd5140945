/*
 * Builds the unit list query, choosing either one row per unit or one row per unit name from the
 * entity data, with an optional divisibility filter. DivisibleText comes from the WaproDictionary
 * Yes/No texts, which are written into the SQL as literals. LibraryException during preparation is
 * printed rather than thrown from the constructor.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue

import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType

class UnitListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        try {
            prepareQuery(entityData)
        }
        catch (ex: LibraryException) {
            ex.printStackTrace()
        }
    }

    @Throws(LibraryException::class)
    private fun prepareQuery(entityData: EntityData?) {
        // When @Divisible is null, ifnull compares Divisible with itself, so every unit with a
        // non-null Divisible matches. The grouped variant merges units sharing a Name into one row
        // carrying the smallest UnitId.
        val queryStrUndistinct = "select UnitId, Name, Divisible, case when Divisible = 0 then '" + WaproDictionary.NoButtonText + "' else '" + WaproDictionary.YesButtonText + "' end as DivisibleText from dbo_Unit where Divisible = ifnull(@Divisible, Divisible) order by Name"
        val queryStrDistinct = "select min(UnitId) as UnitId, Name, Divisible, case when Divisible = 0 then '" + WaproDictionary.NoButtonText + "' else '" + WaproDictionary.YesButtonText + "' end as DivisibleText from dbo_Unit where Divisible = ifnull(@Divisible, Divisible) group by Name order by Name"

        var unitDivisible: Boolean? = null
        queryTemplate = queryStrUndistinct
        if (entityData != null) {
            val unitEntity = Entity(EntityType.Unit.value)
            // Only a Distinct value of exactly true selects the grouped variant; null or false
            // keep one row per unit.
            val unitDistinct = entityData.getValue(unitEntity, "Distinct") as Boolean?
            val hasEntityAmount = entityData.isEntityValueFromDataCollection("Divisible", unitEntity)

            if (unitDistinct == true) {
                queryTemplate = queryStrDistinct
            }
            else {
                queryTemplate = queryStrUndistinct
            }
            // The filter applies only when the entity data carries a Divisible value. For example,
            // Divisible true narrows the list to divisible units, and otherwise the value stays
            // null.
            if (hasEntityAmount) {
                unitDivisible = entityData.getValue(unitEntity, "Divisible") as Boolean?
            }
        }

        val queryParameters: MutableList<DbParameterSingleValue> = ArrayList()
        // The parameter is always added, even when its value is null, so the placeholder in the
        // template is always bound.
        queryParameters.add(DbParameterSingleValue("@Divisible", DbType.Boolean, unitDivisible))
        super.addParameterListWithValue(queryParameters)
    }
}
