/*
 * Supplies avatar, group, game, shop-item and background pictures, either as circular Bitmaps for
 * code that draws them itself or by configuring Fresco SimpleDraweeViews. Each picture token is
 * first looked up as a bundled drawable, and only when none matches is the token appended to the
 * environment's profile download URI and fetched through Fresco or a plain URL stream. When both
 * fail, a bundled default is used. Bitmaps pass through makeCircular, which crops, scales and
 * masks them against the shared dummyCircle bitmap. That bitmap is decoded once and then reused by
 * all later calls.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.iap.UserEffectsCollection
import com.belberix.network.NetworkUtils
import com.belberix.rooms.PrivateGroup
import com.belberix.utils.Util
import com.belberix.utils.image.BitmapUtils
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.Random

object PlayerPictures {

    /**
     * Blocking variant: a bundled drawable wins, and otherwise the image is downloaded on the
     * calling thread. It returns null when needDownload is false and no drawable matches, or when
     * the download fails.
     */
    fun getAddresseeBitmap(context: Context, addressee: Addressee, needDownload: Boolean): Bitmap? {
        var bitmap = getAddresseeBitmapFromResource(context, addressee)
        if (bitmap == null) {
            val imageUrl = getAddresseePictureUrl(addressee)
            if (imageUrl != null && needDownload) {
                bitmap = downloadBitmap(context, imageUrl)
            }
        }
        return bitmap
    }

    /**
     * The callback may run right away when a drawable exists or no URL can be built. Otherwise it
     * runs on whichever thread delivers the Fresco result, because CallerThreadExecutor does not
     * switch threads. A null addressee gets the avatar that getPlayerAvatarId picks for a null
     * name.
     */
    fun loadAddresseeBitmap(context: Context, addressee: Addressee?, onBitmapReady: (Bitmap?) -> Unit) {
        if (addressee == null) {
            onBitmapReady(loadDrawableBitmap(null, context))
            return
        }
        val fromResource = getAddresseeBitmapFromResource(context, addressee)
        if (fromResource != null) {
            onBitmapReady(fromResource)
        } else {
            val imageUrl = getAddresseePictureUrl(addressee)
            // This name is kept so that a failed or empty download can still fall back to the
            // hashed default avatar for this addressee.
            val resourceName = Util.getAddresseeName(addressee, context)
            if (imageUrl != null) {
                val dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(imageUrl), null)
                val subscriber = BitmapCallbackSubscriber(onBitmapReady, context, resourceName)
                dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance())
            } else {
                onBitmapReady(loadDrawableBitmap(resourceName, context))
            }
        }
    }

    /**
     * Returns null both when the token has no bundled drawable and when decoding fails, so callers
     * treat either case as "try the network".
     */
    fun getAddresseeBitmapFromResource(context: Context, addressee: Addressee): Bitmap? {
        val drawableId = getLocalDrawableId(addressee.pictureToken)
        if (drawableId <= 0) return null
        val decodeResource = BitmapFactory.decodeResource(context.resources, drawableId)
        return if (decodeResource != null) makeCircular(context, decodeResource) else null
    }

    /**
     * It must run off the main thread. A main-thread call is reported and returns null without
     * touching the network, and so does a call made while the network is reported unavailable.
     */
    fun downloadBitmap(context: Context, imageUrl: String): Bitmap? {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ExceptionUtils.reportError("You should call this method from background thread")
            return null
        }
        if (!NetworkUtils.instance.isNetworkAvailable()) {
            return null
        }
        var inputStream: InputStream? = null
        try {
            inputStream = URL(imageUrl).openStream()
            val decodeStream = BitmapFactory.decodeStream(inputStream)
            return makeCircular(context, decodeStream)
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Error during raw downloading image. ImageUrl: $imageUrl")
            return null
        } finally {
            // The finally block runs on success and on any exception, so the stream is closed in
            // both cases; it may still be null if openStream threw.
            StreamCloser.closeQuietly(inputStream)
        }
    }

    /**
     * Order of attempts: GameImageLoader, then the raw conversation image URI if it is non-empty,
     * then the bundled dice drawable, which a null game also gets.
     */
    fun setDicePicture(image: SimpleDraweeView, game: GameType?) {
        if (game != null) {
            val dicePictureUrl = game.uiData.conversationImage
            // Try loading with the game image loader first
            if (GameImageLoader.loadGameImage(image, game.id, dicePictureUrl)) {
                return
            }
            // Fall back to URI if image loader fails
            if (dicePictureUrl.isNotEmpty()) {
                image.setImageURI(Uri.parse(dicePictureUrl))
                return
            }
        }
        image.setImageResource(R.drawable.plato_dice_blue)
    }

    /**
     * This follows the same three-step order as setDicePicture but uses chooserImage and the
     * default game-chooser drawable.
     */
    fun setGamePicture(image: SimpleDraweeView, game: GameType?) {
        if (game != null) {
            val gamePictureUrl = game.uiData.chooserImage
            // Try loading with the game image loader first
            if (GameImageLoader.loadGameImage(image, game.id, gamePictureUrl)) {
                return
            }
            // Fall back to URI if image loader fails
            if (gamePictureUrl.isNotEmpty()) {
                image.setImageURI(Uri.parse(gamePictureUrl))
                return
            }
        }
        image.setImageResource(R.drawable.plato_default_game_chooser)
    }

    /**
     * A missing token falls back to the generic shop-item drawable, and the sku only labels log
     * lines and the target string.
     */
    fun setSkuPicture(
            simpleDraweeView: SimpleDraweeView,
            token: String?,
            sku: Long,
            controllerListener: ((image: ImageInfo?) -> Unit)? = null) {
        setSkuPictureWithFallback(simpleDraweeView, token, R.drawable.iap_default_item, sku, controllerListener)
    }

    /**
     * A null view is ignored. The banner token comes from UserEffectsCollection, and
     * setSkuPictureWithFallback handles a null or empty one.
     */
    fun setIndividualBanner(view: SimpleDraweeView?, individual: Individual?) {
        if (view != null) {
            PlayerPictures.setSkuPictureWithFallback(view, UserEffectsCollection.getBannerName(individual), R.drawable.iap_banner_default)
        }
    }

    /**
     * A null or empty token goes straight to the fallback. A token that names a bundled drawable
     * once its image extension is stripped is shown with no fade. Any other token is downloaded
     * from the profile URI with a 300 ms fade, or falls back when no URI is configured. With a
     * null sku the target reads "SKU null", and the missing-token warning is skipped.
     */
    fun setSkuPictureWithFallback(
            view: SimpleDraweeView,
            imageToken: String?,
            fallbackDrawable: Int,
            sku: Long? = null,
            controllerListener: ((image: ImageInfo?) -> Unit)? = null) {
        val target = "SKU $sku"
        when {
            imageToken.isNullOrEmpty() -> {
                sku?.let { LogDispatcher.logWarning("Missing picture token for SKU $it", "error") }
                view.hierarchy.setFadeDuration(0)
                setResourcePicture(view, fallbackDrawable, target, controllerListener)
            }
            else -> {
                // Only one extension is stripped, so "hat.png" looks up "hat", but the download
                // below still uses the full "hat.png".
                val drawableId = getDrawableId(stripSuffix(imageToken, ".png", ".gif", ".webp"))
                if (drawableId > 0) {
                    view.hierarchy.setFadeDuration(0)
                    setResourcePicture(view, drawableId, target, controllerListener)
                } else {
                    AppLogger.logWarningDefault("Missing local resource for IAP item: $imageToken")
                    val downloadUri = PlayerPictures.getProfileDownloadUri()
                    if (downloadUri != null) {
                        view.hierarchy.setFadeDuration(300)
                        setUriPicture(view, "$downloadUri/$imageToken", target, controllerListener)
                    } else {
                        view.hierarchy.setFadeDuration(0)
                        setResourcePicture(view, fallbackDrawable, target, controllerListener)
                    }
                }
            }
        }
    }

    /**
     * A new controller replaces any earlier request on the view. Auto-play makes animated GIF or
     * WebP results start without further calls.
     */
    fun setUriPicture(view: SimpleDraweeView, uri: String, target: String, controllerListener: ((image: ImageInfo?) -> Unit)? = null) {
        val requestBuilder = Fresco.newDraweeControllerBuilder().setUri(uri).apply {
            setControllerListener(PictureControllerListener(controllerListener, target, uri))
            setAutoPlayAnimations(true)
        }
        view.controller = requestBuilder.build()
    }

    /**
     * Bundled drawables are routed through an android.resource URI so that they share the
     * controller listener and logging path of downloaded images.
     */
    fun setResourcePicture(view: SimpleDraweeView, drawableId: Int, target: String, controllerListener: ((image: ImageInfo?) -> Unit)?) {
        setUriPicture(view, getResourceUri(view.resources, drawableId).toString(), target, controllerListener)
    }

    /**
     * A null entry shows the bundled fame icon, and otherwise the entry's icon string is handed to
     * the view as its image URI.
     */
    fun setFamePicture(image: SimpleDraweeView, fame: LeaderBoardData?) {
        if (fame != null) {
            image.setImageURI(fame.iconImage)
        } else {
            image.setImageResource(R.drawable.plato_fame_icon)
        }
    }

    /**
     * Always answers through onResultReady, never by return value. A bundled drawable is decoded
     * synchronously with a sample size aimed at the icon size. A downloaded one is resized by
     * Fresco to the same square. With no download URI, an empty ImageHolder comes back at once.
     */
    fun loadIapPicture(context: Context, iapPictureToken: String, onResultReady: (ImageHolder) -> Unit) {
        val drawableId = getDrawableId(stripSuffix(iapPictureToken, ".png", ".gif", ".webp"))

        val bitmapSize = getIconSize()

        if (drawableId > 0) {
            val bitmap = BitmapUtils.getInSampleSizeOptions(
                    res = context.resources,
                    resId = drawableId,
                    reqWidth = bitmapSize,
                    reqHeight = bitmapSize
            ).let { options ->
                BitmapFactory.decodeResource(context.resources, drawableId, options)
            }
            onResultReady(ImageHolder(bitmap))
        } else {
            val downloadUri = PlayerPictures.getProfileDownloadUri()
            if (downloadUri != null) {
                ImageRequestBuilder.newBuilderWithSource(Uri.parse("$downloadUri/$iapPictureToken"))
                        .apply {
                            setResizeOptions(ResizeOptions(bitmapSize, bitmapSize))
                        }
                        .build()
                        .run {
                            Fresco.getImagePipeline().fetchDecodedImage(this, null)
                        }
                        .apply {
                            subscribe(IapPictureListener(onResultReady), CallerThreadExecutor.getInstance())
                        }
            } else {
                onResultReady(ImageHolder())
            }
        }
    }

    /**
     * Circular rounding is set before any image, so every branch below is drawn as a circle. The
     * default avatar id is computed up front but used only when no download URL applies or
     * needDownload is false.
     */
    fun setAddresseePicture(picture: SimpleDraweeView, addressee: Addressee?, needDownload: Boolean = true) {
        if (addressee is PrivateGroup) {
            ExceptionUtils.reportError("You should use setPrivateGroupPicture for private groups")
            // Private groups are still shown correctly after the report, so a wrong call shows a
            // picture instead of failing.
            setPrivateGroupPicture(picture, addressee)
            return
        }

        val resources = picture.resources
        val roundingParams = RoundingParams.asCircle()
        picture.hierarchy.setRoundingParams(roundingParams)
        val drawableId = getLocalDrawableId(addressee?.pictureToken)
        if (drawableId > 0) {
            val uri = getResourceUri(resources, drawableId)
            picture.setImageURI(uri)
        } else {
            val defaultId = getPlayerAvatarId(resources, addressee?.name)
            if (addressee != null && needDownload) {
                getAddresseePictureUrl(addressee)?.let {
                    setUriPicture(picture, it, "player ${addressee.safeName}")
                    return
                }
            }
            picture.setImageURI(getResourceUri(resources, defaultId))
        }
    }

    /**
     * With no bundled drawable and no download URL, the view shows privategroup0, which is the
     * drawable for index 0.
     */
    fun setPrivateGroupPicture(picture: SimpleDraweeView, group: PrivateGroup) {
        val roundingParams = RoundingParams.asCircle()
        picture.hierarchy.setRoundingParams(roundingParams)
        val drawableId = getLocalDrawableId(group.pictureToken)
        if (drawableId > 0) {
            val uri = getResourceUri(picture.resources, drawableId)
            picture.setImageURI(uri)
        } else {
            val defaultId = getPrivateGroupDrawableId(0)
            val uri = getAddresseePictureUrl(group)
            if (uri == null) {
                picture.setActualImageResource(defaultId)
            } else {
                setUriPicture(picture, uri, "private group ${group.safeName}")
            }
        }
    }

    /**
     * A null or empty name gives the generic user drawable, and any other name gives the hashed
     * avatar.
     */
    private fun loadDrawableBitmap(resourceName: String?, context: Context): Bitmap? {
        val defaultId = getPlayerAvatarId(context.resources, resourceName)
        val defaultPicture = BitmapFactory.decodeResource(context.resources, defaultId)
        return makeCircular(context, defaultPicture)
    }

    /**
     * Only ".png" is removed here, unlike the three extensions stripped for shop items. The
     * downloaded bitmap is set on the UI thread through the immediate UI executor, so the listener
     * may touch the view directly.
     */
    fun setAssetBackground(view: View, assetToken: String, fallbackResId: Int) {
        val drawableId = getDrawableId(assetToken.removeSuffix(".png"))

        if (drawableId > 0) {
            view.setBackgroundResource(drawableId)
        } else {
            val downloadUri = PlayerPictures.getProfileDownloadUri()
            if (downloadUri == null) {
                view.setBackgroundResource(fallbackResId)
            } else {
                val uri = "$downloadUri/$assetToken"

                Fresco.getImagePipeline()
                        .fetchDecodedImage(ImageRequest.fromUri(uri), null)
                        .subscribe(BackgroundDrawableListener(view, fallbackResId), UiThreadImmediateExecutorService.getInstance())
            }
        }
    }

    /**
     * For example, token "user3.png" with base B gives "B/user3.png". The result is null if either
     * the base URI is missing or the token is null or empty.
     */
    fun getAddresseePictureUrl(player: Addressee): String? {
        val downloadUri = PlayerPictures.getProfileDownloadUri()
        return if (downloadUri != null && !player.pictureToken.isNullOrEmpty()) {
            "$downloadUri/${player.pictureToken}"
        } else null
    }

    /**
     * For example, 3 looks up the drawable named "user3", and the result is 0 if no such drawable
     * is bundled.
     */
    fun getUserDrawableId(num: Int): Int {
        return getDrawableId("user$num")
    }

    fun getPrivateGroupDrawableId(num: Int): Int {
        return getDrawableId("privategroup$num")
    }

    /**
     * For example, 3 gives "user3.png", which is the token form that getLocalDrawableId strips
     * back to "user3".
     */
    fun getUserPictureName(num: Int): String {
        return "user$num" + ".png"
    }

    fun getPrivateGroupPictureName(num: Int): String {
        return "privategroup$num" + ".png"
    }

    /**
     * The index falls in 0 until the configured group-avatar count, so that integer resource must
     * be positive.
     */
    fun getRandomPrivateGroupName(resources: Resources): String {
        val groupAvatarsCount = resources.getInteger(R.integer.plato_group_avatars)
        val res = Random().nextInt(groupAvatarsCount)
        return PlayerPictures.getPrivateGroupPictureName(res)
    }

    fun getProfileDownloadUri(): String? {
        return App.environment.profile_download_uri
    }

    /**
     * Returns 0 for a null or empty token and for any token without a bundled drawable. The
     * warning is logged only for tokens with the user, room or privategroup prefix, which are
     * expected to be bundled.
     */
    fun getLocalDrawableId(addresseePictureToken: String?): Int {
        if (addresseePictureToken.isNullOrEmpty()) return 0
        val name = addresseePictureToken.removeSuffix(".png")
        val id = getDrawableId(name)
        if (id == 0
                && (addresseePictureToken.startsWith("user")
                        || addresseePictureToken.startsWith("room")
                        || addresseePictureToken.startsWith("privategroup"))) {

            LogDispatcher.logWarning("Missing local drawable for static image: $addresseePictureToken", "info")
        }
        return id
    }

    /**
     * This is the square edge in pixels that makeCircular shrinks large images to. Up to
     * DENSITY_HIGH (240 dpi) it is 80, up to DENSITY_XHIGH (320 dpi) it is 120, and above that it
     * is 160.
     */
    fun getAvatarSize(): Int {
        val displayMetrics = App.context.resources.displayMetrics
        return if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            80
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            120
        } else {
            160
        }
    }

    /**
     * These are the same density bands as getAvatarSize but with smaller edges, 15, 20 or 30
     * pixels, used as the target size for shop-item icons.
     */
    fun getIconSize(): Int {
        val displayMetrics = App.context.resources.displayMetrics
        return if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            15
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            20
        } else {
            30
        }
    }

    fun getResourceUri(resources: Resources, resId: Int): Uri {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(resId) + "/"
                + resources.getResourceTypeName(resId) + "/" + resources.getResourceEntryName(resId))
    }

    /**
     * The null-player name is matched as a case-insensitive prefix, while the bot name must match
     * exactly. All other names map to a stable bundled avatar through hashAvatarIndex.
     */
    fun getPlayerAvatarId(resources: Resources, name: String?): Int {

        if (name.isNullOrEmpty() ||
                name.lowercase(Locale.getDefault()).startsWith(resources.getString(R.string.plato_null_player_name).lowercase(Locale.getDefault()))) {
            return R.drawable.user
        }

        if (name == App.platoBot.name) return R.drawable.plato_bot_avatar

        val usersAvatarsCount = resources.getInteger(R.integer.plato_user_avatars_original)

        return PlayerPictures.getUserDrawableId(hashAvatarIndex(name, usersAvatarsCount))
    }

    /**
     * The resource is looked up by name at runtime, and 0 comes back when no drawable has that
     * name. This is why every caller tests for a value greater than 0.
     */
    fun getDrawableId(resName: String): Int {
        return App.context.resources.getIdentifier(resName, "drawable", App.context.packageName)
    }

    /**
     * This mask is decoded mutable on first use by makeCircular and kept for the life of the
     * process. It is shared by all callers and should not be drawn on directly.
     */
    var dummyCircle: Bitmap? = null

    private fun makeCircular(context: Context, source: Bitmap): Bitmap? {
        var squaredSource = source
        var sourceWidth = source.width
        var sourceHeight = source.height

        // First, cut some rectangles from source bitmap to make it square
        if (sourceHeight != sourceWidth) {
            // A centred square is cropped from the longer side. For example, 200x100 gives xOffset
            // 50, which keeps the square from x 50 to 150.
            if (sourceHeight > sourceWidth) {
                val yOffset = (sourceHeight - sourceWidth) / 2
                squaredSource = Bitmap.createBitmap(source, 0, yOffset, sourceWidth, sourceWidth)
            } else {
                val xOffset = (sourceWidth - sourceHeight) / 2
                squaredSource = Bitmap.createBitmap(source, xOffset, 0, sourceHeight, sourceHeight)
            }
            // From here on, the width and height are the square edge. sourceRect keeps this
            // pre-scaling size so the whole crop is drawn.
            sourceWidth = Math.min(sourceWidth, sourceHeight)
            sourceHeight = sourceWidth
        }

        val sourceRect = Rect(0, 0, sourceWidth, sourceHeight)

        // Make it smaller to make it reasonably sized to work with
        val imageReasonableSize = getAvatarSize()
        // Only downscaling happens here, so a 60-pixel crop stays 60 while a 500-pixel crop
        // becomes 80, 120 or 160.
        if (sourceWidth > imageReasonableSize) {
            sourceHeight = imageReasonableSize
            sourceWidth = sourceHeight
        }

        if (PlayerPictures.dummyCircle == null) {
            val opts = BitmapFactory.Options()
            opts.inMutable = true
            PlayerPictures.dummyCircle = BitmapFactory.decodeResource(context.resources, R.drawable.plato_dummy_circle, opts)
        }

        val dummyCircleBitmap = PlayerPictures.dummyCircle

        if (dummyCircleBitmap != null) {
            // At the same size createScaledBitmap hands back the cached bitmap itself: copied, so
            // the caller can recycle what it gets.
            val oval = Bitmap.createScaledBitmap(dummyCircleBitmap, sourceWidth, sourceHeight, false)
                .let { if (it === dummyCircleBitmap) it.copy(Bitmap.Config.ARGB_8888, true) else it }

            val canvas = Canvas(oval)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

            val targetRect = Rect(0, 0, sourceWidth, sourceHeight)
            val targetF = RectF(targetRect)

            // The corner radius is half the edge, so the rounded rectangle is a full circle. For
            // example, an edge of 80 gives a radius of 40.
            val corners = sourceWidth / 2
            val cornersF = corners.toFloat()
            paint.isAntiAlias = true

            // The mask is cleared to fully transparent so that only the circle keeps alpha for the
            // SRC_IN step.
            canvas.drawARGB(0, 0, 0, 0)
            // Only this colour's opacity matters, because SRC_IN replaces the circle's pixels with
            // the source image.
            paint.color = -0xbdbdbe

            // Make a single colored circle
            canvas.drawRoundRect(targetF, cornersF, cornersF, paint)

            // Draw original source image on top of that
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(squaredSource, sourceRect, targetRect, paint)

            return oval
        } else return null
    }

    /**
     * The hash is a sum of character codes weighted by position. For example, "ab" gives 97*1 +
     * 98*2 = 293, and a count of 10 then gives 3. The count must be positive, or the modulo
     * throws. Math.abs keeps the index in 0 until the count even if the sum goes negative.
     */
    fun hashAvatarIndex(name: String, usersAvatarsCount: Int): Int {
        var hashCode = 0

        for (i in name.indices) {
            hashCode += name[i].code * (i + 1)
        }
        return Math.abs(hashCode % usersAvatarsCount)
    }

    /**
     * Only the first matching suffix is removed, in argument order, and a string with none is
     * returned unchanged.
     */
    fun stripSuffix(s: String, vararg suffixes: CharSequence): String {
        suffixes.forEach {
            if (s.endsWith(it)) {
                return s.substring(0, s.length - it.length)
            }
        }
        return s
    }

    /**
     * The view's background becomes a NinePatch made from the downloaded bitmap. A null bitmap or
     * a failed fetch restores the fallback resource.
     */
    private class BackgroundDrawableListener(
            private val view: View,
            private val backgroundResId: Int
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (bitmap == null) {
                view.setBackgroundResource(backgroundResId)
            } else {
                view.background = NinePatchFactory.toNinePatch(view.resources, bitmap)
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            LogDispatcher.logError(dataSource.failureCause ?: Throwable(), "Error while downloading NinePatch from the server")
            view.setBackgroundResource(backgroundResId)
        }
    }

    /**
     * This listener only logs failures. The caller's listener runs only when a final image is set,
     * so callers never hear about failures.
     */
    private class PictureControllerListener(
            private val controllerListener: ((image: ImageInfo?) -> Unit)?,
            private val target: String,
            private val uri: String
    ) : BaseControllerListener<ImageInfo>() {

        override fun onFailure(id: String?, throwable: Throwable?) {
            val message = "Failed to load image. Target: $target,  uri: $uri"
            throwable?.let {
                LogDispatcher.logError(throwable, message)
            } ?: LogDispatcher.logWarning(message, "error")
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            controllerListener?.let { it(imageInfo) }
        }
    }

    /**
     * A decoded bitmap is passed on as the new circular bitmap drawn from it, not as the
     * pipeline's own bitmap. A null bitmap or a failure yields the default avatar for
     * resourceName.
     */
    private class BitmapCallbackSubscriber(
            private val callback: (Bitmap?) -> Unit,
            private val context: Context,
            private val resourceName: String
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (bitmap != null) {
                callback(makeCircular(context, bitmap))
            } else {
                callback(loadDrawableBitmap(resourceName, context))
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            LogDispatcher.logError(dataSource.failureCause
                    ?: Throwable(), "Error while requesting Transient Profile Picture from the server")
            callback(loadDrawableBitmap(resourceName, context))
        }
    }

    /**
     * Every non-final result reports an empty ImageHolder. The finished result wraps the data
     * source's CloseableReference, and a failure also reports an empty holder, so the callback can
     * fire more than once.
     */
    private class IapPictureListener(private val callback: (ImageHolder) -> Unit)
        : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            callback(ImageHolder())
        }

        override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            if (!dataSource.isFinished) {
                callback(ImageHolder())
            } else {
                callback(ImageHolder(dataSource.result))
            }
        }
    }
}
