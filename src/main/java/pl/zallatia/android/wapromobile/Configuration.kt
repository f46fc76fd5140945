/*
 * Keeps process-wide settings and resolves the folders and files the app writes to. Identity
 * values, version strings and protocol versions are returned as stored. Replication address, port
 * and timeout are mutable state: initializeConnectionSettings fills them from ReplicationPref, and
 * the setters can change them. Configuration.initialize must run before deviceId is read. Most
 * directory and path helpers read the application context through the Application singleton, so
 * Application.initialize must run before them. The directory helpers choose app-specific or shared
 * Downloads locations, create missing folders, and getFullPathForFileToWrite prefers a MediaStore
 * Downloads entry on API 29 and above.
 */
package pl.zallatia.android.wapromobile

import ZallaTia.Common.DeviceId
import ZallaTia.Replication.CommunicationType
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.Log
import java.io.File
import pl.zallatia.android.wapromobile.utils.FileManager
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * Obiekt zawierający informacje o konfiguracji aplikacji.
 */
object Configuration {
    /**
     * Written only by initialize; deviceId passes it to DeviceId, so it is null until initialize
     * has run.
     */
    private var _telephonyManager: TelephonyManager? = null
    private var _codeVersionName: String? = null

    private var _applicationName = "WAPRO Mobile"
    private var _applicationId = 7
    private var _licenceVersion = 1
    private val _ipAddress: String? = null
    private var _replicationServerPort = 0
    private val _replicationCommunicationType = CommunicationType.Socket
    /**
     * Starts as null because _ipAddress is null, and stays null until setReplicationServerAddress
     * or initializeConnectionSettings writes a value.
     */
    private var _replicationServerAddress = _ipAddress
    /**
     * Returned by getConnectionTimeout until initializeConnectionSettings or setConnectionTimeout
     * replaces it.
     */
    private var _connectionTimeout = 1800000
    // Wersja modyfikator protokolu
    private var _dataTransferProtocolVersion = "01"
    // Wersja komunikacyjna protokolu
    private var _communicationProtocolVersion = "05"
    /**
     * A constant false, so shouldCryptoDatabase always returns false.
     */
    private const val _cryptoDatabase = false


    @JvmStatic
    fun getDataTransferProtocolVersion(): String = _dataTransferProtocolVersion
    @JvmStatic
    fun getCommunicationProtocolVersion(): String = _communicationProtocolVersion
    private const val _databaseName = "wapromobile.sqlite"
    @JvmStatic
    fun getDatabaseName(): String = databaseName
    @JvmStatic
    @get:JvmName("databaseName")
    val databaseName: String
        get() {
            // Every check searches the same fixed literal, so the result is the same on every run.
            // "wapromagazynier" is not found (-1). "waproinwentaryzator" is found at index 20, so
            // the getter returns waproinwentaryzator.sqlite and the softlab and default branches
            // are never reached.
            if ("pl.zallatia.android.waproinwentaryzator".indexOf("wapromagazynier") > 0) {
                return _databaseNameMagazynier
            }
            if ("pl.zallatia.android.waproinwentaryzator".indexOf("waproinwentaryzator") > 0) {
                return _databaseNameInwentaryzator
            }
            return if ("pl.zallatia.android.waproinwentaryzator".indexOf("softlab") > 0) {
                _databaseNameInwentSoftlab
            } else _databaseName
        }
    @JvmStatic
    fun getApplicationName(): String = _applicationName
    @JvmStatic
    fun getApplicationId(): Int = _applicationId

    @JvmStatic
    fun getApplicationVersionName(): String {
        return "Wersja 9.20.0.0"
    }

    private var _scriptVersionName = "Wersja 9.20.0"
    private var _beforeScriptVersionName = "Wersja 9.11.0"
    @JvmStatic
    fun getScriptVersionName(): String = scriptVersionName
    @JvmStatic
    @get:JvmName("scriptVersionName")
    val scriptVersionName: String
        get() = _scriptVersionName
    @JvmStatic
    val beforeScriptVersionName: String
        get() = _beforeScriptVersionName



    @JvmStatic
    fun getLicenceVersion(): Int = _licenceVersion
    @JvmStatic
    fun getApplicationVersionId(): Int = _applicationVersionId
    @JvmStatic
    fun getOsNumber(): String = Build.VERSION.RELEASE
    @JvmStatic
    fun getCodeVersionName(): String? = codeVersionName
    @JvmStatic
    @get:JvmName("codeVersionName")
    val codeVersionName: String?
        get() = _codeVersionName

    @JvmStatic
    fun shouldCryptoDatabase(): Boolean {
        return _cryptoDatabase
    }

