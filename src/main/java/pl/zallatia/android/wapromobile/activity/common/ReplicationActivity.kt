/*
 * Hosts the replication screen: onCreate stores one replication server built from Configuration,
 * then places the view from SynchronizeWindow inside a CoordinatorLayout. The back button and
 * toolbar items first ask the window whether replication is running, and if it is they leave the
 * screen open and show a toast. Otherwise they read DatabaseInfo on a short-lived background
 * thread and post the result back to the UI thread. There they either leave normally or, when
 * there is no database, offer to close the whole task. An in-app update listener shows a restart
 * snackbar once an update has downloaded.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Dialog.OnClickListener

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

import java.util.UUID
import java.util.concurrent.Executors

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.synchronize.ISynchronizationServerManager
import pl.zallatia.android.wapromobile.synchronize.LanguageType
import pl.zallatia.android.wapromobile.synchronize.SynchronizationServerHost
import pl.zallatia.android.wapromobile.synchronize.SynchronizationServerInfo
import pl.zallatia.android.wapromobile.synchronize.SynchronizationServerManager
import pl.zallatia.android.wapromobile.synchronize.SynchronizeWindow

class ReplicationActivity : BaseActivity() {
    /**
     * Registered as a property initializer, so it exists before the activity reaches STARTED, as
     * registerForActivityResult requires.
     */
    private val _activityResultLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result: ActivityResult ->
        result.resultCode
    }

    /**
     * Stays null until popupSnackbarForCompleteUpdate creates it, so the public getter can return
     * null.
     */
    private var _appUpdateManager: AppUpdateManager? = null
    /**
     * Reacts only to DOWNLOADED and ignores every other install state; nothing in this class
     * registers it, and it is only exposed through installStateUpdatedListener.
     */
    var _installStateUpdatedListener: InstallStateUpdatedListener = InstallStateUpdatedListener { state: InstallState ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification and
            // request user confirmation to restart the app.
            popupSnackbarForCompleteUpdate()
        }
    }

    /**
     * Set in onCreate and stays null if onCreate throws before that; the !! in the back and menu
     * handlers then throws into their catch branches, which fall back to the base behaviour.
     */
    private var _window: SynchronizeWindow? = null

    /**
     * Fresh random id for each activity instance, passed to SynchronizeWindow as its session log
     * id.
     */
    private val _currentSessionLogId: UUID

    init{
        _currentSessionLogId = UUID.randomUUID()
    }

    val activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>
        get() = _activityResultLauncher
    val appUpdateManager: AppUpdateManager?
        get() = _appUpdateManager
    val installStateUpdatedListener: InstallStateUpdatedListener
        get() = _installStateUpdatedListener

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)

         setDisplayHomeAsUpEnabled(true);
         try {
             // Builds a one-entry server list: the configured replication address serves as both
             // host name and IP, with the configured port, Polish language and the fixed name
             // ExternalDeployment; save() runs before the manager is handed to the window.
             val serverList: MutableList<SynchronizationServerInfo> = ArrayList()
             val server = SynchronizationServerInfo()
             val host = SynchronizationServerHost()
             host.setHost(pl.zallatia.android.wapromobile.Configuration.getReplicationServerAddress())
             host.setIp(pl.zallatia.android.wapromobile.Configuration.getReplicationServerAddress())
             host.setPort(pl.zallatia.android.wapromobile.Configuration.getReplicationServerPort())
             val hosts: MutableList<SynchronizationServerHost> = ArrayList()
             hosts.add(host)
             server.setHostsList(hosts)
             server.setLanguageType(LanguageType.Polish)
             server.setName("ExternalDeployment")
             serverList.add(server)
             val serversManager: ISynchronizationServerManager = SynchronizationServerManager()
             serversManager.setServers(serverList)
             serversManager.save()

             _window = SynchronizeWindow(
                 this,
                 _currentSessionLogId,
                 serversManager
             )
             val container = _window!!.createView()
             val databaseInfo = DatabaseInfo.find()

             // A missing or empty database opens the Configuration window, but this method still
             // goes on to build and set its own content.
             if(databaseInfo == null || databaseInfo.isEmpty){
                 val app = application as WaproMobileApplication
                 app.startActivity(WindowType.Configuration, false)
             }

             // The window's view becomes the first child of android.R.id.content through this
             // CoordinatorLayout, and popupSnackbarForCompleteUpdate anchors its snackbar to that
             // child.
             val layout = CoordinatorLayout(this)
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val view = container as View
            view.layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
            )
            layout.addView(view)
            setContentView(layout)

        } catch (exception: Exception) {
            // Failures are only reported, so the activity stays open, possibly without content and
            // with _window still null.
            ExceptionHandler.handleException(exception)
        }
    }

     /**
      * While replication runs, the back press is refused. Otherwise the DatabaseInfo lookup runs
      * off the UI thread. With no database, a dialog appears whose confirm button calls
      * finishAffinity and whose cancel button has no listener; with a database, the normal back
      * action runs.
      */
     public override fun onBackPressed() {
         try {
             if (_window!!.isReplication()) {
                 Toast.makeText(this, "Trwa replikacja. Wyjście z okna nie jest możliwe.", Toast.LENGTH_LONG).show()
                 return
             }
         } catch (e: Exception) {
             ExceptionHandler.handleException(e)
             superOnBackPressed()
             return
         }

         runInBackground {
             try {
                 val databaseInfo = DatabaseInfo.find()

                 runOnUiThread{
                     if(databaseInfo == null || databaseInfo.isEmpty){
                         val listener = object : OnClickListener {
                             override fun onClick(view: View): Boolean {
                                 finishAffinity()
                                 return true
                             }
                         }
                         // Errors from showing the dialog are ignored, and the screen stays open.
                         try {
                             showMessageDialog(
                                 resources.getString(R.string.AttensionDialogTitle),
                                 resources.getString(R.string.BackBlockedInReplication),
                                 listener,
                                 resources.getString(R.string.TAK),
                                 null,
                                 resources.getString(R.string.NIE),
                                 R.drawable.toast_warning_ico
                             )
                         } catch (ex: Exception) {}
                     }
                     else{
                         superOnBackPressed()
                     }
                }
             } catch (e: Exception) {
                     // Lookup errors are reported on the UI thread, and the back press still
                     // completes.
                     runOnUiThread{
                         ExceptionHandler.handleException(e)
                         superOnBackPressed()
                     }
                 }
         }
    }

    private fun superOnBackPressed(){
        super.onBackPressed()
    }

    /**
     * Each call creates a new single-thread executor; shutdown() right after execute lets the
     * queued task finish and then ends the thread.
     */
    private fun runInBackground(task: () -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute { task() }
        executor.shutdown()
    }

    /**
     * Mirrors onBackPressed for every item, not only home. While replication runs it returns
     * false; otherwise it returns true at once, before the background lookup decides, and the base
     * handler's later result is discarded.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            if (_window!!.isReplication()) {
                Toast.makeText(this, "Trwa replikacja. Wyjście z okna nie jest możliwe.", Toast.LENGTH_LONG).show()
                return false
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return superOnOptionsItemSelected(item)
        }

        runInBackground {
            try {
                val databaseInfo = DatabaseInfo.find()

                runOnUiThread{
                    if(databaseInfo == null || databaseInfo.isEmpty){
                        val listener = object : OnClickListener {
                            override fun onClick(view: View): Boolean {
                                finishAffinity()
                                return true
                            }
                        }
                        try {
                            showMessageDialog(
                                resources.getString(R.string.AttensionDialogTitle),
                                resources.getString(R.string.BackBlockedInReplication),
                                listener,
                                resources.getString(R.string.TAK),
                                null,
                                resources.getString(R.string.NIE),
                                R.drawable.toast_warning_ico
                            )
                        } catch (ex: Exception) {}
                    }
                    else{
                        superOnOptionsItemSelected(item)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread{
                    ExceptionHandler.handleException(e)
                    superOnOptionsItemSelected(item)
                }
            }
        }

        return true
    }

    private fun superOnOptionsItemSelected(item: MenuItem) : Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs the content's first child, the CoordinatorLayout from onCreate, and shows nothing if
     * no content was set. The snackbar stays until acted on, and its RESTART action calls
     * completeUpdate to install the downloaded update.
     */
    private fun popupSnackbarForCompleteUpdate() {
        val group = findViewById<ViewGroup>(android.R.id.content)
        if (group != null && group.childCount > 0) {
            val snackbar = Snackbar.make(group.getChildAt(0),
                "Pobrano aktualizację",
                Snackbar.LENGTH_INDEFINITE)

            if(_appUpdateManager == null)
                _appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

            snackbar.setAction("RESTART") {
                _appUpdateManager!!.completeUpdate()
            }
            snackbar.setActionTextColor(resources.getColor(R.color.colorPrimary))

            snackbar.show()
        }
    }
}
