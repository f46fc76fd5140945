/*
 * Holds the parameters for a bulk copy or move of route visits: the operation, a source date
 * range, a target date, and contact and route kind ids. Each setter stores its value and notifies
 * under its property name. None of them calls modified(). The validation override makes TargetDate
 * and SourceDateFrom required dates and sends every other property to the base class.
 */
package pl.zallatia.android.wapromobile.entity.route

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Validation.PropertyValidation
import java.util.Date
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper

class RouteDetailModification : BasePersistanceEntityElement {

    companion object {
        /**
         * These are the values operationId is meant to hold: 1 copies and 2 moves.
         */
        const val OperationCopyId = 1
        const val OperationMoveId = 2
        private val _entity = Entity(EntityType.RouteDetailModification.value)

        private const val RequiredDateErrorMessage = "Data jest wymagana."
    }

    constructor(): super(_entity)

    constructor(entity: Entity?) : super(entity)

    var operationId: Int?
        get() = _operationId
        @Throws(Exception::class)
        set(value) {
            _operationId = value
            // Raises only the property notification; this class makes no modified() call anywhere.
            onPropertyChange("OperationId", value)
        }

    var sourceDateFrom: Date?
        get() = _sourceDateFrom
        @Throws(Exception::class)
        set(value) {
            _sourceDateFrom = value
            onPropertyChange("SourceDateFrom", value)
        }

    var sourceDateTo: Date?
        get() = _sourceDateTo
        @Throws(Exception::class)
        set(value) {
            _sourceDateTo = value
            onPropertyChange("SourceDateTo", value)
        }

    var targetDate: Date?
        get() = _targetDate
        @Throws(Exception::class)
        set(value) {
            _targetDate = value
            onPropertyChange("TargetDate", value)
        }

    var contactId: Int?
        get() = _contactId
        @Throws(Exception::class)
        set(value) {
            _contactId = value
            onPropertyChange("ContactId", value)
        }

    var routeKindId: Int?
        get() = _routeKindId
        @Throws(Exception::class)
        set(value) {
            _routeKindId = value
            onPropertyChange("RouteKindId", value)
        }

    private var _operationId: Int? = null
    private var _sourceDateFrom: Date? = null
    private var _sourceDateTo: Date? = null
    private var _targetDate: Date? = null
    private var _contactId: Int? = null
    private var _routeKindId: Int? = null

    @Throws(Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        if (propertyName == "TargetDate") {
            return EntityValidationHelper.validateDate(propertyName, targetDate, null, true, RequiredDateErrorMessage, null, true)
        }

        if (propertyName == "SourceDateFrom") {
            return EntityValidationHelper.validateDate(propertyName, sourceDateFrom, null, true, RequiredDateErrorMessage, null, true)
        }

        return super.getValidateInfo(propertyName)
    }
}
