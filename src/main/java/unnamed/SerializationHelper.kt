/*
 * Helpers around Java object serialization: a type-checked read, a JSON-string read, whole-object
 * reads and writes to files, and quiet closing. readFromFile logs failures through LogDispatcher
 * and returns the caller's fallback. readJson gives an empty JSONObject when the read fails.
 * readChecked throws StreamCorruptedException. writeToFile writes to a ".t" file first and then
 * renames it to the target name.
 */
package unnamed

import android.os.Build
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.io.StreamCorruptedException
import java.lang.reflect.UndeclaredThrowableException

/** Also the serialization helper RealmData reads the blocked-user file "c" with. */
object StreamCloser {
    /**
     * Accessor that returns the object itself, for callers that expect an instance field.
     */
    val instance: StreamCloser get() = this

    @Throws(IOException::class)
    fun readChecked(objectInputStream: ObjectInputStream, typeCheck: Class<*>): Any? {
        try {
            val obj = objectInputStream.readObject()
            // A null object skips the type check and is returned as null.
            if (obj != null) {
                if (!typeCheck.isInstance(obj)) {
                    throw StreamCorruptedException(
                            "Object in stream didn't pass type check")
                }
            }
            return obj
        } catch (e: ClassNotFoundException) {
            // ClassNotFoundException becomes StreamCorruptedException, an IOException, so callers
            // only handle what @Throws declares.
            throw StreamCorruptedException("Error during reading class from stream: class of a serialized object cannot be found")
        }

    }

    /**
     *
     * Logs exceptions.
     */
    fun readJson(objectInputStream: ObjectInputStream): JSONObject {
        val jsonString: String? = try {
            // A non-String object makes the cast throw ClassCastException; it is logged and
            // treated like null, which yields an empty JSONObject.
            objectInputStream.readObject() as String?
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Error during reading JSON from stream")
            null
        }

        // Only the stream read is guarded; text that JSONObject cannot parse makes this call
        // throw.
        return if (jsonString == null) JSONObject() else JSONObject(jsonString)
    }

    /**
     * Logs any exceptions.
     */
    fun readFromFile(directory: File, fileName: String,
                     typeCheck: Class<*>, fallback: Any): Any {
        var objectInputStream: ObjectInputStream? = null
        try {
            objectInputStream = try {
                // A missing file returns the fallback without logging; finally still runs and
                // passes a null stream, which closeQuietly accepts.
                ObjectInputStream(FileInputStream(File(directory, fileName)))
            } catch (e: FileNotFoundException) {
                // file not found = no data, no need to log
                return fallback
            }

            try {
                // The assignment above either succeeded or returned, so this stream is not null
                // here.
                val ret = objectInputStream!!.readObject()
                // Unlike readChecked, a stored null fails isInstance, so it is logged and replaced
                // by the fallback.
                if (!typeCheck.isInstance(ret)) {
                    throw StreamCorruptedException(
                            "Object stored in file didn't pass type check")
                }
                return ret
            } catch (e: FileNotFoundException) {
                // file not found = no data, no need to log
                return fallback
            }

        } catch (e: Exception) {
            // Type-check failures, missing classes and any other read error end here and are
            // logged with the directory, file name and expected type.
            LogDispatcher.logError(e, "Error during reading data from file. Directory: \"" + directory + "\"" +
                    ", filename: \"" + fileName + "\"" +
                    ", typeCheck: " + describeType(typeCheck))
            return fallback
        } finally {
            closeQuietly(objectInputStream)
        }
    }

    fun describeType(typeCheck: Class<*>): String {
        // Class.toGenericString is used only from API 26 (O) up; older devices get toString.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) typeCheck.toGenericString() else typeCheck.toString()
    }

    /**
     * Writes an object serialized with [Serializable] interface to a file.
     * Logs any exceptions.
     */
    fun writeToFile(directory: File, fileName: String, serializable: Serializable) {
        var objectOutputStream: ObjectOutputStream? = null
        // Written to a temporary file first, then renamed to the target name
        val tempFile = File(directory, "$fileName.t")
        try {
            objectOutputStream = ObjectOutputStream(FileOutputStream(tempFile))
            objectOutputStream.writeObject(serializable)
            val dataFile = File(directory, fileName)
            if (!tempFile.renameTo(dataFile)) {
                // A failed rename is only logged as a warning; the ".t" file is left in the
                // directory.
                LogDispatcher.logWarning("File renaming failed, filename: \"$fileName\"", "error")
            }
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Error during saving object to file. Directory: \"$directory\"" +
                    ", filename: \"$fileName\", serializable: \"$serializable\"")
        } finally {
            closeQuietly(objectOutputStream)
        }
    }

    /**
     * IOException and UndeclaredThrowableException are dropped silently, NullPointerException is
     * logged, and any other exception propagates to the caller.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // ignored
        } catch (e: UndeclaredThrowableException) {
            // ignored
        } catch (e: NullPointerException) {
            LogDispatcher.logError(e, "Unexpected exception when closing Closeable object")
        }

    }
}
