/*
 * Runs a list of location definitions for one entity element, capturing or checking its position
 * and recording each outcome as a geolocation log. process() starts an iterator over the
 * definitions. processConfiguration and processCurrentDefinition then call each other to walk it.
 * When a step needs a fix or a user answer, it sets _isProcesing to false and returns, which
 * pauses the walk. The location listener or a dialog button later re-enters with the same current
 * definition. When the walk ends, readings and flags are reset, buffered logs are flushed, the
 * listener is removed and the GpsJobComplete callback fires.
 */
package pl.zallatia.android.wapromobile.entity.gps

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import android.app.Activity
import android.content.Context
import android.location.Location
import android.view.View
import android.widget.Toast
import java.util.Date
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.utils.OnLocationChanged
import pl.zallatia.android.wapromobile.utils.UserLocationManager

class GpsSupport : BasePersistanceEntityElement {
    var contextEntity: Any? = null
    /**
     * Holds an EntityType value; it is copied into logs, and saveGeolocationLog compares it with
     * EntityType.Customer.value to decide whether to update a customer record.
     */
    var entityId: Int? = null
    /**
     * Identifier of the element within that entity; for customers it goes to Customer.find, with
     * null turned into 0.
     */
    var entityElementId: Int? = null
    /**
     * Choosing the execution point also chooses write-back mode. Any non-null point other than
     * StartOfCommunication and CustomerCard buffers logs until completion. Setting null keeps the
     * previous mode. Set it before process(), because each log copies the point when it is
     * created.
     */
    var geolocationExecutionPointId: Int? = null
        set(geolocationExecutionPointId) {
            field = geolocationExecutionPointId
            if (geolocationExecutionPointId != null) {
                if (geolocationExecutionPointId != GeolocationExecutionPoint.StartOfCommunication.value
                        && geolocationExecutionPointId != GeolocationExecutionPoint.CustomerCard.value) {
                    _isWriteBack = true
                } else {
                    _isWriteBack = false
                }
            }
        }
    /**
     * Definitions in the order they are run; filled by setGeolocationDefinitionCollection and
     * walked by process().
     */
    private var _geolocationDefinitionCollection: MutableList<GeoloactionDefinition> = ArrayList()
    /**
     * Cursor of the running walk; null means no walk is active, which processConfiguration treats
     * as finished.
     */
    private var _definitionIterator: Iterator<GeoloactionDefinition>? = null
    private var _currentDefinition: GeoloactionDefinition? = null
    /**
     * Three states: null when no fix has been requested or answered, true after the manager
     * reported no location, false after a fix arrived. Any non-null value makes didReadLocation
     * true.
     */
    private var _noLocationAvailable: Boolean? = null
    /**
     * Limits verification to one pass per run, so a second VerificationRequest definition in the
     * same run does nothing.
     */
    private var _didVerificated = false
    /**
     * Stored position of the element, set by callers. Verification compares against it, and
     * geolocation runs only while it is null.
     */
    private var _coordinate: Coordinate? = null
    private var _gpsJobComplete: GpsJobComplete? = null
    /**
     * Last fix from readPosition; it is kept across definitions until the run ends, so a later
     * definition reuses it instead of requesting a new one.
     */
    private var _readedLatitude: Float? = null
    private var _readedLongitude: Float? = null
    private var _readedRatio: Int? = null
    private var _isWriteBack = false
    /**
     * Gate for advancing. It is false while waiting for a fix or a dialog answer, so
     * processConfiguration neither advances nor completes; the listener and the buttons set it
     * back to true.
     */
    private var _isProcesing = true
    /**
     * Set when a log with coordinates is saved, including a LocationIncompatible verification;
     * reset when process() starts a walk.
     */
    private var _isSuccesfull = false
    /**
     * One log per definition, created lazily as a temporary record. The same instance is persisted
     * as a placeholder before waiting and later filled with the outcome.
     */
    private var _geolocationLogCache: MutableMap<GeoloactionDefinition, GeolocationLog> = HashMap()
    private var _context: Context? = null

