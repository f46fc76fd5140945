/*
 * A persistable barcode entity. Each field sits in a private nullable slot behind a property whose
 * setter stores the value, reports it through onPropertyChange under a fixed name, then calls
 * modified(). All instances built by these constructors share one companion Entity of the Barcode
 * entity type. The full constructor also sets an identity keyed "BarcodeId". getValidateInfo
 * checks the Barcode and Description texts, and find loads a record by id through
 * BarcodeRepository.
 */
package pl.ellafen.android.wapromobile.entity.barcode

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Validation.PropertyValidation

import android.content.res.Resources

import java.math.BigDecimal

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.repository.product.BarcodeRepository

class Barcode : BasePersistanceEntityElement {
	private var _barcodeId: Int? = null
	private var _warId: String? = null
	private var _barcode: String? = null
	private var _productId: Int? = null
	private var _unitId: Int? = null
	/**
	 * Instances made through the shorter constructors keep 1.0 here; the full constructor
	 * overwrites it, even with null.
	 */
	private var _defQuantity: Double? = 1.0
	private var _description: String? = null
	private var _isDeletedByMobUser: Int? = null

	/**
	 * Assigns the backing fields directly, so unlike the setters it fires no onPropertyChange and
	 * no modified(). The parameter _defQuantity shadows the field, hence the this prefix.
	 */
	constructor(barcodeId: Int?, warId: String?, barcode: String?, productId: Int?, unitId: Int?, _defQuantity: Double?, description: String?, isDeletedByMobUser: Int?) : this(_entity, EntityIdentity("BarcodeId", barcodeId)) {
		_barcodeId = barcodeId
		_warId = warId
		_barcode = barcode
		_productId = productId
		_unitId = unitId
		this._defQuantity = _defQuantity
		_description = description
		_isDeletedByMobUser = isDeletedByMobUser
	}


	constructor() : this(_entity)

	constructor(entity: Entity) : super(entity)

	/**
	 * The identity is applied only after super(entity) returns, so the base constructor runs
	 * without it.
	 */
	constructor(entity: Entity, identity: EntityIdentity) : super(entity) {
		setIdentity(identity)
	}

	var barcodeId: Int?
		get() = _barcodeId
		set(value) {
			_barcodeId = value
			onPropertyChange("BarcodeId", value)
			modified()
		}

	var isDeletedByMobUser: Int?
		get() = _isDeletedByMobUser
		set(value) {
			_isDeletedByMobUser = value
			onPropertyChange("IsDeletedByMobUser", value)
			modified()
		}

	var warId: String?
        get() = _warId
        set(value) {
            _warId = value
            onPropertyChange("WarId", value)
            modified()
        }

	var barcode: String?
        get() = _barcode
        set(value) {
            _barcode = value
            onPropertyChange("Barcode", value)
            modified()
        }

	var productId: Int?
        get() = _productId
        set(value) {
            _productId = value
            onPropertyChange("ProductId", value)
            modified()
        }

	var unitId: Int?
		get() = _unitId
		set(value) {
			_unitId = value
			onPropertyChange("UnitId", value)
			modified()
		}

	var defQuantity: Double?
		get() = _defQuantity
		set(value) {
			_defQuantity = value
			onPropertyChange("DefQuantity", value)
			modified()
		}

	/**
	 * The getter reads a null quantity as BigDecimal zero. Because BigDecimal.valueOf goes through
	 * the double's string form, 1.0 yields 1.0 rather than a long binary expansion. The setter
	 * stores the value as a double and reports it under the same "DefQuantity" name as
	 * defQuantity.
	 */
	var bDDefQuantity: BigDecimal?
		get() = BigDecimal.valueOf(_defQuantity ?: 0.0)
		set(defQuantity) {
			_defQuantity = defQuantity?.toDouble()
			onPropertyChange("DefQuantity", _defQuantity)
			modified()
		}
	/**
	 * A read-only alias whose getter always builds a value, so it never actually returns null.
	 */
	val bdDefQuantity: BigDecimal?
		get() = bDDefQuantity

	var description: String?
		get() = _description
		set(value) {
			_description = value
			onPropertyChange("Description", value)
			modified()
		}

	/**
	 * Returns null for every other property name, and also for these two when
	 * isConnectionAvailable is false. Barcode is passed with limit 20 and flag true, Description
	 * with 1000 and false, each with a localized label.
	 */
	override fun getValidateInfo(propertyName: String): PropertyValidation? {
		val resources: Resources = Application.getInstance().application.resources

		if (isConnectionAvailable(propertyName)) {
			if (propertyName == "Barcode") {
				return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.txtBarcode), _barcode, 20, true
				)
			} else if (propertyName == "Description") {
				return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.txtDescription),
					_description, 1000, false
				)
			}
		}
		return null
	}

	companion object {
		private val _entity = Entity(EntityType.Barcode.value)

		/**
		 * The `as Barcode?` cast lets a null result through but throws ClassCastException if the
		 * repository returns a different type.
		 */
		@JvmStatic
		fun find(barcodeId: Int): Barcode? = BarcodeRepository(null).find(EntityIdentity("BarcodeId", barcodeId)) as Barcode?

	}
}
