/*
 * Builds an attribute list from the Unit elements found in the request's entity data. Each Unit
 * adds two rows, its name and whether it is divisible, under one shared group caption. The table
 * is then wrapped in a Data that carries the caller's specification. The short getData overload
 * forwards with null sort and filter, and the long overload never reads them.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.product

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class UnitAttributeListRepository (repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    companion object {
        /**
         * Fixed row labels and group caption handed to createRow; unlike the error text they do
         * not go through the dictionary.
         */
        private const val ColumnNameName: String = "Nazwa"
        private const val ColumnNameDivisible: String = "Czy podzielna"
        private const val GroupName: String = "Szczegóły"
    }

    init {
        this.setIdentity(repositoryIdentity)
    }

    /**
     * Incremented once per unit, so a unit's two rows share an id; on a fresh instance, three
     * units get ids 1, 2 and 3.
     */
    private var _groupId: Int = 0

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return this.getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        var rawData: DataTable = DataTable()
        rawData.loadColumns(this.createColumns())
        val entity : Entity = Entity(EntityType.Unit.value)
        // A null entityData or a missing element list both give an empty list, so the result has
        // the columns but no rows.
        val units :  List<IEntityElement> = entityData?.getEntityElementList(entity) ?: emptyList()
        for (entityElement:IEntityElement in units) {
            // An element that fails this cast is not skipped: it ends the whole call with a
            // translated LibraryException.
            val unit: Unit? = ((entityElement as? Unit))
            if (unit == null)
            {
                throw LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", "Nie odnaleziono encji Unit w żądanych danych", ContextType.Error))
            }
            _groupId++

            createRow(rawData, ColumnNameName, unit.getName(), _groupId, GroupName)
            createRow(rawData,
                ColumnNameDivisible,
                if (unit.divisible == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText,
                _groupId,
                GroupName
            )
        }
        val data : Data = Data(rawData)
        data.setSpecification(dataSpecification)
        return data
    }
}
