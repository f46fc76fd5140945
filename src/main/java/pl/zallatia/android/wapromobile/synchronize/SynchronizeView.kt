/*
 * Builds the replication screen and moves it through four display states as a replication runs.
 * When it is constructed with a server manager, it selects a lone server automatically and creates
 * the menu items, dialogs and the update, top and bottom panels. It then lays out the
 * pre-replication state. During a run, beginSynchronize switches to the in-progress layout, and
 * updateStatus takes each ReplicationInfo event, advancing a progress bar and per-table counters
 * until an End event or an error hands control to endSynchronize. endSynchronize stores timing and
 * byte totals, runs first-replication and variant-specific follow-up work, and picks the success
 * or error layout. Fields such as _viewState, _isWhileReplication, _firstReplication and
 * _isDownloadMode carry state between these calls, and several public fields are read by listener
 * objects that receive this view.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.DateCalculator
import ZallaTia.Common.Debug
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IActivity
import ZallaTia.Common.IControl
import ZallaTia.Common.IControlContainer
import ZallaTia.Common.Layout.Unit
import ZallaTia.Common.Logger
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Common.OnBackButtonPressed
import ZallaTia.Common.SizeCalculator
import ZallaTia.Common.SqlDateFormatter
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.CheckBoxStyle
import ZallaTia.Controls.Dialog.Dialog
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener as DialogClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.IMenuSupport
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.List.ListView
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ProgressBar
import ZallaTia.Controls.ViewStateFactory
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Replication.DBExecutor
import ZallaTia.Replication.ReplicationInfo
import ZallaTia.Replication.ReplicationProgress
import ZallaTia.Replication.ReplicationState

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.ReplicationActivity
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.repository.PhotoReplicationStateRepository
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.userdevice.UserDeviceRepository
import pl.zallatia.android.wapromobile.repository.version.VersionRepository
import pl.zallatia.android.wapromobile.service.Connectivity
import pl.zallatia.android.wapromobile.utils.AndroidOsVersions
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.manager.LanguageManager
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * A scrolling control that also acts as an IControl, exposes its own menu items through
 * IMenuSupport, and declares container support. Its content is a single vertical LinearLayout
 * holding the update, top and bottom panels, which the setupUI methods refill for each state.
 */
open class SynchronizeView : ScrollView, IControl, IMenuSupport, IControlContainer {
    /**
     * Public so that listener objects built with this view can reach it. It starts disabled in
     * initializeMenu and is enabled only by setupUIOnError, and then only for a super user.
     */
    @JvmField
    var _chooseUserMenu: MenuItem? = null
    private var _clearDatabase: MenuItem? = null
    private var _replicationLog: MenuItem? = null

    /**
     * The server selection dialog. initialize shows it on a first replication unless exactly one
     * server is configured, and the database clearing thread empties its list.
     */
    @JvmField
    var _configDialog: SynchronizationConfigDialog? = null
    private var _gauge: ImageView? = null
    /**
     * Four gauge images loaded once in createGaugeImage. The slots match the companion Icon*Index
     * constants: 0 before and during a run, 1 after success, 2 on error, and 3 during a run with
     * _isUpdate set.
     */
    private var _gaugeDrawables: Array<Drawable?>? = null
    private var _title: Label? = null
    private var _lastReplicationLabel: Label? = null

    /**
     * This label has two uses. Before a run it shows the last replication date. During a run it is
     * reset to "0" and sits next to the "b/s" unit label. After success or on error it is hidden.
     */
    @JvmField
    var _lastReplicationDateLabel: Label? = null
    /**
     * Created lazily by loadReplicationInfo, saveReplicationInfo or isFirstReplicationDone,
     * whichever runs first, and then shared by all three.
     */
    private var _synchInfoRepository: SynchInfoRepository? = null
    private var _separator: ImageView? = null
    private var _bottomDatePanel: Panel? = null
    private var _informationPanel: Panel? = null
    private var _uploadTextLabel: Label? = null
    private var _downloadTextLabel: Label? = null
    private var _uploadPanel: Panel? = null
    private var _uploadCurrentLabel: Label? = null
    private var _uploadFromLabel: Label? = null
    private var _uploadTotalLabel: Label? = null
    private var _downloadPanel: Panel? = null
    private var _downloadCurrentLabel: Label? = null
    private var _downloadFromLabel: Label? = null
    private var _downloadTotalLabel: Label? = null
    private var _upgradePanel: Panel? = null
    private var _upgradeAppButton: Button? = null
    private var _timeTextLabel: Label? = null
    private var _timeLabel: Label? = null
    private var _speedTextLabel: Label? = null
    private var _photoReplicationLabel: Label? = null
    private var _photoReplicationRemainingLabel: Label? = null
    private var _debugPanel: Panel? = null
    private var _tableNameTextLabel: Label? = null
    private var _tableNameLabel: Label? = null
    private var _downloadBytesPanel: Panel? = null
    private var _downloadBytesLeftBracketLabel: Label? = null

    /**
     * Public, as is the upload counterpart. It is set to "0 B" on the Connection event and blanked
     * by the success and error layouts.
     */
    @JvmField
    var _downloadBytesLabel: Label? = null
    private var _downloadBytesRightBracketLabel: Label? = null
    private var _uploadBytesPanel: Panel? = null
    private var _uploadBytesLeftBracketLabel: Label? = null

    @JvmField
    var _uploadBytesLabel: Label? = null
    private var _uploadBytesRightBracketLabel: Label? = null
    private var _topPanel: Panel? = null
    private var _synchButtonPanel: Panel? = null
    private var _synchButton: Button? = null
    private var _updateButton: Button? = null
    private var _progressBarPanel: LinearLayout? = null
    private var _progress: ProgressBar? = null
    private var _multimediaPanel: Panel? = null
    private var _multimediaText: Label? = null
    private var _multimediaCheck: CheckBox? = null
    private var _bottomPanel: Panel? = null

    /**
     * The non-cancellable choice between replicating and logging out. Item clicks are handled by
     * _closeListListener.
     */
    @JvmField
    var _closeDialog: Dialog? = null

    /**
     * Confirmation shown before a database wipe. Its action button runs clearDatabase.
     */
    @JvmField
    var _clearConfirmationDialog: MessageDialog? = null

    /**
     * The user choice list. The selection is delivered to _userChoosed.
     */
    @JvmField
    var _userChoiceDialog: UserChoiceListDialog? = null

    @JvmField
    var _errorDialog: MessageDialog? = null

    /**
     * Shared by fetchUserList, clearDatabase and resetDatabaseAfterConsoleUpgrade. Each of them
     * assigns a new dialog to this field, so only the latest one is reachable for dismissal.
     */
    @JvmField
    var _progressDialog: ProgressDialog? = null

    /**
     * Server manager passed to the constructor. initialize dereferences it with !!, so the
     * constructors that take a server manager need a non-null one.
     */
    @JvmField
    var _serverList: ISynchronizationServerManager? = null

    /**
     * Set in beginSynchronize and cleared in endSynchronize. It gates the cancel button and
     * suppresses photo-state updates while a run is active.
     */
    @JvmField
    var _isWhileReplication = false

    /**
     * True when the local database has no info. It is also set after a wipe and cleared after the
     * first successful replication. It controls the synch button state and the first-run follow-up
     * in endSynchronize.
     */
    @JvmField
    var _firstReplication = false

    /**
     * Set by updateReplicationDirection. It chooses which byte counter prevBytes reads and writes.
     */
    @JvmField
    var _isDownloadMode = false

    /**
     * The most recent event passed to updateStatus, kept even when it is null.
     */
    @JvmField
    var _info: ReplicationInfo? = null

    /**
     * Receives the listener given to setOnClickListener. No view has it attached; only
     * _cancelListener invokes it, and only during a run.
     */
    @JvmField
    var _synchClick: OnClickListener? = null

    /**
     * At most one user-list request is kept. fetchUserList cancels the previous one before
     * starting another.
     */
    @JvmField
    var _userListTask: NetworkTask? = null

    @JvmField
    var _selectedUserLogin: String? = null

    @JvmField
    var _appInfo: ApplicationInfo? = null

    private var _synchronizeConfig: MenuItem? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. Background
     * work posts its UI updates through it, and it also schedules _runnable.
     */
    @JvmField
    val _handler = Handler()

    private var _updateVersionLabel: Label? = null
    private var _application: WaproMobileApplication? = null
    /**
     * Progress bar position. The Connection event sets it to 1, every download or upload table
     * event adds 1, and End jumps it to the bar's maximum.
     */
    private var _progressStep = 0
    /**
     * Kept so that reloadUiWithTranslations can re-text the logout row of the close dialog.
     */
    private var _logoutItem: SynchronizationListAdapter.Item? = null
    private var _visibleChanged: IControl.OnVisibleChanged? = null
    /**
     * Once either hard flag is non-null, plain setVisible or setEnabled calls are ignored until
     * the flag is set back to null.
     */
    private var _hardVisible: Boolean? = null
    private var _hardEnabled: Boolean? = null
    private var _enabledChanged: IControl.OnEnabledChanged? = null
    /**
     * Stored in dip units as given. The pixel equivalents go to the View minimums in setMinWidth
     * and setMinHeight.
     */
    private var _minWidth: Unit? = null
    private var _minHeight: Unit? = null
    private var _value: Any? = null
    /**
     * Random per instance. It is returned unchanged by getObjectId.
     */
    private val _guid: UUID = UUID.randomUUID()
    private var _replicateItem: SynchronizationListAdapter.Item? = null
    /**
     * Both counters are reset to zero in beginSynchronize and accessed through prevBytes.
     */
    private var _prevDownloadBytes = 0
    private var _prevUploadBytes = 0
    /**
     * Records which setupUI method ran last so that reloadUiWithTranslations can re-apply the same
     * layout.
     */
    private var _viewState = SynchViewState.Before
    /**
     * Set in beginSynchronize. endSynchronize returns early if it is still null when a run ends
     * successfully.
     */
    private var _replicationStartDate: Calendar? = null
    private var _isInDebug = false
    /**
     * When true, the in-progress gauge uses the download image and a successful run finishes with
     * installApplication. endSynchronize clears it after each successful run.
     */
    private var _isUpdate = false
    private var _contentLayout: LinearLayout? = null
    private var _updatePanel: Panel? = null
    /**
     * Filled once by initializeMenu in a fixed order and returned as-is by getMenuItems.
     */
    private val _menuItems: MutableList<MenuItem> = ArrayList()
    /**
     * Tapping anywhere on the multimedia row flips the checkbox.
     */
    private val _multimediaPanelClicked = OnClickListener { handleMultimediaPanelClicked() }
    /**
     * Routes reads and writes to the download or upload counter according to _isDownloadMode. In
     * download mode, assigning 500 changes only _prevDownloadBytes, and a later read after
     * switching to upload mode returns _prevUploadBytes.
     */
    internal var prevBytes: Int
        get() = if (_isDownloadMode) {
            _prevDownloadBytes
        } else _prevUploadBytes
        set(value) {
            if (_isDownloadMode) _prevDownloadBytes = value else _prevUploadBytes = value
        }

    /**
     * The two framework constructors do not call initialize, so no panels, menus or dialogs exist
     * and every nullable field stays null.
     */
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {}

    /**
     * The secondary constructor body runs after all property initializers, so the listener
     * properties declared further down already exist when initialize uses them. The context must
     * be a ReplicationActivity here, and a BaseActivity and IActivity inside initialize; the
     * in-app update objects are copied from it.
     */
    constructor(context: Context, serverList: ISynchronizationServerManager?) : this(context) {
        initialize(context, serverList)
        val activity = context as ReplicationActivity
        _appUpdateManager = activity.appUpdateManager
        _activityResultLauncher = activity.activityResultLauncher
        _installStateUpdatedListener = activity.installStateUpdatedListener
    }

    /**
     * Builds the full view but leaves the update manager, result launcher and install listener
     * null.
     */
    constructor(
            context: Context,
            attributeSet: AttributeSet,
            serverList: ISynchronizationServerManager?
    ) : this(context, attributeSet) {
        initialize(context, serverList)
    }

    /**
     * The error dialog's action button retries the user-list download through _tryAgainListener.
     */
    private fun initializeErrorDialog(context: Context) {
        _errorDialog = MessageDialog()
        _errorDialog!!.createDialog(context, resources.getString(R.string.ErrorText), "", R.drawable.error)
        _errorDialog!!.setActionButtonListener(_tryAgainListener)
        _errorDialog!!.setActionButtonText(resources.getString(R.string.TryAgainText))
    }

    /**
     * Retries fetchUserList from the error dialog's action button and returns true.
     */
    private val _tryAgainListener = DialogClickListener {
        fetchUserList()
        true
    }

