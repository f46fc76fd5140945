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

/**
 * Maps an entity type to a new repository for dictionary data. Each call builds a fresh instance,
 * so callers that need shared state must keep the one they received.
 */
object DictionaryRepositoryFactory {

    /**
     * JvmStatic lets Java callers invoke this as DictionaryRepositoryFactory.getRepository(...)
     * without going through INSTANCE.
     */
    @JvmStatic
    fun getRepository(entityType: EntityType): BaseDbEntityRepository<EntityElement> {
        return when (entityType) {
            EntityType.Product -> {
                // Each identity is built from the RepositoryType entry with the same name as the
                // entity type. Keep the pairs aligned when adding a branch.
                val identity = RepositoryIdentity(RepositoryType.Product.value)
                // This cast is unchecked because of generic erasure, so a repository with a
                // narrower element type only fails later, where one of its elements is used as
                // something else.
                ProductRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductWarehouse -> {
                val identity = RepositoryIdentity(RepositoryType.ProductWarehouse.value)
                ProductWarehouseRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.CustomerClassification -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerClassification.value)
                CustomerClassificationRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.CustomerGroup -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerGroup.value)
                CustomerGroupRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.CountryRegion -> {
                val identity = RepositoryIdentity(RepositoryType.CountryRegion.value)
                CountryRegionRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductCategory -> {
                val identity = RepositoryIdentity(RepositoryType.ProductCategory.value)
                ProductCategoryRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductCategoryTree -> {
                val identity = RepositoryIdentity(RepositoryType.ProductCategoryTree.value)
                ProductCategoryTreeRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductType -> {
                val identity = RepositoryIdentity(RepositoryType.ProductType.value)
                ProductTypeRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.PaymentForm -> {
                val identity = RepositoryIdentity(RepositoryType.PaymentForm.value)
                PaymentFormRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.Warehouse -> {
                val identity = RepositoryIdentity(RepositoryType.Warehouse.value)
                WarehouseRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.User -> {
                val identity = RepositoryIdentity(RepositoryType.User.value)
                UserRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.MeasureUnit -> {
                val identity = RepositoryIdentity(RepositoryType.MeasureUnit.value)
                MeasureUnitRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.Price -> {
                val identity = RepositoryIdentity(RepositoryType.Price.value)
                PriceRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.IndividualPrice -> {
                val identity = RepositoryIdentity(RepositoryType.IndividualPrice.value)
                IndividualPriceRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductPrice -> {
                val identity = RepositoryIdentity(RepositoryType.ProductPrice.value)
                ProductPriceRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.ProductUnit -> {
                val identity = RepositoryIdentity(RepositoryType.ProductUnit.value)
                ProductUnitRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.CustomerGroupPrice -> {
                val identity = RepositoryIdentity(RepositoryType.CustomerGroupPrice.value)
                CustomerGroupPriceRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.Parameter -> {
                val identity = RepositoryIdentity(RepositoryType.Parameter.value)
                ParameterRepository(identity) as BaseDbEntityRepository<EntityElement>
            }
            EntityType.Company -> {
                val identity = RepositoryIdentity(RepositoryType.Company.value)
                CompanyRepository(identity) as BaseDbEntityRepository<EntityElement>
            }

            else -> {
                // %d needs entityType.value to be an integral number, otherwise formatting itself
                // throws instead of producing this message.
                throw Exception(java.lang.String.format("Brak repozytorium dla typu encji o id %d", entityType.value))
            }
        }
    }
}