    /**
     * Each read builds a new DeviceId from the manager stored by initialize. A null deviceId from
     * it throws NullPointerException through the non-null assertion.
     */
    @JvmStatic
    val deviceId: String
        get() = DeviceId(_telephonyManager).deviceId!!
    @JvmStatic
    fun getReplicationCommunicationType(): CommunicationType = _replicationCommunicationType
    @JvmStatic
    fun getReplicationServerAddress(): String? = _replicationServerAddress
    @JvmStatic
    fun setReplicationServerAddress(address: String?) {
        _replicationServerAddress = address
    }
    @JvmStatic
    fun getReplicationServerPort(): Int = _replicationServerPort
    @JvmStatic
    fun setReplicationServerPort(port: Int) {
        _replicationServerPort = port
    }
    @JvmStatic
    fun getConnectionTimeout(): Int = _connectionTimeout
    @JvmStatic
    fun setConnectionTimeout(connectionTimeout: Int) {
        _connectionTimeout = connectionTimeout
    }
    /**
     * These are compile-time constants, so the databaseName getter above can use them even though
     * they are declared after it.
     */
    private const val _databaseNameInwentaryzator = "waproinwentaryzator.sqlite"
    private const val _databaseNameInwentSoftlab = "waproinwentsoftlab.sqlite"
    private const val _databaseNameMagazynier = "wapromagazynier.sqlite"
    private const val _applicationVersionId = 9200000

    @JvmStatic
    fun initialize(telephonyManager: TelephonyManager?, codeVersionName: String?) {
        _telephonyManager = telephonyManager
        _codeVersionName = codeVersionName
    }

    /**
     * Overwrites address, port and timeout together from the stored replication preferences,
     * replacing values set earlier through the setters.
     */
    @JvmStatic
    fun initializeConnectionSettings(applicationContext: Context) {
        val replicationPref = ReplicationPref(applicationContext)
        setReplicationServerAddress(replicationPref.getSerwerAdress())
        setReplicationServerPort(replicationPref.getPort())
        // The preference value is multiplied by 1000 before it is stored, e.g. 45 becomes 45000.
        setConnectionTimeout(replicationPref.getTimeout() * 1000)
    }


    @JvmStatic
    fun getAplicationRootDirectory(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and the code then
        // falls back to internal filesDir. The WAPROMobile folder is made with mkdir, which
        // creates only the last level.
        val  path : File? = Application.getInstance().application.applicationContext.getExternalFilesDir(null) ?: Application.getInstance().application.applicationContext.filesDir
        val file = File(path, "WAPROMobile")
        if (!file.exists()) file.mkdir()
        return file
    }
    /**
     * Pobranie katalogu głównego dla WAPROMobile zależnie od wersji systemu Android.
     *
     * @param sdkVersion Wersja SDK przekazana z Activity
     * @return File reprezentujący katalog WAPROMobile
     */
    @JvmStatic
    fun getApplicationRootDirectory(sdkVersion: Int): File {
        // Three SDK bands. 29 and above use the app-specific Downloads folder or filesDir. 24 to
        // 28 use the shared public Downloads folder. Below 24 uses the same app-specific choice as
        // 29 and above.
        val baseDirectory: File? = when {
            // Android 10+ - używaj getExternalFilesDir() lub getFilesDir() dla innych plików
            sdkVersion >= 29 -> {
                Application.getInstance().application.applicationContext
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?:Application.getInstance()
                    .application.applicationContext.filesDir
            }
            // Android 7.0+ - można używać publicznego katalogu Downloads
            sdkVersion >= 24 -> {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            }
            // Wcześniejsze wersje - tradycyjna metoda
            else -> {
                Application.getInstance().application.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: Application.getInstance().application.applicationContext.filesDir
            }
        }

        val file = File(baseDirectory, "WAPROMobile")

        // The base is created before the child because mkdir makes a single level and needs its
        // parent to exist already.
        if(baseDirectory != null)
            if (!baseDirectory.exists()) baseDirectory.mkdir()

        if (!file.exists()) file.mkdir()

        return file
    }

    @JvmStatic
    fun getApplicationRootDirectory(applicationContext: Context): File {

        // Unlike the SDK overload, this always uses the app-specific Downloads folder (or filesDir
        // when that is null) on every API level.
        val base: File? = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val baseDirectory = base
            ?: applicationContext.filesDir

        val file = File(baseDirectory, "WAPROMobile")

        if (!file.exists()) {
            // mkdirs also creates the Download parent when it is missing.
            file.mkdirs() // create missing parent dirs too
        }

        return file
    }

    @JvmStatic
    fun getDirectoryForReport(): File{
        // /storage/emulated/0/Android/data/{packageName}/files/Download/WAPROMobile/Raporty błędów
        val context =  Application.getInstance().application.applicationContext
        // Builds on the Context-based root rather than the SDK overload, so the reports folder
        // sits in app-specific storage on every API level.
        val root = getApplicationRootDirectory(context)
        val reportsDir = File(root, "Raporty błędów")
        if (!reportsDir.exists()) {
            reportsDir.mkdirs()
        }
        return reportsDir
    }


