/*
 * Lets a fragment change a profile or group picture through a dialog that offers a camera shot, a
 * built-in avatar, a gallery image and, optionally, removal. Camera and gallery results arrive in
 * onActivityResult, which sends the image URI to a fixed-ratio oval cropper. The crop result is
 * loaded as a bitmap, compressed to WEBP, checked against a size cap and posted with an auth
 * token. Subclasses receive either the returned token or a built-in avatar name through
 * uploadPictureWithToken. photoUri is the state shared across these steps, and it is written to
 * and read back from the saved instance state so it survives recreation while another activity is
 * in front.
 */
package com.belberix.ui.full

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.plato.android.R
import com.belberix.App
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import com.belberix.utils.IntentUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import unnamed.BitmapLoader
import unnamed.LogDispatcher
import unnamed.PicturePosterTask
import unnamed.PlayerPictures
import unnamed.ResultProvider

abstract class BasePictureEditFragment : BaseFragment() {

    /**
     * URI of the image waiting to be cropped: a FileProvider URI for a camera shot or the content
     * URI from a gallery pick. When it is null, cropPhoto does nothing.
     */
    private var photoUri: Uri? = null

    protected abstract fun uploadPictureWithToken(
            token: String,
            activityName: UserActivityLogger.UserActivityName
    )

    protected abstract fun getAvatarsType(): AvatarFragment.AvatarsType

    protected open fun getPhotoSubtitle(): String? = null

    protected open fun onUploadStarted() {}

    /**
     * Always uses the same path, so each capture overwrites the previous one. mkdirs and
     * createNewFile simply return false when the directory or file already exists, but an
     * IOException from createNewFile propagates to the caller.
     */
    private fun createPhotoFile(context: Context): File {

        val directory = File(context.filesDir, "photos")
        directory.mkdirs()

        val photoFile = File(directory, "ProfilePicture.jpg")
        photoFile.createNewFile()
        return photoFile
    }

    fun chooseAvatar() {
        withMainActivity {
            it.openAvatars(getAvatarsType(), getPhotoSubtitle())
        }
    }

    private fun cropPhoto() {
        if (photoUri == null) {
            return
        }

        withMainActivity { activity ->
            try {
                // photoUri is non-null here because of the early return above.
                val activityBuilder: CropImage.ActivityBuilder = CropImage.activity(photoUri!!)
                activityBuilder.setFixAspectRatio(true)
                activityBuilder.setCropShape(CropImageView.CropShape.OVAL)
                // Passing the fragment sends the crop result to this fragment's onActivityResult
                // under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                activityBuilder.start(activity, this)
            } catch (e: ActivityNotFoundException) {
                showToastResId(R.string.plato_crop_error)
            }
        }
    }

