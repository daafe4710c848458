package de.torralix.fleetbutler.helper

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class BiometricHelper(keyName: String) {
    private val mProvider: String = "AndroidKeyStore"
    private var mKeyStore: KeyStore? = null
    private var mCipherKeyGenerator: KeyGenerator? = null
    private var mCipherKey: SecretKey? = null
    private var mCipher: Cipher? = null
    private var mKeyName: String
    private var mKeyStoreLoaded = false
    private var mCipherKeyGenCreated = false
    private var mCipherCreated = false

    /**
     * Load the keystore
     */
    private fun loadKeyStore() {
        if (mKeyStoreLoaded) return
        reloadKeyStore()
    }

    /**
     * Reload the keystore (reset it)
     */
    private fun reloadKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(mProvider)
            // AndroidKeyStore is loaded without an input stream.
            mKeyStore?.load(null)
            mKeyStoreLoaded = true
        } catch (e: Exception) {
            throw RuntimeException("Failed to get keystore", e)
        }
    }

    /**
     * Get the cipher key
     */
    private fun hasKey(): Boolean {
        try {
            // AndroidKeyStore keys have no password, so null is passed. A missing entry gives
            // false.
            mCipherKey = mKeyStore?.getKey(mKeyName, null) as SecretKey?
            return mCipherKey != null
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get key", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get key", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to get key", e)
        }
    }

    /**
     * Create the key generator for the cipher
     */
    private fun createCipherKeyGenerator(): Boolean {
        // The generator is initialised once per instance and is bound to mKeyName.
        if (mCipherKeyGenCreated) return true
        try {
            mCipherKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, mProvider)
            // The key needs user authentication before each use, so the cipher only works through
            // a BiometricPrompt with this CryptoObject.
            mCipherKeyGenerator?.init(KeyGenParameterSpec.Builder(mKeyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build())
            mCipherKeyGenCreated = true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to create key generator", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to create key generator", e)
        } catch (exception: InvalidAlgorithmParameterException) {
            // This failure returns false instead of throwing, so getEncryptionCryptoObject returns
            // null.
            return false
        }
        return true
    }

    /**
     * Create the cipher
     */
    private fun createCipher() {
        if (mCipherCreated) return
        try {
            // The transformation must match the generator spec (AES, CBC, PKCS7), or init rejects
            // the key.
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            mCipherCreated = true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        }
    }

    /**
     * Init the cipher in encryption mode
     */
    private fun initEncryptionCipher(): Boolean {
        try {
            mCipher?.init(Cipher.ENCRYPT_MODE, mCipherKey)
        } catch (e: KeyPermanentlyInvalidatedException) {
            return false
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
        return true
    }

    /**
     * Generate a new cipher key
     */
    private fun generateNewKey(): Boolean {
        if (!createCipherKeyGenerator()) return false
        mCipherKey = mCipherKeyGenerator?.generateKey()
        // The keystore is reloaded so the next hasKey call sees the newly generated entry.
        reloadKeyStore()
        return true
    }

    /**
     * Get the cipher object to encrypt with the checked cipher. Failing if no key was found and a new one cannot be created
     *
     * @return the cipher object
     */
    fun getEncryptionCryptoObject(): BiometricPrompt.CryptoObject? {
        loadKeyStore()
        // An existing key under mKeyName is reused. A new key is generated only when none exists,
        // and null is returned if that fails.
        if (!(hasKey() || generateNewKey())) return null
        createCipher()
        // A permanently invalidated key gives null here. The key stays in the keystore, so later
        // calls with the same key name also return null.
        if (!initEncryptionCipher()) return null
        return if (mCipher != null) BiometricPrompt.CryptoObject(mCipher!!) else null
    }

    companion object {
        /**
         * Shared preferences
         */
        private const val PREFERENCES_BIOMETRIC = "PREFERENCES_BIOMETRIC"
        private const val LAST_USED_CIPHER_KEY_NAME = "LAST_USED_CIPHER_KEY_NAME"

        /**
         * Checks if the android device can support biometric authentication.
         *
         * @param context the context
         * @return true if a fingerprint sensor is available
         */
        @JvmStatic
        fun isHardwareSupported(context: Context?): Boolean {
            if (context == null) return false
            val biometricManager: BiometricManager = BiometricManager.from(context)
            return when (biometricManager.canAuthenticate()) {
                // This returns true even when the hardware is present but nothing is enrolled.
                // Only missing or unavailable hardware gives false.
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> false
                else -> true
            }
        }

        /**
         * Checks if the biometric authentication can be used
         *
         * @param context the context
         * @return true if the biometric authentication can be used
         */
        @JvmStatic
        fun isFingerprintAvailable(context: Context?): Boolean {
            if (context == null) return false
            val biometricManager: BiometricManager = BiometricManager.from(context)
            return when (biometricManager.canAuthenticate()) {
                // Only BIOMETRIC_SUCCESS counts, so hardware without enrolled biometrics gives
                // false.
                BiometricManager.BIOMETRIC_SUCCESS -> true
                else -> false
            }
        }

        /**
         * Save the cipher key name to the preferences
         *
         * @param context a context
         * @param keyName the cipher key name
         */
        @JvmStatic
        fun saveLastUsedCipherKeyName(context: Context?, keyName: String) {
            if (context != null) {
                val preferences: SharedPreferences = context.getSharedPreferences(
                        PREFERENCES_BIOMETRIC, MODE_PRIVATE)
                val editor: SharedPreferences.Editor = preferences.edit()
                editor.putString(LAST_USED_CIPHER_KEY_NAME, keyName)
                // apply writes asynchronously. A null context skips saving without any error.
                editor.apply()
            }
        }

        /**
         * Read the last used cipher key name from the preferences
         *
         * @param context a context
         */
        @JvmStatic
        fun getLastUsedCipherKeyName(context: Context?): String? {
            if (context != null) {
                val preferences: SharedPreferences = context.getSharedPreferences(
                        PREFERENCES_BIOMETRIC, MODE_PRIVATE)
                // Returns null when no name was ever saved.
                return preferences.getString(LAST_USED_CIPHER_KEY_NAME, null)
            }
            return null
        }
    }

    /**
     * Init the BiometricHelper
     *
     * @param keyName The name of the keys to be used in the cipher
     */
    init {
        mKeyName = keyName
    }
}
