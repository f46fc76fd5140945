/*
 * Maps a repository identity to a newly built query object for that repository type, and passes
 * the caller's entity data to each constructor that takes it. The identity's id is first turned
 * into a RepositoryType, and the when expression then picks the query class. Any type without a
 * branch yields null, so callers must handle a null query. Constructors such as
 * ProductWarehouseListQuery's prepare their SQL and bind parameters at once, so settings and
 * entity data are read at the moment getQuery is called.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.document.bills.BillsListQuery
import pl.zallatia.android.wapromobile.repository.document.financeDoc.FinanceDocumentListQuery
import pl.zallatia.android.wapromobile.repository.document.historyDoc.HistoryDocumentListQuery
import pl.zallatia.android.wapromobile.repository.document.historyDoc.WarehouseDocDetailListQuery
import pl.zallatia.android.wapromobile.repository.document.orderDoc.OrderDocumentListQuery
import pl.zallatia.android.wapromobile.repository.document.tradeDoc.TradeDocumentListQuery
import pl.zallatia.android.wapromobile.repository.document.warehouseDoc.WarehouseDocumentListQuery

object QueryFactory {
    @JvmStatic
    @Throws(LibraryException::class)
    fun getQuery(identity: RepositoryIdentity, entityData: EntityData?): DbExecuteSingleQuery? {
        // The RepositoryType comes from identity.id alone; the rest of the identity is not used
        // here.
        val type = RepositoryType.getType(identity.id)
        // Each call creates a fresh query, so no query object or its bound parameters are shared
        // between callers.
        return when (type) {
            RepositoryType.CustomerList -> CustomerListQuery(entityData)
            RepositoryType.BarcodeList -> BarcodeListQuery(entityData)
            // The stock list built here takes its decimal places from QuantityDecPlaces as it
            // reads at this call.
            RepositoryType.ProductWarehouseList -> ProductWarehouseListQuery(entityData)
            RepositoryType.ProductStockList -> ProductStockListQuery(entityData)
            RepositoryType.ProductPriceList -> ProductPriceListQuery(entityData)
            RepositoryType.ProductUnitList -> ProductUnitListQuery(entityData)
            // The sale, purchase and verification unit lists are separate types mapped to separate
            // classes. The verification class picks its SQL from CanChangeUnitWhileWerify when it
            // is built here.
            RepositoryType.ProductUnitSale -> ProductUnitSaleQuery(entityData)
            RepositoryType.ProductUnitPurchase -> ProductUnitPurchaseQuery(entityData)
            RepositoryType.ProductUnitForWerify -> ProductUnitWerifyListQuery(entityData)
            RepositoryType.ProductTypeList -> ProductTypeListQuery(entityData)
            RepositoryType.FinancialDocumentList -> FinanceDocumentListQuery(entityData)
            RepositoryType.WarehouseDocumentList -> WarehouseDocumentListQuery(entityData)
            RepositoryType.TradeDocumentList -> TradeDocumentListQuery(entityData)
            RepositoryType.OrderDocumentList -> OrderDocumentListQuery(entityData)
            RepositoryType.OrderProducerList -> OrderProducerDocumentListQuery(entityData)
            RepositoryType.WarehouseList -> WarehouseListQuery(entityData)
            // This constructor takes no arguments, so the entity data passed to getQuery does not
            // reach this query.
            RepositoryType.WarehouseForDocWerifyList -> WarehouseForDocWerifyListQuery()
            RepositoryType.BillsList -> BillsListQuery(entityData)
            RepositoryType.ProductCategoryList -> ProductCategoryListQuery(entityData)
            RepositoryType.CustomerClassificationList -> CustomerClassifacitionListQuery(entityData)
            RepositoryType.CustomerGroupList -> CustomerGroupListQuery(entityData)
            RepositoryType.CountryRegion -> CountryRegionListQuery(entityData)
            RepositoryType.UserMessageList -> UserMessageListQuery(entityData)
            RepositoryType.PaymentFormList -> PaymentFromListQuery(entityData)
            RepositoryType.PaymentFormListAudited -> PaymentFormListAuditedQuery(entityData)
            RepositoryType.PaymentFormListActive -> PaymentFormListActiveQuery(entityData)
            RepositoryType.CustomerContactList -> CustomerContactListQuery(entityData)
            RepositoryType.DeliveryAddressList -> DeliveryAddressListQuery(entityData)
            RepositoryType.CustomerBankAccountList -> CustomerBankAccountListQuery(entityData)
            RepositoryType.RouteKindList -> RouteKindListQuery(entityData)
            RepositoryType.TillList -> TillListQuery(entityData)
            RepositoryType.DataCalendarRoutesList -> CalendarRoutesListQuery(entityData)
            RepositoryType.UnitList -> UnitListQuery(entityData)
            RepositoryType.PriceList -> PriceListQuery(entityData)
            RepositoryType.IndividualPriceSource -> IndividualPriceSourceListQuery(entityData)
            RepositoryType.TaxList -> TaxListQuery(entityData)
            RepositoryType.CurrencyList -> CurrencyListQuery(entityData)
            RepositoryType.SignatureAssignmentList -> SignatureAssignmentListQuery(entityData)
            RepositoryType.FreeLocationList -> FreeLocationsListQuery(entityData)
            RepositoryType.SignedLocationList -> SignedLocationsListQuery(entityData)
            // BarcodesList maps to ProductBarcodeListQuery, a different class from the one
            // BarcodeList gets above.
            RepositoryType.BarcodesList -> ProductBarcodeListQuery(entityData)
            RepositoryType.FlatLocationList -> FlatLocationListQuery(entityData)
            RepositoryType.ProductAssignmentList -> ProductAssignmentListQuery(entityData)
            RepositoryType.PaymentList -> PaymentListQuery(entityData)
            RepositoryType.DeliveryFormList -> DeliveryFormListQuery(entityData)
            RepositoryType.CustomerVatGroupList -> CustomerVatGroupListQuery(entityData)
            RepositoryType.DataCustomerCardVatGroup -> CustomerVatGroupCardListQuery(entityData)
            // The two history types use classes from the document packages imported above, as do
            // the bills, finance, order, trade and warehouse document lists.
            RepositoryType.HistoryDocumentList -> HistoryDocumentListQuery(entityData)
            RepositoryType.WarehouseDocDetailList -> WarehouseDocDetailListQuery(entityData)
            else -> null
        }
    }
}
