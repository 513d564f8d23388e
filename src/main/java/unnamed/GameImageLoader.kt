package unnamed

import android.net.Uri
import com.facebook.drawee.view.SimpleDraweeView

object GameImageLoader {

    /**
     * Returns true only when a bundled drawable exists. No remote load is attempted.
     */
    fun loadGameImage(imageView: SimpleDraweeView, gameTypeId: String, imageUrl: String): Boolean {
        val localImageResId = getLocalResourceId(gameTypeId, imageUrl)
        var result = false

        if (localImageResId != 0) {
            imageView.setActualImageResource(localImageResId)
            result = true
        } else {
            AppLogger.logWarningDefault("There is no local resource for \"$gameTypeId\" game, imageUrl: $imageUrl")
        }

        return result
    }

    /**
     * Builds local image name from game type id and image filename and then looks for resource with such name in list of known game image resources
     *
     * @return 0 if there is no such name among list of known game image resources
     */
    fun getLocalResourceId(gameTypeId: String, imageUrl: String): Int {
        val uri = Uri.parse(imageUrl)
        // For gameTypeId "chess" and a path ending "/img/board.png" the name is
        // "game_chess_board". Everything after the first dot of the file name is dropped.
        val imageFileName = uri.pathSegments.lastOrNull() ?: return 0
        val imageFileNameWithoutExtension = imageFileName.split(".").first()
        val resourceName = buildResourceName(gameTypeId, imageFileNameWithoutExtension)
        // Returns 0 when no known resource has this name.
        return PlayerPictures.getDrawableId(resourceName)
    }

    private fun buildResourceName(gameTypeId: String, fileName: String): String {
        return "game_" + gameTypeId + "_" + fileName
    }
}
