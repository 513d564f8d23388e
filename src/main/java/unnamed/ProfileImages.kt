/*
 * Holds GL textures for a profile picture and its badges. loadImages uploads the bitmaps and marks
 * the set ready. toJson describes the textures, or returns GlTexture.toJson(null) for a null or
 * not-yet-loaded instance.
 */
package unnamed

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

class ProfileImages {

    private val picture = GlTexture()

    private val badges: MutableList<GlTexture> = ArrayList()

    private var ready = false

    fun loadImages(profilePictureBitmap: Bitmap, vararg badgesBitmapResults: ImageHolder) {

        ready = true
        picture.uploadBitmap(profilePictureBitmap)

        // Badges from an earlier load are dropped before the new ones are added.
        badges.clear()

        //Filter out non Ready badges
        val badgeBitmaps = ArrayList<Bitmap>()
        // Holders without a bitmap are skipped, so three holders with one null give two badge
        // textures.
        for (holder in badgesBitmapResults) {
            val b = holder.bitmapResource
            if (b != null)
                badgeBitmaps.add(b)
        }

        for (b in badgeBitmaps) {
            val t = GlTexture()
            t.uploadBitmap(b)
            badges.add(t)
        }
    }

    companion object {

        fun toJson(l: ProfileImages?): JSONObject {
            val o: JSONObject

            if (l != null && l.ready) {
                o = GlTexture.toJson(l.picture)

                // The badges key is left out entirely when there are none.
                if (!l.badges.isEmpty()) {
                    val b = JSONArray()

                    for (t in l.badges) {
                        b.put(GlTexture.toJson(t))
                    }

                    o.put("badges", b)
                }
            } else
                o = GlTexture.toJson(null)

            return o
        }
    }
}
