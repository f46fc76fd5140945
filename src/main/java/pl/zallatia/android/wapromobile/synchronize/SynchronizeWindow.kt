/*
 * Drives the replication screen: it builds a SynchronizeView, wires its click and update-info
 * callbacks, and runs a SynchronizeTask whose progress reports come back through updateStatus. A
 * click either cancels a running task or, after optionally closing commenced visits of today's
 * open report, starts one when the device is connected. An update notice first checks the
 * unknown-sources install setting and mounted external storage, then synchronizes with the new
 * version. _inProgress and _synchronizeTask are the shared state: a Connection report marks the
 * run busy, an End report clears both, and back-key handling reads the flag.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.IActivity
import ZallaTia.Common.IControlContainer
import ZallaTia.Common.OnActivityResult
import ZallaTia.Common.OnBackButtonPressed
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.IApplication
import ZallaTia.Replication.ReplicationInfo
import ZallaTia.Replication.ReplicationProgress
import ZallaTia.Replication.ReplicationState

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.Toast

import java.util.UUID

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.service.Connectivity
import pl.zallatia.android.wapromobile.utils.AndroidOsVersions

/**
 * Replikacja
 */
class SynchronizeWindow(activity: Activity, private val _currentSessionLogId: UUID, private var _serverList: ISynchronizationServerManager) {
    /**
     * Created lazily by synchronize and kept across calls until updateStatus sees End, which
     * cancels it and sets it back to null so the next run builds a fresh task.
     */
    private var _synchronizeTask: SynchronizeTask? = null
    private var _activity: IActivity? = null
    /**
     * Null until handleUpdate stores a version; once set, every later synchronize passes it to the
     * task.
     */
    private var _version: String? = null
    /**
     * Set by handleUpdate and never reset; while true and no replication runs, the back key logs
     * the user out.
     */
    private var _isUpdate: Boolean = false

    /**
     * Handed to the task on every synchronize call; each progress report goes straight to
     * updateStatus.
     */
    private val _updateProcess = object : OnUpdateProgress {
        override fun onUpdate(info: ReplicationInfo?) {
            updateStatus(info)
        }
    }

    private lateinit var _synchronizeView: SynchronizeView

    private var _updateInfoChanged: OnUpdateInfoChanged = object : OnUpdateInfoChanged {
        override fun infoChanged(version: String): Boolean {
            return handleUpdate(version)
        }
    }

    private var _activityResult: OnActivityResult = object : OnActivityResult {
        override fun closed(requestCode: Int, resultCode: Int, data: Intent) {
            handleActivityClosed(requestCode, resultCode, data)
        }
    }

    /**
     * The back key always reports false from handleBackButtonPressed; during a run it also shows a
     * toast saying that leaving the window is not possible.
     */
    private var _backButtonPressed: OnBackButtonPressed = object : OnBackButtonPressed {
        override fun pressed(): Boolean {
            var result = handleBackButtonPressed()
            if (_inProgress) {
                _activity?.applicationContext?.let {
                    Toast.makeText(it, "Trwa replikacja. Wyjście z okna nie jest możliwe.", Toast.LENGTH_LONG).show()
                }
            }
            return result
        }
    }

    private var _permissionOkClick: OnClickListener = object : OnClickListener {
        override fun onClick(v: View): Boolean {
            handlePermissionOkClick()
            return true
        }
    }

    private var _askQuestionDialog: QuestionDialog? = null