    fun deletePhotoFile() {
        // The file is deleted only when photoUri carries the app's own FileProvider authority,
        // which is the case only for takePicture URIs; a gallery URI leaves the file alone. The
        // path must match the one built in createPhotoFile.
        photoUri?.takeIf { it.authority == App.getFileProviderAuthority() }?.let {
            withMainActivity { activity ->
                val file = File(File(activity.filesDir, "photos"), "ProfilePicture.jpg")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Starts an intent to get an image from either the document provider or the gallery.
     *
     */
    private fun pickImageFromGallery() {
        withMainActivity {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Starting from the fragment routes the result to onActivityResult, where the returned
            // data URI becomes photoUri.
            startActivityForResult(intent, REQUEST_CODE_PICK_GALLERY)
        }
    }

    private fun takePicture() {
        withMainActivity {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val intentUtils =
                IntentUtils
            val isIntentResolvable = intentUtils.isIntentResolvable(it, takePictureIntent)

            // The toast is shown and the method returns before any photo file is created, so no
            // file is left behind when no camera app exists.
            if (!isIntentResolvable) {
                showToastResId(R.string.plato_camera_capture_error)
                return@withMainActivity
            }

            val photoFile = createPhotoFile(it)
            // photoUri is stored before launch because the capture branch of onActivityResult
            // ignores the returned intent and crops this URI instead.
            photoUri = FileProvider.getUriForFile(
                it,
                App.getFileProviderAuthority(),
                photoFile
            )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

            /**
             * On Lollipop and below the output URI is also passed as clip data with read/write grants.
             */
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.clipData = ClipData.newRawUri("", photoUri)
                takePictureIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Only a picture name is sent, and no image bytes are uploaded. INDIVIDUAL maps to a user
     * picture name, and every other type maps to a private-group picture name.
     */
    fun customizeAvatar(resourceId: Int) {
        val pictureNameTemplate =
            when (getAvatarsType()) {
                AvatarFragment.AvatarsType.INDIVIDUAL -> PlayerPictures.getUserPictureName(
                    resourceId
                )
                else -> PlayerPictures.getPrivateGroupPictureName(
                    resourceId
                )
            }

        uploadPictureWithToken(pictureNameTemplate, UserActivityLogger.UserActivityName.CustomizeAvatar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Restores the pending URI so a crop can still start after the fragment is recreated
            // during capture.
            photoUri = savedInstanceState.getParcelable(EXTRA_PHOTO_URI_KEY)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(EXTRA_PHOTO_URI_KEY, photoUri)
    }

    /**
     * The callback positions follow the list order: 0 takes a picture, 1 picks a default avatar, 2
     * opens the gallery and 3 removes the photo. Position 3 exists only when
     * onDeletePictureOptionCallback is non-null.
     */
    protected fun showProfilePictureActions(onDeletePictureOptionCallback: ResultProvider<Unit>?) {

        val actionStringResIds = mutableListOf(
            R.string.plato_take_picture,
            R.string.plato_choose_default_picture,
            R.string.plato_choose_from_gallery
        )

        if ( onDeletePictureOptionCallback != null  ) {
            actionStringResIds.add(R.string.plato_remove_photo)
        }

        withMainActivity {
            ActionAlertDialogBuilder(it, actionStringResIds ,
                    { position ->
                        when (position) {
                            0 -> {
                                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.takePhoto)
                                takePicture()
                            }
                            1 -> {
                                chooseAvatar()
                            }
                            2 -> {
                                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.changePhoto)
                                pickImageFromGallery()
                            }
                            3 -> {
                                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.removePhoto)
                                // Clearing photoUri also makes a later deletePhotoFile a no-op.
                                photoUri = null
                                onDeletePictureOptionCallback?.produce()
                            }
                        }
                    }
            ).show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results for every request code are ignored, and photoUri is left as
        // it was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        withMainActivity { mainActivity ->
            when (requestCode) {
                REQUEST_IMAGE_CAPTURE -> {
                    cropPhoto()
                }
                REQUEST_CODE_PICK_GALLERY -> {
                    // A null result intent from the gallery is dropped without a message.
                    data ?.let {
                        photoUri = data.data
                        cropPhoto()
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ->
                    data ?.let {
                        val result = CropImage.getActivityResult(data)
                        val resultUri = result.uri
                        try {
                            // A null bitmap ends handling without an upload or an error toast. The
                            // camera file is deleted only after the cropped bitmap is in memory.
                            val bitmap = BitmapLoader.loadBitmap(mainActivity, resultUri) ?: return@withMainActivity
                            deletePhotoFile()
                            uploadPicture(bitmap)
                        } catch (e: IOException) {
                            LogDispatcher.logError(
                                e,
                                "BasePictureEditFragment.onActivityResult IOException"
                            )
                        }

                    }
            }
        }
    }

    private fun uploadPicture(bitmap: Bitmap) {

        // This hook runs before the size check, so a subclass may get onPictureUploadError right
        // after it with no network call in between.
        onUploadStarted()

        val outputStream = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.WEBP, TARGET_UPLOAD_QUALITY_PERCENT, outputStream)

        val imageBytes = outputStream.toByteArray()

        // The cap is 100 * 1024 = 102,400 bytes, measured after WEBP compression at quality 75.
        // For example, 150,000 bytes is rejected with "Big image size: 150000" and the too-big
        // message.
        if ( imageBytes.size > MAX_UPLOAD_FILE_SIZE_BYTES ) {
            onPictureUploadError("Big image size: " + imageBytes.size, R.string.plato_error_file_too_big)
            return
        }

        NetworkUtils.fetchStatusInfo(
                object : NetworkUtils.StringValueListener {

                    override fun onValue(authToken: String?) {
                        // authToken is passed on even when it is null. A non-null result token
                        // goes to the subclass inside withMainActivity. Otherwise the result's
                        // description, message id and optional error go to onPictureUploadError.
                        PicturePosterTask.enqueueUpload(imageBytes, authToken) {
                            it.token?.let { token ->
                                withMainActivity {
                                    uploadPictureWithToken(token, UserActivityLogger.UserActivityName.UploadAvatar)
                                }
                            } ?: onPictureUploadError(it.resultTechnicalDescription, it.errorDescriptionResId, it.optionalError)
                        }
                    }

                    override fun onError(throwable: String?) {
                        onPictureUploadError(throwable ?: "Unable to get auth token")
                    }
                })
    }

    /**
     * The toast uses the given string id or falls back to a message chosen by avatar type. The
     * error is logged as an error when a throwable is given, and as a warning otherwise. For
     * example, GROUP with no id and the description "x" shows the group error toast and logs
     * "Group picture upload error. x".
     */
    protected open fun onPictureUploadError(errorTechnicalDescription: String, stringResToDisplay: Int? = null, throwable: Throwable? = null) {
        withMainActivity { _ ->
            val errorMessageStrId = stringResToDisplay
                ?: when (getAvatarsType()) {
                      AvatarFragment.AvatarsType.GROUP -> R.string.private_group_change_picture_error
                      else -> R.string.plato_error_post_profile_picture
                }
            showToast(getString(errorMessageStrId))

            val errorDescription = (if (getAvatarsType() == AvatarFragment.AvatarsType.GROUP) "Group" else "Profile") +
                    " picture upload error. $errorTechnicalDescription"
            if (throwable != null) {
                LogDispatcher.logError(throwable,
                    errorDescription
                )
            } else {
                LogDispatcher.logWarning(errorDescription, "error")
            }
        }
    }

    companion object {

        /**
         * Quality argument for Bitmap.compress, on a 0–100 scale.
         */
        @JvmStatic
        private val TARGET_UPLOAD_QUALITY_PERCENT = 75

        @JvmStatic
        private val MAX_UPLOAD_FILE_SIZE_BYTES = 100 * 1024

        /**
         * Bundle key under which photoUri is saved and restored.
         */
        private const val EXTRA_PHOTO_URI_KEY =
            "EXTRA_PHOTO_URI_KEY"

        /**
         * Used to take a photo with the camera.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1

        /**
         * Used to get an image from gallery.
         */
        private const val REQUEST_CODE_PICK_GALLERY = 2
    }
}
