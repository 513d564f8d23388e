/*
 * Writes text content to a file in the app's files/emails directory, exposes it through
 * FileProvider as a content URI and hands that URI to an email intent. shareEmail records the URI
 * in lastUri so that clearLastUri can later revoke the grant. Only one URI is kept, so a second
 * share replaces the first before it is revoked.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import androidx.core.content.FileProvider
import com.belberix.App
import com.belberix.utils.IntentUtils
import java.io.File

/**
 * Class for sharing emails
 *
 * Create a file in the app's files directory and pass that file's content URI
 * to email applications in an intent.
 */
object EmailSharer {

    class EmailContent(
            val fileContent: String,
            val fileName: String,
            val emailAddress: String,
            val emailSubject: String,
            val emailTextBody: CharSequence
    ) {
        /**
         * Compares all five fields; emailTextBody uses its own CharSequence equals, so a String
         * and another CharSequence type holding the same text may not be equal.
         */
        override fun equals(other: Any?): Boolean {
            return this === other ||
                    other is EmailContent
                    && fileContent == other.fileContent
                    && fileName == other.fileName
                    && emailAddress == other.emailAddress
                    && emailSubject == other.emailSubject
                    && emailTextBody == other.emailTextBody
        }

        override fun hashCode(): Int {
            // Folds the same five fields with multiplier 31, keeping hashCode consistent with
            // equals.
            return (((fileContent.hashCode() * 31 +
                    fileName.hashCode()) * 31 +
                    emailAddress.hashCode()) * 31 +
                    emailSubject.hashCode()) * 31 +
                    emailTextBody.hashCode()
        }

        override fun toString(): String {
            return "Content(fileContent=$fileContent," +
                    " fileName=$fileName," +
                    " emailAddress=$emailAddress," +
                    " emailSubject=$emailSubject," +
                    " emailTextBody=$emailTextBody" +
                    ")"
        }
    }

    fun shareEmail(activity: Activity, content: EmailContent) {
        val directory = File(activity.filesDir, "emails")
        directory.mkdirs()
        val fileToSend = File(directory, content.fileName)
        // createNewFile does nothing if the file exists; the stream below then overwrites it, so a
        // repeated fileName reuses one file.
        fileToSend.createNewFile()
        fileToSend.outputStream().use {
            it.write(content.fileContent.toByteArray(Charsets.UTF_8))
        }
        // The authority must match a FileProvider declared for this app, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, App.getFileProviderAuthority(), fileToSend)

        lastUri = uri

        IntentUtils.instance.sendEmail(
                activity,
                content.emailAddress,
                content.emailSubject,
                content.emailTextBody,
                uri
        )
    }

    private var lastUri: Uri? = null

    /** Revokes access to the last shared file and forgets its URI. */
    fun clearLastUri() {
        lastUri?.let { IntentUtils.instance.revokeUriPermission(it) }
        lastUri = null
    }
}