    /**
     * Starts a background UsersList request whose result goes to _onWebServiceResponse. Without
     * connectivity it opens the system settings screen instead and starts no request.
     */
    internal fun fetchUserList() {
        val context = context
        // Connectivity is checked before any dialog is shown, so an offline call leaves
        // _progressDialog unchanged.
        if (Connectivity.isConnected(context)) {
            // Cancels a request still in flight so that two responses cannot reach the shared
            // listener.
            if (_userListTask != null) {
                _userListTask!!.cancel(true)
                _userListTask = null
            }
            _progressDialog = ProgressDialog.show(context, null, resources
                    .getString(R.string.PleaseWaitText), true)
            _progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            _progressDialog!!.show()
            _userListTask = NetworkTask(_onWebServiceResponse, true)
            _userListTask!!.execute(NetworkTask.TaskType.UsersList)
        } else {
            // Newer systems get the general settings screen and older ones the wireless settings
            // screen, based on the AndroidOsVersions threshold.
            if (Build.VERSION.SDK_INT >= AndroidOsVersions.ICE_CREAM_SANDWICH) {
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
            } else {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }
    }

    private fun showUserChooseDialog() {
        _userChoiceDialog?.show()
    }

    /**
     * Drops the connector for the configured database so that the next access opens a new
     * connection.
     */
    internal fun closeExistingDbConnection() {
        DataBaseManager.getInstance(context).getDbManager(Configuration.getDatabaseName()).destroyDbConnector()
    }

    /**
     * Debounces the replicate button through shared preferences. It returns false when the
     * previously recorded action was "ReplButton" less than 1600 ms ago. For example, a tap at 10
     * 000 ms followed by one at 11 000 ms gives a difference of 1000, so the second is refused.
     */
    internal fun canClickReplButton(): Boolean {
        var toReturn = true
        val time = Date().time
        val sharedPref: SharedPreferencesManager = SharedPreferencesManager(context, "activityData")
        val lastAct = sharedPref.getString("lastAct", "")
        val lastTime = sharedPref.getLong("lastTime", 0)
        // The comparison is case-sensitive, so only the exact "ReplButton" tag starts the waiting
        // window.
        if (lastAct.equals("ReplButton", ignoreCase = false)) {
            if (time - lastTime < 1600L) {
                toReturn = false
            }
        }
        // The action and time are stored even when the click is refused, so taps repeated every
        // second keep pushing the window forward and all stay blocked.
        sharedPref.putString("lastAct", "ReplButton")
        sharedPref.putLong("lastTime", time)
        return toReturn
    }

    /**
     * True when Updater reports that the script version is not the current one.
     */
    internal val isNeedReplicate: Boolean
        get() = !Updater.isActualScriptVersion()

    /**
     * Records the current login under the "context" key of the "logData" preferences. The !!
     * requires a login to be present, or a NullPointerException is thrown.
     */
    internal fun saveLogin() {
        val login = ApplicationContext.getInstance().getApplicationInfo().getLogin()
        val context = context
        val currentLogin = SharedPreferencesManager(context, "logData")
        val prevLogin = currentLogin.getString("context", "")
        // A change to a different, previously stored login switches "FAuthOn" off. A first save,
        // where the stored value is empty, leaves it alone.
        if (prevLogin != "" && prevLogin != login) currentLogin.putBoolean("FAuthOn", false)
        currentLogin.putString("context", login!!)
        val userPreferences = UserPreferences.getInstance()
        // A debug line is logged only when UserPreferences reports that it saved the login.
        if (userPreferences.saveLogin(login)) Logger.logMessage(
                Logger.LogType.Debug,
                resources.getString(R.string.savedLoginMsg) + login
        )
    }

    /**
     * The order matters. The server choice is settled before the config dialog reads the list,
     * _firstReplication is computed before initializeView reads it, and all dialogs exist before
     * loadUITranslations re-texts them.
     */
    private fun initialize(context: Context, serverList: ISynchronizationServerManager?) {
        _serverList = serverList
        val activity = (context as BaseActivity)
        val application: Any? = activity.application
        _application = application as WaproMobileApplication
        _appInfo = ApplicationContext.getInstance().getApplicationInfo()
        // With exactly one server, it is selected and saved at once, and the config dialog is not
        // opened below.
        if (_serverList!!.count() == 1) {
            val server = _serverList!!.getServer(0)
            _serverList!!.setSelectedServer(server)
            _serverList!!.save()
        }
        // getContext() is the same context passed in; the dialog is bound to the server manager
        // for editing.
        _configDialog = SynchronizationConfigDialog(getContext(), _serverList!!)
        _configDialog!!.setOnSynchServerSet(_synchServerSet)
        _configDialog!!.setTitle(resources.getString(R.string.ChooseSystemText))
        // Back presses on the hosting activity are routed to _backPressed.
        val activity1 = getContext() as IActivity
        activity1.setOnBackButtonPressed(_backPressed)
        // Read from DatabaseInfo, and therefore before any UI reads the flag.
        _firstReplication = isFirstReplication()
        // Raw pixels, not scaled by display density, on the left and right only.
        val padding = 20
        setPadding(padding, 0, padding, 0)
        scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
        initializeMenu()
        initializeView(context)
        initializeCloseDialog(context)
        initializeClearDialog(context)
        initializeErrorDialog(context)
        initializeUserChoiceDialog(context)
        // On a first replication the texts are loaded in DefaultLanguage, English, and the server
        // choice is requested unless a single server was auto-selected above.
        if (_firstReplication) {
            loadUITranslations(DefaultLanguage)
            if (_serverList!!.count() != 1) _configDialog!!.show()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two list rows.
     */
    private fun initializeCloseDialog(context: Context) {
        val builder = Dialog.Builder(context)
        builder.setTitle(resources.getString(R.string.DatabaseIsEmptyText))
        builder.setTitleIcon(ResourcesCompat.getDrawable(context.resources, R.drawable.warning, null))
        val listView = createCloseOptionsList(context)
        builder.setContentView(listView)
        _closeDialog = builder.create()
        // Cancelling is disabled after create, on the built dialog itself.
        _closeDialog!!.setCancelable(false)
    }

    /**
     * The chosen user is delivered to _userChoosed.
     */
    private fun initializeUserChoiceDialog(context: Context) {
        _userChoiceDialog = UserChoiceListDialog(context)
        _userChoiceDialog!!.setOnUserIdentityChoosed(_userChoosed)
    }

    /**
     * Builds the two-row list of the close dialog and keeps both row objects so their texts can be
     * replaced when the language changes.
     */
    private fun createCloseOptionsList(context: Context): ListView {
        val listView = ListView(context)
        listView.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        listView.onItemClickListener = _closeListListener
        val adapter = SynchronizationListAdapter(context)
        val res = context.resources
        val replicateIcon = ResourcesCompat.getDrawable(res, R.drawable.ico_replication, null)
        val logoutIcon = ResourcesCompat.getDrawable(res, R.drawable.ico_power_off, null)

        // Item positions must match ReplicateItem and LogoutItem
        _replicateItem = SynchronizationListAdapter.Item()
        _replicateItem!!.icon = replicateIcon
        _replicateItem!!.text = resources.getString(R.string.ReplicateText)
        _logoutItem = SynchronizationListAdapter.Item()
        _logoutItem!!.icon = logoutIcon
        _logoutItem!!.text = resources.getString(R.string.LogoutText)

        // Insertion order defines the positions that _closeListListener compares with
        // ReplicateItem and LogoutItem.
        adapter.addItem(_replicateItem!!)
        adapter.addItem(_logoutItem!!)
        listView.adapter = adapter
        return listView
    }

    /**
     * Row positions in the close dialog list. They depend on the insertion order in
     * createCloseOptionsList.
     */
    private val ReplicateItem = 0
    private val LogoutItem = 1
    /**
     * The dialog is dismissed before either action runs. Position 0 behaves like tapping the synch
     * button, position 1 logs out, and any other position only dismisses.
     */
    var _closeListListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
        _closeDialog?.dismiss()
        if (position == ReplicateItem) {
            _clickListener.onClick(view)
        } else if (position == LogoutItem) {
            logout()
        }
    }

    /** Resets the current application session  */
    internal fun logout() {
        // The application context must implement IApplication, or the cast throws.
        val applicationContext = context.applicationContext
        val application = applicationContext as IApplication
        application.reloadApplication()
    }

    /**
     * Checks if the local database is empty
     * @return true, if the database is empty or has no info, false - otherwise
     */
    private fun isFirstReplication(): Boolean {
        val info = DatabaseInfo.find()
        return info?.isEmpty() ?: true
    }

    /**
     * Initializes menu's items
     */
    private fun initializeMenu() {
        // Adds four items in a fixed order: clear database, synchronization config, choose user
        // and replication logs. The setupUI methods later toggle their enabled state by field
        // reference.
        var menuItem: MenuItem?
        var image: Drawable?
        menuItem = MenuItem()
        _clearDatabase = menuItem
        menuItem.name = resources.getString(R.string.ClearDatabaseText)
        menuItem.setOnClickListener(_clearListener)
        image = ResourcesCompat.getDrawable(resources, R.drawable.ico_clear_database, null)
        menuItem.image = image
        _menuItems.add(menuItem)
        image = ResourcesCompat.getDrawable(resources, R.drawable.ico_settings, null)
        menuItem = MenuItem()
        _synchronizeConfig = menuItem
        menuItem.name = resources.getString(R.string.SynchronizeConfigText)
        menuItem.image = image
        menuItem.setOnClickListener(_synchronizeConfigListener)
        _menuItems.add(menuItem)

        image = ResourcesCompat.getDrawable(resources, R.drawable.ico_users, null)
        menuItem = MenuItem()
        _chooseUserMenu = menuItem
        menuItem.name = resources.getString(R.string.ChooseUserConfigText)
        menuItem.image = image
        menuItem.setOnClickListener(_userListener)
        // Choosing a user stays disabled until an error layout finds a super user.
        menuItem.setEnabled(false)
        _menuItems.add(menuItem)


        //set the Replication logs icon
        image = ResourcesCompat.getDrawable(resources, R.drawable.ic_log_list, null)
        menuItem = MenuItem()
        _replicationLog = menuItem
        menuItem.name = resources.getString(R.string.ReplicationLogs)
        menuItem.image = image
        menuItem.setOnClickListener(_replicationLogsListener)

        // The logs item starts enabled. Only the in-progress layout turns it off.
        menuItem.setEnabled(true)
        _menuItems.add(menuItem)
    }

    /**
     * Initialize for the main view
     * @param context
     */
    private fun initializeView(context: Context) {
        // The single child of this ScrollView. Every panel is added to it, never to the ScrollView
        // directly.
        _contentLayout = LinearLayout(context)
        addView(_contentLayout)
        _contentLayout!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Read before createBottomPanel, which builds the debug panel only when this is true.
        _isInDebug = Debug.isDebug()
        //set the linear layout's orientation
        _contentLayout!!.orientation = LinearLayout.VERTICAL
        _contentLayout!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val langManager = LanguageManager()
        langManager.updateLang()
        // createTopPanel must come before createUpdatePanel, because the former creates
        // _updateButton and the latter adds it.
        createTopPanel(context)
        createBottomPanel(context)
        createUpdatePanel(context)

        //add the top and bottom panels into the global panel
        _contentLayout!!.addView(_updatePanel)
        _contentLayout!!.addView(_topPanel)
        _contentLayout!!.addView(_bottomPanel)
        // All panels must exist before this call, because it refills the top panel and reads the
        // info labels.
        setupUIBeforeReplication()
        initializeTimer(context)
    }

    /**
     * Lays out an icon, a text column with weight 1 that takes the free width, and the update
     * button on the right.
     */
    private fun createUpdatePanel(context: Context) {
        val res = context.resources
        _updatePanel = Panel(context)
        _updatePanel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _updatePanel?.gravity = Gravity.CENTER_VERTICAL
        _updatePanel?.setPadding(0, IconTopPadding, 0, 0)
        val imageView = ImageView(context)
        val drawable = ResourcesCompat.getDrawable(res, R.drawable.download_icon, null)
        imageView.setImageDrawable(drawable)
        val textPanel = Panel(context)
        textPanel.orientation = LinearLayout.VERTICAL
        textPanel.gravity = Gravity.START
        // Weight 1.0 with MATCH_PARENT lets the text column absorb the space left after the icon
        // and the button.
        val panelParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f)
        textPanel.layoutParams = panelParams
        val updateLabel = Label(context)
        updateLabel.text = resources.getString(R.string.UpdateText)
        updateLabel.setTextColor(InformationPanelItemsTextColor)
        updateLabel.setPadding(Padding, 0, 0, 0)
        _updateVersionLabel = Label(context)
        _updateVersionLabel!!.setTextColor(InformationPanelItemsTextColor)
        _updateVersionLabel?.textSize = UpdateTextVersionSize
        _updateVersionLabel?.setPadding(Padding, 0, 0, 0)
        textPanel.addView(updateLabel)
        textPanel.addView(_updateVersionLabel)
        _updatePanel?.addView(imageView)
        _updatePanel?.addView(textPanel)
        // Depends on initializeUpdateButton having run earlier from createTopPanel. Otherwise a
        // null child would be passed here.
        _updatePanel?.addView(_updateButton)
    }

    private fun initializeTimer(context: Context) {}

    private fun updateVersionText() {
        val versionText = getVersionText()
        _updateVersionLabel?.text = versionText
    }

    /**
     * Creates the navy update button. Its clicks go through _updateClickListener, which catches
     * exceptions.
     */
    private fun initializeUpdateButton(context: Context)
    {
        _updateButton = Button(context)
        _updateButton!!.setButtonStyle(ButtonStyle.Navy)
        _updateButton!!.setTextValue(resources.getString(R.string.UpdateButtonText))
        _updateButton!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)

        _updateButton!!.setOnClickListener(_updateClickListener)

        // Only the horizontal padding is replaced. The top and bottom padding supplied by the
        // button style are read back and kept.
        val sidePadding = UpdateButtonHorizontalPadding
        _updateButton!!.setPadding(sidePadding, _updateButton!!.paddingTop, sidePadding, _updateButton!!.paddingBottom)
    }

