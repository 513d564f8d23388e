/*
 * Sets up the Fresco image pipeline and relays Android memory-trim levels to it. initFresco builds
 * a config that registers memoryTrimmer with the pipeline, so onTrimMemory can later pass trim
 * types through that same registry. When native libraries fail to load, initFresco tries a second
 * time with native code disabled. initFresco must run before the pipeline is used.
 */
package unnamed

import android.app.Application
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.graphics.Bitmap
import com.facebook.common.memory.MemoryTrimType
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.nativecode.ImagePipelineNativeLoader

class FrescoInitializer
{
    private val memoryTrimmer = MemoryTrimRegistry()

    fun initFresco(application: Application) {
        // RGB_565 stores 2 bytes per pixel instead of the 4 bytes ARGB_8888 uses, and downsampling
        // shrinks decoded images. Both lower bitmap memory.
        val configBuilder = ImagePipelineConfig.newBuilder(application)
            .setDownsampleEnabled(true)
            .setBitmapsConfig(Bitmap.Config.RGB_565)
            .setMemoryTrimmableRegistry(memoryTrimmer)
        val config = configBuilder.build()

        // Both initialize and the native load sit inside the try, so an UnsatisfiedLinkError from
        // either one leads to the fallback.
        try {
            Fresco.initialize(application, config)
            ImagePipelineNativeLoader.load() // Ensures Fresco's native libs have been loaded
        } catch (e: UnsatisfiedLinkError) {
            LogDispatcher.logError(e, "Failed to initialize fresco library. Trying to disable native code...")
            Fresco.shutDown()
            // The same builder is reused, so the fallback keeps every earlier setting and only
            // turns native code off. Shutting down first lets initialize run a second time.
            configBuilder.experiment().setNativeCodeDisabled(true)
            Fresco.initialize(application, configBuilder.build())
        }

    }

    fun onTrimMemory(level: Int) {
        // Running-pressure levels trim the registry and also clear the memory caches. UI_HIDDEN
        // and the background levels only trim the registry. Any other level only clears the
        // caches.
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL -> {
                memoryTrimmer.trim(MemoryTrimType.OnCloseToDalvikHeapLimit)
                trimCache()
            }
            TRIM_MEMORY_UI_HIDDEN -> memoryTrimmer.trim(MemoryTrimType.OnAppBackgrounded)
            TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_MODERATE, TRIM_MEMORY_COMPLETE ->
                memoryTrimmer.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground)
            else -> trimCache()
        }
    }

    // Any NullPointerException from clearing the caches is discarded, so this method never passes
    // one to its caller.
    fun trimCache() {
        try {
            Fresco.getImagePipeline().clearMemoryCaches()
        } catch (e: NullPointerException) {
        }

    }
}
