/*
 * Tests that editing the user's own profile reaches the server: the bio, the Plato id (refused
 * while another user holds it), and a gallery picture that goes through the cropper and is
 * uploaded. The companion touches AppRun.server before any test, and each test then starts the
 * main screen with AppRun.startMain. Results arrive asynchronously, so each test polls with
 * AppRun.waitFor before checking the server's stored user record. dialogOf finds each new dialog
 * by comparing ShadowDialog's latest dialog before and after the call.
 */
package com.belberix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belberix.ui.full.PrivateProfileFragment
import com.belberix.utils.PopupUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The user's own profile, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Reading the property is all the hook does; it makes the server exist before any test
            // starts the app.
            AppRun.server
        }
    }

    @Test
    fun changedBioIsStoredByTheServer() {
        val main = AppRun.startMain()
        // Set by the dialog's save callback and polled below, since the save finishes off the
        // click's call stack.
        var changed = false
        // What the own profile's bio row does (PrivateProfileFragment.onBioClicked).
        val dialog = dialogOf { PopupUtils.instance.showChangeBioDialog(main, "") { changed = true } }
        dialog.findViewById<EditText>(R.id.input_edit_text)!!.setText("I play chess")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the bio to be saved") { changed }
        // The server's copy of the user is checked, not only the app's.
        assertEquals("I play chess", AppRun.server.state.users[App.me.id]!!.bio)
        assertFalse(dialog.isShowing)
    }

    /**
     * The dialog a PopupUtils call shows. Its 500 ms throttle, kept across the class's tests, drops
     * a call made too soon after the last test's dialog, so the call is made again until one shows.
     */
    private fun dialogOf(show: () -> Unit): AlertDialog {
        // Kept so that an earlier test's dialog, still ShadowDialog's latest, is not taken for the
        // new one; the check below compares by identity.
        val before = ShadowDialog.getLatestDialog()
        // show() runs on every poll, so a throttled call is simply retried; polling stops on the
        // first poll whose call produced a different dialog.
        AppRun.waitFor("the dialog") { show(); ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        // The cast throws if the new dialog is not an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun newPlatoIdIsTakenUnlessAnotherUserHoldsIt() {
        val main = AppRun.startMain()
        // A random id gives another user on the server, who now holds "taken1", so the first
        // attempt must be refused.
        AppRun.server.state.user(plato.lib.common.UUID.randomUUID()).plid = "taken1"
        // What the own profile's name row does (PrivateProfileFragment.onUsernameClicked).
        val dialog = dialogOf { PopupUtils.instance.showChangePlatoIdDialog(main) {} }
        val field = dialog.findViewById<EditText>(R.id.input_edit_text)!!
        field.setText("taken1")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The refusal is shown in the dialog's waiting text, which is polled until it mentions
        // "taken".
        AppRun.waitFor("the refusal") { dialog.findViewById<android.widget.TextView>(R.id.waiting_description_text_view)!!.text.contains("taken") }
        // After a refusal the dialog stays open for another try.
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "try again"
        field.setText("newid2")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The app's own name becomes the new id once the server accepts it.
        AppRun.waitFor("the new id") { App.me.name == "newid2" }
        assertEquals("newid2", AppRun.server.state.users[App.me.id]!!.plid)
    }

    @Test
    fun pictureFromTheGalleryIsCroppedUploadedAndSet() {
        val main = AppRun.startMain()
        main.onViewClicked() // the header avatar opens the own profile
        // The fragment is added asynchronously, so it is looked up only after this wait.
        AppRun.waitFor("the own profile") { main.supportFragmentManager.fragments.any { it is PrivateProfileFragment } }
        val profile = main.supportFragmentManager.fragments.first { it is PrivateProfileFragment }
        // An 80 by 60 blue PNG in the cache directory serves as the picked gallery image.
        val picked = java.io.File(main.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The gallery's answer; the fragment then starts the cropper.
        profile.onActivityResult(2, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The cropper's launch request, taken from the activity's started-for-result queue.
        val cropRequest = shadowOf(main).nextStartedActivityForResult
        // The cropper runs with the fragment's own intent; its result and result code are then
        // handed back to the main activity as if it had returned.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        shadowOf(main).receiveResult(cropRequest.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        AppRun.waitFor("the new picture") {
            // Waits until the server holds a token and the app shows the same one, so both sides
            // agree on the new picture.
            AppRun.server.state.users[App.me.id]!!.pictureToken.let { it != null && it == App.me.pictureToken }
        }
        val token = App.me.pictureToken!!
        // The upload is stored under the server's HTTP root, in profile/<token>.
        assertTrue(java.nio.file.Files.isRegularFile(AppRun.server.httpRoot.resolve("profile").resolve(token)))
        assertTrue("the picked file is kept", picked.isFile)
    }
}
