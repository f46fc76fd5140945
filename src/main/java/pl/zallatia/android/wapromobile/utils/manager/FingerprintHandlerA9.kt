/*
 * Sets up Android keystore keys and runs a fingerprint check through the legacy
 * FingerprintManager, then reports the outcome to a BaseActivity. prepareAuth loads the keystore
 * and makes sure an RSA key pair named "login" exists. It then creates a fresh AES key that needs
 * user authentication, and wraps a cipher on that key in the CryptoObject that startAuth hands to
 * the system. The callback overrides tell the activity the result, show a toast and cancel the
 * shared CancellationSignal. encryptString and decryptString use the RSA pair in the keyStore
 * field, which prepareAuth loads, so prepareAuth must run first. canDeviseUseFingerprint checks
 * the device preconditions and can be called on its own.
 */
package pl.zallatia.android.wapromobile.utils.manager

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.RSAPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

import pl.zallatia.android.wapromobile.activity.BaseActivity

@RequiresApi(Build.VERSION_CODES.Q)
class FingerprintHandlerA9(ctx: Context) : FingerprintManager.AuthenticationCallback() {
    /**
     * Shared by prepareAuth, startAuth, stopAuth and the callbacks. A cancelled signal stays
     * cancelled, so prepareAuth makes a new one each time it runs.
     */
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Built only when initCipher returns true. Otherwise it keeps its previous value, which is
     * null on the first run, and startAuth passes that value on.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    /**
     * Holds the RSA "login" pair used by encryptString, decryptString and deleteKey. It is null
     * until prepareAuth loads it.
     */
    private var keyStore: KeyStore? = null
    /**
     * Holds the AES key from generateKey, which initCipher reads back.
     */
    private var keyStoreFinger: KeyStore? = null
    private var _manager: FingerprintManager? = null
    /**
     * The cast throws ClassCastException at construction unless ctx is a BaseActivity. prepareAuth
     * later replaces it with the activity passed in.
     */
    private var act = ctx as BaseActivity
    private val context: Context = ctx
    /**
     * AES/CBC/PKCS7 cipher that initCipher sets up in encrypt mode. The CryptoObject wrapping it
     * is what ties use of the key to a fingerprint match.
     */
    private var cipher: Cipher? = null

    /**
     * Must run before startAuth: it cancels any running session, makes a new signal, then builds
     * the keys and the CryptoObject. A keystore load failure is only logged, but an initCipher
     * failure other than key invalidation is thrown out of this method. Permission answers reach
     * the activity's onRequestPermissionsResult under the request codes shown. USE_BIOMETRIC is
     * requested only when USE_FINGERPRINT is already granted and the device runs API level P or
     * later.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun prepareAuth(manager: FingerprintManager, activity: BaseActivity) {
        if (cancellationSignal != null) {
            cancellationSignal!!.cancel()
        }
        _manager = manager
        cancellationSignal = CancellationSignal()
        act = activity
        try {
            // KEY_NAME is used here as the keystore type. load(null) must follow before the store
            // can be queried.
            keyStore = KeyStore.getInstance(KEY_NAME)
            keyStore!!.load(null)
        } catch (e: Exception) {
            Log.e("FingerprintHandlerA9", Log.getStackTraceString(e))
        }
        // Leaves an existing "login" pair alone, so values encrypted earlier stay decryptable
        // across calls.
        createNewKeysIfNeeded("login")
        try {
            // Runs on every call and replaces the previous AES key stored under the same alias.
            generateKey()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (initCipher()) {
            cryptoObject = FingerprintManager.CryptoObject(cipher!!)
        }
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                act as Activity, arrayOf<String>(
                    Manifest.permission.USE_FINGERPRINT
                ), 9988
            )
        } else if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_BIOMETRIC
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            ActivityCompat.requestPermissions(
                act as Activity, arrayOf<String>(
                    Manifest.permission.USE_BIOMETRIC
                ), 9984
            )
        }
    }

    /**
     * Uses the CryptoObject and signal prepared by prepareAuth and registers this object for the
     * callbacks. The null handler makes the callbacks arrive on the main thread's looper.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun startAuth(manager: FingerprintManager, activity: BaseActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        }
    }

    /**
     * Ends the running scan, if any. It does nothing when no signal exists yet.
     */
    fun stopAuth() {
        if (cancellationSignal != null) cancellationSignal!!.cancel()
    }

