/*
 * Builds the property rows of a product card for one product-warehouse entry. It takes the
 * ProductWarehouse from the request's entity data and reads its product. It then appends
 * label/value rows, all under one group, into a DataTable, which it wraps in Data with the
 * caller's specification. Rows are kept or dropped by access-definition read checks, by the trader
 * or storekeeper variant, by whether the value is present, and, for loyalty fields, by a
 * parameter. The access repository is created once in the constructor and reused by every call,
 * while the resources field is refreshed at the start of each getData; user-defined card
 * attributes come last.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData

import android.content.res.Resources

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.utils.UrlHelper
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * Repozytorium do product/card info list section
 */
class ProductWarehouseCardInfoListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {
    /**
     * Stays null when construction of the access repository fails; every access-gated row tests it
     * first, so that failure hides those rows instead of throwing.
     */
    private var _access: AccessDefinitionRepository? = null;
    /**
     * Assigned at the top of the full getData overload; reading it before the first call would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var res: Resources;

    init {
        // The identity is set before the access repository is built; an exception from that
        // construction goes to ExceptionHandler and is not rethrown, leaving _access null.
        setIdentity(repositoryIdentity);
        try {
            _access = AccessDefinitionRepository(null);
        } catch (e: Exception) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Reads the loyalty parameter with a default of true, and also answers true when the read
     * throws. Loyalty rows then still depend on the access check below.
     */
    private fun isLoyaltyProgramEnabled(): Boolean {
        return try {
            ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
        } catch (e: Exception) {
            true
        }
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification,): IData? {
        // Delegates to the full overload with no sort and no filter.
        return getData(clientInformation, entityData, dataSpecification, null, null);
    }

