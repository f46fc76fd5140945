/*
 * A read-only tax rate record backed by the shared persistence base class. Its values are fixed
 * once at construction and exposed only through getters. The companion lookups build a new
 * TaxRepository on each call. One scans every loaded tax for a matching VAT code and rate; the
 * other fetches a single tax by its "TaxId" identity.
 */
package pl.zallatia.android.wapromobile.entity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.product.TaxRepository

class Tax : BasePersistanceEntityElement {

    constructor(entity: Entity?) : super(entity)

    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }

    constructor() : this(_entity)

    /**
     * The identity is keyed on "TaxId" so that find(taxId) below matches this record. The fields
     * are filled in only after the base entity and identity are set up.
     */
    constructor(taxId: Int?, vatCodeId: String?, name: String?, rate: BigDecimal?, active: Int?, sort: Int?) : this(_entity, EntityIdentity("TaxId", taxId)) {
        _taxId = taxId
        _vatCodeId = vatCodeId
        _name = name
        _rate = rate
        _active = active
        _sort = sort
    }

    val taxId: Int?
        get() = _taxId

    val vatCodeId: String?
        get() = _vatCodeId

    val name: String?
        get() = _name

    val rate: BigDecimal?
        get() = _rate

    val active: Int?
        get() = _active

    val sort: Int?
        get() = _sort

    private var _active: Int? = null
    private var _taxId: Int? = null
    private var _vatCodeId: String? = null
    private var _name: String? = null
    private var _rate: BigDecimal? = null
    private var _sort: Int? = null

    companion object {

        private val _entity = Entity(EntityType.Tax.value)

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(taxSale: String?, taxSaleValue: BigDecimal?): Int? {
            // A null list from the repository is treated as empty, so the search then returns
            // null.
            val taxes = TaxRepository(null).entityList ?: emptyList()
            for (it in taxes) {
                val tax = it as Tax
                // The first match wins. BigDecimal == uses equals, which also compares scale, so a
                // stored rate of 23.00 does not match an argument of 23.0.
                if (tax.vatCodeId == taxSale && tax.rate == taxSaleValue) {
                    return tax.taxId
                }
            }
            return null
        }

        @JvmStatic
        @Throws(Exception::class)
        fun find(taxId: Int?): Tax? {
            // A null result passes through the nullable cast. A non-Tax result would throw
            // ClassCastException.
            return TaxRepository(null).find(EntityIdentity("TaxId", taxId)) as Tax?
        }
    }
}
