/*
 * Maps numeric ids to concrete repository objects for the library's IRepositoryFactory interface.
 * getDataRepository resolves a RepositoryIdentity's id through RepositoryType and builds a
 * data/list repository that receives that identity. Any type it does not name falls back to the
 * generic ListRepository. getEntityRepository resolves an Entity's id through EntityType and
 * builds an entity repository constructed with a null argument, throwing a translated
 * LibraryException for ids it does not name. Every call constructs a fresh instance and nothing is
 * cached between calls, while the base and plain repository lookups always return null.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Repository.IBaseRepository
import ZallaTia.Repository.IDataRepository
import ZallaTia.Repository.IEntityRepository
import ZallaTia.Repository.IRepository
import ZallaTia.Repository.IRepositoryFactory

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeBinaryValueRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.currency.CurrencyRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerBankAccountRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerBankAccountListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerCardAddressListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerCardBlockadeListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerCardDetailListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerCardSaleListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerCardVerificationsListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.CustomerContactListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.customer.DeliveryAddressListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CompanyRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.IndividualPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.PriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ProductPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.document.DocumentDetailDataListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.document.DocumentHeaderListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.financialDocument.FinancialDocDetailDataListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.financialDocument.FinancialDocumentHeaderListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.PriceAttributeListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.ProductCategoryAttributeListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.ProductWarehouseCardInfoListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.ProductWarehouseCardPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.ProductWarehouseCardStockRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.ProductWarehouseCardUnitRepository
import pl.zallatia.android.wapromobile.repository.datarepository.product.UnitAttributeListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.route.RouteDetailDataRepository
import pl.zallatia.android.wapromobile.repository.datarepository.target.TargetCardDetailsListRepository
import pl.zallatia.android.wapromobile.repository.dayreport.DayReportRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.document.BillRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentDetailListRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentDetailRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentErrorListRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentOrderProducerRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentTaxRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocDetailRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocumentRepository
import pl.zallatia.android.wapromobile.repository.gps.GeolocationLogRepository
import pl.zallatia.android.wapromobile.repository.priceHistory.PriceHistoryRepository
import pl.zallatia.android.wapromobile.repository.product.BarcodeRepository
import pl.zallatia.android.wapromobile.repository.product.ProductCategoryRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseListRepository
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseRepository
import pl.zallatia.android.wapromobile.repository.product.UnitRepository
import pl.zallatia.android.wapromobile.repository.report.ReportDetailListRepository
import pl.zallatia.android.wapromobile.repository.report.ReportListRepository
import pl.zallatia.android.wapromobile.repository.report.ReportRequestRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailModificationRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.repository.route.RouteRepository
import pl.zallatia.android.wapromobile.repository.survey.SurveyListRepository
import pl.zallatia.android.wapromobile.repository.survey.SurveyResultDetailRepository
import pl.zallatia.android.wapromobile.repository.survey.SurveyResultRepository
import pl.zallatia.android.wapromobile.repository.target.ArchivedTargetListRepository
import pl.zallatia.android.wapromobile.repository.target.TargetListRepository
import pl.zallatia.android.wapromobile.repository.usermessage.UserMessageRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository

/**
 * Has no fields; each result depends only on the argument, on RepositoryType and EntityType
 * lookups, and on the Dictionary singleton used for error text.
 */
class RepositoryFactory : IRepositoryFactory {

