/*
 * Shows the login form, which is prefilled with the last login and offers an optional fingerprint
 * checkbox and a language picker. On creation it either continues straight on or first runs the
 * licence window for a result; the licence answer is handled in onActivityResult. A login looks
 * the user up case-insensitively and compares the stored password with the encrypted input.
 * Outside demo mode it also checks device activation and how long ago the last replication was. On
 * success it records the login (and, when requested, the encrypted password for fingerprint
 * login), reloads cached dictionaries and starts either the dashboard or replication.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.TextBox

import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner

import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.UserRepository
import pl.zallatia.android.wapromobile.repository.userdevice.UserDeviceRepository
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.crypto.ValueEncoder
import pl.zallatia.android.wapromobile.utils.manager.FingerprintHandlerA9
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * Signs a user in against dbo_User. The licence, the empty business database and the device
 * activation are checked on the way to the dashboard.
 */
class LoginActivity : BaseActivity() {
    private lateinit var _app: WaproMobileApplication
    /**
     * Preference store named "logData". It holds the last login under "context", the fingerprint
     * flag under "FAuthOn", the encrypted password under "FAuthData" and the language under
     * "AppLangCode".
     */
    private lateinit var _logData: SharedPreferencesManager
    private var _loginBox: TextBox? = null
    private var _passwordBox: TextBox? = null
    private var _fingerCheck: CheckBox? = null
    /**
     * Set only after fingerprint authentication has started; onFingerAuth ignores callbacks while
     * it is null.
     */
    private var _fingerprint: FingerprintHandlerA9? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _app = application as WaproMobileApplication
        _app.setInitialized(true)
        _logData = SharedPreferencesManager(applicationContext, "logData")
        setWindowTitle(resources.getString(R.string.app_name))
        setContentView(createView())
        // A declined licence ends the app in onActivityResult, so afterLicence runs only after
        // acceptance.
        if (_app.isLicenceAccepted) afterLicence()
        else _app.startActivityForResult(this, WindowType.Licence, LICENCE)
    }

    private fun createView(): View {
        val panel = Panel(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.gravity = Gravity.CENTER_HORIZONTAL
        val padding = DisplayMeasure.getInstance().scalePixelLength(24)
        panel.setPadding(padding, padding, padding, padding)
        panel.addView(label(if (_app.isDemoVersion) resources.getString(R.string.DemoVersionText) else ""))
        panel.addView(label(LoginText))
        _loginBox = TextBox(this).apply { setKeyboardType(KeyboardType.Standard); setSingleLine() }
        panel.addView(_loginBox, match())
        panel.addView(label(PasswordText))
        _passwordBox = TextBox(this).apply { setKeyboardType(KeyboardType.Password); setSingleLine() }
        panel.addView(_passwordBox, match())
        // Demo mode reads LastLogin from the configuration with "DEMO" as the fallback. Otherwise
        // it reads "context" from logData, falling back to the previous login in UserPreferences.
        val lastLogin = if (_app.isDemoVersion) _app.appConfigurationPrefs.getValue("LastLogin", "DEMO")
            else _logData.getString("context", UserPreferences.getInstance().previousLogin)
        _loginBox!!.setText(lastLogin ?: "")
        // The fingerprint option appears only when it is enabled in the configuration and the
        // system is older than Android P.
        if (_app.appConfigurationPrefs.getValue("_EnableFingerprintLogin", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            _fingerCheck = CheckBox(this).apply { text = FingerText; setChecked(_logData.getBoolean("FAuthOn")) }
            panel.addView(_fingerCheck, match())
        }
        panel.addView(label(LanguageText))
        val languages = Spinner(this)
        languages.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, Languages)
        val code = _logData.getInt("AppLangCode", 0)
        // The stored code is 1-based. For example, code 3 selects index 2 ("Українська"), and a
        // code outside 1..7 selects Polski.
        languages.setSelection(if (code in 1..Languages.size) code - 1 else 0)
        languages.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The screen is recreated only when the code changes, which prevents a loop when
                // the spinner reports its initial selection. With nothing stored, 0 + 1 equals the
                // fallback 1, so nothing happens. A stored 9 is replaced by 1 and the screen is
                // recreated.
                if (position + 1 != _logData.getInt("AppLangCode", 1)) {
                    _logData.putInt("AppLangCode", position + 1)
                    recreate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        panel.addView(languages, match())
        val button = Button(this)
        button.setButtonStyle(ButtonStyle.Navy)
        button.setTextValue(LoginButtonText)
        // Leading and trailing spaces are trimmed from the login but not from the password.
        button.setOnClickListener { login(_loginBox!!.text.toString().trim(), _passwordBox!!.text.toString()) }
        panel.addView(button, match())
        val scroll = ScrollView(this)
        scroll.addView(panel)
        return scroll
    }

    private fun label(text: String) = Label(this).apply { this.text = text; setPadding(0, 12, 0, 4) }

    private fun match() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * A business version with an empty database has no user to check, so it goes to the first
     * replication (which finishes this window).
     */
    private fun afterLicence() {
        try {
            val databaseInfo = DatabaseInfo.find()
            // An isEmpty value of null counts as empty. The replication window is started and this
            // window is left open.
            if (!_app.isDemoVersion && (databaseInfo == null || databaseInfo.isEmpty != false)) {
                _app.startActivity(WindowType.Replication)
                return
            }
            // Fingerprint login starts automatically only when the box is checked and encrypted
            // password data has been stored.
            if (_fingerCheck?.isChecked() == true && _logData.getString("FAuthData", "") != "") startFingerprint()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun startFingerprint() {
        // Same version guard as the checkbox; the handler is kept only when the device can use
        // fingerprints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return
        val manager = getSystemService(FingerprintManager::class.java) ?: return
        val handler = FingerprintHandlerA9(this)
        if (!handler.canDeviseUseFingerprint(manager)) return
        handler.prepareAuth(manager, this)
        handler.startAuth(manager, this)
        _fingerprint = handler
    }

    /**
     * The fingerprint only unlocks the password stored at the last login; it goes through the
     * same password check.
     */
    override fun onFingerAuth() {
        val handler = _fingerprint ?: return
        // Uses the login stored under "context" together with the password decrypted from
        // FAuthData.
        login(_logData.getString("context", "") ?: "", handler.decryptString("login", _logData.getString("FAuthData", "") ?: ""))
    }

    private fun login(login: String, password: String) {
        try {
            // The first user whose login matches, ignoring case, wins; users with a null login are
            // skipped.
            val user = UserRepository(null).entityList.map { it as User }
                .firstOrNull { it.login != null && it.login.equals(login, ignoreCase = true) }
            // The input is encrypted with the user's systemId ("" when null) and compared with the
            // stored value. An unknown user and a wrong password get the same message, and the
            // password box is cleared.
            if (user == null || user.password == null || user.password != ValueEncoder.encryptPassword(password, user.systemId ?: "")) {
                _passwordBox?.setText("")
                showMessageDialog(LoginTitle, WrongLoginText)
                return
            }
            var next = WindowType.Dashboard
            if (!_app.isDemoVersion) {
                val devices = UserDeviceRepository(null)
                // Device checks run only outside demo mode and only when the device table exists.
                if (devices.isUDTableExists()) {
                    if (!devices.isAppActivated(this)) {
                        showMessageDialog(LoginTitle, resources.getString(R.string.DeviceNotRegistered))
                        return
                    }
                    // A result above 3 does not block the login; it shows a toast and sends the
                    // user to replication instead of the dashboard.
                    if (devices.isAppActiveByReplDate(this) > 3) {
                        showToast(resources.getString(R.string.MoreThanThreeDaysMessage))
                        next = WindowType.Replication
                    }
                }
            }
            // The user is recorded before the dictionaries are reloaded and the next window is
            // started.
            signIn(user, password)
            _app.reloadCachedDictionary()
            _app.startActivity(next)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun signIn(user: User, password: String) {
        ApplicationContext.getInstance().applicationInfo?.apply {
            userId = user.userId
            setLogin(user.login)
            userNameText = user.name
        }
        val login = user.login ?: ""
        _app.appConfigurationPrefs.setValue("LastLogin", login)
        _app.appConfigurationPrefs.Save()
        // Switching to a different login clears the fingerprint flag, so a stored fingerprint
        // password is not reused for another user.
        if (_logData.getString("context", "") != login) _logData.putBoolean("FAuthOn", false)
        _logData.putString("context", login)
        UserPreferences.getInstance().saveLogin(login)
        // Without the checkbox, the fingerprint settings keep the values set above.
        val finger = _fingerCheck ?: return
        _logData.putBoolean("FAuthOn", finger.isChecked())
        if (finger.isChecked() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Reuses the handler from fingerprint login if there is one; otherwise a new handler
            // is prepared before it encrypts.
            val handler = _fingerprint ?: FingerprintHandlerA9(this).also { h ->
                getSystemService(FingerprintManager::class.java)?.let { h.prepareAuth(it, this) }
            }
            _logData.putString("FAuthData", handler.encryptString("login", password))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != LICENCE) return
        if (resultCode == RESULT_OK) {
            _app.setAcceptLicence()
            afterLicence()
        } else {
            // A declined licence closes every activity in the task.
            finishAffinity()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt each time it is prepared, so items are not added twice.
        menu.clear()
        addMenuItem(menu, resources.getString(R.string.AppSettings), WindowType.Configuration)
        // Registration is offered only in the demo or in the Start version.
        if (_app.isDemoVersion || Version.getVersion() === ApplicationVersion.Start)
            addMenuItem(menu, resources.getString(R.string.RegisterAppTitleText), WindowType.RegisterApplication)
        addMenuItem(menu, resources.getString(R.string.AboutTitleText), WindowType.About)
        return true
    }

    private fun addMenuItem(menu: Menu, title: String, windowType: WindowType) {
        menu.add(title).setOnMenuItemClickListener {
            _app.startActivity(windowType)
            true
        }
    }

    override fun onDestroy() {
        // Stops any running fingerprint listening before the window goes away.
        _fingerprint?.stopAuth()
        super.onDestroy()
    }

    companion object {
        private const val LICENCE = 1
        private const val LoginTitle = "Logowanie"
        private const val LoginText = "Login"
        private const val PasswordText = "Hasło"
        private const val LoginButtonText = "Zaloguj"
        private const val FingerText = "Logowanie odciskiem palca"
        private const val LanguageText = "Język"
        private const val WrongLoginText = "Nieprawidłowy login lub hasło."
        private val Languages = listOf("Polski", "English", "Українська", "Русский", "Deutsch", "Čeština", "Español")
    }
}
