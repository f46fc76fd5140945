/*
 * Builds a one-column table of the ProductCategory names in the request's entity data, and returns
 * it as Data tagged with the caller's specification. The short getData overload forwards with null
 * sorting and filtering arguments to the full one. Each category gets a separate row group whose
 * number comes from a counter kept on the repository instance, so results differ between first and
 * later calls on the same instance.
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
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class ProductCategoryAttributeListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Persists between calls: three categories on a fresh instance give groups 1 to 3, and a
     * second call continues from 4.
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
        // The columns from the base class must be in place before createRow is called.
        dataTable.loadColumns(createColumns())

        val productCategorysEntity: Entity = Entity(EntityType.ProductCategory.value)
        // When entityData is null the loop runs zero times and only the empty table is returned.
        val productCategorysElements: List<IEntityElement> = entityData?.getEntityElementList(productCategorysEntity) ?: emptyList()

        for (iProductCategoryElement in productCategorysElements) {
            // The nullable cast turns a null element into the elvis branch, which throws
            // LibraryException; an element of another type fails the cast with ClassCastException.
            val productCategoryElement = iProductCategoryElement as ProductCategory? ?: throw LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", "Nie odnaleziono encji CustomerContact w żądanych danych", ContextType.Error))

            _groupId++

            createRow(dataTable = dataTable,
                columnIdentity = ColumnNameName,
                value = productCategoryElement.name,
                groupId = _groupId,
                groupDescription = GroupName)
        }

        val data = Data(dataTable)
        // The specification passed in is attached unchanged to the returned data.
        data.specification = dataSpecification
        return data
    }

    companion object {
        private const val ColumnNameName = "Nazwa"
        private const val GroupName = "Szczegóły"
    }
}