    /**
     * Returns the data repository for identity.getId(). Example: an identity with id 1018 resolves
     * to DataDocumentDetailList and yields a DocumentDetailDataListRepository, while id 1 resolves
     * to CustomerList, which has no branch of its own, and yields a plain ListRepository.
     */
    override fun getDataRepository(identity: RepositoryIdentity): IDataRepository {
        // Declared without an initializer, so Kotlin's definite-assignment check makes every when
        // branch assign it; a new branch that forgets the assignment does not compile.
        val repository: IDataRepository
        val type: RepositoryType? = RepositoryType.getType(identity.getId())

        // The raw id is logged before throwing because the exception itself carries only the
        // translated message, not the id.
        if (type == null) {
            Logger.logMessage(Logger.LogType.Error, "Brakujący identyfikator repozytorium " + identity.getId())
            // translate receives a fixed key, a fallback text and the Error context, and the
            // message is resolved through the Dictionary singleton at the moment of the throw.
            throw LibraryException(Dictionary.getInstance()
                .translate("32415959-e11b-4461-b69b-c41733974393", "Brak definicji repozytorium", ContextType.Error))
        }

        // Each type appears in at most one branch, so branch order does not change the result;
        // every branch hands the same identity to the constructor.
        when (type) {
            RepositoryType.DataCustomerCardDetail -> repository = CustomerCardDetailListRepository(identity)
            RepositoryType.DataCustomerCardAddress -> repository = CustomerCardAddressListRepository(identity)
            RepositoryType.DataCustomerVerificationList -> repository = CustomerCardVerificationsListRepository(identity)
            RepositoryType.DataCustomerCardContact -> repository = CustomerContactListRepository(identity)
            RepositoryType.DataCustomerCardDeliveryAddress -> repository = DeliveryAddressListRepository(identity)
            RepositoryType.DataCustomerCardSale -> repository = CustomerCardSaleListRepository(identity)
            RepositoryType.DataCustomerCardBlockade -> repository = CustomerCardBlockadeListRepository(identity)
            RepositoryType.DataCustomerCardBankAccount -> repository = CustomerBankAccountListRepository(identity)
            RepositoryType.DataProductCardInfo -> repository = ProductWarehouseCardInfoListRepository(identity)
            RepositoryType.DataProductCardStock -> repository = ProductWarehouseCardStockRepository(identity)
            RepositoryType.DataProductCardPrice -> repository = ProductWarehouseCardPriceRepository(identity)
            RepositoryType.DataProductCardUnit -> repository = ProductWarehouseCardUnitRepository(identity)
            RepositoryType.ProductWarehouseList -> repository = ProductWarehouseListRepository(identity)
            RepositoryType.DocumentDetailList -> repository = DocumentDetailListRepository(identity)
            RepositoryType.DataDocumentHeader -> repository = DocumentHeaderListRepository(identity)
            // The full, no-prices and REM document-detail variants share one class; the identity
            // passed in is the only input that differs between them.
            RepositoryType.DataDocumentDetailList, RepositoryType.DataDocumentDetailListWithNoPrices, RepositoryType.DataDocumentDetailListREM ->
                repository = DocumentDetailDataListRepository(identity)
            RepositoryType.DataFinancialDocumentHeader -> repository = FinancialDocumentHeaderListRepository(identity)
            RepositoryType.DataFinancialDocDetailList -> repository = FinancialDocDetailDataListRepository(identity)
            RepositoryType.DocumentErrorList -> repository = DocumentErrorListRepository(identity)
            RepositoryType.ReportList -> repository = ReportListRepository(identity)
            RepositoryType.TargetList -> repository = TargetListRepository(identity)
            RepositoryType.ArchivedTargetList -> repository = ArchivedTargetListRepository(identity)
            RepositoryType.DataTargetCardDetail -> repository = TargetCardDetailsListRepository(identity)
            RepositoryType.ReportDetailList -> repository = ReportDetailListRepository(identity)
            RepositoryType.DataRouteDetail -> repository = RouteDetailDataRepository(identity)
            RepositoryType.SurveyList -> repository = SurveyListRepository(identity)
            RepositoryType.DataProductCardCategory -> repository = ProductCategoryAttributeListRepository(identity)
            RepositoryType.DataUnitCard -> repository = UnitAttributeListRepository(identity)
            RepositoryType.DataPriceCard -> repository = PriceAttributeListRepository(identity)
            RepositoryType.CurrencyList -> repository = CurrencyListRepository(identity)
            else -> repository = ListRepository(identity)
        }
        return repository
    }

