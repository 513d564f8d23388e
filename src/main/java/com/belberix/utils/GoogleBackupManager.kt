/*
 * Backs up, restores and deletes a serialized account record through the Google Credentials API,
 * keeping the record as the password of a credential whose id is "Plato Account Backup". Each
 * public operation reports through a listener. When the API asks for user resolution, that
 * listener is parked in a field and a resolution screen is started with one of three request
 * codes. The host activity must forward its results to onActivityResult, which finishes the
 * pending operation and clears the field. PlatoAccountData builds and parses the record, and can
 * resave or delete the credential it came from.
 */
package com.belberix.utils

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.belberix.App
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import plato.lib.common.UUID
import unnamed.PlayerPictures

/**
 * Silences the deprecation warnings raised by the Credentials API calls throughout.
 */
@Suppress("DEPRECATION")
object GoogleBackupManager {
    val instance: GoogleBackupManager get() = this


    /**
     * These codes are matched only in onActivityResult, so other results forwarded there must not
     * reuse 1, 2 or 3.
     */
    const val SAVE_CREDENTIAL_REQUEST_CODE = 1
    const val RECOVER_CREDENTIAL_REQUEST_CODE = 2
    const val DELETE_CREDENTIAL_REQUEST_CODE = 3

    /**
     * Each field holds the listener of an operation that is waiting on a resolution screen. A
     * second call of the same kind made before the result arrives replaces it, and
     * onActivityResult sets it back to null.
     */
    private var credentialsBackupListener: GoogleBackupManager.CredentialsBackupListener? = null
    private var credentialsRecoverListener: GoogleBackupManager.CredentialsRecoverListener? = null
    private var credentialsDeleteListener: GoogleBackupManager.CredentialsDeleteListener? = null

    /**
     * Fails fast with NO_NETWORK or UNKNOWN before touching the API. Otherwise the outcome arrives
     * asynchronously, either from the save task or, after a resolution screen, from
     * onActivityResult.
     */
    fun backupCredentials(activity: Activity, recoverData: PlatoAccountData, credentialsBackupListener: CredentialsBackupListener) {

        if (!NetworkUtils.instance.isNetworkAvailable()) {
            credentialsBackupListener.onError(ErrorType.NO_NETWORK, "Network is not connected")
            return
        }

        if (!recoverData.isValid) {
            credentialsBackupListener.onError(ErrorType.UNKNOWN, "Attempt to backup invalid Acme Account: $recoverData")
            return
        }

        // The builder argument is the credential id, which handleRecoveredCredential later
        // requires to match exactly; the serialized record goes in the password slot.
        val bCredential = Credential.Builder("Plato Account Backup")
        bCredential.setPassword(recoverData.serialize())
        bCredential.setName(App.me.displayName)
        if (PlayerPictures.getAddresseePictureUrl(App.me) != null)
            bCredential.setProfilePictureUri(Uri.parse(PlayerPictures.getAddresseePictureUrl(App.me)))
        val credential = bCredential.build()

        val credentialsClientOptionsBuilder = CredentialsOptions.Builder()
        credentialsClientOptionsBuilder.forceEnableSaveDialog()

        Credentials.getClient(activity, credentialsClientOptionsBuilder.build())
                .save(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        credentialsBackupListener.onSaved()
                    } else {
                        val e = task.exception

                        if (e is ResolvableApiException) {
                            try {
                                // Parked before the screen starts, so that onActivityResult can
                                // report onSaved or onCancelled for this call.
                                GoogleBackupManager.credentialsBackupListener = credentialsBackupListener
                                e.startResolutionForResult(activity, SAVE_CREDENTIAL_REQUEST_CODE)
                            } catch (ignored: IntentSender.SendIntentException) {
                                credentialsBackupListener.onError(ErrorType.UNKNOWN, "Error during resolution: ${ignored.message}")
                            }
                        } else if (e is ApiException) {
                            // Status 16 is reported as DISABLED; every other API status becomes
                            // UNKNOWN.
                            if (e.statusCode == 16)
                                credentialsBackupListener.onError(ErrorType.DISABLED, "Smart Lock was disabled for this account")
                            else
                                credentialsBackupListener.onError(ErrorType.UNKNOWN, "Unknown error: ${e.message}")
                        } else {
                            credentialsBackupListener.onError(ErrorType.UNKNOWN, "Unknown error: ${e?.message}")
                        }
                    }
                }

