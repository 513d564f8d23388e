package com.belberix

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.SettingsAccountBackupFragment
import com.belberix.ui.full.SettingsFragment
import com.belberix.ui.full.SettingsAccountBackupFragment.Screen
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID

/** Account backup and recovery by e-mail, through the settings' backup screens. */
@RunWith(RobolectricTestRunner::class)
class AccountBackupTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Touching the lazy server starts it and sets the server property before any activity
            // is built, so the app connects to it.
            AppRun.server
        }
    }

    /** Opens the screen as the settings rows do, types the text and presses submit. */
    private fun submit(main: MainActivity, screen: Screen, text: String) {
        // This snapshot lets the wait accept only a backup fragment added by this call, not one
        // left from an earlier step that is still closing.
        val before = main.supportFragmentManager.fragments.toSet()
        main.onAccountBackupScreenSelected(screen)
        AppRun.waitFor("the $screen screen") {
            // On an empty fragment list lastOrNull gives null, and `null is
            // SettingsAccountBackupFragment` is false, so the wait keeps polling.
            main.supportFragmentManager.fragments.lastOrNull().let { it is SettingsAccountBackupFragment && it !in before }
        }
        enter(main, text)
    }

    /** Types into the shown backup screen and presses submit. */
    private fun enter(main: MainActivity, text: String) {
        // last() throws on an empty list, so callers must first wait until a backup screen is
        // shown, as submit does.
        val view = main.supportFragmentManager.fragments.last().requireView()
        view.findViewById<EditText>(R.id.plato_account_edit_text)!!.setText(text)
        view.findViewById<android.view.View>(R.id.plato_account_submit)!!.performClick()
    }

    /** A screen whose request succeeded goes back by itself. */
    private fun closed(main: MainActivity) = AppRun.waitFor("the screen to close") {
        // The screen counts as closed only once no backup fragment is left at all.
        main.supportFragmentManager.fragments.none { it is SettingsAccountBackupFragment }
    }

    @Test
    fun backUpToAnAddressWithTheMailedCode() {
        val main = AppRun.startMain()
        val mailbox = AppRun.server.state.mailbox
        submit(main, Screen.BACKUP_EMAIL, "me@example.org")
        // The server's mailbox maps each address to the code it mailed; the test reads the code
        // back from it.
        AppRun.waitFor("the code to be mailed") { mailbox.containsKey("me@example.org") }
        closed(main)

        // This code is expected to be refused, and a refused screen stays open, so the enter call
        // below types the real code into the same screen.
        submit(main, Screen.BACKUP_CODE, "000000")
        AppRun.waitFor("the wrong code to be refused") {
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "This code is not valid"
        }
        enter(main, mailbox["me@example.org"]!!)
        // backedUp maps an address to the account id saved under it, so this checks that it now
        // holds the current user.
        AppRun.waitFor("the backup") { AppRun.server.state.backedUp["me@example.org"] == App.me.id }
        closed(main)
    }

    @Test
    fun recoverTheAccountBackedUpToAnAddress() {
        val main = AppRun.startMain()
        val old = UUID.randomUUID()
        // The old account must exist at the server, with a backup under the address, before
        // recovery asks for it.
        AppRun.server.state.user(old)
        AppRun.server.state.backedUp["old@example.org"] = old
        submit(main, Screen.RECOVER_EMAIL, "old@example.org")
        AppRun.waitFor("the login code to be mailed") { AppRun.server.state.mailbox.containsKey("old@example.org") }
        closed(main)

        submit(main, Screen.RECOVER_CODE, AppRun.server.state.mailbox["old@example.org"]!!)
        // Recovery asks for confirmation in a dialog; only its positive button switches App.me to
        // the old account.
        AppRun.waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the recovered account") { App.me.id == old }
        assertEquals(old, App.me.id)
    }

    @Test
    fun deleteAccountNeedsTheNameTypedThenRemovesTheAccount() {
        val main = AppRun.startMain()
        main.onAccountScreenSelected(SettingsFragment.Screen.PRIVACY)
        AppRun.waitFor("the privacy screen") { main.supportFragmentManager.fragments.any { it is SettingsFragment } }
        val rows = main.supportFragmentManager.fragments.first { it is SettingsFragment }.requireView()
        val deleteRow = ArrayList<android.view.View>().also {
            rows.findViewsWithText(it, main.getString(R.string.settings_fragment_delete_account), android.view.View.FIND_VIEWS_WITH_TEXT)
        }.single()
        deleteRow.performClick()

        val askName = ShadowDialog.getLatestDialog() as AlertDialog
        val field = askName.findViewById<EditText>(R.id.input_edit_text)!!
        // A name with one extra character must be refused: the dialog stays open and the server
        // keeps the user.
        field.setText(App.me.displayName + "x")
        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(askName.isShowing)
        assertTrue(AppRun.server.state.users.containsKey(App.me.id))

        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "try again"
        field.setText(App.me.displayName)
        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The identity check waits for a dialog other than the name prompt, which is the final
        // confirmation.
        AppRun.waitFor("the last confirmation") { ShadowDialog.getLatestDialog() !== askName }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the account to be deleted") { !AppRun.server.state.users.containsKey(App.me.id) }
    }
}
