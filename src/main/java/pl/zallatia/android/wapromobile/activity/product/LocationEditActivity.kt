/*
 * Runs a one-step edit wizard whose finish callback is save(). onCreate reads the intent extras
 * and builds either a single placement combo (delete mode) or a unit combo feeding a location
 * combo, and for an existing placement it prefills both from the database. The unit combo drives
 * the location combo: every unit change rebuilds the location list from a context of product and
 * unit. save() then deletes, updates or inserts a dbo_LocationUnit row and closes with RESULT_OK;
 * the lazily created connector is shared by loadPlacement and save.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import android.app.Activity
import android.os.Bundle

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.EditWizard
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.location.LocationUnitRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Places a product (extra ProductId, which carries the product's unique id) at a location, in one
 * of its units (dbo_LocationUnit). With DeleteMode one of the product's locations is chosen and
 * removed; with EditMode the placement LocationUnitId gets another location or unit. The
 * locations offered for a unit are those free for it (FreeLocationList).
 */
class LocationEditActivity : BaseEditActivity() {
    /**
     * Product the placement belongs to; 0 when the ProductId extra is missing.
     */
    private var _productId = 0
    /**
     * Row id of the placement being edited; it stays 0 unless EditMode is set, and a value above 0
     * switches save() from insert to update.
     */
    private var _locationUnitId = 0
    /**
     * Taken from the DeleteMode extra; it decides both which controls onCreate builds and which
     * branch save() takes.
     */
    private var _deleteMode = false
    /**
     * Built only outside delete mode, so it stays null in delete mode.
     */
    private var _unitCombo: ComboBox? = null
    /**
     * Holds the value save() acts on: a LocationUnitId in delete mode, a LocationId otherwise.
     */
    private var _locationCombo: ComboBox? = null
    /**
     * Resolved on first access, so no connector is looked up until loadPlacement or save needs
     * one.
     */
    private val _connector: IDbConnector by lazy {
        DataBaseManager.getInstance(applicationContext).getDbManager(Configuration.databaseName).dbConnector
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = resources.getString(R.string.PageLocationTitle)
        setWindowTitle(title)
        _productId = intent.getIntExtra("ProductId", 0)
        _deleteMode = intent.getBooleanExtra("DeleteMode", false)
        // LocationUnitId is read only together with EditMode, so a LocationUnitId extra on its own
        // still leads to an insert.
        if (intent.getBooleanExtra("EditMode", false)) _locationUnitId = intent.getIntExtra("LocationUnitId", 0)
        // save() runs when the wizard finishes; the single step below holds every control.
        val wizard = EditWizard.create(this) { save() }
        EditWizard.addStep(this, wizard, title) { panel ->
            if (_deleteMode) {
                // In delete mode the list shows the product's signed placements, keyed by
                // LocationUnitId, so the chosen value is the row to remove.
                val context = EntityData()
                context.setValue(Entity(EntityType.ProductWarehouse.value), "ProductId", _productId)
                _locationCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 1, null, null, RepositoryType.SignedLocationList,
                    title, "Name", "LocationUnitId", true, context, true).also { it.setHardRequired(true) }
            } else {
                val unitContext = EntityData()
                // The unit list is filtered by the product under the key ProductUniqueId.
                unitContext.setValue(Entity(EntityType.ProductWarehouse.value), "ProductUniqueId", _productId)
                val unitCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 1, null, null, RepositoryType.ProductUnitList,
                    resources.getString(R.string.UnitTxt), "UnitName", "UnitId", true, unitContext, true)
                unitCombo.setHardRequired(true)
                _unitCombo = unitCombo
                // The location list starts filtered by whatever unit is selected at this point,
                // possibly null, and is rebuilt by the listener below.
                _locationCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 2, null, null, RepositoryType.FreeLocationList,
                    title, "Name", "LocationId", true, locationContext(unitCombo.getSelectedValue()), true).also { it.setHardRequired(true) }
                // Prefill runs before the listener is attached, so loadPlacement refreshes the
                // location list itself rather than relying on the unit change event.
                if (_locationUnitId > 0) loadPlacement()
                unitCombo.addOnSelectedChanged(object : OnSelectedChanged {
                    override fun selectedChanged() {
                        try {
                            // Rebuilds the offered locations for the newly chosen unit; failures
                            // go to the shared handler instead of escaping the event.
                            _locationCombo?.getManager()?.refresh(locationContext(unitCombo.getSelectedValue()))
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                })
            }
        }
    }

    /**
     * Filter context for FreeLocationList: product and unit under the SignatureAssignment entity;
     * unitId is null when no unit is chosen.
     */
    private fun locationContext(unitId: Int?): EntityData {
        val data = EntityData()
        val entity = Entity(EntityType.SignatureAssignment.value)
        data.setValue(entity, "ProductId", _productId)
        data.setValue(entity, "UnitId", unitId)
        return data
    }

    /** Shows the unit and location of the placement being edited. */
    private fun loadPlacement() {
        // Reads the stored LocationId (column 0) and the nullable UnitId (column 1) of the
        // placement.
        val reader = _connector.executeReader(query(SelectQuery, param("@LocationUnitId", _locationUnitId)))
        if (reader.nextResult()) {
            val locationId = reader.getInt32(0)
            // A NULL UnitId leaves the unit combo with a null selection and builds the location
            // list with a null unit.
            val unitId = if (reader.isDBNull(1)) null else reader.getInt32(1)
            _unitCombo?.setSelectedValue(unitId)
            // The location list is rebuilt for the stored unit before the stored location is
            // selected, so the selection is made against that unit's list.
            _locationCombo?.getManager()?.refresh(locationContext(unitId))
            _locationCombo?.setSelectedValue(locationId)
        }
        reader.close()
    }

    private fun save() {
        try {
            // With no location chosen, save() returns without writing or finishing, leaving the
            // wizard open.
            val selected = _locationCombo?.getSelectedValue() ?: return
            if (_deleteMode) {
                // Removes the placement by its LocationUnitId through the repository rather than a
                // raw query.
                LocationUnitRepository(null).deleteLocationUnit(selected)
            } else {
                val unitId = _unitCombo?.getSelectedValue()
                // An id above 0 means an existing placement: only its location and unit are
                // rewritten, the product stays.
                if (_locationUnitId > 0) {
                    _connector.executeNonQuery(query(UpdateQuery, param("@LocationId", selected), param("@UnitId", unitId),
                        param("@LocationUnitId", _locationUnitId)))
                } else {
                    val pool = UserPoolRepository(null)
                    // The next id comes from the Location user pool, which is advanced by one
                    // before the insert; a pool at 57 gives this row 57 and leaves 58 for the
                    // next.
                    val id = pool.getNextId(UserPoolType.Location)
                    pool.setNextId(UserPoolType.Location, id + 1)
                    _connector.executeNonQuery(query(InsertQuery, param("@LocationUnitId", id), param("@LocationId", selected),
                        param("@ProductId", _productId), param("@UnitId", unitId)))
                }
            }
            // Reached only after the write returned, so the caller gets RESULT_OK just for a
            // completed change; an exception reports the error and keeps the activity open.
            setResult(Activity.RESULT_OK)
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Every parameter is sent as an integer; the value may be null, as UnitId can be.
     */
    private fun param(name: String, value: Int?): DbParameter = DbParameterSingleValue(name, DbType.Integer, value)

    /**
     * Wraps a template and its named parameters into one single-statement query for the connector.
     */
    private fun query(template: String, vararg parameters: DbParameter): DbExecuteSingleQuery {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = template
        query.parameterList = parameters.toMutableList()
        return query
    }

    companion object {
        /**
         * Each @ name in these statements must match a parameter built by param in save or
         * loadPlacement.
         */
        private const val SelectQuery = "select LocationId, UnitId from dbo_LocationUnit where LocationUnitId = @LocationUnitId"
        private const val UpdateQuery = "update dbo_LocationUnit set LocationId = @LocationId, UnitId = @UnitId where LocationUnitId = @LocationUnitId"
        private const val InsertQuery = "insert into dbo_LocationUnit (LocationUnitId, LocationId, ProductId, UnitId) values (@LocationUnitId, @LocationId, @ProductId, @UnitId)"
    }
}