    /**
     * The orders and filterManager arguments are not read in this body. The result is null only
     * when no product is found; otherwise a Data holding the table is returned.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData? {
        res = Application.getInstance().application.resources;
        val productWarehouseEntity = Entity(EntityType.ProductWarehouse.value);
        // The safe cast to a nullable type still throws ClassCastException if the first element is
        // non-null but not a ProductWarehouse.
        val productWarehouse = entityData?.getFirstElement(productWarehouseEntity) as ProductWarehouse?;
        Validate.notNull(productWarehouse, res.getString(R.string.NoProductWarehouseFound));
        val product = productWarehouse?.getProduct();
        Validate.notNull(product, res.getString(R.string.NoProductFound));
        // A missing product ends the call with null rather than an empty table.
        if (product == null) return null;
        val variantMode = Variant.getVariant()
        // This flag alone decides whether the trade index, stock and discount flags, purchase and
        // sale units and both tax rows can appear.
        val mobileTraderOrStorekeeperMode = variantMode == ApplicationVariant.MobileTrader || variantMode == ApplicationVariant.MobileStorekeeper

        val table = DataTable();
        // Rows below land in the table in the order createRow is called, which is the display
        // order.
        table.loadColumns(createColumns());

        // Comparing with true makes a null flag read as No, the same as false.
        val tempstockChangeText = if (product.getStockChange() == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText;
        val discountable = if (product.getDiscountable() == true) WaproDictionary.YesButtonText else WaproDictionary.NoButtonText;
        val taxSale = product.getTaxSale();
        val taxPurchase = product.getTaxPurchase();

        val categoryId = product.getCategoryId();
        // A null category id or a missing dictionary element leaves categoryText null, yet the
        // category row at the next step is still added.
        val productCategory = if (categoryId != null) CachedDictionaryManager.getInstance().getDictionaryElement(
            EntityType.ProductCategory,
            categoryId
        ) as ProductCategory? else null;
        val categoryText = productCategory?.getName();

        val unitId = productWarehouse.getUnitId()
        // Each of the three unit ids is resolved the same way; a null id or an unknown unit gives
        // a null name for its row.
        val unit = if(unitId != null) MeasureUnit.find(unitId) else null
        val unitText = unit?.getName()

        val purchaseUnitId = productWarehouse.getPurchaseUnitId();
        val purchaseUnit = if(purchaseUnitId != null) MeasureUnit.find(purchaseUnitId) else null
        val purchaseUnitText = purchaseUnit?.getName();

        val saleUnitId = productWarehouse.getSaleUnitId();
        val saleUnit = if(saleUnitId != null) MeasureUnit.find(saleUnitId) else null
        val saleUnitText = saleUnit?.getName();

        // One group name is shared by every row, attributes included.
        val groupName = res.getString(R.string.Properties);

        var text: String;
        // Full name needs no access right; it is skipped only when null or empty.
        if (product.getFullName() != null && product.getFullName() != "") {
            text = res.getString(R.string.txtFullName);
            createRow(table, text, product.getFullName(), 1, groupName);
        }
        // Each gated row below follows this pattern: a non-null access repository plus read range
        // (KOdczyt) on the field's own access code.
        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdOriginalName, AccessRange.KOdczyt, null, null)) {
            text = res.getString(R.string.txtOrName);
            createRow(table, text, product.getOriginalName(), 1, groupName);
        }

        text = res.getString(R.string.txtCategory);
        createRow(table, text, categoryText, 1, groupName);
        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdCatalogIndex, AccessRange.KOdczyt, null, null)) {
            text = res.getString(R.string.txtKatId);
            createRow(table, text, product.getCatalogIndex(), 1, groupName);
        }
        if (mobileTraderOrStorekeeperMode) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdTradeIndex, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.ColumnTradeIndexName);
                createRow(table, text, product.getTradeIndex(), 1, groupName);
            }
        }

        if (product.getIndexProducer() != null && product.getIndexProducer() != "") {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdProducerIndex, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtIdProducer);
                createRow(table, text, product.getIndexProducer(), 1, groupName);
            }
        }

        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdPKWiU, AccessRange.KOdczyt, null, null)) {
            // PKWiU and SWWKU use fixed literal labels rather than string resources.
            createRow(table, "PKWiU", product.getPKWIU(), 1, groupName);
        }

        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdSWWKU, AccessRange.KOdczyt, null, null)) {
            createRow(table, "SWWKU", product.getSWWKU(), 1, groupName);
        }

        if (product.getCN_Code() != null && product.getCN_Code() != "") {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdCNCode, AccessRange.KOdczyt, null, null)) {
                // The label is the resource text with "CN" appended directly after it.
                createRow(table, res.getString(R.string.txtCode) + "CN", product.getCN_Code(), 1, groupName);
            }
        }

        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdLocation, AccessRange.KOdczyt, null, null)) {
            text = res.getString(R.string.txtLocalisation);
            createRow(table, text, product.getLocalisation(), 1, groupName);
        }

        if (mobileTraderOrStorekeeperMode) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdPriceState, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtStany);
                createRow(table, text, tempstockChangeText, 1, groupName);
            }
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdDiscount, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtDiscount);
                createRow(table, text, discountable, 1, groupName);
            }
        }

        if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdBaseUnit, AccessRange.KOdczyt, null, null)) {
            text = res.getString(R.string.txtUnitMagazynowania);
            createRow(table, text, unitText, 1, groupName);
        }

        if (mobileTraderOrStorekeeperMode) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdPurchaseUnit, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtUnitPurchaise);
                createRow(table, text, purchaseUnitText, 1, groupName);
            }

            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdSaleUnit, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtUnitSale);
                createRow(table, text, saleUnitText, 1, groupName);
            }

            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdTaxSale, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtVATSell);
                createRow(table, text, taxSale, 1, groupName);
            }
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdTaxPurchase, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtVATPurch);
                createRow(table, text, taxPurchase, 1, groupName);
            }
        }

        if (product.getCountry() != null && product.getCountry() != "") {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdCountry, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtCountry);
                createRow(table, text, product.getCountry(), 1, groupName);
            }
        }

        // Producer is tested only for null, unlike country, which also skips an empty string.
        if (product.getProducer() != null) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdProducer, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.txtProducent);
                createRow(table, text, product.getProducer(), 1, groupName);
            }
        }

        // Description is fetched again through productWarehouse; an empty string is treated like
        // null and gives no row.
        val description = productWarehouse.getProduct()?.getDescription()
        if (description != null && description.length > 0) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KProdDescription, AccessRange.KOdczyt, null, null)) {
                text = res.getString(R.string.LabelDescriptionText);
                createRow(table, text, description, 1, groupName);
            }
        }

        val remarks = productWarehouse.getProduct()?.getRemarks()
        // Remarks are shown whenever non-empty, with no access check.
        if (remarks != null && remarks.length > 0) {
            text = res.getString(R.string.LabelRemarksText);
            createRow(table, text, remarks, 1, groupName);
        }

        // Moduł Karta Lojalnościowa (czy jest włączony moduł)
        if (isLoyaltyProgramEnabled()) {
            if (_access != null && _access!!.CheckAccessDefinition(AccessCode.KLoyaltyProgram, AccessRange.KOdczyt, null, null)) {

                // Tryb działania
                if (product.loyalMode != null) {
                    // Maps 0 to forbidden, 1 to allowed and 2 to points only; any other value, for
                    // example 3, yields null and no mode row.
                    val modeStr: String? = when (product.loyalMode) {
                        0 -> {
                            res.getString(R.string.LoyalModeForbidden)
                        }
                        1 -> {
                            res.getString(R.string.LoyalModeAllowed)
                        }
                        2 -> {
                            res.getString(R.string.LoyalModePointsOnly)
                        }
                        else -> null
                    }
                    if (modeStr != null) {
                        text = res.getString(R.string.txtLoyalMode)
                        createRow(table, text, modeStr, 1, groupName)
                    }
                }

                // Koszt zdobycia
                if (product.loyalPointsCost != null) {
                    text = res.getString(R.string.txtLoyalPointsCost)
                    createRow(table, text, product.loyalPointsCost, 1, groupName)
                }

                // Towar bierze udział w programie premiowym
                if (product.loyalPrg != null) {
                    text = res.getString(R.string.txtLoyalPrg)
                    // Only 1 reads as Yes; any other non-null value, such as 0 or 2, reads as No.
                    val booleanStr = if (product.loyalPrg == 1) R.string.Yes else R.string.No
                    createRow(table, text, res.getString(booleanStr), 1, groupName)
                }

                // Liczba sztuk danego towaru do osiągnięcia nagrody za lokalny program premiowy
                if (product.loyalPrgQuantity != null) {
                    text = res.getString(R.string.txtLoyalPrgQuantity)
                    createRow(table, text, product.loyalPrgQuantity, 1, groupName)
                }
            }
        }

        // atrybuty cechy
        val attributesList = AttributeBL(AppCardIdentifier.Product)
        // Only the simple attributes defined for the product card are listed.
        val attributes = attributesList.simpleAttributes
        var keyValue = productWarehouse.getProductUniqueId()

        // Without a product unique id, no attribute rows are added at all.
        if (keyValue != null) {
            val urlHelper = UrlHelper()
            for (attribute in attributes) {
                val attributeValue = StringBuffer()
                // The value is written into the buffer, and a row is added only when the call
                // returns true.
                if (attributesList.getAttributeValue(attribute, keyValue, attributeValue)) {
                    val attributeProperties = StringBuffer()
                    var onClickAction = AttributeListClickAction.NoAction;
                    if (attribute.attributeTypeId == AttributeType.Hyperlink.value) {
                        // Hyperlink attributes open the trimmed value directly, with no URL test.
                        onClickAction = AttributeListClickAction.ShowUrlWithoutCheck
                        attributeProperties.append(attributeValue.toString().trim())
                    } else {
                        val text = attributeValue.toString()
                        // The properties buffer is passed to IsUrl; whatever it holds afterward is
                        // sent with the row, and ShowUrl is set only when IsUrl returns true.
                        if (urlHelper.IsUrl(text, attributeProperties)) {
                            onClickAction = AttributeListClickAction.ShowUrl
                        }
                    }
                    // A null attribute name becomes an empty label instead of dropping the row.
                    val label = attribute.name ?: ""
                    // Unlike the rows above, this overload also carries -1, the click action and
                    // the properties text.
                    createRow(table, label, attributeValue.toString(), 1, groupName, -1, onClickAction, attributeProperties.toString())
                }
            }
        }

        val data = Data(table);
        // The caller's specification is attached unchanged to the returned data.
        data.setSpecification(dataSpecification);

        return data;
    }

}
