/*
 * Shows the about screen and, when its label is tapped, asks Google Play for a flexible in-app
 * update. onCreate puts AboutView inside a CoordinatorLayout root, which a Snackbar can attach to.
 * checkForInAppUpdate creates the AppUpdateManager on first use and registers the install
 * listener. It starts the update flow only when the available version code matches the installed
 * version name, or in the demo build. Once the download completes, the listener shows a restart
 * snackbar, and onDestroy unregisters it.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControlContainer
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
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
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.repository.version.VersionRepository

public class AboutActivity : BaseActivity() {

    private var _aboutView: AboutView? = null
    private var _appUpdateManager: AppUpdateManager? = null
    /**
     * Registered when the activity is constructed, because result launchers must be registered
     * before the activity starts. The returned result code is not used.
     */
    private val _activityResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result: ActivityResult ->
            result.resultCode
        }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true);

        try {
            setWindowTitle(this.getResources().getString(R.string.AboutTitleText));
            if(_aboutView == null)
                _aboutView = AboutView(this);
            // The non-null assertion throws if AboutView has no label, and the catch below then
            // handles the error.
            _aboutView!!.label!!.setOnClickListener(OnClickListener {
               checkForInAppUpdate()
            })

            val abstractLayout: IControlContainer = _aboutView!!;
            val layout = CoordinatorLayout(this);
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

            val aboutView = abstractLayout as View;
            aboutView.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
            layout.addView(aboutView);
            super.setContentView(layout);
        }
        catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }
    }

    override fun onDestroy() {
        // The safe call covers the case where the manager was never created because the label was
        // never tapped.
        _appUpdateManager?.unregisterListener(_installStateUpdatedListener)
        super.onDestroy()
    }

    private fun checkForInAppUpdate() {
        if(_appUpdateManager == null)
            _appUpdateManager = AppUpdateManagerFactory.create(applicationContext);

        _appUpdateManager!!.registerListener(_installStateUpdatedListener)
        val appUpdateInfoTask = _appUpdateManager!!.appUpdateInfo
        val app = application as WaproMobileApplication


        // A failure to read the version name yields "", which can only match in the demo build.
        val versionName = try {
            VersionRepository(null).versionName
        }catch (ex: java.lang.Exception){
            ExceptionHandler.handleException(ex)
            ""
        }

        // An update is offered only when one is available, a flexible update is allowed and the
        // version code exceeds 9200000. That guarantees at least seven digits for the substring
        // below.
        appUpdateInfoTask.addOnSuccessListener  { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                && appUpdateInfo.availableVersionCode() > 9200000

                ) {
                // The leading digits of the available version code must match the installed version name without dots
                val availableVersionCode = appUpdateInfo.availableVersionCode().toString()
                val versionBegin = if (availableVersionCode[0] != '1')
                    availableVersionCode.substring(0,4) else availableVersionCode.substring(0,5)

                val convertedVersion = (versionName ?: "").replace(".", "")
                // The demo build skips the version match.
                if(convertedVersion == versionBegin || app.isDemoVersion) {
                    _appUpdateManager!!.startUpdateFlowForResult(
                        appUpdateInfo,
                        _activityResultLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    )
                }else{
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.CompatibleVersion),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.UpdatesNotAvailable),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Any failure to fetch update info shows the same message as when no update exists.
        appUpdateInfoTask.addOnFailureListener {
            Toast.makeText(
                applicationContext,
                resources.getString(R.string.UpdatesNotAvailable),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Reacts only to the DOWNLOADED status; every other install state is ignored.
     */
    var _installStateUpdatedListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        }
    }



    /**
     * The indefinite snackbar stays until the user taps RESTART, which calls completeUpdate to
     * install the downloaded update. Nothing is shown if AboutView was never created.
     */
    private fun popupSnackbarForCompleteUpdate() {
        if(_aboutView == null)
            return;

        val snackbar =
            Snackbar.make(
                _aboutView as View,
                "Pobrano aktualizację",
                Snackbar.LENGTH_INDEFINITE
            )
        if(_appUpdateManager == null)
            _appUpdateManager = AppUpdateManagerFactory.create(applicationContext);

        snackbar.setAction("RESTART") { _appUpdateManager!!.completeUpdate() }
        snackbar.setActionTextColor(resources.getColor(R.color.colorPrimary))
        snackbar.show()
    }
}
