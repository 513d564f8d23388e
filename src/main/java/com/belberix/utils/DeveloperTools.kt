/*
 * Builds a developer popup menu behind a button in the activity layout and keeps an in-memory
 * console of timestamped messages and network events. The environment string resource decides
 * which menu is built. Each show method passes a menu-filling lambda to showDeveloperButton, which
 * builds a new PopupMenu on every click. Every entry goes through addMenuOption, so choosing one
 * also logs it as user activity. Console lines are appended on the main handler, copied into the
 * console popup if it is open, and can be emailed on request. loadMinimalClientPref sets the
 * minimal-client flag from shared preferences and should run before a dev menu is filled, because
 * the menu reads the flag at that moment.
 */
package com.belberix.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.App
import com.belberix.InspectorManager
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.Sonic
import com.belberix.friends.FriendUtils
import com.belberix.levels.LevelThread
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.realm.RealmData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.TreeMap
import java.util.UUID
import unnamed.AbstractPoopMessage
import unnamed.KeepAliveAck
import unnamed.AppLogger
import unnamed.BugReportBuilder
import unnamed.CatalogPack
import unnamed.ConsoleAdapter
import unnamed.DateFormatter
import unnamed.DebugObject
import unnamed.DevSettings
import unnamed.DeviceInfo
import unnamed.DownloadDatabase
import unnamed.EmailSharer
import unnamed.EmailSharer.EmailContent
import unnamed.Helper
import unnamed.LogDispatcher
import unnamed.MinimalClient
import unnamed.PoolEvent
import unnamed.PoolList
import unnamed.SessionSettings
import unnamed.StreamCloser
import unnamed.SyncStateMessage

/**
 * Singleton; instance returns the object itself, so callers can use either form.
 */
object DeveloperTools {
    val instance: DeveloperTools get() = this

    /**
     * Non-null only while the console popup is open; the dismiss listener resets it. This lets the
     * Console option open at most one popup and tells logConsoleMessage whether to push new lines
     * into it.
     */
    private var consolePopup: PopupWindow? = null
    /**
     * Grows for the life of the process with no limit. It is appended only from posts to
     * App.mainHandler and is read by the console adapter and by shareConsoleLog.
     */
    private val consoleLines = ArrayList<String>()

    /**
     * Set by the Game AR menu options and never saved, so every new process starts at AR_DEFAULT.
     */
    var gameAspectRatio = Sonic.AspectRatio.AR_DEFAULT

    /**
     * Always false as written.
     */
    val isStrictModeEnabled: Boolean
        get() = false

    /**
     * Reads the environment resource on every access; for any one value at most one of isDev and
     * isStage is true.
     */
    val isStage: Boolean
        get() = "stage" == App.context.resources.getString(R.string.plato_environment)

    val isDev: Boolean
        get() = "dev" == App.context.resources.getString(R.string.plato_environment)

    val isDevOrStage: Boolean
        get() = isDev || isStage