    /**
     * Any exception from handleUpdateClick is passed to ExceptionHandler instead of reaching the
     * click dispatcher.
     */
    private val _updateClickListener = OnClickListener { view ->
        try {
            handleUpdateClick(view)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    protected fun handleUpdateClick(view: View) {}

    /**
     * Opens the configuration window through the application's window switching. getInstance()!!
     * throws if no application instance is registered.
     */
    protected fun handleConfigClicked() {
        val application = Application.getInstance()!!.application
        application.startActivity(WindowType.Configuration)
    }

    /**
     * Runs the wipe when confirmed. Failures go to ExceptionHandler, and the listener returns true
     * in both cases.
     */
    private val _clearConfirmationClick = DialogClickListener {
        try {
            clearDatabase()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        true
    }

    /**
     * Creates the "Clear" dialog
     * @param context
     */
    private fun initializeClearDialog(context: Context) {
        _clearConfirmationDialog = MessageDialog()
        _clearConfirmationDialog!!.createDialog(context, resources.getString(R.string.ClearDatabaseText), resources.getString(R.string.ClearText))
        _clearConfirmationDialog!!.setActionButtonListener(_clearConfirmationClick)
        _clearConfirmationDialog!!.setActionButtonText(resources.getString(R.string.ClearButtonText))
        _clearConfirmationDialog!!.setCancelButtonText(resources.getString(R.string.CancelButtonText))
    }

    /**
     * Shows a progress dialog and clears the application database in a background thread,
     * then clears the synchronization server entries and reloads the application
     */
    private fun clearDatabase() {
        // The dialog is indeterminate with a spinner. The wipe itself runs in the thread started
        // next.
        _progressDialog = ProgressDialog.show(context, null,
                resources.getString(R.string.DatabaseCleaningText)
                        + resources.getString(R.string.PleaseWaitText), true)
        _progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        startCleanDataBaseThread()
    }

    /**
     * The thread performs, in order: database wipe, config menu re-enabled, _firstReplication set,
     * servers forgotten, config dialog cleared, application reload, and finally the progress
     * dialog is dismissed.
     */
    private fun startCleanDataBaseThread() {
        object : Thread() {
            override fun run() {
                synchronized(this) {
                    try {
                        val applicationContext = context.applicationContext
                        val application = applicationContext as IApplication

                        // The application context must implement IApplication, as in logout.
                        application.clearDatabase()

                        // Re-enables the config menu so that a server can be chosen again for the
                        // now empty database.
                        if (_synchronizeConfig != null) {
                            _synchronizeConfig!!.setEnabled(true)
                        }
                        // Marks the view for first-replication handling, matching the empty
                        // database.
                        _firstReplication = true

                        //clear all entries in server list manager
                        _serverList?.setSelectedServer(null)
                        _serverList?.clear()

                        //clear list of server in settings synchronize dialog
                        _configDialog?.clearConfig()

                        //reload application
                        application.reloadApplication()
                        if (_progressDialog != null && _progressDialog!!.isShowing) {
                            _progressDialog?.dismiss()
                        }
                    } catch (e: Exception) {

                        // On failure only the progress dialog is dismissed; the server list and
                        // the flags keep whatever state they reached.
                        if (_progressDialog != null) _progressDialog!!.dismiss()
                        ExceptionHandler.handleException(e)
                    }
                }
            }
        }.start()
    }

    /**
     * Wipes the database on the shared write executor and does the UI work on _handler. The
     * progress dialog is dismissed and released on both the success and the failure path.
     */
    internal fun resetDatabaseAfterConsoleUpgrade(app: WaproMobileApplication) {
        _progressDialog = ProgressDialog.show(context, null,
                resources.getString(R.string.DatabaseCleaningText)
                        + resources.getString(R.string.PleaseWaitText), true)
        // The wipe runs on the database write executor, so it is queued behind other writes
        // submitted there.
        DBExecutor.getDatabaseWriteExecutor().execute {
            try {
                app.clearDatabase()
                // Reload happens only after a successful wipe, on the view's thread.
                _handler.post {
                    _progressDialog?.dismiss()
                    _progressDialog = null
                    app.reloadApplication()
                }
            } catch (e: Exception) {
                // A failed wipe skips the reload and reports the exception after closing the
                // dialog.
                _handler.post {
                    _progressDialog?.dismiss()
                    _progressDialog = null
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Delegates installation to IApplication.updateApplication. endSynchronize calls it after a
     * successful run when _isUpdate is set.
     */
    private fun installApplication() {
        val applicationContext = this.getContext().applicationContext
        val application = applicationContext as IApplication
        application.updateApplication()
    }


    /**
     * Converts measured pixels to dip by dividing by the display density and rounding. For
     * example, 720 px at density 2.0 gives 360, and 721 px at 1.5 gives 480.67, rounded to 481.
     */
    override fun getControlWidth(): Unit {
        return Unit(Math.round(measuredWidth / DisplayMeasure.getInstance().density))
    }

    override fun getControlHeight(): Unit {
        return Unit(Math.round(measuredHeight / DisplayMeasure.getInstance().density))
    }

    /**
     * Returns null when the parent is not an IControl, rather than throwing.
     */
    override fun getControlParent(): IControl? {
        return parent as? IControl
    }

    override fun getObjectId(): UUID {
        return _guid
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as not visible.
     */
    override fun isVisible(): Boolean {
        return visibility == VISIBLE
    }

    override fun getMenuItems(): List<MenuItem> {
        return _menuItems
    }

    override fun getMinHeightAsUnit(): Unit? {
        return _minHeight
    }

    override fun getMinWidthAsUnit(): Unit? {

        return _minWidth
    }

    override fun getOnActivityStateChanged(): OnActivityStateChanged? {
        return null
    }

    override fun getValue(): Any? {
        return _value
    }

    /**
     * Ignored while _hardEnabled is set. Otherwise it applies the state and notifies
     * _enabledChanged, whose exceptions are handled here and not rethrown.
     */
    override fun setEnabled(enabled: Boolean) {
        if (_hardEnabled == null) {
            super.setEnabled(enabled)
            try {
                if (_enabledChanged != null) _enabledChanged?.enabledChanged(enabled)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    override fun setCanBeEnabled(canBeEnabled: Boolean) {}
    /**
     * The state is applied before the lock is stored, so the first hard value passes the null
     * guard in setEnabled. For example, setHardEnabled(false) disables the view and later
     * setEnabled(true) is ignored. Changing the hard value to true afterwards only updates the
     * lock, because setEnabled is already blocked; passing null unlocks without changing the
     * current state.
     */
    override fun setHardEnabled(hardEnabled: Boolean?) {
        if (hardEnabled != null) setEnabled(hardEnabled)
        _hardEnabled = hardEnabled
    }

    /**
     * Same ordering and locking as setHardEnabled, applied to visibility through setVisible.
     */
    override fun setHardVisible(hardVisible: Boolean?) {
        if (hardVisible != null) setVisible(hardVisible)
        _hardVisible = hardVisible
    }

    /**
     * Keeps the Unit for getMinHeightAsUnit and applies its length, scaled from dip to pixels, as
     * the View minimum.
     */
    override fun setMinHeight(minHeight: Unit) {
        _minHeight = minHeight
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(minHeight.length))
    }

    override fun setMinWidth(minWidth: Unit) {
        _minWidth = minWidth
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(minWidth.length))
    }

    /**
     * Does not register a click on the scroll view. The listener is stored and fired only by the
     * cancel button during replication.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        _synchClick = listener
    }

    override fun setOnEnabledChanged(listener: IControl.OnEnabledChanged) {
        _enabledChanged = listener
    }

    override fun setOnVisibleChanged(listener: IControl.OnVisibleChanged) {
        _visibleChanged = listener
    }

    fun setOnUpdateInfoChanged(listener: OnUpdateInfoChanged?) {}

    fun setTitleColor(color: Int) {
        _title?.setTextColor(color)
    }

    override fun setValue(value: Any?) {
        _value = value
    }

    /**
     * Maps false to GONE, not INVISIBLE, so a hidden view also gives up its layout space.
     */
    override fun setVisible(visible: Boolean) {
        if (_hardVisible == null) {
            try {
                if (visible) this.visibility = VISIBLE else this.visibility = GONE
                if (_visibleChanged != null) _visibleChanged?.visibleChanged(visible)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Update the progress status
     * @param info
     */
    fun updateStatus(info: ReplicationInfo?) {
        // Defaults to Ok with End, so a null event goes straight to the End branch, which only
        // fills the progress bar because there is no info to report.
        var connectionState: ReplicationState? = ReplicationState.Ok
        var replicationProgress = ReplicationProgress.End
        _info = info
        val _langManager = LanguageManager()
        _langManager.updateLang()
        // Language settings are refreshed before any text is read below.
        if (info != null) {
            replicationProgress = info.progress
            connectionState = info.state
            // Any state other than Ok is treated as the end of the run: the message replaces the
            // download counter and the progress is forced to End.
            if (connectionState != ReplicationState.Ok) {
                // A missing state is reported as UnknownError, both in the message and in the
                // state later given to endSynchronize.
                if (connectionState == null) connectionState = ReplicationState.UnknownError
                val text = getErrorText(connectionState)
                _downloadCurrentLabel?.text = text
                // For an unsupported application version, the message gets two clickable links,
                // one to the store listing and one to an archive download page, and the upgrade
                // button is shown.
                if (connectionState == ReplicationState.ApplicationVersionUnsupported) {


                    val appendText = resources.getString(R.string.downloadUpdateMsg)
                    val queryText = resources.getString(R.string.archiveVersions)
                    var builder = SpannableStringBuilder(text)

                    builder.append(appendText)

                    // Each link span runs from the builder length minus the appended text length
                    // up to the current length, so it covers only the text just appended. For
                    // example, a 40-character message followed by a 20-character link gives a span
                    // from 40 to 60.
                    builder.setSpan(object : ClickableSpan() {
                        override fun onClick(tv: View) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data =
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.mobileapp&pcampaignid=web_share")
                            context.startActivity(intent)
                        }
                    }, builder.length - appendText.length, builder.length, 0);

                    builder.append(resources.getString(R.string.orText))
                    builder.append(queryText);

                    // The second span is computed the same way after the separator text has been
                    // appended, so it covers only the archive link text.
                    builder.setSpan(object : ClickableSpan() {
                        override fun onClick(tv: View) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse("https://downloads.example/archive")
                            context.startActivity(intent)
                        }
                    }, builder.length - queryText.length, builder.length, 0);
                    // Colours the whole message, links included, with the information-panel text
                    // colour.
                    builder.setSpan(
                        ForegroundColorSpan(InformationPanelItemsTextColor),
                        0,
                        builder.length,
                        0
                    );
                    // Without LinkMovementMethod the TextView would not send taps to the
                    // ClickableSpans.
                    _downloadCurrentLabel?.movementMethod = LinkMovementMethod.getInstance()
                    _downloadCurrentLabel?.setText(builder, TextView.BufferType.SPANNABLE)
                    _upgradePanel?.setVisible(true)
                    _upgradeAppButton?.setVisible(true)
                } else {
                    // Other errors clear any click listener on the message label and hide the
                    // upgrade controls shown for an earlier version error.
                    _downloadCurrentLabel?.setOnClickListener(null)
                    _upgradePanel?.setVisible(false)
                    _upgradeAppButton?.setVisible(false)
                }

                // Blanks the "from" and total parts so that only the error message remains in the
                // download row.
                _downloadFromLabel?.text = ""
                _downloadTotalLabel?.text = ""
                // Forces the End branch below, which calls endSynchronize with the error state.
                replicationProgress = ReplicationProgress.End
            }
        }
        // Only the Connection, End, DownloadInsertUpdate and upload-related events change the
        // display; any other progress value falls through to the final progress and direction
        // update.
        when (replicationProgress) {
            ReplicationProgress.Connection -> {
                val downloadTableCount: Int = info?.downloadTableCount ?: 0
                val uploadTableCount: Int = info?.uploadTableCount ?: 0
                // One step per download table, one for the connection and two per upload table.
                // For example, 5 download and 3 upload tables give 5 + 1 + 6 = 12 steps.
                val totalSteps = downloadTableCount + 1 + uploadTableCount * 2
                _progress?.max = totalSteps
                // The connection itself is the first step, so the bar starts at 1 of the total.
                _progressStep = 1
                _tableNameLabel?.text = resources.getString(R.string.connectingServer)
                // The brackets and "0 B" placeholders are written only here; the success and error
                // layouts blank them again.
                _downloadBytesLeftBracketLabel?.text = "("
                _downloadBytesLabel?.text = "0 B"
                _downloadBytesRightBracketLabel?.text = ")"
                _uploadBytesLeftBracketLabel?.text = "("
                _uploadBytesLabel?.text = "0 B"
                _uploadBytesRightBracketLabel?.text = ")"
            }

            ReplicationProgress.End -> {
                // Received bytes are passed as the download figure and sent bytes as the upload
                // figure. A missing state is reported as UnknownError.
                if (info != null) {
                    val bytesReceived = info.bytesReceived
                    val bytesSent = info.bytesSent

                    endSynchronize(connectionState ?: ReplicationState.UnknownError, bytesReceived, bytesSent)
                }
                // Fills the bar to its maximum, or sets 0 when no bar exists.
                _progressStep = _progress?.max ?: 0
            }

            // Shows the current table name, when one is given, and the download index and total.
            // Missing numbers are shown as "0".
            ReplicationProgress.DownloadInsertUpdate -> {
                val tableName = info?.tableName
                if (tableName != null) {
                    _tableNameLabel?.text = tableName
                }
                val tableIndex = info?.downloadTableIndex?.toString() ?: "0"
                val tableCount = info?.downloadTableCount?.toString() ?: "0"
                _downloadCurrentLabel?.text = tableIndex
                _downloadTotalLabel?.text = tableCount
                _progressStep++
            }

            // Three upload event kinds share this branch, and each adds one progress step.
            ReplicationProgress.UploadInsert, ReplicationProgress.UploadUpdate, ReplicationProgress.AfterUpload -> {
                val tableName = info?.tableName
                if (tableName != null) {
                    _tableNameLabel?.text = tableName
                }
                val tableIndex = info?.uploadTableIndex?.toString() ?: "0"
                val tableCount = info?.uploadTableCount?.toString() ?: "0"
                _uploadCurrentLabel?.text = tableIndex
                _uploadTotalLabel?.text = tableCount
                _progressStep++
            }

            else -> {}
        }

        // The bar is set after every event, and the direction is updated last, so _isDownloadMode
        // after this call reflects the event just handled.
        _progress?.setProgress(_progressStep)
        updateReplicationDirection(replicationProgress)
    }

    /**
     * Sets the current replication direction based on the progress
     * @param progress
     */
    private fun updateReplicationDirection(progress: ReplicationProgress) {
        // Download events switch to download mode and upload insert, update or delete switch it
        // off. Connection, End and AfterUpload leave the previous mode unchanged.
        when (progress) {
            ReplicationProgress.DownloadInsertUpdate -> {
                _isDownloadMode = true
            }

            ReplicationProgress.DownloadDelete -> {
                _isDownloadMode = true
            }

            ReplicationProgress.UploadInsert -> {
                _isDownloadMode = false
            }

            ReplicationProgress.UploadUpdate -> {
                _isDownloadMode = false
            }

            ReplicationProgress.UploadDelete -> {
                _isDownloadMode = false
            }

            else -> {}
        }
    }

    /**
     * Loads UI translations and at the end restores the previous locale
     * @param langType
     */
    internal fun loadUITranslations(langType: LanguageType) {

        // The language is mapped to a Locale: Polish to "pl", Deutch to "de", and any other value
        // to English.
        val resources = resources

        lateinit var locale: Locale;
        if (langType == LanguageType.Polish) {
            locale = Locale("pl");
        } else if (langType == LanguageType.Deutch) {
            locale = Locale("de");
        } else {
            locale = Locale.ENGLISH
        }
        // The original locale is saved so it can be put back after the reload. Only texts read
        // during reloadUiWithTranslations see the temporary locale.
        val dm = resources.getDisplayMetrics()
        val conf = resources.getConfiguration()
        val oldValue = conf.locale
        conf.locale = locale
        resources.updateConfiguration(conf, dm)
        // Runs while the temporary locale is active, so texts fetched through this view's
        // resources come from the chosen language.
        reloadUiWithTranslations()
        // Restores the saved locale on the same Configuration object and pushes it back to the
        // resources.
        conf.locale = oldValue
        resources.updateConfiguration(conf, dm)
    }

    /**
     * Reload the UI elements to use languages text
     */
    private fun reloadUiWithTranslations() {
        // Re-texts the window title, menu items, close-list rows and every dialog, then re-runs
        // the setupUI method for the current _viewState. That rebuilds the panels and can show the
        // demo notice again in the Before state.
        val activity: IActivity = this.context as IActivity
        val langManager = LanguageManager()
        langManager.updateLang()
        // Some texts are read through the application's resources and others through this view's
        // resources.
        activity.setWindowTitle(_application?.resources?.getString(R.string.ReplicationTitleText))
        _replicateItem?.text = resources.getString(R.string.ReplicateText)
        _logoutItem?.text = resources.getString(R.string.LogoutText)
        _clearDatabase?.name = _application?.resources?.getString(R.string.ClearDatabaseText)
        _chooseUserMenu?.name = _application?.resources?.getString(R.string.ChooseUserConfigText)
        _replicationLog?.name = _application?.resources?.getString(R.string.ReplicationLogs)
        _synchronizeConfig?.name =
            _application?.resources?.getString(R.string.SynchronizeConfigText)
        updateVersionText()
        _closeDialog?.setWindowTitle(resources.getString(R.string.DatabaseIsEmptyText))
        _closeDialog?.setCancelButtonText(resources.getString(R.string.CancelButtonText))
        _configDialog?.setTitle(resources.getString(R.string.ChooseSystemText))
        _configDialog?.setCancelButtonText(resources.getString(R.string.CancelButtonText))
        _clearConfirmationDialog?.setDialogTitle(_application?.resources?.getString(R.string.ClearDatabaseText))
        _clearConfirmationDialog?.setMessage(_application?.resources?.getString(R.string.ClearText))
        _clearConfirmationDialog?.setActionButtonText(_application?.resources?.getString(R.string.ClearButtonText))
        _clearConfirmationDialog?.setCancelButtonText(_application?.resources?.getString(R.string.CancelButtonText))
        _userChoiceDialog?.setTitle(resources.getString(R.string.ChooseUserConfigText))
        _userChoiceDialog?.setCancelButtonText(resources.getString(R.string.CancelButtonText))
        _errorDialog?.setActionButtonText(resources.getString(R.string.TryAgainText))
        _errorDialog?.setCancelButtonText(resources.getString(R.string.CancelButtonText))
        _errorDialog?.setDialogTitle(resources.getString(R.string.ErrorText))
        // The match over all four enum values keeps the on-screen layout in step with _viewState
        // after a language reload.
        when (_viewState) {
            SynchViewState.Before -> setupUIBeforeReplication()
            SynchViewState.While -> setupUIWhileReplication()
            SynchViewState.After -> setupUIAfterValidReplication()
            SynchViewState.OnError -> setupUIOnError()
        }
    }

    /**
     * Picks a string resource for the state and formats it. The protocol group keeps the
     * SystemError default, states not listed fall to OtherError, and NoProperLicence gets the
     * application label appended.
     */
    private fun getErrorText(state: ReplicationState): String {
        val resources = resources
        // SystemError is the starting value. The protocol group below and unmatched
        // ScriptReturnNoData variants keep it.
        var messageId = R.string.SystemError
        when (state) {
            ReplicationState.ApplicationVersionUnsupported,
            ReplicationState.ApplicationVersionUnsupported2 -> messageId = R.string.ApplicationVersionUnsupported
            ReplicationState.DeviceUnknown -> messageId = R.string.DeviceUnknown
            ReplicationState.AuthenticationError -> messageId = R.string.AuthenticationError
            ReplicationState.PermissionDenied -> messageId = R.string.NoApplicationPermission
            ReplicationState.DeviceNotRegistered -> messageId = R.string.DeviceNotRegistered
            ReplicationState.UserNotRegistered -> messageId = R.string.UnregisteredUser
            ReplicationState.NoProperLicence -> messageId = R.string.NoProperLicence
            ReplicationState.SqlError -> messageId = R.string.DatabaseError
            ReplicationState.ConnectionError -> messageId = R.string.ConnectionError
            ReplicationState.ComunicationError,
            ReplicationState.CommunicationError -> messageId = R.string.ComunicationError
            ReplicationState.TimeOutError -> messageId = R.string.TimeOutError
            ReplicationState.UserBreakError -> messageId = R.string.UserBreakError
            ReplicationState.BadResponseError -> messageId = R.string.BadResponseError
            ReplicationState.RemoveTriggersError -> messageId = R.string.RemoveTriggersError
            ReplicationState.RestoreTriggersError -> messageId = R.string.RestoreTriggersError
            ReplicationState.AfterUploadError -> messageId = R.string.SynchStateSetError
            ReplicationState.AfterDownloadError -> messageId = R.string.SynchDateSetError
            ReplicationState.DatabaseError -> messageId = R.string.DbError
            ReplicationState.Warning -> messageId = R.string.Warning
            ReplicationState.DemoVersionEndError -> messageId = R.string.DemoVersionEndError
            ReplicationState.LicenseAmountOverrunError -> messageId = R.string.LicenseAmountOverrunError
            ReplicationState.CentralApplicationVersionError -> messageId = R.string.CentralApplicationVersionError
            // The wording depends on the variant. Variants other than the storekeeper and trader
            // keep the SystemError default.
            ReplicationState.ScriptReturnNoData -> {
                if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                    messageId = R.string.UserRoleNotCompatibleStorekeeper
                } else if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
                    messageId = R.string.UserRoleNotCompatibleTrader
                }
            }
            // These protocol and server states deliberately leave the SystemError default in
            // place; any state not named in this match gets OtherError.
            ReplicationState.UnknownDataProtocol,
            ReplicationState.UnknownCommunicationProtocol,
            ReplicationState.NoScriptForEvent,
            ReplicationState.IllegalArgumentCount,
            ReplicationState.IllegalArgumentType,
            ReplicationState.IncorrectClientRequest,
            ReplicationState.CommunicationProtocolError,
            ReplicationState.SystemError,
            ReplicationState.LogicalServerError,
            ReplicationState.ComunicationTypeError,
            ReplicationState.ProviderTypeError,
            ReplicationState.UnknownCommandType,
            ReplicationState.DataTransferProtocolVersionError,
            ReplicationState.CommunicationProtocolVersionError -> {}
            else -> messageId = R.string.OtherError
        }
        // Handled before the formatting match: the licence text is followed by a space and the
        // application label read from the package manager.
        if (state == ReplicationState.NoProperLicence) {
            // Append the application label to the licence message
            val appLabel = _application?.applicationInfo?.loadLabel(_application!!.packageManager)
            return StringBuilder().append(resources.getString(messageId)).append(' ')
                    .append(appLabel).toString()
        }
        // Stays empty unless the demo branch fills it. It is also the fallback system identifier
        // in the authentication message.
        var variantName = ""
        when (messageId) {
            R.string.ApplicationVersionUnsupported -> {
                // Both unsupported-version states reach this branch and insert the same fixed
                // version text into the message.
                return String.format(resources.getString(messageId), "9.20.0.0")
            }
            // Formats the message with the current login and the "repl_systemId" replication
            // preference, using an empty string when that preference is missing.
            R.string.AuthenticationError -> {
                val applicationContext = Application.getInstance()!!.application.applicationContext
                val systemId = ReplicationPref(applicationContext).getValue("repl_systemId", null)
                return String.format(
                        resources.getString(messageId),
                        ApplicationContext.getInstance().getApplicationInfo().getLogin(),
                        systemId ?: variantName
                )
            }
            R.string.DemoVersionEndError -> {
                // Picks the product name by numeric variant value 1, 2 or 3. Any other value
                // leaves the name empty in the formatted text.
                when (Variant.getVariant().value) {
                    1 -> variantName = resources.getString(R.string.MobileTrader)
                    2 -> variantName = resources.getString(R.string.MobileStorekeeper)
                    3 -> variantName = resources.getString(R.string.MobileStocktaking)
                }
                return String.format(resources.getString(messageId), variantName)
            }
            R.string.NoApplicationPermission -> {
                return String.format(
                        resources.getString(messageId),
                        ApplicationContext.getInstance().getApplicationInfo().getLogin()
                )
            }
            // Appends, after a blank line, a bracketed suffix with the numeric state value and the
            // name looked up from that value.
            R.string.SystemError -> {
                return resources.getString(messageId) + "\n\n[kod b\u0142\u0119du " + state.value + " " +
                        ReplicationState.getState(state.value).name + "]"
            }
            else -> {
                return resources.getString(messageId)
            }
        }
    }

    /**
     * The pre-replication layout: gauge, synch button and multimedia row in the top panel, with
     * the last run's figures and the photo state loaded.
     */
    private fun setupUIBeforeReplication() {
        _viewState = SynchViewState.Before
        val langManager = LanguageManager()
        langManager.updateLang()

        // The update panel is shown with its version text only when checkIfIsNewerVersion returns
        // true, and hidden otherwise.
        if(checkIfIsNewerVersion()){
            _updatePanel?.setVisible(true)
            updateVersionText()
        }
        else{
            _updatePanel?.setVisible(false)
        }

        // The top panel is emptied and refilled, so each call leaves exactly the gauge, the button
        // panel and the multimedia row in it.
        _topPanel?.removeAllViews()
        _topPanel?.addView(_gauge)
        _synchButton?.setTextValue(_application?.resources?.getString(R.string.ReplicateText))
        val demoVersion = _application?.isDemoVersion ?: false
        // Enabled only outside demo mode and when this is a first replication or the selected
        // server is not a super user. For example, a super user after the first run gets a
        // disabled button, and demo mode disables it in every case.
        _synchButton?.setEnabled(!demoVersion && (_firstReplication || !isSuperUser))
        // The demo toast appears on every call, including calls made from
        // reloadUiWithTranslations.
        showDemoInformation(demoVersion)
        _multimediaText?.text = resources.getString(R.string.MultimediaText)
        _gauge?.setImageDrawable(_gaugeDrawables?.get(0))
        _topPanel?.addView(_synchButtonPanel)
        _topPanel?.addView(_multimediaPanel)
        _lastReplicationLabel?.text =
            _application?.resources?.getString(R.string.LastReplicationText)
        _speedTextLabel?.visibility = VISIBLE
        _lastReplicationDateLabel?.visibility = VISIBLE
        // Repository figures fill the labels; the date label is written only because _viewState is
        // Before at this point.
        loadReplicationInfo()
        loadPhotoReplicationState()
        // On a first replication the row captions are not set here.
        if (!_firstReplication) {
            _downloadTextLabel?.text = resources.getString(R.string.DownloadText)
            _uploadTextLabel?.text = resources.getString(R.string.UploadText)
            _timeTextLabel?.text = resources.getString(R.string.TimeText)
        }
    }

    private fun showDemoInformation(isDemoVersion: Boolean) {
        if (isDemoVersion) {
            Toast.makeText(context, resources.getString(R.string.DemoInformation), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The in-progress layout. All menu items are locked, a progress bar with a cancel button
     * replaces the synch button, the counters start at "0" and the periodic runnable is scheduled.
     */
    private fun setupUIWhileReplication() {
        _viewState = SynchViewState.While
        // All four menu items are disabled so the database, servers, user and logs cannot be
        // touched during a run.
        _clearDatabase?.setEnabled(false)
        _synchronizeConfig?.setEnabled(false)
        _chooseUserMenu?.setEnabled(false)
        _replicationLog?.setEnabled(false)
        _topPanel?.removeAllViews()
        _topPanel?.addView(_gauge)
        // Slot 3 marks a run that will install an update at the end, and slot 0 marks an ordinary
        // run.
        if(_isUpdate)
            _gauge?.setImageDrawable(_gaugeDrawables?.get(3))
        else
            _gauge?.setImageDrawable(_gaugeDrawables?.get(0))
        // The progress bar panel takes the place of the synch button panel in the top panel.
        _topPanel?.addView(_progressBarPanel)
        _topPanel?.addView(_multimediaPanel)
        _bottomPanel?.removeAllViews()
        _bottomPanel?.addView(_bottomDatePanel)
        _bottomPanel?.addView(_separator)
        _bottomPanel?.addView(_informationPanel)
        _downloadBytesPanel?.visibility = VISIBLE
        _uploadBytesPanel?.visibility = VISIBLE
        _downloadTextLabel?.visibility = VISIBLE
        // The date label becomes a speed readout, starting at "0" with the "b/s" unit next to it.
        _speedTextLabel?.text = "b/s"
        _lastReplicationDateLabel?.text = "0"
        _lastReplicationLabel?.text = resources.getString(R.string.DownloadSpeedText)
        _lastReplicationLabel?.setTextColor(ColorManager.InfoColorText)
        _speedTextLabel?.visibility = VISIBLE
        _lastReplicationDateLabel?.visibility = VISIBLE
        _downloadTextLabel?.text = resources.getString(R.string.DownloadPacketsText)
        _uploadTextLabel?.text = resources.getString(R.string.UploadPacketsText)
        _downloadCurrentLabel?.text = "0"
        _downloadFromLabel?.text = resources.getString(R.string.FromText)
        _downloadTotalLabel?.text = "0"
        _downloadPanel?.gravity = Gravity.START
        _uploadCurrentLabel?.text = "0"
        _uploadFromLabel?.text = resources.getString(R.string.FromText)
        _uploadTotalLabel?.text = "0"
        _uploadPanel?.gravity = Gravity.START
        // Time and photo figures are hidden because they describe finished runs.
        _timeTextLabel?.visibility = GONE
        _timeLabel?.visibility = GONE
        _photoReplicationLabel?.visibility = GONE
        _photoReplicationRemainingLabel?.visibility = GONE
        // The table name row is shown only in debug builds. updateStatus fills it on each table
        // event.
        if (_isInDebug) {
            _bottomPanel?.addView(_debugPanel)
            _tableNameTextLabel?.text = resources.getString(R.string.TableNameText)
        }
        // Removes the synch button panel from the content layout only when it still has a parent.
        if (_synchButtonPanel?.parent != null) {
            _contentLayout?.removeView(_synchButtonPanel)
        }
        _updateButton?.setEnabled(false)
        _multimediaPanel?.isClickable = false
        // The first periodic run comes one second after this layout is shown. endSynchronize
        // removes the pending callbacks.
        _handler.postDelayed(_runnable, 1000)

        // Hides the upgrade controls left over from an earlier unsupported-version error.
        if (_upgradePanel != null && _upgradeAppButton != null) {
            _upgradePanel?.setVisible(false)
            _upgradeAppButton?.setVisible(false)
        }
    }


    /**
     * The success layout. The synch button becomes an OK button, the menus are unlocked except
     * user choice, the gauge turns green, and the run's time and photo state are shown.
     */
    private fun setupUIAfterValidReplication() {
        _viewState = SynchViewState.After
        val langManager = LanguageManager()
        langManager.updateLang()
        _clearDatabase?.setEnabled(true)
        _synchronizeConfig?.setEnabled(true)
        _chooseUserMenu?.setEnabled(false)
        _replicationLog?.setEnabled(true)
        // From now on the button runs _okListener instead of starting a replication.
        _synchButton?.setOnClickListener(_okListener)
        _synchButton?.setText(resources.getString(R.string.OKButtonText))
        // The OK text is also what the observer registered in createSynchButton compares against
        // to keep the button enabled.
        _gauge?.setImageDrawable(_gaugeDrawables?.get(1))

        if(checkIfIsNewerVersion()){
            _updatePanel?.setVisible(true)
            updateVersionText()
        }
        else{
            _updatePanel?.setVisible(false)
        }

        _topPanel?.removeAllViews()
        _topPanel?.addView(_gauge)
        // The button panel goes back into the top panel in place of the progress bar.
        _topPanel?.addView(_synchButtonPanel)
        _topPanel?.addView(_multimediaPanel)
        _lastReplicationLabel?.text =
            resources.getString(R.string.SynchronizeFinishOkText)
        _lastReplicationLabel?.setTextColor(ColorManager.InfoColorText)
        // A larger text size is used for the finish message.
        _lastReplicationLabel?.textSize = LastReplicationFinishDateSize
        _speedTextLabel?.visibility = GONE
        _lastReplicationDateLabel?.visibility = GONE
        // The bottom panel is rebuilt without the debug panel, which is also removed explicitly
        // below.
        _bottomPanel?.removeAllViews()
        _bottomPanel?.addView(_bottomDatePanel)
        _bottomPanel?.addView(_separator)
        _bottomPanel?.addView(_informationPanel)
        _speedTextLabel?.text = ""
        _downloadTextLabel?.text = resources.getString(R.string.DownloadText)
        _uploadTextLabel?.text = resources.getString(R.string.UploadText)
        _timeTextLabel?.text = resources.getString(R.string.TimeText)
        _downloadBytesPanel?.visibility = VISIBLE
        _uploadBytesPanel?.visibility = VISIBLE
        _downloadTextLabel?.visibility = VISIBLE
        // Byte brackets and values are blanked; the byte totals are shown in the counter labels by
        // showReplicationInfo instead.
        _downloadBytesLeftBracketLabel?.text = ""
        _downloadBytesLabel?.text = ""
        _downloadBytesRightBracketLabel?.text = ""
        _uploadBytesLeftBracketLabel?.text = ""
        _uploadBytesLabel?.text = ""
        _uploadBytesRightBracketLabel?.text = ""
        _timeTextLabel?.visibility = VISIBLE
        _timeLabel?.visibility = VISIBLE
        // Photo state is reloaded now that _isWhileReplication is false, so
        // applyPhotoReplicationState does not skip it.
        loadPhotoReplicationState()
        _updateButton?.setEnabled(true)
        _multimediaPanel?.isClickable = true
        if (_isInDebug) {
            _bottomPanel?.removeView(_debugPanel)
        }
    }

    /**
     * The error layout. Most detail labels are blanked, but _downloadCurrentLabel keeps the error
     * message that updateStatus wrote there before endSynchronize called this method.
     */
    private fun setupUIOnError() {
        _viewState = SynchViewState.OnError
        _clearDatabase?.setEnabled(true)
        _synchronizeConfig?.setEnabled(true)
        // User choice becomes available after an error only for a super user.
        _chooseUserMenu?.setEnabled(isSuperUser)
        _replicationLog?.setEnabled(true)
        // Slot 2 is the error gauge image.
        _gauge?.setImageDrawable(_gaugeDrawables?.get(2))
        // Only the text changes. The click listener stays as it was: the replicate listener, or
        // _okListener if a success layout ran earlier.
        _synchButton?.setText(resources.getString(R.string.TryAgainText))
        _topPanel?.removeAllViews()
        _topPanel?.addView(_gauge)
        _topPanel?.addView(_synchButtonPanel)
        _topPanel?.addView(_multimediaPanel)
        _bottomPanel?.removeAllViews()
        _bottomPanel?.addView(_bottomDatePanel)
        _bottomPanel?.addView(_separator)
        _bottomPanel?.addView(_informationPanel)
        _lastReplicationLabel?.text =
            resources.getString(R.string.SynchronizeFinishErrorText)
        _lastReplicationLabel?.textSize = ErrorMessageSize
        _lastReplicationLabel?.setTextColor(ColorManager.InfoColorText)
        _speedTextLabel?.visibility = GONE
        _lastReplicationDateLabel?.visibility = GONE
        // Byte panels and the download caption are hidden so the error message stands alone in the
        // download row.
        _downloadBytesPanel?.visibility = GONE
        _uploadBytesPanel?.visibility = GONE
        // Centres the download row, which now holds only the error text.
        _downloadPanel?.gravity = Gravity.CENTER
        _downloadTextLabel?.visibility = GONE
        _downloadTextLabel?.text = ""
        _downloadBytesLeftBracketLabel?.text = ""
        _downloadBytesLabel?.text = ""
        _downloadBytesRightBracketLabel?.text = ""
        // Only upload and time labels are cleared, leaving the download row with the message.
        _uploadCurrentLabel?.text = ""
        _uploadFromLabel?.text = ""
        _uploadTotalLabel?.text = ""
        _uploadTextLabel?.text = ""
        _uploadBytesLeftBracketLabel?.text = ""
        _uploadBytesLabel?.text = ""
        _uploadBytesRightBracketLabel?.text = ""
        _timeTextLabel?.text = ""
        _timeLabel?.text = ""
        _photoReplicationLabel?.visibility = GONE
        _photoReplicationRemainingLabel?.visibility = GONE
        _multimediaPanel?.isClickable = true
        if (_isInDebug) {
            _bottomPanel?.removeView(_debugPanel)
        }
    }

    /**
     * Builds a white bottom area with the date block, a separator image and the information panel
     * stacked vertically.
     */
    private fun createBottomPanel(context: Context) {
        _bottomPanel = Panel(context)
        _bottomPanel!!.setPadding(Padding * 2, BottomPanelPadding, Padding * 2, BottomPanelPadding)
        _bottomPanel!!.orientation = LinearLayout.VERTICAL
        _bottomPanel!!.gravity = Gravity.CENTER
        val bottomPanelParams: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Extra top margin separates the white area from the top panel.
        bottomPanelParams.topMargin = BottomPanelPadding * 2
        _bottomPanel!!.layoutParams = bottomPanelParams
        _bottomPanel!!.setBackgroundColor(Color.WHITE)
        _separator = ImageView(context)
        _separator!!.setImageResource(R.drawable.about_sep)
        _separator!!.setPadding(0, BottomPanelPadding, 0, 0)
        _bottomDatePanel = Panel(context)
        _bottomDatePanel!!.orientation = LinearLayout.VERTICAL
        _bottomDatePanel!!.gravity = Gravity.CENTER
        // Weight 0.4 for the date block against 0.6 for the information panel splits the vertical
        // space roughly two to three.
        val datePanelParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.4f)
        _bottomDatePanel!!.layoutParams = datePanelParams
        val lastReplicationPanel = Panel(context)
        lastReplicationPanel.setPadding(Padding * 2, Padding, Padding * 2, 0)
        lastReplicationPanel.gravity = Gravity.CENTER_HORIZONTAL
        lastReplicationPanel.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _lastReplicationLabel = Label(context)
        _lastReplicationLabel!!.textSize = LastReplicationTextSize
        _lastReplicationLabel!!.gravity = Gravity.CENTER_HORIZONTAL
        val lastReplicationLabelParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _lastReplicationLabel!!.layoutParams = lastReplicationLabelParams
        _lastReplicationLabel!!.setTextColor(ColorManager.InfoColorText)
        _lastReplicationLabel!!.text = _application?.resources?.getString(R.string.LastReplicationText)
        _speedTextLabel = Label(context)
        _speedTextLabel!!.setPadding(Padding, 0, 0, 0)
        _speedTextLabel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _speedTextLabel!!.textSize = 12.0f
        _speedTextLabel!!.setTextColor(InformationPanelItemsTextColor)
        // Must run before the label is added below, because it creates the label when it is still
        // null.
        setupLastReplicationDateLabel(context)
        lastReplicationPanel.addView(_lastReplicationDateLabel)
        lastReplicationPanel.addView(_speedTextLabel)
        _bottomDatePanel!!.addView(_lastReplicationLabel)
        _bottomDatePanel!!.addView(lastReplicationPanel)
        _bottomPanel!!.addView(_bottomDatePanel)
        _bottomPanel!!.addView(_separator)
        createInformationPanel(context)
        _bottomPanel!!.addView(_informationPanel)
        // The debug panel is only created here; the setupUI methods decide when it is added to the
        // bottom panel.
        if (_isInDebug) {
            createDebugPanel(context)
        }
    }

    /**
     * Builds the caption and single-line value for the table name shown during debug runs.
     */
    private fun createDebugPanel(context: Context) {
        _debugPanel = Panel(context)
        _debugPanel!!.gravity = Gravity.CENTER_HORIZONTAL
        _debugPanel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _tableNameTextLabel = Label(context)
        setupTableNameLabel(_tableNameTextLabel)
        _tableNameTextLabel?.text = resources.getString(R.string.TableNameText)
        _tableNameTextLabel?.setPadding(0, 0, Padding, 0)
        _tableNameLabel = Label(context)
        _tableNameLabel!!.setSingleLine()
        setupTableNameLabel(_tableNameLabel)
        _debugPanel!!.addView(_tableNameTextLabel)
        _debugPanel!!.addView(_tableNameLabel)
    }

    /**
     * Lays out three columns (captions, values and byte counts) with the two photo labels
     * underneath. The upgrade panel sits between the download and upload values.
     */
    private fun createInformationPanel(context: Context) {
        _informationPanel = Panel(context)
        _informationPanel!!.setPadding(Padding, 0, Padding, 0)
        _informationPanel!!.orientation = LinearLayout.VERTICAL
        _informationPanel!!.gravity = Gravity.CENTER_HORIZONTAL
        val infoParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.6f)
        infoParams.topMargin = BottomPanelPadding * 2
        _informationPanel!!.layoutParams = infoParams
        _downloadTextLabel = Label(context)
        setupDetailsTextLabel(_downloadTextLabel)
        _downloadPanel = Panel(context)
        _downloadPanel!!.orientation = LinearLayout.HORIZONTAL

        // Hidden from the start; only an unsupported-version error in updateStatus shows it.
        _upgradePanel = Panel(context);
        _upgradePanel!!.setPadding(0, 3 * Padding, 0, Padding)
        _upgradePanel?.orientation = LinearLayout.VERTICAL
        _upgradePanel?.setVisible(false)

        _downloadCurrentLabel = Label(context)
        setupDetailsLabel(_downloadCurrentLabel)
        _downloadFromLabel = Label(context)
        setupDetailsLabel(_downloadFromLabel)
        _downloadFromLabel!!.setPadding(Padding, 0, Padding, 0)

        // Starts the in-app update check on tap. Its width is set from a scaled pixel length.
        _upgradeAppButton = Button(context);
        _upgradeAppButton!!.setText(resources.getString(R.string.UpgradeText));
        _upgradeAppButton?.setWidth(DisplayMeasure.getInstance().scalePixelLength(50))
        _upgradeAppButton?.setVisible(false)
        // The click runs checkForInAppUpdate, which needs the install listener supplied by the
        // ReplicationActivity constructor.
        _upgradeAppButton?.setOnClickListener {
            checkForInAppUpdate()
        }

        _downloadTotalLabel = Label(context)
        setupDetailsLabel(_downloadTotalLabel)
        _downloadPanel!!.addView(_downloadCurrentLabel)
        _downloadPanel!!.addView(_downloadFromLabel)
        _downloadPanel!!.addView(_downloadTotalLabel)

        _upgradePanel?.addView(_upgradeAppButton)

        _uploadTextLabel = Label(context)
        setupDetailsTextLabel(_uploadTextLabel)
        _uploadPanel = Panel(context)
        _uploadPanel!!.orientation = LinearLayout.HORIZONTAL
        _uploadCurrentLabel = Label(context)
        setupDetailsLabel(_uploadCurrentLabel)
        _uploadFromLabel = Label(context)
        setupDetailsLabel(_uploadFromLabel)
        _uploadFromLabel!!.setPadding(Padding, 0, Padding, 0)
        _uploadTotalLabel = Label(context)
        setupDetailsLabel(_uploadTotalLabel)
        _uploadPanel!!.addView(_uploadCurrentLabel)
        _uploadPanel!!.addView(_uploadFromLabel)
        _uploadPanel!!.addView(_uploadTotalLabel)
        _timeTextLabel = Label(context)
        setupDetailsTextLabel(_timeTextLabel)
        _timeLabel = Label(context)
        setupDetailsLabel(_timeLabel)
        _downloadBytesPanel = Panel(context)
        _downloadBytesPanel!!.orientation = LinearLayout.HORIZONTAL
        _downloadBytesPanel!!.setPadding(Padding, 0, 0, 0)
        _downloadBytesLeftBracketLabel = Label(context)
        setupBytesTextLabel(_downloadBytesLeftBracketLabel)
        _downloadBytesLabel = Label(context)
        setupBytesTextLabel(_downloadBytesLabel)
        _downloadBytesRightBracketLabel = Label(context)
        setupBytesTextLabel(_downloadBytesRightBracketLabel)
        _downloadBytesPanel!!.addView(_downloadBytesLeftBracketLabel)
        _downloadBytesPanel!!.addView(_downloadBytesLabel)
        _downloadBytesPanel!!.addView(_downloadBytesRightBracketLabel)
        _uploadBytesPanel = Panel(context)
        _uploadBytesPanel!!.orientation = LinearLayout.HORIZONTAL
        _uploadBytesPanel!!.setPadding(Padding, 0, 0, 0)
        _uploadBytesLeftBracketLabel = Label(context)
        setupBytesTextLabel(_uploadBytesLeftBracketLabel)
        _uploadBytesLabel = Label(context)
        setupBytesTextLabel(_uploadBytesLabel)
        _uploadBytesRightBracketLabel = Label(context)
        setupBytesTextLabel(_uploadBytesRightBracketLabel)
        _uploadBytesPanel!!.addView(_uploadBytesLeftBracketLabel)
        _uploadBytesPanel!!.addView(_uploadBytesLabel)
        _uploadBytesPanel!!.addView(_uploadBytesRightBracketLabel)
        // Caption column: download, upload and time captions stacked in the same order as the
        // value column.
        val labelsPanel = Panel(context)
        labelsPanel.orientation = LinearLayout.VERTICAL
        labelsPanel.addView(_downloadTextLabel)
        labelsPanel.addView(_uploadTextLabel)
        labelsPanel.addView(_timeTextLabel)
        val valuesPanel = Panel(context)
        valuesPanel.orientation = LinearLayout.VERTICAL
        valuesPanel.addView(_downloadPanel)
        valuesPanel.addView(_upgradePanel)
        valuesPanel.addView(_uploadPanel)
        valuesPanel.addView(_timeLabel)
        val bytesPanel = Panel(context)
        bytesPanel.orientation = LinearLayout.VERTICAL
        bytesPanel.addView(_downloadBytesPanel)
        bytesPanel.addView(_uploadBytesPanel)
        // The three columns are placed side by side and centred as one horizontal row.
        val mainLayout = Panel(context)
        mainLayout.orientation = LinearLayout.HORIZONTAL
        mainLayout.gravity = Gravity.CENTER
        mainLayout.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mainLayout.addView(labelsPanel)
        mainLayout.addView(valuesPanel)
        mainLayout.addView(bytesPanel)
        // Both photo labels start hidden; applyPhotoReplicationState shows them when there is
        // something to report.
        _photoReplicationLabel = Label(context)
        _photoReplicationLabel!!.gravity = Gravity.CENTER_HORIZONTAL
        _photoReplicationLabel!!.textSize = PhotoReplicationTextSize
        _photoReplicationLabel!!.setTextColor(InformationPanelItemsTextColor)
        _photoReplicationLabel!!.setPadding(0, Padding, 0, 0)
        _photoReplicationLabel!!.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _photoReplicationLabel!!.visibility = GONE
        _photoReplicationRemainingLabel = Label(context)
        _photoReplicationRemainingLabel!!.gravity = Gravity.CENTER_HORIZONTAL
        _photoReplicationRemainingLabel!!.textSize = PhotoReplicationTextSize
        _photoReplicationRemainingLabel!!.setTextColor(InformationPanelItemsTextColor)
        _photoReplicationRemainingLabel!!.setPadding(0, 0, 0, 0)
        _photoReplicationRemainingLabel!!.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _photoReplicationRemainingLabel!!.visibility = GONE
        _informationPanel?.addView(mainLayout)
        _informationPanel?.addView(_photoReplicationLabel)
        _informationPanel?.addView(_photoReplicationRemainingLabel)
    }

    /**
     * Style for value labels: start-aligned, details size and the information-panel colour.
     */
    private fun setupDetailsLabel(label: Label?) {
        label?.gravity = Gravity.START
        label?.textSize = DetailsTextSize
        label?.setTextColor(InformationPanelItemsTextColor)
    }

    /**
     * Style for caption labels: end-aligned against the values, with right padding and the info
     * colour.
     */
    private fun setupDetailsTextLabel(label: Label?) {
        label?.gravity = Gravity.END
        label?.setPadding(0, 0, Padding, 0)
        label?.textSize = DetailsTextSize
        label?.setTextColor(ColorManager.InfoColorText)
    }

    private fun setupBytesTextLabel(label: Label?) {
        label?.textSize = BytesTextSize
        label?.setTextColor(InformationPanelItemsTextColor)
    }

    private fun setupTableNameLabel(label: Label?) {
        label?.textSize = TableNameTextSize
        label?.setTextColor(ColorManager.InfoColorText)
    }

    /**
     * Creates the gauge, synch button, progress bar and multimedia row, but adds only the gauge.
     * The setupUI methods insert the rest for each state.
     */
    private fun createTopPanel(context: Context) {
        _topPanel = Panel(context)
        _topPanel!!.orientation = LinearLayout.VERTICAL
        _topPanel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _topPanel!!.gravity = Gravity.CENTER_HORIZONTAL
        _topPanel!!.setPadding(TopPanelHPadding, IconTopPadding, TopPanelHPadding, 0)
        createGaugeImage(context)
        createSynchButton(context)
        createProgressBar(context)

        createMultimediaPanel(context)


        // The other top-panel children are inserted later by the setupUI methods.
        _topPanel!!.addView(_gauge)

        // Created here so that createUpdatePanel, which runs later, can add the button.
        initializeUpdateButton(context)
    }

    /**
     * A right-aligned "multimedia" text and checkbox. The whole row acts as a toggle through
     * _multimediaPanelClicked.
     */
    private fun createMultimediaPanel(context: Context) {

        _multimediaPanel = Panel(context)
        _multimediaPanel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _multimediaPanel?.orientation = LinearLayout.HORIZONTAL
        _multimediaPanel?.gravity = Gravity.RIGHT
        _multimediaPanel?.isClickable = true
        _multimediaPanel?.setOnClickListener(_multimediaPanelClicked)
        _multimediaPanel?.setPadding(0, 0, SynchronizeViewSettings.TOP_PANEL_HORIZONTAL_PADDING * 3,
                SynchronizeViewSettings.PROGRESSBAR_TOP_PADDING)
        // Starts GONE; none of the shown layouts change its visibility.
        _multimediaPanel?.visibility = GONE
        _multimediaText = Label(context)
        _multimediaText!!.text = resources.getString(R.string.MultimediaText)
        _multimediaText?.setTextColor(Color.WHITE)
        _multimediaText?.setPadding(0, 0, SynchronizeViewSettings.PADDING, 0)

        _multimediaCheck = CheckBox(context)
        _multimediaCheck!!.setStyle(CheckBoxStyle.Dark)
        // Checked by default, so isMultimediaChecked returns true until the user toggles it.
        _multimediaCheck?.setChecked(true)

        _multimediaPanel?.addView(_multimediaText)
        _multimediaPanel?.addView(_multimediaCheck)

    }

    /**
     * Creates the navy synch button wired to _clickListener and decides its enabled state, either
     * once here or continuously through a LiveData observer.
     */
    private fun createSynchButton(context: Context) {
        _synchButtonPanel = Panel(context)
        _synchButtonPanel!!
                .layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _synchButtonPanel!!
                .setPadding(0, ProgressbarTopPadding, 0, 0)
        _synchButtonPanel!!.orientation = LinearLayout.VERTICAL
        _synchButton = Button(context)
        _synchButton!!.setButtonStyle(ButtonStyle.Navy)
        _synchButton!!.setTextValue(resources.getString(R.string.ReplicateText))
        _synchButton!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _synchButton!!.setOnClickListener(_clickListener)
        _synchButtonPanel!!.addView(_synchButton)
        // True when any replication record exists, which is not the same as _firstReplication.
        val firstReplication = isFirstReplicationDone()
        val superUser = isSuperUser
        // Outside a first replication, a super user's button is disabled here and no observer is
        // registered.
        if (!_firstReplication && superUser) {
            _synchButton?.setEnabled(false)
        } else {
            // The context must be an AppCompatActivity to act as the LiveData lifecycle owner.
            val context = context as AppCompatActivity?
            WaproMobileApplication.isReplicationBlocked().observe(context!!) { blocked ->
                val replicationOk: Boolean = _synchButton?.getTextValue() == resources.getString(R.string.OKButtonText)
                // With a stored record and no block, the button is enabled. Otherwise it stays
                // enabled only while it shows the OK text of the success layout. For example, a
                // blocked emission during the pre-replication layout disables it.
                val canEnabled = if (firstReplication && !blocked) true else replicationOk
                _synchButton?.setEnabled(canEnabled)
            }
        }
    }

    /**
     * Taken from the selected server. It is false when no server is selected.
     */
    internal val isSuperUser: Boolean
        get() {
            val server = _serverList?.getSelectedServer()
            return if (server != null) {
                server.isSuperUser
            } else false
        }

    /**
     * Creates the label only once but applies the size, colour and digital asset font on every
     * call.
     */
    private fun setupLastReplicationDateLabel(context: Context) {
        // The label is created only when it does not exist yet.
        if (_lastReplicationDateLabel == null) {
            _lastReplicationDateLabel = Label(context)
            _lastReplicationDateLabel!!.gravity = Gravity.CENTER_HORIZONTAL
            _lastReplicationDateLabel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        _lastReplicationDateLabel?.textSize = ReplicationDateTextSize
        _lastReplicationDateLabel?.setTextColor(ReplicationDateColor)
        // The font is loaded from the assets on each call to this method.
        val replicationDateTypeface = Typeface.createFromAsset(context.assets, "fonts/ds_digit.ttf")
        _lastReplicationDateLabel?.typeface = replicationDateTypeface
    }

    /**
     * Shows the figures of the last stored run. Nothing is shown unless both stored dates parse.
     */
    private fun loadReplicationInfo() {
        if (_synchInfoRepository == null) {
            _synchInfoRepository = SynchInfoRepository(null)
        }
        val lastReplicationInfo = _synchInfoRepository?.getLastReplicationInfo()
        if (lastReplicationInfo != null) {
            // Begin and end dates are stored as SQL-formatted strings and parsed with
            // SqlDateFormatter.
            val startDateString = lastReplicationInfo.getValueAsString("LastSynchDateBegin")
            val endDateString = lastReplicationInfo.getValueAsString("LastSynchDateEnd")
            val upload = lastReplicationInfo.getValueAsInt("LastUploadBytes")
            val download = lastReplicationInfo.getValueAsInt("LastDownloadBytes")
            val lastReplicationTime = SqlDateFormatter.parse(endDateString)
            val startDate = SqlDateFormatter.parse(startDateString)
            // The duration is the end minus the begin in milliseconds. For example, 10:00:00 to
            // 10:02:30 gives 150000.
            if (lastReplicationTime != null && startDate != null) {
                showReplicationInfo(
                        lastReplicationTime,
                        upload,
                        download,
                        lastReplicationTime.time - startDate.time
                )
            }
        }
    }

    /**
     * Queries the photo state on the database write executor and applies it on the view's thread
     * through _handler.
     */
    private fun loadPhotoReplicationState() {
        // The repository query runs off the UI thread. A failure is reported and becomes a null
        // state.
        DBExecutor.getDatabaseWriteExecutor().execute {
            val state = try {
                PhotoReplicationStateRepository().getPhotoReplicationState()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                null
            }
            val capturedState = state
            // The UI update is posted to _handler so the labels are touched from the view's
            // thread.
            _handler.post { applyPhotoReplicationState(capturedState) }
        }
    }

    /**
     * Shows photo download progress from the last run and, once, a completion notice. The stored
     * total in "photoReplicationData" links consecutive calls.
     */
    private fun applyPhotoReplicationState(state: PhotoReplicationStateRepository.PhotoReplicationState?) {
        // Skipped entirely during a run, so the in-progress layout keeps the photo labels hidden.
        if (!_isWhileReplication) {
            try {
                val photoPreferences = SharedPreferencesManager(context, "photoReplicationData")
                // A null state or a total of zero or less means no pending photos.
                if (state == null || state.totalPhotoCount <= 0) {
                    val previousTotal = photoPreferences.getInt("lastTotalPhotoCount", 0)
                    // A positive stored total shows the "all downloaded" notice and resets the
                    // stored value to 0, so the following call hides the label. For example, a
                    // stored 50 produces one notice for 50 photos.
                    if (previousTotal > 0) {
                        photoPreferences.putInt("lastTotalPhotoCount", 0)
                        val text = resources.getString(R.string.PhotosAllDownloadedText, previousTotal)
                        _photoReplicationLabel?.text = buildSpannableWithColoredFirstWord(text)
                        _photoReplicationLabel?.visibility = VISIBLE
                    } else {
                        _photoReplicationLabel?.visibility = GONE
                    }
                    _photoReplicationRemainingLabel?.visibility = GONE
                } else {
                    // Remember the total so that completion can be reported later
                    photoPreferences.putInt("lastTotalPhotoCount", state.totalPhotoCount)
                    // Shows downloaded out of total, after storing the total for a later
                    // completion notice.
                    val completedText = resources.getString(
                            R.string.PhotosDownloadedText,
                            state.downloadedPhotoCount,
                            state.totalPhotoCount
                    )
                    _photoReplicationLabel?.text = buildSpannableWithColoredFirstWord(completedText)
                    _photoReplicationLabel?.visibility = VISIBLE

                    // For example, a total of 50 with 30 downloaded leaves 20. The line appears
                    // only if more replications are also expected.
                    val remainingCount = state.totalPhotoCount - state.downloadedPhotoCount
                    // Both the remaining photos and the remaining replication count must be
                    // positive for the line to be shown.
                    if (remainingCount > 0 && state.remainingReplicationCount > 0) {
                        val remainingText = resources.getString(
                                R.string.PhotosRemainingText,
                                remainingCount,
                                state.remainingReplicationCount
                        )
                        _photoReplicationRemainingLabel?.text = buildSpannableWithColoredFirstWord(remainingText)
                        _photoReplicationRemainingLabel?.visibility = VISIBLE
                    } else {
                        _photoReplicationRemainingLabel?.visibility = GONE
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                _photoReplicationLabel?.visibility = GONE
                _photoReplicationRemainingLabel?.visibility = GONE
            }
        }
    }

    /**
     * Colours the text up to the first space with the info colour. For example, "12 photos"
     * colours "12".
     */
    private fun buildSpannableWithColoredFirstWord(text: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder(text)
        val firstSpaceIndex = text.indexOf(' ')
        // No span is added when there is no space (index -1) or when the text starts with one
        // (index 0).
        if (firstSpaceIndex > 0) {
            spannable.setSpan(
                    ForegroundColorSpan(ColorManager.InfoColorText),
                    0,
                    firstSpaceIndex,
                    0
            )
        }
        return spannable
    }

    /**
     * Fills the counters with formatted byte totals and the duration. The date label is written
     * only in the Before state, because other states use it for speed or hide it.
     */
    private fun showReplicationInfo(time: Date?, upload: Int?, download: Int?, diff: Long) {
        // Date(0) is the epoch, so only times after it count as a real run.
        val date = Date(0)
        if (time != null && time.after(date)) {
            val dateString = ValueFormatter.formatDateValue(time, ReplicationDateFormat)
            val uploadString = SizeCalculator.byteToDisplayByte(upload ?: 0)
            val downloadString = SizeCalculator.byteToDisplayByte(download ?: 0)
            val diffString = DateCalculator.milisecondsToDisplayHour(diff, true)
            _uploadCurrentLabel?.text = uploadString
            _uploadFromLabel?.text = ""
            _uploadTotalLabel?.text = ""
            _downloadCurrentLabel?.text = downloadString
            _downloadFromLabel?.text = ""
            _downloadTotalLabel?.text = ""
            _timeLabel?.text = diffString
            // In other states the date label is left as is, since it holds the speed readout or is
            // hidden.
            if (_viewState == SynchViewState.Before) {
                _lastReplicationDateLabel?.text = dateString
            }
        } else {
            // Without a valid time, the counters are blanked and the date label shows the
            // no-replication text.
            _uploadCurrentLabel?.text = ""
            _uploadFromLabel?.text = ""
            _uploadTotalLabel?.text = ""
            _downloadCurrentLabel?.text = ""
            _downloadFromLabel?.text = ""
            _downloadTotalLabel?.text = ""
            _lastReplicationDateLabel?.text =
                    _application?.resources?.getString(R.string.NoReplicationText)
            _timeLabel?.text = ""
        }
    }

    /**
     * Writes the run's begin and end times, byte totals and numeric state through the repository.
     */
    private fun saveReplicationInfo(
            beginTime: Date,
            endTime: Date,
            uploadBytes: Int,
            downloadBytes: Int,
            state: Int
    ) {
        if (_synchInfoRepository == null) {
            _synchInfoRepository = SynchInfoRepository(null)
        }
        _synchInfoRepository?.updateReplicationInfo(
                beginTime,
                endTime,
                uploadBytes,
                downloadBytes,
                state,
                false
        )
    }

    /**
     * True when the repository returns any last-replication record.
     */
    private fun isFirstReplicationDone(): Boolean {
        if (_synchInfoRepository == null) {
            _synchInfoRepository = SynchInfoRepository(null)
        }
        val lastReplicationInfo = _synchInfoRepository?.getLastReplicationInfo()
        return lastReplicationInfo != null
    }

    /**
     * Builds the in-progress row: a cancel image button followed by the progress bar with grey and
     * green drawables.
     */
    private fun createProgressBar(context: Context) {
        val res = context.resources
        _progressBarPanel = LinearLayout(context)
        _progressBarPanel!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        _progressBarPanel!!.setPadding(0, ProgressbarTopPadding, 0, ProgressbarBottomPadding)
        _progressBarPanel!!.gravity = Gravity.CENTER_VERTICAL
        //add a cancel button at the left side
        val cancelButton = ImageButton(context);
        // The pressed state uses a tinted copy of the same icon.
        val cancelDrawable = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_cancel, null)
        // mutate() gives the tinted copy its own drawable state, so tinting it does not change the
        // plain icon used for the normal state.
        val stateDrawable = ViewStateFactory.createStates(
            cancelDrawable,
            BinaryService.getInstance()
                .setTint(
                    ResourcesCompat.getDrawable(res, R.drawable.ico_rep_cancel, null)!!.mutate(),
                    ColorManager.ColorPrimaryDark
                )
        )
        cancelButton.background = stateDrawable
        cancelButton.setOnClickListener(_cancelListener)

        //add the progress bar
        _progress = ProgressBar(context)
        // Progress uses the green drawable over a grey background.
        _progress!!.layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val GrayDrawable = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_progress_grey, null);
        _progress!!.setBackgroundDrawable(GrayDrawable)

        val progressDrawable = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_progress_green, null);
        _progress!!.setProgressDrawable(progressDrawable);

        _progressBarPanel!!.addView(cancelButton)
        _progressBarPanel!!.addView(_progress)
    }

    /**
     * The gauge drawables are loaded only once per view. The gauge starts on slot 0.
     */
    private fun createGaugeImage(context: Context) {
        val res = context.resources
        _gauge = ImageView(context)
        // Loads the four gauge images only when the array does not exist yet.
        if (_gaugeDrawables == null) {
            _gaugeDrawables = arrayOfNulls(4)
            _gaugeDrawables!![0] = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_orange, null)
            _gaugeDrawables!![1] = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_green, null)
            _gaugeDrawables!![2] = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_error, null)
            _gaugeDrawables!![3] = ResourcesCompat.getDrawable(res, R.drawable.ico_rep_download, null)
        }
        _gauge!!.setImageDrawable(_gaugeDrawables!![0])
    }

    /**
     * Marks the start of a run. Call it before feeding updateStatus, since endSynchronize measures
     * duration from the start date set here.
     */
    fun beginSynchronize() {
        keepScreenOn = true
        _isWhileReplication = true
        _replicationStartDate = GregorianCalendar()
        // Runs the periodic task once right away; setupUIWhileReplication schedules the next run
        // one second later.
        _runnable.run()
        // Counters are cleared so that speed calculations through prevBytes start from zero.
        _prevUploadBytes = 0
        _prevDownloadBytes = 0
        // The in-progress layout disables the menus and shows the progress bar.
        setupUIWhileReplication()
    }

    val isReplication: Boolean
        get() = _isWhileReplication

    /**
     * Ends a run. On Ok it stores and shows the figures, switches to the success layout and does
     * follow-up work; otherwise it shows the error layout.
     */
    private fun endSynchronize(connectionState: ReplicationState, downloadBytes: Int, uploadBytes: Int) {
        _isWhileReplication = false
        // Stops the periodic task scheduled by the in-progress layout.
        _handler.removeCallbacks(_runnable)
        if (connectionState == ReplicationState.Ok) {

            val cal = GregorianCalendar()
            val time = cal.time
            // If beginSynchronize never set a start date, the method returns here. Saving, the
            // layout change, the cache clear and the screen-on reset below are then all skipped.
            val startTime = _replicationStartDate?.time ?: return
            saveReplicationInfo(
                    startTime,
                    time,
                    uploadBytes,
                    downloadBytes,
                    connectionState.value
            )
            // Duration in milliseconds between the start date and the current time.
            val diff = cal.timeInMillis - (_replicationStartDate?.timeInMillis ?: 0L)
            showReplicationInfo(time, uploadBytes, downloadBytes, diff)
            _lastReplicationDateLabel?.setTextColor(ReplicationDateColorAfter)
            setupUIAfterValidReplication()

            // First-run follow-up: clears the default preferences and copies the first stored
            // user's id into the application info.
            if (_firstReplication) {
                val application = Application.getInstance()!!.application
                val context = application!!.applicationContext
                val prefs = SharedPreferencesManager(context)
                // Preferences written before the first replication are discarded.
                prefs.clearAllData()
                var user: User? = null
                try {
                    // A lookup failure is only printed, leaving the user id unchanged.
                    user = User.findFirst()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (user != null) {
                    val externalId = user.userId
                    if (externalId != null) {
                        ApplicationContext.getInstance().getApplicationInfo().setUserId(externalId)
                    }
                }
                _firstReplication = false
            }
            // Only the storekeeper variant checks for documents to announce.
            if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                ShowPushNotificationsIfExist()
            }

            // A pending update installs only after a successful run, and the flag is cleared
            // afterwards either way.
            if(_isUpdate) installApplication()

            _isUpdate = false

            // The post-replication device check runs on the write executor, and only when the
            // script version is current.
            if(Updater.isActualScriptVersion()){
                DBExecutor.getDatabaseWriteExecutor().execute {
                    try {
                        val userDeviceRepository: UserDeviceRepository = UserDeviceRepository(null)
                        userDeviceRepository.afterReplCheck(this.context)
                    }
                    catch (e: Exception){
                        ExceptionHandler.handleException(e)
                    }
                }
            }
        } else {
            setupUIOnError()
        }
        // Runs on both Ok and error, but not after the early return above.
        ParameterManager.clearCache()
        keepScreenOn = false
    }

    /**
     * Posts one notification when any document is in KReceivedForEdit status. The title carries
     * the count, and a tap opens the warehouse document window.
     */
    private fun ShowPushNotificationsIfExist(){
        val applicationBaseActivity = Application.getInstance()!!.application
        // Counts documents by their numeric status value.
        val docsToChck = DocumentRepository(null).countDocumentByStatus(
                DocumentStatus.KReceivedForEdit.value)
        // The channel is created before building the notification.
        if (docsToChck > 0) {
            createNotificationChannel()


            val intentContent = applicationBaseActivity!!.getIntent(WindowType.WarehouseDocument,
                    false)
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
            // FLAG_UPDATE_CURRENT refreshes an existing intent's extras.
            val activPI  = PendingIntent.getActivity(applicationBaseActivity.applicationContext, 0, intentContent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // The channel id must match the one registered in createNotificationChannel.
            val builder = NotificationCompat.Builder(applicationBaseActivity.applicationContext, NotificationChannelId)
                    .setSmallIcon(R.drawable.app_ico)
                    .setContentTitle(resources.getString(R.string.DocsForWerifyMsg) + docsToChck)
                    .setContentText(resources.getString(R.string.ExistsNewDocsForWerifyMsg))
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(resources.getString(R.string.ExistsNewDocsForWerifyMsg)))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(activPI)
                    .setAutoCancel(true)

            val mContext = applicationBaseActivity.applicationContext

            val notificationManager = NotificationManagerCompat.from(mContext)
            // A fixed notification id means a later post replaces the earlier notification instead
            // of adding another.
            notificationManager.notify(NotificationDocId, builder.build())
        }
    }

    /**
     * Registers the channel used by ShowPushNotificationsIfExist.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "CharSequenceName"
            val description = "Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Registering a channel that already exists does not create a second one.
            val channel = NotificationChannel(NotificationChannelId, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager: NotificationManager? = _application?.getSystemService(
                    NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Listener and task objects defined elsewhere receive this view and act through its public and
     * internal members. Being property initializers, they exist before any constructor body runs.
     */
    private val _runnable = SynchronizeViewRunnable(this)
    private val _synchServerSet: OnSynchronizationServerSet = SynchronizeViewServerSetListener(this)
    private val _onWebServiceResponse: OnWebServiceResponse = SynchronizeViewWebServiceResponseListener(this)
    /**
     * Opens the user choice dialog; exceptions go to ExceptionHandler.
     */
    private val _userListener: OnClickListener = OnClickListener {
        try {
            showUserChooseDialog()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    /**
     * Opens the replication logs window through the application's window switching.
     */
    private val _replicationLogsListener: OnClickListener = OnClickListener {
        val application = Application.getInstance()!!.application
        application.startActivity(WindowType.ReplicationLogs)
    }
    private val _backPressed: OnBackButtonPressed = SynchronizeViewBackPressedListener(this)
    private val _synchronizeConfigListener: OnClickListener = OnClickListener {
        try {
            handleConfigClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    private val _userChoosed: OnUserIdentityChoosed = SynchronizeViewUserChoosedListener(this)
    private val _clickListener: OnClickListener = SynchronizeViewClickListener(this)
    /**
     * Forwards a cancel tap to the externally supplied click listener, and only while a run is
     * active.
     */
    private val _cancelListener: OnClickListener = OnClickListener { v ->
        if (_synchClick != null && _isWhileReplication) {
            _synchClick?.onClick(v)
        }
    }
    /**
     * Used by the synch button only after setupUIAfterValidReplication installs it.
     */
    private val _okListener: OnClickListener = SynchronizeViewOkListener(this)
    private val _clearListener: OnClickListener = SynchronizeViewClearListener(this)

    /**
     * Filled only by the constructor that takes a ReplicationActivity. The other constructors
     * leave all three null.
     */
    private var _appUpdateManager: AppUpdateManager? = null
    private var _activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var _installStateUpdatedListener: InstallStateUpdatedListener? = null


    /**
     * Checks the update service for a flexible update whose version prefix matches the installed
     * version name, and starts the update flow when they match.
     */
    private fun checkForInAppUpdate() {

        if(_appUpdateManager == null)
            _appUpdateManager = AppUpdateManagerFactory.create(context)

        // The install listener is registered before the request, so install progress reaches the
        // activity's listener.
        _appUpdateManager!!.registerListener(_installStateUpdatedListener!!)

        val appUpdateInfoTask: Task<AppUpdateInfo> = _appUpdateManager!!.appUpdateInfo

        var versionName = ""

        // On failure the installed name stays empty, so no prefix can match below.
        try {
            versionName = (VersionRepository(null)).getVersionName()
        }
        catch (ex: java.lang.Exception){
            ExceptionHandler.handleException(ex)
        }

        val versionNameList =  mutableListOf(versionName)

        // The installed name is read before the asynchronous request returns and is used inside
        // the callback.
        appUpdateInfoTask.addOnSuccessListener {
            // Requires an available update, the flexible type allowed and a version code above the
            // threshold. Otherwise only the "no updates" toast is shown.
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    && it.availableVersionCode() > 9200000) {

                val availableUpdateCode = it.availableVersionCode()
                val availableUpdateName = availableUpdateCode.toString();
                // Codes starting with '1' use their first five digits and all others their first
                // four. For example, 9501042 gives "9501".
                val availPrefix =
                    if(availableUpdateName[0] == '1')
                        availableUpdateCode.toString().substring(0,5)
                    else
                        availableUpdateCode.toString().substring(0,4)

                val installPrefix = versionNameList[0].replace(".","");

                // When the prefixes differ, nothing happens and no message is shown.
                if(installPrefix == availPrefix)
                    _appUpdateManager!!.startUpdateFlowForResult(it, _activityResultLauncher!!, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
            }
            else{
                // Shown when the update check fails any of the three conditions.
                Toast.makeText(context,  resources.getString(R.string.UpdatesNotAvailableArchive), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The checkbox must exist; the !! throws when the multimedia row was never built.
     */
    protected fun handleMultimediaPanelClicked()
    {
       _multimediaCheck!!.setChecked(!_multimediaCheck!!.isChecked())
    }

    /**
     * Prepares data for the UserMessages window, with "Limit" 10 and "Status" 0 on a UserMessage
     * entity.
     */
    internal fun setShowUserMessageList() {
        val application = Application.getInstance()!!.application
        val entityData = EntityData()
        val uMEntity = Entity(EntityType.UserMessage.value)
        // Both values are set on the same entity passed to the window.
        entityData.setValue(uMEntity, "Limit", 10)
        entityData.setValue(uMEntity, "Status", 0)
        application.addContainerData(WindowType.UserMessages.value, entityData as IComponentData)
    }

    /**
     * Returns false when the checkbox was never created.
     */
    fun isMultimediaChecked(): Boolean{
            return _multimediaCheck?.isChecked() ?: false
    }

    private fun checkIfIsNewerVersion(): Boolean{
       return false;
    }

    private fun getVersionText(): String? {
        return null
    }

    override fun addControl(control: IControl, layoutInfo: ControlLayoutInfo) {

    }

    override fun clear() {

    }

    override fun removeControl(control: IControl) {

    }

    /**
     * One value per setupUI method. reloadUiWithTranslations switches on it to re-apply the
     * current layout.
     */
    private enum class SynchViewState {
        Before,
        While,
        After,
        OnError
    }

    /**
     * Scaled padding values are computed once, when the companion is first used, so DisplayMeasure
     * must be ready by then.
     */
    companion object {
        /**
         * Text sizes are float values handed to the labels' textSize.
         */
        const val DetailsTextSize = 15.0f
        const val ErrorMessageSize = 15.0f
        const val IconErrorIndex = 2
        const val IconNormalIndex = 0
        const val IconOkIndex = 1
        const val IconUpdateIndex = 3
        const val ReplicationDateTextSize = 29.0f
        const val ReplicationTextSize = 13.0f
        const val TableNameTextSize = 12.0f
        /**
         * Pixel lengths scaled through DisplayMeasure from the given base values.
         */
        val IconTopPadding = DisplayMeasure.getInstance().scalePixelLength(20)
        val UpdateButtonHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(40)
        val ProgressbarTopPadding = DisplayMeasure.getInstance().scalePixelLength(20)
        val Padding = DisplayMeasure.getInstance().scalePixelLength(5)
        val TopPanelHPadding = DisplayMeasure.getInstance().scalePixelLength(1)
        val BottomPanelPadding = DisplayMeasure.getInstance().scalePixelLength(13)
        val ProgressbarBottomPadding = DisplayMeasure.getInstance().scalePixelLength(10)
        /**
         * The date colours used before and after a run both resolve to this same colour.
         */
        val InformationPanelItemsTextColor = ColorManager.ColorPrimaryDark
        val ReplicationDateColor = InformationPanelItemsTextColor
        val ReplicationDateColorAfter = ReplicationDateColor
        val ReplicationDateFormat = "DT"
        val DefaultLanguage = LanguageType.English
        private const val UpdateTextVersionSize = 12.0f
        private const val BytesTextSize = 15.0f
        /**
         * Shared by the channel registration and the notification builder.
         */
        private const val NotificationChannelId = "2"
        private const val NotificationDocId = 1
        private const val LastReplicationTextSize = ReplicationTextSize
        private const val LastReplicationFinishDateSize = 18.0f
        private const val PhotoReplicationTextSize = 15.0f
    }
}