    /**
     * Returns the entity repository for entity.getId(), resolved through EntityType. Unlike
     * getDataRepository there is no generic fallback: an id without a branch ends in an exception
     * instead of a default repository.
     */
    override fun getEntityRepository(entity: Entity): IEntityRepository<EntityElement> {
        // The star projection lets repositories with different element types share one variable;
        // the element type is reintroduced by the cast at the end.
        val repository: IEntityRepository<*>
        val type = EntityType.getType(entity.getId())
        // Ids without a branch reach the else, which throws a LibraryException whose fallback text
        // embeds the entity id through String.format with %d.
        when (type) {
            // Every entity repository here is constructed with null, so none of them receives the
            // entity or any identity from this factory.
            EntityType.UserPool -> repository = UserPoolRepository(null)
            EntityType.DocNumeration -> repository = DocNumerationRepository(null)
            EntityType.Customer -> repository = CustomerRepository(null)
            EntityType.CustomerContact -> repository = CustomerContactRepository(null)
            EntityType.DeliveryAddress -> repository = DeliveryAddressRepository(null)
            EntityType.CustomerBankAccount -> repository = CustomerBankAccountRepository(null)
            EntityType.CustomerVatGroup -> repository = CustomerVatGroupRepository(null)
            EntityType.Product -> repository = ProductRepository(null)
            EntityType.ProductWarehouse -> repository = ProductWarehouseRepository(null)
            EntityType.ProductPrice -> repository = ProductPriceRepository(null)
            EntityType.ProductUnit -> repository = ProductUnitRepository(null)
            EntityType.Document -> repository = DocumentRepository(null)
            EntityType.DocumentDetail -> repository = DocumentDetailRepository(null)
            EntityType.FinancialDocument -> repository = FinancialDocumentRepository(null)
            EntityType.FinancialDocDetail -> repository = FinancialDocDetailRepository(null)
            EntityType.DocumentTax -> repository = DocumentTaxRepository(null)
            EntityType.UserMessage -> repository = UserMessageRepository(null)
            EntityType.Bill -> repository = BillRepository(null)
            EntityType.DocOrderProducer -> repository = DocumentOrderProducerRepository(null)
            EntityType.ReportRequest -> repository = ReportRequestRepository(null)
            EntityType.Route -> repository = RouteRepository(null)
            EntityType.RouteDetail -> repository = RouteDetailRepository(null)
            EntityType.RouteDetailModification -> repository = RouteDetailModificationRepository(null)
            EntityType.DayReport -> repository = DayReportRepository(null)
            EntityType.AttributeValue -> repository = AttributeValueRepository(null)
            EntityType.SurveyResult -> repository = SurveyResultRepository(null)
            EntityType.SurveyResultDetail -> repository = SurveyResultDetailRepository(null)
            EntityType.GeolocationLog -> repository = GeolocationLogRepository(null)
            EntityType.ProductCategory -> repository = ProductCategoryRepository(null)
            EntityType.Unit -> repository = UnitRepository(null)
            EntityType.Barcode -> repository = BarcodeRepository(null)
            EntityType.Price -> repository = PriceRepository(null)
            EntityType.Company -> repository = CompanyRepository(null)
            EntityType.IndividualPrice -> repository = IndividualPriceRepository(null)
            EntityType.PriceHistory -> repository = PriceHistoryRepository(null)
            EntityType.BinaryAttributeValue -> repository = AttributeBinaryValueRepository(null)
            EntityType.Currency -> repository = CurrencyRepository(null)
            else -> throw LibraryException(
                Dictionary.getInstance().translate(
                    "3e94479e-f9cb-4ebf-ab73-9f91686d377c",
                    String.format("Nie odnaleziono repozytorium dla encji: %d", entity.getId()),
                    ContextType.Error
                )
            )
        }

        // Generics are erased on the JVM, so this cast only checks that the object is an
        // IEntityRepository and succeeds for every branch; a mismatch between the real element
        // type and what a caller passes or reads shows up later as a ClassCastException at the
        // point of use. The annotation only silences the compiler warning.
        @Suppress("UNCHECKED_CAST")
        return repository as IEntityRepository<EntityElement>
    }

    /**
     * Always returns null, so callers must handle a null base repository.
     */
    override fun getBaseRepository(identity: RepositoryIdentity): IBaseRepository? {
        return null
    }

    /**
     * Always returns null as well; typed repositories from this factory come only through
     * getEntityRepository.
     */
    override fun getRepository(identity: RepositoryIdentity): IRepository<EntityElement>? {
        return null
    }

}