    @JvmStatic
    fun getDictionaryForPrintToTextFile(): File{
        val context = Application.getInstance().application.applicationContext
        val targetDir: File
        // The choice depends on the device's own SDK_INT, not on a passed value, and both branches
        // end in WAPROMobile/Wydruki.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            // private app area: /storage/emulated/0/Android/data/<pkg>/files/Download/WAPROMobile/Wydruki
            targetDir = File(base, "WAPROMobile/Wydruki")
        } else {
            // public shared Downloads (returns the top-level Downloads directory)
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // append our subfolders so it doesn't literally end at "Downloads"
            targetDir = File(downloads, "WAPROMobile/Wydruki")
        }
        // mkdirs creates WAPROMobile and Wydruki in one call when either is missing.
        if (!targetDir.exists()) targetDir.mkdirs()
        return targetDir
    }

    @JvmStatic
    fun getDictionaryForSendMailTextFile(): File{
        val context = Application.getInstance().application.applicationContext
        // Internal storage holds the temporary mail files; getFullPathForFileToSendMail places
        // sanitized names inside this folder.
        val base = context.filesDir // internal memory /data/user/0/com.example.app/files
        val targetDir = File(base, "Mail_file_temp")
        if (!targetDir.exists()) targetDir.mkdirs()
        return targetDir
    }

    @JvmStatic
    fun getFullPathForFileToWrite(fileName: String): String{
        // The sanitized name is used both for the MediaStore lookup and insert and for the
        // fallback path, so both branches agree on the file name.
        val validName = FileManager.validateFileName(fileName)

        // On Android 10+ (API 29+) use MediaStore to create the Downloads entry and return its file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null result here, or any API level below 29, leads to a path in the print folder
            // from getDictionaryForPrintToTextFile.
            val pathFromMediaStore = createDownloadsEntryViaMediaStore(validName)
            if (pathFromMediaStore != null) {
                return pathFromMediaStore
            }
        }

        // Fallback: build path under the print directory
        val downloadsDir = getDictionaryForPrintToTextFile()
        return File(downloadsDir, validName).absolutePath
    }

    /**
     * Returns a filesystem path for a Downloads/WAPROMobile/Wydruki entry. It first reuses a row
     * with the same relative path and display name; otherwise it inserts a row and reads its DATA
     * column. A null result means no path was obtained.
     */
    private fun createDownloadsEntryViaMediaStore(filename: String): String? {
        val context = Application.getInstance().application.applicationContext
        val resolver = context.contentResolver
        // The selection compares RELATIVE_PATH by exact equality, so this string must match the
        // stored form character for character.
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/WAPROMobile/Wydruki/"

        // Try to find existing MediaStore entry by display name in that relative path and return its _data path
        try {
            val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI

            val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?"
            val selectionArgs = arrayOf(relativePath, filename)

            // Only the first matching row is read. A null or empty DATA value counts as no match
            // and control falls through to the insert.
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val path = cursor.getString(0)
                    if (!path.isNullOrEmpty()) return path
                }
            }
        } catch (e: Exception) {
            // A failed lookup is logged and not rethrown, so control still reaches the insert
            // attempt.
            Log.e("Configuration", "MediaStore query failed: ${e.message}")
        }

        // No existing entry — insert a new MediaStore row and attempt to read its DATA path
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // With IS_PENDING set to 0, the row is not held back as pending and is visible at
            // once.
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }

        try {
            // A null Uri from insert ends the method at once with null.
            val insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null

            // Query the inserted row to retrieve DATA (absolute filesystem path)
            resolver.query(insertedUri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val path = cursor.getString(0)
                    if (!path.isNullOrEmpty()) return path
                }
            }
        } catch (e: Exception) {
            // The failure is logged and not rethrown, the same as the lookup failure above.
            Log.e("Configuration", "MediaStore insert failed: ${e.message}")
        }

        // If everything fails, return null so caller handles fallback
        return null
    }

    @JvmStatic
    fun getFullSettingsPrefPath(packageName: String): String{
        // Plain string concatenation with doubled separators; for package a.b the result is
        // //data//data//a.b//shared_prefs//WAPROMOBILE_PREFS_SETTINGS.xml. No file is checked or
        // created.
        return "//data//data//" + packageName + "//shared_prefs//WAPROMOBILE_PREFS_SETTINGS.xml";
    }

    @JvmStatic
    fun getFullPathForFileToSendMail(fileName: String): String {
        // Resolves the sanitized name inside the mail temp folder, creating that folder if it is
        // missing; the file itself is not created.
        return File(getDictionaryForSendMailTextFile(), FileManager.validateFileName(fileName)).absolutePath
    }
}
