/*
 * Turns the financial document detail elements carried in the request's EntityData into a flat
 * table for a list view. The three-argument getData passes null sort and filter to the
 * five-argument version, which never reads either. createColumns fixes the column order, and the
 * companion index constants must match that order position by position, because each row is filled
 * by index. Each detail that has a title becomes one row, with the numbers of its linked Document
 * and Bill looked up by id. The ShowDelete flag decides whether deleted details are listed.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.financialDocument

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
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
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class FinancialDocDetailDataListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {


    /**
     * Hands the given identity to the base class as soon as the object is built.
     */
    init{
        setIdentity(repositoryIdentity)
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * Each column's position here must equal its index constant below. A new column needs a
     * constant at the same position. columnCount in getData is taken from this collection's size,
     * so row arrays grow with it.
     */
    override fun createColumns() : DataColumnCollection {
        val collection : DataColumnCollection = DataColumnCollection()
        collection.add(DataColumn("FinDocDetailId"))
        collection.add(DataColumn("FinDocId"))
        collection.add(DataColumn("BillId"))
        collection.add(DataColumn("DocumentId"))
        collection.add(DataColumn("BillNumber"))
        collection.add(DataColumn("DocumentNumber"))
        collection.add(DataColumn("Amount"))
        collection.add(DataColumn("Title"))
        collection.add(DataColumn("Id"))
        collection.add(DataColumn("Color"))
        collection.add(DataColumn("CurrencyAmount"))
        collection.add(DataColumn("CurrencySymbol"))
        collection.add(DataColumn("CurrencyConverter"))
        collection.add(DataColumn("AmountInformation"))
        return collection
    }

    /**
     * Positions 0 to 13 in the collection built by createColumns.
     */
    companion object{
        private const val FinDocDetailIdIndex = 0

        private const val FinDocIdIndex = 1

        private const val BillIdIndex = 2

        private const val DocumentIdIndex = 3

        private const val BillNumberIndex = 4

        private const val DocumentNumberIndex = 5

        private const val AmountIndex = 6

        private const val TitleIndex = 7

        private const val IdIndex = 8

        private const val ColorIndex = 9

        private const val CurrencyAmountIndex = 10

        private const val CurrencySymbolIndex = 11

        private const val CurrencyConverterIndex = 12
        private const val AmountInformationIndex = 13

    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val dataTable : DataTable = DataTable()
        val dataColumnCollection: DataColumnCollection = createColumns()
        dataTable.loadColumns(dataColumnCollection)
        val columnCount: Int = dataColumnCollection.size

        // The same entity key is used for the ShowDelete lookup and for the element list.
        val entity = Entity(EntityType.FinancialDocDetail.value)
        // When the flag is absent, deleted details are listed as well as live ones.
        var showDelete: Boolean = true
        if (entityData != null && entityData.isEntityValueFromDataCollection("ShowDelete", entity)) {
            showDelete = entityData?.getValue(entity, "ShowDelete") as Boolean
        }

        // A null entityData or an entity with no elements gives a table with columns and no rows.
        val docDetailList: List<IEntityElement> = entityData?.getEntityElementList(entity) ?: emptyList()

        for (item in docDetailList) {
            // Every element must be a FinancialDocumentDetail, otherwise this cast throws
            // ClassCastException.
            val finDetail = item as FinancialDocumentDetail

            // For example, with ShowDelete false a Deleted detail is skipped. With ShowDelete true
            // it stays in the list and gets the colour value below.
            if (showDelete || finDetail.state != EntityState.Deleted) {
                // A detail without a title is never listed, whatever its state.
                if (finDetail.title != null) {
                    // The lookup runs only when an id is set, so a detail tied to a bill alone
                    // leaves DocumentNumber null.
                    val document: Document? = if(finDetail.documentId != null){
                    Document.find(
                        finDetail.documentId as Int,
                        DocumentContextType.NoContext
                    )}else{
                        null
                    }
                    val bill: Bill? = if(finDetail.billId != null){
                        Bill.find(
                                finDetail.billId as Int,
                                DocumentContextType.NoContext
                        )
                    }else{
                        null
                    }
                    // Unset cells stay null because the array is sized from the column collection.
                    val row = arrayOfNulls<Any>(columnCount)
                    row[FinDocDetailIdIndex] = finDetail.finDocDetailId
                    row[FinDocIdIndex] = finDetail.finDocId
                    row[BillIdIndex] = finDetail.billId
                    row[DocumentIdIndex] = finDetail.documentId
                    row[BillNumberIndex] = bill?.number
                    row[DocumentNumberIndex] = document?.number
                    row[AmountIndex] = finDetail.amount
                    row[TitleIndex] = finDetail.title
                    row[IdIndex] = finDetail.id
                    // Deleted rows are shown in red (0xFFFF0000)
                    row[ColorIndex] = if (finDetail.state == EntityState.Deleted) -0x10000 else null
                    row[CurrencyAmountIndex] = finDetail.currencyAmount;
                    row[CurrencySymbolIndex] = finDetail.currencySymbol;
                    row[CurrencyConverterIndex] = finDetail.currencyConverter;
                    // The two-space separator keeps this text on one line in the list, while the
                    // header repository uses " / ".
                    row[AmountInformationIndex] = finDetail.getAmountInformation(true, "  ");
                    dataTable.loadDataRow(row)
                }
            }
        }
        // The table is wrapped together with the caller's specification. No sorting or filtering
        // is applied.
        val dataObj = Data(dataTable)
        dataObj.setSpecification(dataSpecification)

        return dataObj

    }
}
