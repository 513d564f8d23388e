package unnamed

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import org.json.JSONObject

/**
 * An OpenGL texture
 */
class GlTexture {
    /**
     * The texture used by this.
     */
    val textureId: Int
    /**
     * The width of this.
     */
    var width: Int = 0
        private set
    /**
     * The height of this.
     */
    var height: Int = 0
        private set

    // Get the current texture binding so that we don't overwrite it
    private val previousBinding: IntArray = IntArray(1)

    /**
     * Needs a current GL context on the calling thread. Without one, glGenTextures does not yield
     * a usable id.
     */
    init {
        // Create the texture
        val textures: IntArray = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]

        // The binding is saved before rebinding and restored at the end, so the caller's bound
        // texture is left unchanged.
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, previousBinding, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousBinding[0])
    }

    /**
     * Uploads a bitmap to this.
     */
    fun uploadBitmap(bitmap: Bitmap) {
        //Abort if the bitmap is recycled
        if (bitmap.isRecycled) {
            // Returns early, so width, height and the texture contents stay as they were.
            Logger2.logWarning("Attempt to create texture from recycled bitmap", "error")
            return
        }

        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, previousBinding, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Mip level 0 and border 0, with the internal format taken from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        // Save the bitmap's dimensions
        width = bitmap.width
        height = bitmap.height

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousBinding[0])
    }

    // Serialization

    /**
     * Serializer
     */
    companion object JsonSerializer {

        /**
         * A null texture serializes as texture -1 with width and height 0.
         */
        fun toJson(texture: GlTexture?): JSONObject {
            val json = HashMap<String, Any>()

            if (texture != null) {
                json["texture"] = texture.textureId
                json["width"] = texture.width
                json["height"] = texture.height
            } else {
                json["texture"] = -1
                json["width"] = 0
                json["height"] = 0
            }

            return JSONObject(json)
        }
    }
}