    /** Zamyka rozpoczęte wizyty i uruchamia replikację */
    private var _synchronizeButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(v: View): Boolean {
            Application.instance.application.currentDayReport?.let {
                if (it.isClosed == false) {
                    it.reportDate?.let { reportDate ->
                        val routeDetail = Route.find(reportDate, RouteContext.Route)
                        if (routeDetail != null) {
                            routeDetail.finishAllVisitsLockNoVisit(RouteDetailStatus.Commenced)
                            routeDetail.persist()
                        }
                        synchronize()
                    }
                }
            }
            return true
        }
    }

    /**
     * The same button toggles: while _inProgress it asks the task to cancel, otherwise it starts
     * the visit check and replication, printing any exception instead of passing it on.
     */
    private val _synchClick = View.OnClickListener { view -> if (_inProgress) cancelSynchronize() else try {
        checkAndSynchronize()
    } catch (ex: Exception) {
        ex.printStackTrace()
    } }

    /**
     * Switched only through setInProgressState, so the flag and the activity's back-key
     * suppression stay in step.
     */
    private var _inProgress: Boolean = false

    protected fun handlePermissionOkClick() {
        // Opens the application settings screen with request code SettingsActivityId and registers
        // _activityResult, which forwards the result to handleActivityClosed.
        val i = Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS)
        _activity!!.startActivityForResult(i, SettingsActivityId)
        _activity?.setOnActivityResult(_activityResult)
    }

    protected fun handleBackButtonPressed(): Boolean {
        // Logout happens only after an update notice and never while replication is in progress.
        if (!_inProgress && _isUpdate) {
            val application =_activity?.applicationContext as? IApplication
            application?.logout()
        }
        return false
    }

    /**
     * Logika obsługi zamknięcia aktywności
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected fun handleActivityClosed(requestCode: Int, resultCode: Int, data: Intent) {
    }

    /**
     * Sprawdzenie uprawnień
     * return Czy sprawdzenie zostało zakończone z powodzeniem
     */
    private fun checkPermissions(): Boolean {
        // Reads the secure unknown-sources setting with a default of 0; any nonzero value counts
        // as enabled. When disabled, the dialog's OK button leads to the settings screen through
        // _permissionOkClick.
        val enabled = android.provider.Settings.Secure.getInt(_activity!!.contentResolver, android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0
        if (!enabled) {
            val dialog = MessageDialog()
            dialog.createDialog(_activity as Context,
                    _activity!!.resources.getString(R.string.PermissionTitleText),
                    _activity!!.resources.getString(R.string.PermissionText))

            dialog.setCancelButtonText(_activity!!.resources.getString(R.string.OkText))
            dialog.setCancelButtonListener(_permissionOkClick)
            dialog.showDialog()
        }
        return enabled
    }

    /**
     * Obsługa informacji o nowej aktualizacji
     * @param version Informacja o wersji
     * @return Czy uaktualnienie zakończyło się powoaniem
     */
    protected fun handleUpdate(version: String): Boolean {
        // The flag and version are stored before the checks, so even when a check fails the back
        // key will log out and a later run will send this version.
        _isUpdate = true
        _version = version
        return updateApplication()
    }

    fun isReplication(): Boolean {
        return _synchronizeView.isReplication
    }

    /**
     * Aktualizowanie aplikacji
     * @return Czy uaktualnienie zakończyło się powoaniem
     */
    private fun updateApplication(): Boolean {
        // Order matters: permission check, then storage check, then synchronize; the first failure
        // shows its dialog and returns false without starting replication.
        return if (checkPermissions()) {
            if (checkExternalStorage()) {
                synchronize()
                true
            }
            else false
        }
        else false
    }

    /**
     * Sprawdzenie karty pamięci
     * @return Czy sprawdzenie zostało zakończone z powoaniem
     */
    private fun checkExternalStorage(): Boolean {
        val success = checkIfExternalStorageExists()
        if (!success)
            showErrorMessage(_activity as Context)
        return success
    }

    /**
     * Wyświetlenie komunikatu błędu
     * @param context Kontekst
     */
    private fun showErrorMessage(context: Context) {
        val dialog = MessageDialog()
        dialog.createDialog(context,
                context.resources.getString(R.string.ExternalStorageMissingTitleText),
                context.resources.getString(R.string.ExternalStorageMissingText))
        dialog.setCancelButtonText(context.resources.getString(R.string.OkText))
        dialog.showDialog()
    }

    /**
     * Sprawdzenie istnienia karty pamięci
     */
    private fun checkIfExternalStorageExists(): Boolean {
        val state = Environment.getExternalStorageState()
        // Only the fully mounted state counts; read-only or unmounted media make the check fail.
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * Anulowanie replikacji
     */
    private fun cancelSynchronize() {
        // Requests cancellation from the running task; _inProgress is cleared only when the task
        // reports End.
        _synchronizeTask?.setCancel()
    }

    protected fun close() {
        // After this _activity is null, so methods that dereference it with !! must not be called
        // afterwards.
        _synchronizeTask?.cancel(true)
        _activity?.finish()
        _activity = null
    }

    /**
     * Utworzenie widoku
     * @return Widok utworzony
     */
    fun createView(): IControlContainer {
        return _synchronizeView
    }

    /**
     * Inicjacja klasy
     * @param activity
     */
    init {
        // This block comes after the listener properties; Kotlin runs initializers in declaration
        // order, so the listeners already exist when they are registered here.
        _activity = activity as IActivity
        _activity!!.setWindowTitle(_activity!!.resources.getString(R.string.SynchronizationTitleText))

        _synchronizeView = SynchronizeView(activity, _serverList)
        _synchronizeView.setOnClickListener(_synchClick)
        _synchronizeView.setOnUpdateInfoChanged(_updateInfoChanged)
        _activity!!.setOnBackButtonPressed(_backButtonPressed)
        _activity!!.setHideHomeMenuItem(true)
    }

    /**
     * Ustawienie stanu replikacji
     * @param inProgress True - replikacja w toku, false - replikacja zakończona
     */
    private fun setInProgressState(inProgress: Boolean) {
        _inProgress = inProgress
        // Keeps the activity's back-key suppression matched to the replication state.
        _activity?.setIgnoreBackKey(inProgress)
    }

    /** Pyta o zamknięcie rozpoczętych wizyt przed replikacją */
    private fun checkAndSynchronize() {
        val currentDayReport = Application.instance.application.currentDayReport
        if (currentDayReport != null && currentDayReport.isClosed == false) {
            // A report without a date ends the check here without starting replication.
            val routeDate = currentDayReport.reportDate ?: return
            val route = Route.find(routeDate, RouteContext.Route)
            if (route != null) {
                // With commenced visits the user is asked first; confirming runs
                // _synchronizeButtonListener, which closes them and then synchronizes.
                if (route.isExistsVisitsWithStatus(RouteDetailStatus.Commenced)) {
                    askQuestion(_activity!!.resources.getString(R.string.CloseVisitTitle),
                            _activity!!.resources.getString(R.string.CloseVisitMessage),
                            _synchronizeButtonListener)
                    return
                }
            }
        }
        synchronize()
    }

    /** Triggers a synchronization */
    fun triggerSynch() {
        checkAndSynchronize()
    }

    /**
     * Uruchomienie replikacji
     */
    private fun synchronize() {
        val applicationContext = _activity!!.applicationContext

        // Without a connection nothing is queued; the user is sent to system settings, the general
        // screen on ICE_CREAM_SANDWICH and later and wireless settings on older versions.
        if (Connectivity.isConnected(applicationContext)) {
            // The view switches to its running look before the task starts; the task's settings
            // are reapplied on each call even when it is reused.
            _synchronizeView.beginSynchronize()
            if (_synchronizeTask == null) {
                _synchronizeTask = SynchronizeTask(_currentSessionLogId, _serverList, applicationContext)
            }
            if (_version != null) {
                _synchronizeTask?.setVersion(_version!!)
            }
            val connectionQuality = getConnectionQuality()
            _synchronizeTask?.setConnectionQuality(connectionQuality)
            _synchronizeTask?.setOnUpdateProgress(_updateProcess)
            _synchronizeTask?.execute()
        } else {
            if (Build.VERSION.SDK_INT >= AndroidOsVersions.ICE_CREAM_SANDWICH) {
                _activity!!.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            } else {
                _activity!!.startActivity(Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
            }
        }
    }

    /** Aktualizacja stanu replikacji */
    private fun updateStatus(info: ReplicationInfo?) {
        // A null report counts as End, and any state other than Ok forces End whatever progress it
        // carries; for example Connection with an error state ends the run instead of marking it
        // busy.
        var progress = ReplicationProgress.End
        if (info != null) {
            progress = info.progress
            if (info.state != ReplicationState.Ok) {
                progress = ReplicationProgress.End
            }
        }

        when (progress) {
            // Only Connection and End change state; every other progress step just reaches the
            // view.
            ReplicationProgress.Connection -> setInProgressState(true)
            ReplicationProgress.End -> {
                setInProgressState(false)
                if (_synchronizeTask != null) {
                    _synchronizeTask?.cancel(true)
                    _synchronizeTask = null
                }
            }
            else -> {}
        }
        // The view receives the original info, including null, after the local state has been
        // updated.
        _synchronizeView.updateStatus(info)
    }

    /** Pregunta na konieczność zakończenia wizyty */
    private fun askQuestion(title: String, message: String, actionButtonListener: OnClickListener ) {
        // One dialog instance is created on first use and reused; no listener is given for the
        // second button.
        if (_askQuestionDialog == null)
            _askQuestionDialog = QuestionDialog()
        _askQuestionDialog!!.showDialog(_activity as Context, title, message, actionButtonListener, null)
    }

    /**
     * Pobranie jakości połączenia
     * @return kod jakości połączenia
     */
    private fun getConnectionQuality(): Int {
        // Yields 1 when the view's multimedia option is checked, otherwise 0, and the task
        // receives this before each run.
        return if (_synchronizeView.isMultimediaChecked()) 1 else 0
    }

    companion object {

        /**
         * Request code 0 identifies the settings screen opened from the permission dialog.
         */
        protected val SettingsActivityId = 0
    }
}