    /**
     * Code 5 returns without a toast, and every other error code shows the system's message.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        when (errMsgId) {
            5 -> return
        }
        Toast.makeText(context, "Błąd autoryzacji odciskiem palca.\n$errString", Toast.LENGTH_LONG)
            .show()
    }

    /**
     * The system calls this for each rejected finger. A single rejection tells the activity, ends
     * the session and shows a toast, so a retry needs prepareAuth and startAuth again.
     */
    override fun onAuthenticationFailed() {
        act.onFingerAuthFailed()
        if (cancellationSignal != null) cancellationSignal!!.cancel()
        Toast.makeText(context, "Autoryzacja odciskiem palca nie powiodła się.\n", Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Help messages are handled like a failed attempt: the activity is told and the session is
     * cancelled.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        act.onFingerAuthFailed()
        if (cancellationSignal != null) cancellationSignal!!.cancel()
        Toast.makeText(
            context,
            "Problem z autoryzacją odciskiem palca.\n$helpString",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * If onFingerAuth throws, the exception is rethrown wrapped, and the cancel below is skipped.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        try {
            act.onFingerAuth()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        if (cancellationSignal != null) cancellationSignal!!.cancel()
    }

    /**
     * Checks, in order, the fingerprint permission, enrolled fingerprints and a secure lock
     * screen. The first missing one shows a toast and returns false. A missing permission also
     * starts a request with code 9988, so a later call can pass once the permission is granted. If
     * the keyguard service can't be obtained, the lock screen check is skipped.
     */
    fun canDeviseUseFingerprint(fingerprintManager: FingerprintManager): Boolean {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                act as Activity, arrayOf<String>(
                    Manifest.permission.USE_FINGERPRINT
                ), 9988
            )
            Toast.makeText(act, "Brak uprawnień systemowych Android", Toast.LENGTH_LONG).show()
            return false
        }
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(
                act,
                "Niezbędna jest konfigaracja przynajmniej jednego odcisku palca w ustawnieniach systemu Android",
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        if (keyguardManager != null && !keyguardManager.isKeyguardSecure) {
            Toast.makeText(
                act,
                "Funkcjonalność wymaga dowolnego zabezpieczenia ekranu (pin, rysunek, hasło...)",
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        return true
    }

    /**
     * Creates an AES/CBC/PKCS7 key whose alias is the same string as KEY_NAME, which initCipher
     * reads back, so both must change together. User authentication is required and no validity
     * period is set, so the key works only through an authenticated CryptoObject. Errors are only
     * printed.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun generateKey() {
        try {
            keyStoreFinger = KeyStore.getInstance("AndroidKeyStore")
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyStoreFinger!!.load(null)
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    "AndroidKeyStore",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            keyGenerator.generateKey()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }


    /**
     * Removes the alias from the RSA store only. It does nothing if keyStore isn't loaded yet or
     * the alias is absent, and it logs any keystore error.
     */
    fun deleteKey(alias: String) {
        try {
            if (keyStore != null && keyStore!!.containsAlias(alias)) keyStore!!.deleteEntry(alias)
        } catch (e: Exception) {
            Log.e("FingerprintHandlerA9", Log.getStackTraceString(e))
        }
    }

    /**
     * Makes a self-signed RSA pair under the alias, with a certificate valid from now for one
     * year, unless the alias already exists.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun createNewKeysIfNeeded(alias: String) {
        try {
            // run is inline, so the return below exits createNewKeysIfNeeded itself. If keyStore
            // is null, the check is skipped and the pair is generated anyway.
            run {
                if (keyStore != null && keyStore!!.containsAlias(alias)) {
                    // Entry with given name already exists, return
                    return
                }
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                end.add(Calendar.YEAR, 1)
                val spec: AlgorithmParameterSpec =
                    KeyPairGeneratorSpec.Builder(act).setAlias(alias)
                        .setSubject(X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE).setStartDate(start.time).setEndDate(
                            end.time
                        )
                        .build()
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                keyPairGenerator.initialize(spec)
                keyPairGenerator.generateKeyPair()
            }
        } catch (e: Exception) {
            Log.e("FingerprintHandlerA9", Log.getStackTraceString(e))
        }
    }

    /**
     * Encrypts with the public key taken from the alias's certificate, so no fingerprint is
     * involved, and returns Base64 text. Any failure, including an unloaded keyStore or a missing
     * alias, is logged and yields the string "0".
     */
    fun encryptString(alias: String, initialText: String): String {
        return try {
            val privateKeyEntry = keyStore!!.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            val publicKey = privateKeyEntry.certificate.publicKey as RSAPublicKey

            val inputCipher = Cipher.getInstance(
                "RSA/ECB/PKCS1Padding", "AndroidOpenSSL"
            )
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val outputStream = ByteArrayOutputStream()
            val cipherOutputStream =
                CipherOutputStream(outputStream, inputCipher)
            cipherOutputStream.write(initialText.toByteArray(StandardCharsets.UTF_8))
            // Closing the stream finishes the cipher and writes the RSA block into outputStream.
            // Reading the bytes before this would give nothing.
            cipherOutputStream.close()
            val vals = outputStream.toByteArray()
            // Base64.DEFAULT inserts line breaks into long output.
            Base64.encodeToString(vals, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("FingerprintHandlerA9", Log.getStackTraceString(e))
            "0"
        }
    }

    /**
     * Returns false only when the AES key was permanently invalidated, such as after a new
     * fingerprint is enrolled or the lock screen is removed. In that case prepareAuth skips
     * building the CryptoObject. Any other failure, including a missing key whose null fails the
     * SecretKey cast, is rethrown as RuntimeException.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun initCipher(): Boolean {
        try {
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: Exception) {
            throw java.lang.RuntimeException("Failed to get Cipher", e)
        }
        return try {
            keyStoreFinger!!.load(null)
            val key: SecretKey =
                keyStoreFinger!!.getKey(KEY_NAME, null) as SecretKey
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            true
        } catch (e: KeyPermanentlyInvalidatedException) {
            false
        } catch (e: Exception) {
            throw java.lang.RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Reverses encryptString with the alias's private key, turning Base64 text into UTF-8 text.
     * Any failure, such as a wrong alias, bad Base64 or a mismatched key, is logged and returns
     * "0".
     */
    fun decryptString(alias: String, cipherText: String): String {
        return try {
            val privateKeyEntry: KeyStore.PrivateKeyEntry =
                keyStore!!.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            val output = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
            val cipherInputStream = CipherInputStream(
                ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output
            )
            val values = ArrayList<Byte>()
            var nextByte: Int
            // Collects every byte until the stream reports -1, then copies them into an array for
            // UTF-8 decoding.
            while (cipherInputStream.read().also { nextByte = it } != -1) {
                values.add(nextByte.toByte())
            }
            val bytes = ByteArray(values.size)
            for (i in bytes.indices) {
                bytes[i] = values[i]
            }
            String(bytes, 0, bytes.size, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e("FingerprintHandlerA9", Log.getStackTraceString(e))
            "0"
        }
    }

    /**
     * KEY_NAME serves both as the keystore type for keyStore and as the alias of the AES key.
     */
    companion object Companion {
        private const val KEY_NAME = "AndroidKeyStore"
        private const val TAG = "FingerprintHandlerA9"
    }

}
