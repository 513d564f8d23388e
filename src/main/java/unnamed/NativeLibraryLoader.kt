package unnamed

import android.content.Context

/**
 * Loads one of the app's JNI libraries by name: on a device from the APK's native library folder,
 * on the JVM from java.library.path (target/native in the Maven build).
 */
object NativeLibraryLoader {
    fun loadLibrary(context: Context, library: String) {
        System.loadLibrary(library)
    }
}