        // Logged as soon as the save is started, before its outcome is known, and only when both
        // early checks passed.
        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.backupAccountWithGoogle)
    }

    /**
     * A credential returned directly goes through handleRecoveredCredential. Status 4 and any
     * non-resolvable ApiException are reported as no credential found, while other resolvable
     * errors open a resolution screen that is finished in onActivityResult.
     */
    fun recoverCredentials(activity: Activity, credentialsRecoverListener: CredentialsRecoverListener) {

        if (!NetworkUtils.instance.isNetworkAvailable()) {
            credentialsRecoverListener.onError(ErrorType.NO_NETWORK, "Network is not connected")
            return
        }

        val requestBuilder = CredentialRequest.Builder()
        requestBuilder.setPasswordLoginSupported(true)
        Credentials.getClient(activity)
                .request(requestBuilder.build())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val credential = task.result?.credential
                        handleRecoveredCredential(credential, credentialsRecoverListener)
                    } else {
                        val e = task.exception
                        if (e is ResolvableApiException) {
                            @Suppress("CascadeIf")
                            if (4 == e.statusCode) {
                                credentialsRecoverListener.onNoCredentialFound()
                            } else {
                                try {
                                    GoogleBackupManager.credentialsRecoverListener = credentialsRecoverListener
                                    e.startResolutionForResult(activity, RECOVER_CREDENTIAL_REQUEST_CODE)
                                } catch (ignored: IntentSender.SendIntentException) {
                                    credentialsRecoverListener.onError(ErrorType.UNKNOWN, "Error during resolution: ${ignored.message}")
                                }
                            }
                        } else if (e is ApiException) {
                            credentialsRecoverListener.onNoCredentialFound()
                        } else {
                            credentialsRecoverListener.onError(ErrorType.UNKNOWN, "Unknown error: ${e?.message}")
                        }
                    }
                }
    }

    /**
     * Looks up the saved credential and deletes it. Unlike the other operations there is no
     * network check, and the error paths here report onDeleted instead of an error.
     */
    fun deleteCredentials(activity: Activity, credentialsDeleteListener: CredentialsDeleteListener) {
        val requestBuilder = CredentialRequest.Builder()
        requestBuilder.setPasswordLoginSupported(true)

        Credentials.getClient(activity)
                .request(requestBuilder.build())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val credential = task.result?.credential
                        // onDeleted runs only after the delete task completes, whatever its
                        // result.
                        deleteCredential(credential) {
                            credentialsDeleteListener.onDeleted()
                        }
                    } else {
                        val e = task.exception
                        if (e is ResolvableApiException) {
                            if (4 == e.statusCode) {
                                credentialsDeleteListener.onDeleted()
                            } else {
                                try {
                                    GoogleBackupManager.credentialsDeleteListener = credentialsDeleteListener
                                    e.startResolutionForResult(activity, DELETE_CREDENTIAL_REQUEST_CODE)
                                } catch (ignored: IntentSender.SendIntentException) {
                                    credentialsDeleteListener.onDeleted()
                                }
                            }
                        } else {
                            credentialsDeleteListener.onDeleted()
                        }
                    }
                }
    }

    /**
     * Routes by request code. Each branch calls the parked listener at most once and then clears
     * it, so a repeated result for the same code finds null and does nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DELETE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Copied before the field is cleared below, because the delete callback runs
                // later, when credentialsDeleteListener is already null.
                val listener = credentialsDeleteListener
                deleteCredential(data.getParcelableExtra("com.google.android.gms.credentials.Credential")) {
                    listener?.onDeleted()
                }
            } else {
                credentialsDeleteListener?.onDeleted()
            }

            credentialsDeleteListener = null
        } else if (requestCode == SAVE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK)
                credentialsBackupListener?.onSaved()
            else
                credentialsBackupListener?.onCancelled()

            credentialsBackupListener = null
        } else if (requestCode == RECOVER_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result that carries no data is treated the same as a cancellation.
                if (data == null) {
                    credentialsRecoverListener?.onCancelled()
                } else {
                    // Passes the parked listener, which is still set at this point and is cleared
                    // right after.
                    handleRecoveredCredential(data.getParcelableExtra("com.google.android.gms.credentials.Credential"), credentialsRecoverListener)
                }
            } else {
                credentialsRecoverListener?.onCancelled()
            }

            credentialsRecoverListener = null
        }
    }

    /**
     * Accepts only a credential that has a password and the backup id. Anything else, or a
     * password that fails to parse, is deleted in the background and reported as
     * INVALID_CREDENTIAL.
     */
    private fun handleRecoveredCredential(credential: Credential?, credentialsRecoverListener: CredentialsRecoverListener?) {
        if (credential != null) {
            if (credential.password != null && "Plato Account Backup" == credential.id) {
                val data = PlatoAccountData.parse(credential)

                if (data != null) {
                    credentialsRecoverListener?.onCredentialRecovered(data)
                } else {
                    deleteCredential(credential) {}
                    credentialsRecoverListener?.onError(ErrorType.INVALID_CREDENTIAL, "Error during password deserialization. Password: ${credential.password}")
                }
            } else {
                deleteCredential(credential) {}
                credentialsRecoverListener?.onError(ErrorType.INVALID_CREDENTIAL, "This credential wasn't created inside Acme app")
            }
        }
    }

    /**
     * Uses the application context rather than an activity. A null credential is ignored, and in
     * that case the callback is never run.
     */
    private fun deleteCredential(credential: Credential?, callback: () -> Unit) {
        if (credential == null)
            return

        Credentials.getClient(App.context)
                .delete(credential)
                .addOnCompleteListener {
                    callback()
                }
    }

    interface CredentialsBackupListener {

        fun onSaved()

        fun onCancelled()

        fun onError(errorType: ErrorType, description: String)
    }

    /**
     * Supplies an empty onError so that subclasses need to handle only saved and cancelled.
     */
    abstract class DefaultCredentialsBackupListener : CredentialsBackupListener {

        override fun onError(errorType: ErrorType, description: String) {

        }
    }

    /**
     * Any field may be null; isValid requires all four, and backupCredentials refuses data that
     * fails this check.
     */
    class PlatoAccountData(val uuid: UUID?, val authToken: Long?, val deviceId: Int?, val platoId: String?) {
        /**
         * Only the parser sets this, so a non-null value marks data read from a stored credential
         * rather than built in code.
         */
        private var credential: Credential? = null

        val isValid: Boolean
            get() = uuid != null && authToken != null && deviceId != null && platoId != null

        override fun toString(): String {
            return "uuid: $uuid; authToken: $authToken; deviceId: $deviceId; platoId: $platoId"
        }

        /**
         * Joins the fields with the three marker strings. For example, uuid text U, token 42,
         * device 7 and id p give U + UUID_SEPARATOR + 42 + AUTH_SEPARATOR + 7 + DID_SEPARATOR + p.
         * A null field would be written as the text null, hence the isValid check before saving.
         */
        fun serialize(): String {
            return uuid.toString() + UUID_SEPARATOR + authToken + AUTH_SEPARATOR + deviceId + DID_SEPARATOR + platoId
        }

        /**
         * Data parsed from a credential deletes that credential first and calls back once the
         * delete completes; data built directly calls back at once.
         */
        fun deleteAndThen(callback: () -> Unit) {
            credential?.let {
                deleteCredential(credential, callback)
            } ?: callback()
        }

        /**
         * Data parsed from a credential saves that credential again first and then calls back. Data
         * built directly calls back at once.
         */
        fun saveAndThen(callback: () -> Unit) {
            credential?.let {
                Credentials.getClient(App.context).save(it).addOnCompleteListener { callback() }
            } ?: callback()
        }

        companion object PlatoAccountParser {
            /**
             * Finds each marker by its first occurrence and cuts out the fields between them. In
             * the serialize example, the token is the text between the end of UUID_SEPARATOR and
             * the start of AUTH_SEPARATOR, which gives 42. A missing marker, or a token or device
             * id that is not a number, yields null, and the id is everything after DID_SEPARATOR.
             */
            fun parse(credential: Credential): PlatoAccountData? {
                // A missing password becomes empty text, which has no markers and so returns null.
                val password = credential.password ?: ""

                val uuideEndIndex = password.indexOf(UUID_SEPARATOR)
                if (uuideEndIndex == -1)
                    return null
                val uuid = UUID.fromString(password.substring(0, uuideEndIndex))
                val authEndIndex = password.indexOf(AUTH_SEPARATOR)
                if (authEndIndex == -1)
                    return null
                val deidEndIndex = password.indexOf(DID_SEPARATOR)
                if (deidEndIndex == -1)
                    return null

                return try {
                    PlatoAccountData(
                            uuid,
                            password.substring(uuideEndIndex + UUID_SEPARATOR.length, authEndIndex).toLong(),
                            password.substring(authEndIndex + AUTH_SEPARATOR.length, deidEndIndex).toInt(),
                            password.substring(deidEndIndex + DID_SEPARATOR.length)
                    ).also {
                        // Links the data to its source credential so that saveAndThen and
                        // deleteAndThen can act on it.
                        it.credential = credential
                    }
                } catch (e: NumberFormatException) {
                    null
                }

            }
        }
    }

    interface CredentialsRecoverListener {

        fun onCredentialRecovered(data: PlatoAccountData)

        fun onCancelled()

        fun onNoCredentialFound()

        fun onError(errorType: ErrorType, description: String)
    }

    /**
     * NO_NETWORK comes from the up-front connectivity checks, DISABLED only from status 16 on
     * save, and INVALID_CREDENTIAL from handleRecoveredCredential.
     */
    enum class ErrorType {
        NO_NETWORK,
        INVALID_CREDENTIAL,
        DISABLED,
        UNKNOWN
    }

    interface CredentialsDeleteListener {
        fun onDeleted()
    }

    /**
     * Marker texts placed between the password fields; parse relies on none of them appearing
     * inside the uuid, token or device id text.
     */
    private const val UUID_SEPARATOR = "UUID_SEPARATOR"
    private const val AUTH_SEPARATOR = "AUTH_SEPARATOR"
    private const val DID_SEPARATOR = "DID_SEPARATOR"
}