    /**
     * Logs buffered in write-back mode and persisted by flush when the run completes.
     */
    private var _geolocationLogCollection: MutableList<GeolocationLog> = ArrayList()
    /**
     * Texts are translated through Dictionary once per instance, at construction.
     */
    private val GeolocalizationProcessError: String = Dictionary.getInstance().translate("b2ce7f29-2ee6-4fdb-b33a-4d7163a07f64", "Błąd podczas przetwarzania zlecenia geolokalizacji", ContextType.Error)
    private val GeolocalizationLogError: String = Dictionary.getInstance().translate("7e8410d6-0c75-413e-bf63-e3d63eb75b80", "Błąd podczas przetwarzania zlecenia geolokalizacji", ContextType.Error)
    private val LocationUnavailableMessage: String = Dictionary.getInstance().translate("b8fd82ac-e919-45ea-a15c-1c8a33d48228", "Brak możliwości odczytu aktualnej lokalizacji", ContextType.UserMessage)
    private val QuestionDialogTitle: String = Dictionary.getInstance().translate("bc443d8f-ddd4-4465-884d-b17a95859b2c", "Geolokacja podmiotu", ContextType.UserMessage)
    private val QuestionDialogMessage: String = Dictionary.getInstance().translate("b8fd82ac-e919-45ea-a15c-1c8a33d48228", "Czy napewno zapisać lokalizację?", ContextType.UserMessage)
    /**
     * Yes button: requests a fix under the geolocation accuracy threshold, stores the placeholder
     * log and waits. _isProcesing is already false, so the walk stays paused until the listener
     * resumes it.
     */
    private val _confirmClick = object : OnClickListener {
        override fun onClick(v: View): Boolean {
            try {
                val userLocationManager = UserLocationManager.getInstance()
                userLocationManager.setMinimalAccuracyValue(_maxGeolocalizationAccuracy ?: 0)
                persistTempLogForCurrentDefinition()
                listenForLocation()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
            return true
        }
    }
    /**
     * No button: the current definition gets no log, and the walk moves to the next definition, or
     * completes if none remain.
     */
    private val _cancelClick = object : OnClickListener {
        override fun onClick(v: View): Boolean {
            try {
                _isProcesing = true
                processConfiguration()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
    }

    private val _locationChangedListener = object : OnLocationChanged {
        // A fix resumes the paused definition. With the reading stored, processCurrentDefinition
        // finds didReadLocation true, saves the log and continues the walk.
        override fun locationChanged(location: Location) {
            _noLocationAvailable = false
            _isProcesing = true
            readPosition(location)
            processCurrentDefinition()
        }

        // No fix: the flag alone satisfies didReadLocation, so the paused definition ends with
        // NoReadLocation instead of waiting again.
        override fun noLocationAvailable() {
            _noLocationAvailable = true
            _isProcesing = true
            // The toast is shown for geolocation only; a failed verification just logs
            // NoReadLocation.
            if (_currentDefinition?.geolocationType != GeolocationType.VerificationRequest) {
                showNoLocationMessage()
            }
            processCurrentDefinition()
        }
    }

    /**
     * Takes the distance and accuracy thresholds from GpsSupportManager.
     */
    constructor() : super(_entity) {
        _geolocationLogCache = HashMap()
        _geolocationDefinitionCollection = ArrayList()
        val gpsSupportManager = GpsSupportManager.getInstance()
        _maxCorrectDistance = gpsSupportManager.getMaxCorrectDistance()
        _maxGeolocalizationAccuracy = gpsSupportManager.getMaxGeolocalizationAccuracy()
        _maxVerificationAccuracy = gpsSupportManager.getMaxVerificationAccuracy()
    }

    /**
     * Uses the given thresholds; a null one becomes 0 wherever it is used.
     */
    constructor(maxCorrectDistance: Int?, maxGeolocalizationAccuracy: Int?, maxVerificationAccuracy: Int?) : super(_entity) {
        _geolocationLogCache = HashMap()
        _geolocationDefinitionCollection = ArrayList()
        _maxCorrectDistance = maxCorrectDistance
        _maxGeolocalizationAccuracy = maxGeolocalizationAccuracy
        _maxVerificationAccuracy = maxVerificationAccuracy
    }

    private fun showSuccesfullMessage() {
        // The cast to Activity holds because setContext stores only an Activity; the toast is
        // posted to that activity's UI thread.
        if (_context != null) {
            val runnable = Runnable { Toast.makeText(_context!!.applicationContext, LocationSuccessfully, Toast.LENGTH_SHORT).show() }
            (_context as Activity).runOnUiThread(runnable)
        }
    }

    /**
     * Returns the cached log for the definition, or creates and caches one, so repeated calls
     * during a run update a single record.
     */
    private fun getGeolocationLog(definiton: GeoloactionDefinition): GeolocationLog {
        //-dla kazdej definicji pobieramy log
        var geolocationLog = _geolocationLogCache!![definiton]
        if (geolocationLog == null) {
            //tworzona jest tymczasowa instancja loga
            geolocationLog = createTempLogForDefinition(definiton)
            _geolocationLogCache!![definiton] = geolocationLog
        }
        return geolocationLog
    }

    /**
     * The new log starts as a temporary record with status NoReadLocation; saveGeolocationLog
     * later replaces the status and adds coordinates.
     */
    private fun createTempLogForDefinition(geoloactionDefinition: GeoloactionDefinition): GeolocationLog {
        //tworzona jest tmp instancja loga
        val geolocationType = geoloactionDefinition.geolocationType
        val userId = ApplicationContext.getInstance().applicationInfo.userId
        val geolocationLog = GeolocationLog()
        geolocationLog.date = Date()
        geolocationLog.entityId = entityId
        geolocationLog.entityElementId = entityElementId
        geolocationLog.setGeolocationExecutionPointId(geolocationExecutionPointId)
        geolocationLog.setGeolocationTypeId(geolocationType?.value)
        geolocationLog.setGeolocationStatus(GeolocationStatus.NoReadLocation)
        geolocationLog.setUserId(userId)
        geolocationLog.setIsTmpLog(true)
        return geolocationLog
    }


    /**
     * Each call returns a fresh iterator over the live list.
     */
    val geolocationDefinitionIterator: Iterator<GeoloactionDefinition> get() = _geolocationDefinitionCollection!!.iterator()

    /**
     * Exposes the internal list itself, not a copy.
     */
    val geolocationDefinitionList: List<GeoloactionDefinition> get() = _geolocationDefinitionCollection

    /**
     * Replaces the contents but keeps the same list object, so a getter result obtained earlier
     * sees the new definitions.
     */
    fun setGeolocationDefinitionCollection(geolocationDefinitionCollection: List<GeoloactionDefinition>) {
        _geolocationDefinitionCollection!!.clear()
        _geolocationDefinitionCollection!!.addAll(geolocationDefinitionCollection)
    }

    /**
     * Stand-alone record of a given fix, outside the definition walk. It is always persisted at
     * once, even in write-back mode, is dated with the fix time, and carries no type or execution
     * point.
     */
    fun saveCoordinatesLocalization(location: Location, entityId: Int?, entityElementId: Int?) {
        val userId = ApplicationContext.getInstance().applicationInfo.userId
        val latitude = location.latitude
        val longitude = location.longitude
        val ratio = location.accuracy
        val date = Date(location.time)

        val geolocationLog = GeolocationLog()
        geolocationLog.setUserId(userId)
        geolocationLog.setDate(date)
        geolocationLog.setLatitude(latitude.toFloat())
        geolocationLog.setLongitude(longitude.toFloat())
        geolocationLog.setRatio(ratio.toInt())
        geolocationLog.setGeolocationStatus(GeolocationStatus.Ok)
        geolocationLog.entityId = entityId
        geolocationLog.entityElementId = entityElementId
        geolocationLog.persist()
    }

    var coordinate: Coordinate?
        get() = _coordinate
        set(value) {
            _coordinate = value
        }

    /**
     * Flush runs first so buffered logs are stored before the callback fires, and the listener is
     * removed so a late fix cannot re-enter the walk.
     */
    private fun onComplete() {
        flush()
        UserLocationManager.getInstance().removeOnLocationCahngedListener(_locationChangedListener)
        if (_gpsJobComplete != null) {
            _gpsJobComplete!!.complete()
        }
    }

    /**
     * With an empty list and _isProcesing true, processConfiguration finds nothing to advance and
     * completes at once.
     */
    fun process() {
        initializeConfiguration(_geolocationDefinitionCollection!!)
        processConfiguration()
    }

    private fun initializeConfiguration(definitionList: List<GeoloactionDefinition>) {
        //inicjalizacja iteratora odpowiedzialnego za przetwarzanie definicji
        _definitionIterator = definitionList.iterator()
        _isSuccesfull = false
    }

    /**
     * Advances only when a walk exists, has another definition and is not paused. Example with
     * definitions [G, V] and a fix needed for G: G pauses the walk, the listener finishes G, and
     * its nested call moves on to V and then completes.
     */
    fun processConfiguration() {
        //jezeli na kolekcji wykonalna jest operacja MoveNext() zostanie wywolany
        //ponowy odczyt lokaliazcji dla kolejnej defnicji
        var advanced = false
        try {
            if (_definitionIterator != null && _definitionIterator!!.hasNext() && _isProcesing == true) {
                advanced = true
                _currentDefinition = _definitionIterator!!.next()
                processCurrentDefinition()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleExceptionCustomMessage(ex, GeolocalizationProcessError)
        }

        // Completes when nothing advanced and either no walk exists or it is exhausted while not
        // paused. A paused walk with no definitions left therefore waits for its listener before
        // completing.
        if (!advanced && (_definitionIterator == null || !_definitionIterator!!.hasNext() && _isProcesing == true)) {
            _currentDefinition = null
            _definitionIterator = null
            _readedLatitude = null
            _readedLongitude = null
            _noLocationAvailable = null
            _didVerificated = false
            onComplete()
        }

    }

    /**
     * Each pass handles the current definition and then tries to continue. Unknown types are
     * skipped without a log.
     */
    private fun processCurrentDefinition() {
        try {
            val geolocationType = _currentDefinition?.geolocationType
            when (geolocationType) {
                GeolocationType.VerificationRequest -> executeVerification()
                GeolocationType.GeolocationRequest -> executeGeolocation()
                else -> {}
            }
            processConfiguration()
        } catch (ex: Exception) {
            ExceptionHandler.handleExceptionCustomMessage(ex, GeolocalizationProcessError)
        }

    }

    private fun executeVerification() {
        if (_didVerificated == false) {
            // No stored position means there is nothing to compare, so NoLocation is logged
            // without requesting a fix.
            if (_coordinate == null) {
                saveGeolocationLog(GeolocationStatus.NoLocation)
                _didVerificated = true
                _isProcesing = true
                return
            }

            // Pauses the walk and requests a fix under the verification accuracy threshold; the
            // listener calls back into this method.
            if (!didReadLocation()) {
                _isProcesing = false
                val userLocationManager = UserLocationManager.getInstance()
                userLocationManager.setMinimalAccuracyValue(_maxVerificationAccuracy ?: 0)
                persistTempLogForCurrentDefinition()
                listenForLocation()
                return
            }

            saveGeolocationLog(verifyLocation())
            _didVerificated = true
            _isProcesing = true
        }
    }

    /**
     * Runs only while the element has no stored position; otherwise the definition passes without
     * a log.
     */
    private fun executeGeolocation() {
        val geolocationMode = _currentDefinition?.geolocationModeId
        if (_coordinate == null) {
            // Outside confirmation mode, a fix is requested straight away, and the log is saved
            // when the listener resumes.
            if (geolocationMode != GeolocationMode.WithConfirmation) {
                if (!didReadLocation()) {
                    _isProcesing = false
                    val userLocationManager = UserLocationManager.getInstance()
                    userLocationManager.setMinimalAccuracyValue(_maxGeolocalizationAccuracy ?: 0)
                    persistTempLogForCurrentDefinition()
                    listenForLocation()
                    return
                }

                _isProcesing = true
                // After a no-location callback the flag is true, giving NoReadLocation; after a
                // fix it is false, giving Ok.
                val status = if (_noLocationAvailable == true) GeolocationStatus.NoReadLocation
                else if (didReadLocation()) GeolocationStatus.Ok
                else GeolocationStatus.NoReadLocation
                saveGeolocationLog(status)
                return

            }
            // In confirmation mode the user is asked first; the fix is requested only from the Yes
            // button, and the log is saved here once it arrives.
            if (!didReadLocation()) {
                _isProcesing = false
                showConfirmationDialog()
                return
            }
            _isProcesing = true
            val status = if (_noLocationAvailable == true) GeolocationStatus.NoReadLocation
            else if (didReadLocation()) GeolocationStatus.Ok
            else GeolocationStatus.NoReadLocation
            saveGeolocationLog(status)
        }
    }

    /**
     * Stores the placeholder log before waiting, so a record exists even if no callback ever
     * arrives.
     */
    private fun persistTempLogForCurrentDefinition() {
        //zapisywany jest tymczasowy geolog dla definicji
        val geolocationLog = getGeolocationLog(_currentDefinition!!)
        geolocationLog.persist()
    }

    //utworzenie zbioru logow do zapisania i uzupelnienie wlasciwosci (unikalnych dla kazdego loga)
    private fun saveGeolocationLog(status: GeolocationStatus) {
        // Coordinates are copied only for Ok geolocations and for compatible or incompatible
        // verifications. An incompatible verification still rewrites the customer position and
        // sets _isSuccesfull.
        try {
            val geolocationType = _currentDefinition?.geolocationType
            val geolocationLog = getGeolocationLog(_currentDefinition!!)

            geolocationLog.setGeolocationStatus(status)
            geolocationLog.setGeolocationTypeId(geolocationType?.value)
            geolocationLog.setDate(Date())

            if (status === GeolocationStatus.Ok && geolocationType === GeolocationType.GeolocationRequest
                    || (status === GeolocationStatus.LocationCompatible || status === GeolocationStatus.LocationIncompatible) && geolocationType === GeolocationType.VerificationRequest) {
                geolocationLog.setLatitude(_readedLatitude)
                geolocationLog.setLongitude(_readedLongitude)
                geolocationLog.setRatio(_readedRatio)

                // For customers, the stored customer position is overwritten with the new reading.
                if (entityId == EntityType.Customer.value) {
                    val customer = Customer.find(entityElementId ?: 0)
                    if (customer != null) {
                        customer.latitude = geolocationLog.getLatitude()
                        customer.longitude = geolocationLog.getLongitude()
                        customer.persist()
                    }
                }

                showSuccesfullMessage()
                _isSuccesfull = true
            }

            // In write-back mode the log waits in the collection for flush; otherwise it is
            // persisted now.
            if (_isWriteBack) {
                _geolocationLogCollection!!.add(geolocationLog)
            } else {
                geolocationLog.persist()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleExceptionCustomMessage(ex, GeolocalizationLogError)
        }

    }

    private fun persistGeolocationLogCollection() {
        if (_geolocationLogCollection != null) {
            for (log in _geolocationLogCollection!!) {
                log.persist()
            }
        }
    }

    /**
     * Stand-alone log with the given status, always typed GeolocationRequest and without
     * coordinates. It is persisted at once, whatever the write-back mode.
     */
    fun saveNoReadLocationLog(status: GeolocationStatus) {
        try {
            val userId = ApplicationContext.getInstance().applicationInfo.userId
            val geolocationLog = GeolocationLog()
            geolocationLog.date = Date()
            geolocationLog.entityId = entityId
            geolocationLog.entityElementId = entityElementId
            geolocationLog.setGeolocationExecutionPointId(geolocationExecutionPointId)
            geolocationLog.setGeolocationTypeId(GeolocationType.GeolocationRequest.value)
            geolocationLog.setGeolocationStatus(status)
            geolocationLog.setUserId(userId)
            geolocationLog.persist()

        } catch (ex: Exception) {
            ExceptionHandler.handleExceptionCustomMessage(ex, GeolocalizationLogError)
        }

    }

    /**
     * The listener is registered before the request, so the answer reaches locationChanged or
     * noLocationAvailable.
     */
    private fun listenForLocation() {
        val userLocationManager = UserLocationManager.getInstance()
        userLocationManager.addOnLocationChanged(_locationChangedListener)
        userLocationManager.getLocation()
    }

    /**
     * Accuracy is truncated to whole metres; for example, 12.8 becomes 12.
     */
    private fun readPosition(location: Location) {
        _readedLatitude = location.latitude.toFloat()
        _readedLongitude = location.longitude.toFloat()
        _readedRatio = location.accuracy.toInt()
    }

    /**
     * Tolerance is the sum of the stored and read accuracies. Example: ratios 20 and 30 give 50,
     * so a distance of 40 is compatible. With _maxCorrectDistance 200, a distance of 120 is still
     * compatible and 250 is incompatible.
     */
    private fun verifyLocation(): GeolocationStatus {
        val didReadNewLocation = didReadLocation()
        val status: GeolocationStatus
        if (_coordinate == null) {
            status = GeolocationStatus.NoLocation
        } else {
            // After a no-location callback the flag is true, so the result is NoReadLocation, not
            // a comparison.
            if (didReadNewLocation && !(_noLocationAvailable == true)) {
                val maxDistance = (_coordinate!!.ratio ?: 0) + (_readedRatio ?: 0)
                val actualDistance = FloatArray(3)
                val customerLatitude = (_coordinate!!.latitude ?: 0f).toDouble()
                val customerLongitude = (_coordinate!!.longitude ?: 0f).toDouble()
                val targetLatitude = (_readedLatitude ?: 0f).toDouble()
                val targetLongitude = (_readedLongitude ?: 0f).toDouble()
                // results[0] receives the distance in metres between the reading and the stored
                // point; missing coordinates count as 0.
                Location.distanceBetween(targetLatitude, targetLongitude, customerLatitude, customerLongitude, actualDistance)
                val distance = actualDistance[0].toInt()
                if (distance > maxDistance) {
                    if (distance > (_maxCorrectDistance ?: 0)) {
                        status = GeolocationStatus.LocationIncompatible
                    } else {
                        status = GeolocationStatus.LocationCompatible
                    }
                } else {
                    status = GeolocationStatus.LocationCompatible
                }
            } else {
                status = GeolocationStatus.NoReadLocation
            }
        }
        return status
    }

    /**
     * Works only in write-back mode. It stops listening, marks every cached log Deleted and
     * persists it, and drops buffered logs. onComplete then finds nothing to flush and still
     * notifies the callback.
     */
    fun abortProcessing() {
        if (_isWriteBack) {
            val userLocationManager = UserLocationManager.getInstance()
            userLocationManager.abortListenLocationChanged(_locationChangedListener)
            for (value in _geolocationLogCache.values) {
                value.setState(EntityState.Deleted)
                value.persist()
            }
            this._geolocationLogCollection.clear()
            onComplete()
        }
    }

    /**
     * Only write-back mode with buffered logs does anything: the logs are persisted, and the
     * buffer and the cache are cleared for the next run.
     */
    fun flush() {
        if (_isWriteBack && _geolocationLogCollection.size > 0) {
            persistGeolocationLogCollection()
            this._geolocationLogCollection.clear()
            this._geolocationLogCache!!.clear()
        }
    }

    private fun showNoLocationMessage() {
        if (_context != null) {
            val runnable = Runnable { Toast.makeText(_context!!.applicationContext, LocationUnavailableMessage, Toast.LENGTH_SHORT).show() }
            (_context as Activity).runOnUiThread(runnable)
        }
    }

    /**
     * Without a context no dialog can be shown, so _isProcesing becomes true and the walk skips to
     * the next definition.
     */
    private fun showConfirmationDialog() {
        if (_context != null) {
            _isProcesing = false
            val message = createQuestionDialogMessage()
            val messageDialog = MessageDialog()
            messageDialog.createDialog(_context, QuestionDialogTitle, message)
            messageDialog.setActionButtonText(WaproDictionary.YesButtonText)
            messageDialog.setActionButtonStyle(ButtonStyle.Blue)
            messageDialog.setActionButtonListener(_confirmClick)
            messageDialog.setCancelButtonText(_context!!.resources.getString(R.string.NIE))
            messageDialog.setCancelButtonStyle(ButtonStyle.Grey)
            messageDialog.setCancelButtonListener(_cancelClick)
            messageDialog.showDialog()
        } else {
            _isProcesing = true
        }
    }

    private fun createQuestionDialogMessage(): String {
        return StringBuilder(QuestionDialogMessage).toString()
    }


    /**
     * True after a full reading, or after any location answer, including no location.
     */
    private fun didReadLocation(): Boolean {
        return _readedLatitude != null && _readedLongitude != null && _readedRatio != null || _noLocationAvailable != null
    }

    fun setGpsJobComplete(gpsJobComplete: GpsJobComplete) {
        _gpsJobComplete = gpsJobComplete
    }

    /**
     * The constructors assign these after property initializers have run, so the null initializers
     * do not overwrite the values.
     */
    private var _maxCorrectDistance: Int? = null
    private var _maxGeolocalizationAccuracy: Int? = null
    private var _maxVerificationAccuracy: Int? = null

    fun getContext(): Context? {
        return _context
    }

    /**
     * A non-Activity context is ignored and the previous one is kept, because the toasts and the
     * dialog need an Activity.
     */
    fun setContext(context: Context?) {
        if (context is Activity) {
            _context = context
        }
    }

    fun getIsSuccesfull(): Boolean {
        return _isSuccesfull
    }

    companion object {
        /**
         * A single Entity shared by all instances and passed to the base constructor.
         */
        private val _entity: Entity = Entity(EntityType.GPSSupport.value)
        /**
         * Fixed text, not passed through Dictionary.
         */
        private val LocationSuccessfully = "Zapisano lokalizację."
    }


}
