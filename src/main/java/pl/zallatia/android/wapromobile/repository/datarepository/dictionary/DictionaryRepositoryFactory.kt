/*
 * Maps an entity type to a newly built repository for that type, so callers can pick a data source
 * at run time. The single method matches the type against a fixed set of cases. Each case wraps
 * the RepositoryType value of the same name in a RepositoryIdentity and passes it to the matching
 * repository's constructor. Every call constructs a new repository, so nothing is cached or shared
 * between callers. A type with no case ends in an exception, never in a null result.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Repository.RepositoryIdentity

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.product.ProductCategoryRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseRepository

object DictionaryRepositoryFactory {

    /**
     * JvmStatic lets Java code call this as a static method on the factory class instead of going
     * through the object's instance.
     */
    @JvmStatic
    fun getRepository(entityType: EntityType): BaseDbEntityRepository<EntityElement> {
        // Each branch pairs an EntityType with the RepositoryType of the same name; a new
        // dictionary type needs its own branch here, otherwise it falls through to the else case.
        return when (entityType) {
            // The Product, ProductWarehouse, ProductCategory and ProductUnit repositories come
            // from the product package, while the other repositories resolve from this package.
            EntityType.Product -> {
                val identity = RepositoryIdentity(RepositoryType.Product.value)
                ProductRepository(identity)
            }
            EntityType.ProductWarehouse -> {
                val identity = RepositoryIdentity(RepositoryType.ProductWarehouse.value)
                ProductWarehouseRepository(identity)
            }
            EntityType.CustomerClassification -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerClassification.value)
                CustomerClassificationRepository(identity)
            }
            EntityType.CustomerGroup -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerGroup.value)
                CustomerGroupRepository(identity)
            }
            EntityType.CountryRegion -> {
                val identity = RepositoryIdentity(RepositoryType.CountryRegion.value)
                CountryRegionRepository(identity)
            }
            EntityType.ProductCategory -> {
                val identity = RepositoryIdentity(RepositoryType.ProductCategory.value)
                ProductCategoryRepository(identity)
            }
            EntityType.ProductCategoryTree -> {
                val identity = RepositoryIdentity(RepositoryType.ProductCategoryTree.value)
                ProductCategoryTreeRepository(identity)
            }
            EntityType.ProductType -> {
                val identity = RepositoryIdentity(RepositoryType.ProductType.value)
                ProductTypeRepository(identity)
            }
            EntityType.PaymentForm -> {
                val identity = RepositoryIdentity(RepositoryType.PaymentForm.value)
                PaymentFormRepository(identity)
            }
            EntityType.Warehouse -> {
                val identity = RepositoryIdentity(RepositoryType.Warehouse.value)
                WarehouseRepository(identity)
            }
            EntityType.User -> {
                val identity = RepositoryIdentity(RepositoryType.User.value)
                UserRepository(identity)
            }
            EntityType.MeasureUnit -> {
                val identity = RepositoryIdentity(RepositoryType.MeasureUnit.value)
                MeasureUnitRepository(identity)
            }
            EntityType.Price -> {
                val identity = RepositoryIdentity(RepositoryType.Price.value)
                PriceRepository(identity)
            }
            EntityType.IndividualPrice -> {
                val identity = RepositoryIdentity(RepositoryType.IndividualPrice.value)
                IndividualPriceRepository(identity)
            }
            EntityType.ProductPrice -> {
                val identity = RepositoryIdentity(RepositoryType.ProductPrice.value)
                ProductPriceRepository(identity)
            }
            EntityType.ProductUnit -> {
                val identity = RepositoryIdentity(RepositoryType.ProductUnit.value)
                ProductUnitRepository(identity)
            }
            EntityType.CustomerGroupPrice -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerGroupPrice.value)
                CustomerGroupPriceRepository(identity)
            }
            EntityType.Parameter -> {
                val identity = RepositoryIdentity(RepositoryType.Parameter.value)
                ParameterRepository(identity)
            }
            EntityType.Company -> {
                val identity = RepositoryIdentity(RepositoryType.Company.value)
                CompanyRepository(identity)
            }

            else -> {
                // The message embeds entityType.value through %d, so it shows the type as a
                // decimal number; callers receive a plain Exception rather than a more specific
                // type.
                throw Exception(java.lang.String.format("Brak repozytorium dla typu encji o id %d", entityType.value))
            }
        }
    }
}