    /**
     * Stage builds get a short menu: the host switch, the three report options, and a way to hide
     * the button. The button stays hidden until a show method runs again and sets it visible.
     */
    private fun showStageButton(activity: Activity) {
        showDeveloperButton(activity) { menu ->
            addMenuOption(menu, "Switch between hosts") { v ->
                DevSettings.switchHost()
            }
            addReportOptions(menu, activity)
            addMenuOption(menu, "Hide This Button") { v ->
                activity.findViewById<Button>(R.id.developer_button).visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing when the environment is neither dev nor stage, so the button keeps whatever
     * visibility the layout gives it.
     */
    fun showDevOrStageButton(activity: Activity) {
        if (isDev) {
            showDevButton(activity)
        } else if (isStage) {
            showStageButton(activity)
        }
    }

    /**
     * Full dev menu, with blank items acting as separators between groups.
     */
    private fun showDevButton(activity: Activity) {
        showDeveloperButton(activity) { menu ->
            addMenuOption(menu, "Switch between hosts") { v ->
                DevSettings.switchHost()
            }
            addMinimalClientOptions(menu, activity)
            addReportOptions(menu, activity)
            DeveloperTools.addBlankMenuItem(menu)
            addAppInfoOptions(menu, activity)
            DeveloperTools.addBlankMenuItem(menu)
            addGamesOptions(menu)
            // When the flag is set, the app state, database and dialog groups are left out. The
            // flag is read each time the menu is filled, so it holds loadMinimalClientPref's last
            // result. Toggling the option below does not change it in this process.
            if (!DeveloperTools.minimalClientEnabled) {
                DeveloperTools.addBlankMenuItem(menu)
                addAppStateOptions(menu, activity)
                DeveloperTools.addBlankMenuItem(menu)
                addDatabaseOptions(menu)
                DeveloperTools.addBlankMenuItem(menu)
                addDialogsOptions(menu, activity)
            }
        }
    }

    /**
     * Shows the button with only the report options and does not check isDev or isStage.
     */
    fun showDevButtonWithOnlySafeOptions(activity: Activity) {
        showDeveloperButton(activity) { menu ->
            addReportOptions(menu, activity)
        }
    }

    /**
     * Each report option hands content to an email or share flow: a logcat dump, the console
     * lines, or the bug report builder.
     */
    private fun addReportOptions(menu: Menu, activity: Activity) {
        addMenuOption(menu, "Email Logcat") { v ->
            dumpLogcat(activity)
        }
        addMenuOption(menu, "Email Console") { v ->
            shareConsoleLog(activity)
        }
        addMenuOption(menu, "Email app state") { v ->
            BugReportBuilder.sendReport(activity)
        }
    }

    // ============================================================================================
    // MINIMAL CLIENT
    // ============================================================================================


    var minimalClient: MinimalClient? = null
    /**
     * Changed only by loadMinimalClientPref; the private setter stops the menu toggle from
     * changing it while the process runs.
     */
    var minimalClientEnabled = false
        private set
    private fun addMinimalClientOptions(menu: Menu, activity: Activity) {
        // Captured when the menu is filled, so the click saves the opposite of the flag as it was
        // then. For example, when the flag is false the title reads Minimal client and true is
        // saved.
        val goingMinimal = !minimalClientEnabled
        addMenuOption(menu, if (minimalClientEnabled) "Develop client" else "Minimal client") { v ->
            saveMinimalClientPref(activity, goingMinimal)
            App.showToastText("Exiting App in 2 seconds")
            // The saved preference matters only after loadMinimalClientPref reads it on a later
            // launch, so the process exits two seconds after the toast. The no-argument Handler
            // binds to the looper of the calling thread, which here is the main thread.
            Handler().postDelayed({ System.exit(0) }, 2000L)
        }

        if (minimalClientEnabled) {
            // Reload options exist only in minimal mode and do nothing while minimalClient is
            // null.
            addMenuOption(menu, "Reload clients") { v ->
                minimalClient?.onPresenceChanged(false)
            }
            addMenuOption(menu, "Reload all") { v ->
                minimalClient?.onPresenceChanged(true)
            }
            addMenuOption(menu, "Hide dev menu") { v ->
                activity.findViewById<Button>(R.id.developer_button).visibility = View.GONE
            }
        }
        // Separator between the minimal-client group and the report options that showDevButton
        // adds next.
        DeveloperTools.addBlankMenuItem(menu)
    }

    // ============================================================================================
    // Inspector and AR
    // ============================================================================================
    private fun addGamesOptions(menu: Menu) {
        // INSPECTOR
        if (InspectorManager.native_InspectorEnabled()) {
            // Shown only when the native inspector reports that it is enabled. The title names the
            // action a click will take. The click flips breakOnStart and renames this item, which
            // lasts only until the popup is rebuilt on the next button click.
            addMenuOption(menu, if (!InspectorManager.breakOnStart) "Inspector: Break on start" else "Inspector: Don't break on start") { item ->
                InspectorManager.breakOnStart = !InspectorManager.breakOnStart
                item.title = if (!InspectorManager.breakOnStart) "Break on start" else "Don't break on start"
            }
        }

        // GAMES DATABASE MANAGEMENT
        addMenuOption(menu, "Delete Installed Games") { v ->
            LocalData.writeDatabase
            DownloadDatabase.deleteGameDownloads()
        }

        addMenuOption(menu, "Delete Game Assets") { v ->
            DownloadDatabase.deleteAssets()
        }

        // GAME ASPECT RATIO
        addMenuOption(menu, "Game AR default") { v -> gameAspectRatio = Sonic.AspectRatio.AR_DEFAULT }
        // Each aspect-ratio option only assigns gameAspectRatio; no view is updated here.
        addMenuOption(menu, "Game AR 1x2") { v -> gameAspectRatio = Sonic.AspectRatio.AR_1_2 }
        addMenuOption(menu, "Game AR 3x4") { v -> gameAspectRatio = Sonic.AspectRatio.AR_3_4 }
        addMenuOption(menu, "Game AR 9x16") { v -> gameAspectRatio = Sonic.AspectRatio.AR_9_16 }
        addMenuOption(menu, "Game AR 10x16") { v -> gameAspectRatio = Sonic.AspectRatio.AR_10_16 }
    }

    // ============================================================================================
    // APP STATE
    // ============================================================================================

    private fun addAppStateOptions(menu: Menu, activity: Activity) {

        // App state options act at once, with no confirmation step.
        addMenuOption(menu, "Delete All Local Data") { v ->
            LocalData.clearAppData()
        }

        addMenuOption(menu, "Enable Leak Canary") { v ->
            Helper.prepare()
        }

        // KILL APP
        addMenuOption(menu, "Kill App") { v ->
            activity.finish()
            // The activity is finished before App.killApp is called.
            App.killApp()
        }

        // CRASH APP
        addMenuOption(menu, "Crash App") { v ->
            throw AssertionError("Test crash from Dev options")
        }
    }


    // ============================================================================================
    //                                         DATABASE
    // ============================================================================================

    private fun addDatabaseOptions(menu: Menu) {

        // ==== REALM ===== //

        addMenuOption(menu, "REALM: Print BlockedUsers") { v ->
            RealmData.logRealmContents(RealmData.Type.BLOCKED_LIST)
        }

        // Each REALM print option passes one RealmData.Type to logRealmContents. Levels is the one
        // print option that goes through LevelThread instead.
        addMenuOption(menu, "REALM: Print my CustomPlayerRanks") { v ->
            RealmData.logRealmContents(RealmData.Type.CUSTOM_PLAYER_RANK)
        }

        addMenuOption(menu, "REALM: Print Friends") { v ->
            RealmData.logRealmContents(RealmData.Type.FRIEND)
        }

        addMenuOption(menu, "REALM: Print GroupACLs") { v ->
            RealmData.logRealmContents(RealmData.Type.GROUP_MEMBERSHIP_POLICY)
        }

        addMenuOption(menu, "REALM: Print Inventory") { v ->
            RealmData.logRealmContents(RealmData.Type.INVENTORY)
        }

        addMenuOption(menu, "REALM: Print LeaderBoards") { v ->
            RealmData.logRealmContents(RealmData.Type.LEADER_BOARD)
        }

        addMenuOption(menu, "REALM: Print Levels") { v ->
            LevelThread.printLevels()
        }

        addMenuOption(menu, "REALM: Print PrivateGroups") { v ->
            RealmData.logRealmContents(RealmData.Type.PRIVATE_GROUP)
        }

        addMenuOption(menu, "REALM: Print PrivateGroupMembers") { v ->
            RealmData.logRealmContents(RealmData.Type.PRIVATE_GROUP_MEMBER)
        }

        addMenuOption(menu, "REALM: Print PrivateGroupNotificationSettings") { v ->
            RealmData.logRealmContents(RealmData.Type.PRIVATE_GROUP_NOTIFICATION_SETTINGS)
        }

        addMenuOption(menu, "REALM: Print UserEffects") { v ->
            RealmData.logRealmContents(RealmData.Type.USER_EFFECT)
        }

        addMenuOption(menu, "REALM: Accept all friend request") { v ->
            FriendUtils.acceptAllFriendRequests()
        }

        // ===== SQLite ===== //

        addMenuOption(menu, "SQL: Deactivate All PSessions") { v ->
            for (session in App.activePSessions.values) {
                // Each session is written back with last_change set to zero before the in-memory
                // map is cleared; clearing first would leave nothing to write.
                session.last_change = 0
                LocalData.writePSession(session)
            }
            App.activePSessions.clear()
        }

        addMenuOption(menu, "Run dummy task in SqlThread") { v ->
            SQLiteThread.executeAction({
                AppLogger.logError("Dummy task in SqlThread started")
                // One transaction wraps all the inserts. endTransaction in finally commits only if
                // setTransactionSuccessful was reached; otherwise the inserts are rolled back.
                LocalData.writeDatabase.beginTransaction()

                try {
                    // The range 0..100000 is inclusive, so 100001 rows go into table t4. Columns a
                    // and b get new random UUIDs for every row.
                    for (ii in 0..100000) {
                        val d = ContentValues()
                        d.put("a", UUID.randomUUID().toString())
                        d.put("b", UUID.randomUUID().toString())
                        d.put("c", "ThisIsARandomName")
                        d.put("d", "ThisIsARandomPictureToken")
                        LocalData.writeDatabase.insert("t4", null, d)
                        // Logs progress every 10000 rows, at 0, 10000 and so on up to 100000,
                        // which is eleven lines.
                        if (ii % 10000 == 0) {
                            AppLogger.logError("Inserting Public Profile #: $ii")
                        }
                    }
                    LocalData.writeDatabase.setTransactionSuccessful()
                } finally {
                    LocalData.writeDatabase.endTransaction()
                }
                AppLogger.logError("Dummy task in SqlThread completed")
            })
        }
    }

    // ============================================================================================
    //                                         DIALOGS
    // ============================================================================================

    private fun addDialogsOptions(menu: Menu, activity: Activity) {
        // Builds a vertical layout in code with a prompt, a URL field filled with a sample link,
        // and a Test button, all inside an AppCompat dialog.
        addMenuOption(menu, "DIALOG: Deep link") { v ->
            val dialogView = LinearLayout(activity)
            dialogView.orientation = LinearLayout.VERTICAL
            dialogView.setPadding(30, 30, 30, 30)

            val instructions = TextView(activity)
            instructions.text = "Enter URL to test deep link processing"
            dialogView.addView(instructions)

            val link = EditText(activity)
            link.setText("app://link.example")
            link.inputType = 16
            dialogView.addView(link)

            val done = Button(activity)
            done.text = "Test"
            dialogView.addView(done)

            val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
            builder.setView(dialogView)
            val dialog = builder.create()
            // The listener is set after create so it can dismiss this dialog. It hides the
            // keyboard first, then fires an ACTION_VIEW intent for the typed text.
            done.setOnClickListener {
                Util.hideKeyboard(dialogView)
                dialog.dismiss()

                val url = link.text.toString()
                // Uri.parse accepts any string. When no activity can handle the intent,
                // ActivityNotFoundException is caught and shown as a toast.
                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    activity.startActivity(myIntent)
                } catch (e: ActivityNotFoundException) {
                    App.showToastText("No app can open $url")
                }
            }
            dialog.show()
        }

        addMenuOption(menu, "DIALOG: Server Maintenance") { v ->
            PopupUtils.showServerMaintenanceDialog(activity)
        }
    }

    private fun addAppInfoOptions(menu: Menu, activity: Activity) {
        addMenuOption(menu, "Preferences") { v ->
            DevSettings.showDebugDialog(activity)
        }
        addMenuOption(menu, "Console") { v ->
            if (consolePopup == null) {
                val layout = RecyclerView(activity)
                layout.layoutManager = LinearLayoutManager(activity)
                // The adapter gets the shared consoleLines list; lines logged later reach it
                // through addMessage in logConsoleMessage.
                layout.adapter = ConsoleAdapter(consoleLines)
                layout.setBackgroundColor(Color.BLACK)

                consolePopup = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                consolePopup?.isOutsideTouchable = true
                consolePopup?.setBackgroundDrawable(ColorDrawable())
                // Clearing the field on dismiss lets the next Console click build a new popup, and
                // stops logConsoleMessage from writing into a closed one.
                consolePopup?.setOnDismissListener { consolePopup = null }
                // Looks for the content view in the activity first, then in the window's decor
                // view; if neither lookup finds it, nothing is shown.
                var parent: View? = activity.findViewById(android.R.id.content)
                if (null == parent) {
                    parent = activity.window.decorView.findViewById(android.R.id.content)
                }
                if (null != parent) {
                    consolePopup?.showAtLocation(parent, Gravity.CENTER, 0, 0)
                }
                // Starts the list at the newest line.
                layout.scrollToPosition(consoleLines.lastIndex) // scroll to bottom
            }
        }
        addMenuOption(menu, "About App") { v ->
            var message = ""
            message += "commit: " + activity.getString(R.string.plato_info_commit_hash) + "\n"
            message += "branch: " + activity.getString(R.string.plato_info_branch) + "\n"
            // The date resource holds epoch milliseconds as text; toLong throws
            // NumberFormatException if the text is not a number.
            message += "build time: " + Date(activity.getString(R.string.plato_info_date).toLong()) + "\n"
            message += "builder: " + activity.getString(R.string.plato_info_user) + "\n"
            // The protocol number is written into the code here, not read from resources.
            message += "app protocol: 26\n"
            message += "profile upload uri: " + App.environment.profile_upload_uri + "\n"
            message += "profile download uri: " + App.environment.profile_download_uri + "\n"
            message += "report upload uri: " + App.environment.report_upload_uri + "\n"
            message += "report user uri: " + App.environment.report_user_uri + "\n"
            message += "game download uri: " + App.environment.game_download_uri + "\n"
            message += "isDev: $isDev\n"
            message += "isStage: $isStage"

            AlertDialog.Builder(activity)
                    .setTitle("Chat Messenger")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
        }
        // If getDeviceId returns null, the toast shows an empty string.
        addMenuOption(menu, "Show Device UID") { v ->
            App.showToastText(DeviceInfo.getDeviceId(activity) ?: "")
        }
        addMenuOption(menu, "Hide Dev Button") { v ->
            activity.findViewById<Button>(R.id.developer_button).visibility = View.GONE
        }
    }

    /**
     * An item with an empty title, used as a visual separator; it has no click listener.
     */
    private fun addBlankMenuItem(menu: Menu): MenuItem {
        return menu.add("")
    }

    /**
     * Wraps every menu entry. The action runs first, then the option title is logged as a
     * devMenuOption activity, and returning true marks the click as handled. If the action throws,
     * as Crash App does, nothing is logged.
     */
    private fun addMenuOption(menu: Menu, title: String, onSelected: (MenuItem) -> Unit) {
        val item = menu.add(title)
        item.setOnMenuItemClickListener { clicked ->
            onSelected(clicked)
            val details = TreeMap<String, String>()
            details["option"] = title
            UserActivityLogger.logActivityAll(UserActivityLogger.UserActivityName.devMenuOption, extraInfo = details)
            true
        }
    }

    /**
     * Precondition: the activity's current layout must contain developer_button. A later call
     * replaces the earlier click listener.
     */
    private fun showDeveloperButton(activity: Activity, onMenu: (Menu) -> Unit) {
        val button = activity.findViewById<Button>(R.id.developer_button)
        button.visibility = View.VISIBLE
        // The lambda fills a new menu on every click, so titles and groups match the state at
        // click time.
        button.setOnClickListener { view ->
            val popup = PopupMenu(activity, button)

            onMenu(popup.menu)

            popup.show()
        }
    }

    // ============================================================================================
    //                                         SHARING
    // ============================================================================================

    fun sendCrashReport(activity: Activity, throwable: Throwable) {
        DevSettings.setAutoUpdate(false)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The whole stack trace, including its causes, is turned into a string and sent as plain
        // text through a chooser.
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        intent.putExtra(Intent.EXTRA_TEXT, sw.toString())
        activity.startActivity(Intent.createChooser(intent, "Last time there was a bug!"))
    }

    private fun dumpLogcat(activity: Activity) {
        var logcat: Process? = null
        var reader: BufferedReader? = null

        try {
            // logcat -d dumps the current buffer and exits, so the read loop reaches end of
            // stream.
            logcat = Runtime.getRuntime().exec("logcat -d")
            reader = BufferedReader(InputStreamReader(logcat.inputStream))

            val out = StringBuilder()
            var line = reader.readLine()
            // Reading also stops at the first empty line, so no line after a blank one is
            // included.
            while (line != null && !line.isEmpty()) {
                out.append(line).append('\n')
                line = reader.readLine()
            }
            // No recipient is filled in.
            val config = EmailContent(
                    fileContent = out.toString(),
                    fileName = "logcat.txt",
                    emailAddress = "",
                    emailSubject = "Android logcat logs",
                    emailTextBody = "See logcat logs in attachment"
            )

            EmailSharer.shareEmail(activity, config)

        } catch (e: IOException) {
            // On an IO failure nothing is shared; only the error is logged.
            LogDispatcher.logError(e, "Error during reading logcat logs")
        } finally {
            // Runs whether reading or sharing failed or not: it closes the reader and destroys the
            // logcat process.
            StreamCloser.closeQuietly(reader)
            if (logcat != null) {
                logcat.destroy()
            }
        }
    }

    private fun shareConsoleLog(activity: Activity) {

        val lines = StringBuilder()
        // Walks from the last line to the first and inserts each at position 0, so the text keeps
        // the original order. For lines [a, b] it builds "b\n" and then "a\nb\n".
        var ii = consoleLines.size
        while (--ii >= 0) {
            lines.insert(0, consoleLines[ii] + "\n")
        }

        val config = EmailContent(
                fileContent = lines.toString(),
                fileName = "console.txt",
                emailAddress = "",
                emailSubject = "Android console logs",
                emailTextBody = "See console logs in attachment"
        )

        EmailSharer.shareEmail(activity, config)
    }

    fun logConsoleMessage(msg: String) {
        if (isDev) {
            // Adds <br> unless the message already contains one, then puts a timestamp in front.
            // For "x" the line is "<timestamp>: x<br>". Outside dev, messages are dropped.
            val line = (if (!msg.contains("<br>")) "$msg<br>" else msg)
                    .let { "${DateFormatter.simpleReportTimestamp}: $it" }

            // Posting to the main handler keeps every change to the list and the adapter on the UI
            // thread, so callers may log from any thread.
            App.mainHandler.post {
                consoleLines.add(line)
                // The adapter is told about the line only while the popup is open. This assumes
                // the popup's content is the RecyclerView built by the Console option.
                consolePopup?.contentView?.let {
                    (it as RecyclerView).adapter.let {
                        (it as ConsoleAdapter).addMessage(line)
                    }
                }
            }
        }
    }

    fun logOutgoingEvent(event: PoolEvent) {
        if (isDev) {

            // Keep-alive acks never reach the console.
            if (event is KeepAliveAck) {
                return
            }

            // avoid printing super long messages...
            var objectString: String = DebugObject.toDebugString(event)
            // Above 1000 characters, four event types are replaced by a summary of their counts,
            // version and sequenceId. Any other long event is logged in full.
            val veryLongMessage = objectString.length > 1000

            if (veryLongMessage && event is SessionSettings) {
                objectString = "Catalog(SUMMARY):{number of SKUs: " + event.items.size
                objectString += ", version: " + App.toUuidOrNull(event.version)
                objectString += ", commandId: " + event.sequenceId + "}"
            } else if (veryLongMessage && event is SyncStateMessage) {
                objectString = "Levels(SUMMARY):{number of curves: " + event.entries.size
                objectString += ", number of games: " + event.extras.size
                objectString += ", version: " + App.toUuidOrNull(event.version)
                objectString += ", commandId: " + event.sequenceId + "}"
            } else if (veryLongMessage && event is CatalogPack) {
                objectString = "GameList(SUMMARY):{number of items: " + event.items.entries.size
                objectString += ", version: " + App.toUuidOrNull(event.version)
                objectString += ", commandId: " + event.sequenceId + "}"
            } else if (veryLongMessage && event is PoolList) {
                objectString = "PoolList(SUMMARY):{number of items: " + event.entries.size
                objectString += ", version: " + App.toUuidOrNull(event.version)
                objectString += ", commandId: " + event.sequenceId + "}"
            }
            // Outgoing lines get a right arrow and one font colour, incoming lines a left arrow
            // and another. The trailing <br> means logConsoleMessage adds no second one.
            logConsoleMessage("<font color=\"#8080ff\">⇨$objectString</font><br>")
        }
    }

    fun logIncomingEvent(event: AbstractPoopMessage) {
        if (isDev) {
            // Incoming events are never summarized, however long they are.
            logConsoleMessage("<font color=\"#ff8080\">⇦" + DebugObject.toDebugString(event) + "</font><br>")
        }
    }

    private fun saveMinimalClientPref(context: Context, enable: Boolean) {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // ahead of the exit the menu handler schedules two seconds later.
        context.getSharedPreferences("minimal_client", Context.MODE_PRIVATE).edit().putBoolean("enabled", enable).apply()
    }

    fun loadMinimalClientPref(context: Context) {
        // Uses the same file and key as saveMinimalClientPref, and gives false when nothing was
        // ever saved.
        minimalClientEnabled = context.getSharedPreferences("minimal_client", Context.MODE_PRIVATE).getBoolean("enabled", false)
    }
}
