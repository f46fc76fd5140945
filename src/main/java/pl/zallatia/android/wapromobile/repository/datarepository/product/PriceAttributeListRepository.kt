/*
 * Builds a one-column table listing the names of the Price elements found in the request's entity
 * data, and returns it as Data carrying the caller's specification. The three-argument getData
 * passes null sort and filter arguments to the five-argument one, which does all the work. Each
 * price becomes its own row group, numbered by a counter kept on the repository.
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
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class PriceAttributeListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Never reset, so numbering carries across calls: two prices give groups 1 and 2, and a later
     * call with one price gives group 3.
     */
    private var _groupId = 0

    init {
        identity = repositoryIdentity
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable = DataTable()
        // Columns are loaded before any row is added, so createRow has columns to write into.
        dataTable.loadColumns(createColumns())

        val priceEntity: Entity = Entity(EntityType.Price.value)
        // Null entity data yields an empty list, giving a table with columns but no rows.
        val pricesElements: List<IEntityElement> = entityData?.getEntityElementList(priceEntity) ?: emptyList()

        for (iPriceElement in pricesElements) {
            // A null element casts to null and raises the translated LibraryException; a non-null
            // element of another type throws ClassCastException instead.
            val priceElement = iPriceElement as Price? ?: throw LibraryException(Dictionary.getInstance().translate("c338d9d6-231a-407c-9214-653cad0ecac0", "Nie odnaleziono encji Price w żądanych danych", ContextType.Error))

            _groupId++
            createRow(dataTable = dataTable,
                columnIdentity = ColumnNameName,
                value = priceElement.name,
                groupId = _groupId,
                groupDescription = GroupName)
        }

        val data = Data(dataTable)
        data.specification = dataSpecification
        return data
    }

    companion object {
        private const val ColumnNameName = "Nazwa"
        private const val GroupName = "Szczegóły"
    }
}
