/*
 * Presents the errors recorded for one document as a seven-column table. The full getData reads
 * DocumentId and Type from the supplied entity data under a Document entity. When both are
 * integers, it loads the errors through DocumentErrorRepository.getDocumentListError and copies
 * each one into a row whose slots are set by the companion index constants. The table is then
 * wrapped in Data together with the caller's specification. The short overload delegates with no
 * sort or filter, and the full one does not use orders or filterManager.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class DocumentErrorListRepository(repositoryIdentity: RepositoryIdentity?) : BaseListDbDataRepository() {
    init {
        // The base class is constructed without an identity, so it is set here.
        setIdentity(repositoryIdentity)
    }

    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {
        // Forwards null sorting and filtering to the full overload.
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * The order of columns added here must match the index constants in the companion object,
     * DocumentId at 0 through PositionName at 6. A new column needs a new constant and an
     * assignment in getData.
     */
    override fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()
        columns.add(DataColumn("DocumentId"))
        columns.add(DataColumn("Type"))
        columns.add(DataColumn("DocumentDetailId"))
        columns.add(DataColumn("ErrorTypeId"))
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Description"))
        columns.add(DataColumn("PositionName"))

        return columns
    }

    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification,
        orders: SortManager?,
        filterManager: FilterManager?
    ): IData {
        var documentId: Int? = null
        var documentType: Int? = null
        val dt = DataTable()
        val columns = createColumns()
        // The entity keyed by the Document entity type value is the key under which DocumentId and
        // Type are looked up in entityData.
        val entity = Entity(EntityType.Document.value)

        // Both values must be present. If entityData is null, either value is missing, or a stored
        // value is not an Int (the safe cast then yields null), no rows are loaded and an empty
        // table is returned.
        if (entityData != null) {
            if (entityData.isEntityValueFromDataCollection("DocumentId", entity) &&
                entityData.isEntityValueFromDataCollection("Type", entity)
            ) {

                documentId = entityData.getValue(entity, "DocumentId") as? Int
                documentType = entityData.getValue(entity, "Type") as? Int
            }
        }
        // Columns are loaded before any row and even when no rows follow, so an empty result still
        // carries its schema.
        dt.loadColumns(columns)
        if(documentId != null && documentType!= null) {
            // A fresh DocumentErrorRepository with no identity is created on each call. The
            // integer type is converted with DocumentType.getType before the lookup.
            val docErrorRepo = DocumentErrorRepository(null)
            for (de in docErrorRepo.getDocumentListError(documentId, DocumentType.getType(documentType))) {
                dt.loadDataRow(
                    arrayOfNulls<Any?>(columns.size).also {
                        it[DocumentIdIndex] = de.documentId
                        it[TypeIndex] = de.type
                        it[DocumentDetailIdIndex] = de.documentDetailId
                        it[ErrorTypeIdIndex] = de.errorTypeId
                        it[NameIndex] = de.name
                        it[DescriptionIndex] = de.description
                        it[PositionNameIndex] = de.positionName
                    }
                )
            }
        }

        val data = Data(dt)
        // The returned Data carries the caller's specification unchanged.
        data.specification = dataSpecification

        return data
    }

    companion object{
        /**
         * Positions of each value within a row; these must agree with the order in createColumns.
         */
        private const val DocumentIdIndex: Int = 0
        private const val TypeIndex: Int = 1
        private const val DocumentDetailIdIndex: Int = 2
        private const val ErrorTypeIdIndex: Int = 3
        private const val NameIndex: Int = 4
        private const val DescriptionIndex: Int = 5
        private const val PositionNameIndex: Int = 6
    }

}
