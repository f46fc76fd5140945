/*
 * Shows a registration screen with the product's icon, name, site address, version and requirement
 * text, and on confirmation moves the app from demo or Start mode to the business version and
 * opens replication. onCreate chooses the branding from substrings of APPLICATION_ID and the
 * wording from the current Version and Variant. The button's listener calls askQuestion, which
 * shows a QuestionDialog whose yes listener runs registerApplication. registerApplication updates
 * the demo flag, the replication block, the version, the variant, the replication preferences and
 * the empty-database flag, then starts the Replication window and finishes. onActivityResult gives
 * a second route for the LICENCE request code.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

class RegisterApplicationActivity : BaseActivity() {
    /**
     * Set in onCreate; the other methods reach it through safe calls, so while it is null those
     * calls are skipped.
     */
    private var _application: WaproMobileApplication? = null
    /**
     * Created on the first click and reused afterwards, so its yes and no labels are fixed when it
     * is first built.
     */
    private var _questionDialog: QuestionDialog? = null

    /**
     * Exceptions from building or showing the dialog go to ExceptionHandler instead of escaping
     * the click.
     */
    private val _registerClick = View.OnClickListener {
        try {
            askQuestion()
        } catch (exc: Exception) {
            ExceptionHandler.handleException(exc)
        }
    }

    /**
     * Registration runs before the dialog is closed.
     */
    private val _yesClick = OnClickListener {
        registerApplication()
        _questionDialog?.close()
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _application = application as WaproMobileApplication
        setWindowTitle(resources.getString(R.string.RegisterAppTitleText))
        setContentView(R.layout.register_application)

        setDisplayHomeAsUpEnabled(true)

        // Holds the "Vers" label plus the code version name for textViewVersionName, then is
        // cleared at setLength(0) and reused for the requirements text.
        val versionInfo = StringBuilder()
        versionInfo.append(resources.getString(R.string.Vers))
        versionInfo.append(Configuration.getCodeVersionName())

        val appPackage = APPLICATION_ID
        val imageAppIco = findViewById<ImageView>(R.id.imageViewAppIco)
        imageAppIco.layoutParams.width = DisplayMeasure.getInstance().scalePixelLength(120)
        imageAppIco.layoutParams.height = DisplayMeasure.getInstance().scalePixelLength(120)

        val textViewWWWLink = findViewById<TextView>(R.id.textViewWWWLink)
        val textViewAppName = findViewById<TextView>(R.id.textViewAppName)
        // The substring tests run in order, and "wapromobile2" is tested before "wapromobile"
        // because it contains it. Only a match after position 0 counts. With the current id,
        // "waproinwentaryzator" is found at index 20, so the stocktaking icon, URL and name are
        // used. If nothing matches, only the default icon is set.
        if (appPackage.indexOf("wapromobile2") > 0) {
            imageAppIco.setImageResource(R.drawable.app_gray_ico)
            textViewWWWLink.text = getString(R.string.WaproMobileTraderURL)
            textViewAppName.text = resources.getString(R.string.app_name_mob2)
        } else if (appPackage.indexOf("wapromobile") > 0) {
            imageAppIco.setImageResource(R.drawable.app_ico)
            textViewWWWLink.text = getString(R.string.WaproMobileTraderURL)
            textViewAppName.text = resources.getString(R.string.app_name_mob)
        } else if (appPackage.indexOf("wapromagazynier") > 0) {
            imageAppIco.setImageResource(R.drawable.app_mag_ico)
            textViewWWWLink.text = getString(R.string.WaproMobileStorekeeperURL)
            textViewAppName.text = resources.getString(R.string.app_name_mag)
        } else if (appPackage.indexOf("waproinwentaryzator") > 0) {
            imageAppIco.setImageResource(R.drawable.app_st_ico)
            textViewWWWLink.text = getString(R.string.WaproMobileStocktakingBestURL)
            textViewAppName.text = resources.getString(R.string.app_name_inv)
        } else if (appPackage.indexOf("softlab") > 0) {
            imageAppIco.setImageResource(R.drawable.app_soft_ico)
            textViewWWWLink.text = getString(R.string.SoftlabURL)
            textViewAppName.text = resources.getString(R.string.app_name_soft)
        } else {
            imageAppIco.setImageResource(R.drawable.app_ico)
        }

        val textViewVersionName: TextView = findViewById(R.id.textViewVersionName)
        textViewVersionName.text = versionInfo.toString()

        val textViewDemoVersionInfo = findViewById<TextView>(R.id.textViewDemoVersionInfo)
        // The Start version shows StartVersionText, and every other version shows DemoVersionText.
        val demoTextId =
            if (Version.getVersion() === ApplicationVersion.Start) R.string.StartVersionText else R.string.DemoVersionText

        textViewDemoVersionInfo.text = resources.getString(demoTextId)

        val appVariant = Variant.getVariant()
        val bestVersion = appVariant === ApplicationVariant.MobileStocktakingBest
        val softlabVersion = appVariant === ApplicationVariant.MobileStocktakingSoftlab

        val program = if (softlabVersion) {
            "Softlab ERP"
        } else if (bestVersion) {
            "WAPRO Best"
        } else {
            ""
        }
        versionInfo.setLength(0)
        versionInfo.append(resources.getString(R.string.appReq))
        versionInfo.append("\n")
        versionInfo.append("WAPRO Mobile ")
        versionInfo.append(resources.getString(R.string.appReq1))
        versionInfo.append(if (bestVersion || softlabVersion) program else "WAPRO Mag")
        // The Softlab variant leaves out appReq2.
        versionInfo.append(if (softlabVersion) "" else resources.getString(R.string.appReq2))
        versionInfo.append(resources.getString(R.string.inActVer))
        versionInfo.append("\n\n")
        versionInfo.append(resources.getString(R.string.moreInfo))
        val textViewRegsiterInfo: TextView = findViewById(R.id.textViewRegsiterInfo)
        textViewRegsiterInfo.text = versionInfo.toString()

        val button = findViewById<Button>(R.id.buttonRegisterApp)
        button.apply {
            // The button text is replaced only for the Start version; otherwise the layout's own
            // text stays.
            if (Version.getVersion() === ApplicationVersion.Start) this.text = resources.getString(R.string.ActivityBussinessVersionTitleText)
            setButtonStyle(ButtonStyle.Red)
            setOnClickListener(_registerClick)
        }
    }

    /**
     * If the version is already Bussines, only the database is cleared. Otherwise the version
     * becomes Bussines, the variant and systemId are chosen by the same substring tests as
     * onCreate, the preferences are saved, and the empty-database flag is recorded.
     */
    private fun registerApplication(){
        try {
            _application?.setDemoVersion(false)
            // Posts false so that replication is no longer blocked.
            WaproMobileApplication.isReplicationBlocked().postValue(false)

            if(Version.getVersion() == ApplicationVersion.Bussines){
                _application?.clearDatabase()
            }
            else{
                Version.setVersion(ApplicationVersion.Bussines)

                val pref = ReplicationPref(this)

                val appPackage = APPLICATION_ID
                // There is no separate "wapromobile2" test here; such an id contains "wapromobile"
                // and so takes the MobileTrader branch. When no branch matches, the variant is
                // left unchanged and the preferences are still saved.
                if(appPackage.indexOf("wapromobile") > 0) {
                    Variant.setVariant(ApplicationVariant.MobileTrader)
                    pref.systemId = "3000002"
                }
                else
                if (appPackage.indexOf("wapromagazynier") > 0) {
                    Variant.setVariant(ApplicationVariant.MobileStorekeeper)
                    pref.systemId = "3000002"
                }
                else
                if (appPackage.indexOf("waproinwentaryzator") > 0) {
                    Variant.setVariant(ApplicationVariant.MobileStocktakingBest)
                    pref.systemId = "4000001"
                }
                else
                if (appPackage.indexOf("softlab") > 0) {
                    Variant.setVariant(ApplicationVariant.MobileStocktakingSoftlab)
                    pref.systemId = "9000001"
                }

                pref.Save()
                val databaseInfo = DatabaseInfo.find()

                // When DatabaseInfo.find returns null, the database is treated as empty.
                val isEmptyDatabase = databaseInfo?.isEmpty() ?: true
                ApplicationContext.getInstance().applicationInfo.setEmptyDatabase(isEmptyDatabase)
            }

            // This runs after either branch. An exception thrown earlier skips it, and the
            // activity stays open.
            _application?.startActivity(WindowType.Replication)
            finish()
        } catch (exc: Exception) {
            ExceptionHandler.handleException(exc)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on LICENCE with RESULT_OK and clears the database whatever the version. super
        // is called in every case.
        if (requestCode == LICENCE && resultCode == RESULT_OK) {
            try {
                _application?.setDemoVersion(false)
                _application?.clearDatabase()
                _application?.startActivity(WindowType.Replication)
                finish()
            } catch (exc: Exception) {
                ExceptionHandler.handleException(exc)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun askQuestion() {
        // The dialog is built lazily; the yes label comes from resources for Start and from
        // WaproDictionary otherwise.
        if (_questionDialog == null) {
            val yesText =
                if (Version.getVersion() === ApplicationVersion.Start) resources.getString(R.string.YesButtonText) else WaproDictionary.YesButtonText

            val noText = resources.getString(R.string.NIE)

            _questionDialog = QuestionDialog(yesText, noText)
        }
        var messageText = resources.getString(R.string.RegisterQuestionMessage)
        // The message is chosen on every call, so it follows the version current at that moment.
        if (Version.getVersion() === ApplicationVersion.Start) messageText = resources.getString(R.string.ActivityBussinessVersionQuestionMessage)
        _questionDialog?.showDialog(
            this,
            resources.getString(R.string.RegisterQuestionTitleText),
            messageText,
            _yesClick,
            null
        )
    }

    companion object {
        /**
         * Request code compared in onActivityResult.
         */
        private const val LICENCE = 1

        // Application id of this build, used to tell the product variants apart
        private const val APPLICATION_ID = "pl.zallatia.android.waproinwentaryzator"
    }
}
