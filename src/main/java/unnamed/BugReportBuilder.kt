/*
 * Gathers diagnostic text about the app, favorites, purchases, games, friends, recent
 * conversations, databases and throttled log events into one list of lines. It then uploads that
 * list in numbered parts through LogDispatcher and hands the full text to EmailSharer.
 * collectAllInfo calls the section builders in a fixed order and separates the sections with
 * addBlankLines. sendReport splits the resulting list into parts for uploadPart. One reportId
 * timestamp appears in every part title and in the email, so the uploads and the email can be
 * matched.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.iap.SKUCategory
import com.belberix.messages.Message
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.PublicGroup
import com.belberix.utils.Util
import org.json.JSONObject

object BugReportBuilder {

    /**
     * Builds the report, uploads it in parts, then opens the email share; uploadPart is called for
     * every part before shareEmail runs.
     */
    fun sendReport(activity: Activity) {

        // Millisecond timestamp used as the report id in each part title, the email body and the
        // file name.
        val reportId = System.currentTimeMillis()
        val emailContent = collectAllInfo(activity)

        var shardBuilder = StringBuilder()
        var shardNum = 1

        emailContent.forEachIndexed { i, line ->

            shardBuilder.appendLine(line)

            // Cuts after indices 50, 100, 150 and so on, so the first part holds 51 lines and
            // later parts 50; for 120 lines the parts are indices 0–50, 51–100 and 101–119.
            if (i % 50 == 0 && i != 0) {

                uploadPart(shardBuilder.toString(), reportId, shardNum)
                shardNum++
                shardBuilder = StringBuilder()
            }
        }

        // Sends the remainder; when the last index was itself a multiple of 50 (for example
        // exactly 101 lines), the builder was just reset and nothing extra is sent.
        if (shardBuilder.isNotEmpty()) {
            uploadPart(shardBuilder.toString(), reportId, shardNum)
        }

        // The email gets the whole list joined with CRLF, whereas the uploaded parts use
        // appendLine's line feeds.
        val emailContentToShare = EmailSharer.EmailContent(
            emailContent.joinToString("\r\n"),
            "report-$reportId.txt",
            "bugs@support.example",
            "Report a Problem",
            Util.fromHtml(
                "<p>Please enter more information here: </p><br><br><hr><p>Report id is $reportId</p>"
            )
        )

        EmailSharer.shareEmail(activity, emailContentToShare)
    }

    /**
     * Lists friends without platoBot. Above 100 friends only per-status counts are written;
     * otherwise there is one line per friend, sorted by status ordinal.
     */
    fun getFriendsInfo(): List<String> {

        val info = arrayListOf<String>()

        //Friends Info
        info.add("Friends Info:")
        info.add("Version: ${FriendUtils.friendListVersion}")

        val allFriends = LocalData.refreshIndividuals(FriendUtils.friendIndividuals)
            .filter { it.id != App.platoBot.id }

        if (allFriends.size > 100) {

            // Only three statuses are counted, so the counts need not add up to the total if other
            // status values occur.
            info.add("Power user: ${allFriends.size} friends. Amount of friends in each status:")
            val invitedFromMeCount = allFriends.count { it.friendStatus == Friend.InviteStatus.INVITED_FROM_ME.ordinal }
            info.add("Invited from me: $invitedFromMeCount")
            val invitedToMeCount = allFriends.count { it.friendStatus == Friend.InviteStatus.INVITED_TO_ME.ordinal }
            info.add("Invited to me: $invitedToMeCount")
            val friendsCount = allFriends.count { it.friendStatus == Friend.InviteStatus.FRIEND.ordinal }
            info.add("Direct friends: $friendsCount")

        } else {

            allFriends
                .sortedWith(FriendStatusComparator())
                .forEach { friend -> info.add("[Name: ${friend.safeName}, UUID: ${friend.id}, Status: ${Friend.InviteStatus.fromOrdinal(friend.friendStatus)}]") }
        }

        return info
    }

    fun getGamesInfo(context: Context): List<String> {

        val info = arrayListOf<String>()

        //Games info
        info.add("Games info:")
        info.add("Game Types Version: ${GameTypeManager.getSavedVersion()}")
        info.add("Game Types Amount: ${GameTypeManager.getLocalGameTypesArray().size}")
        info.add("Full screen games enabled: ${PrefsHelper.isFullScreen(context)}")
        info.add("XP notifications enabled: ${PrefsHelper.isXpNotificationEnabled(context)}")

        return info
    }

    /**
     * Device, version, user, language and network lines, with an empty line between those three
     * groups.
     */
    fun getAppInfo(context: Context): List<String> {

        val info = arrayListOf<String>()

        //App
        info.add("Agent: ${DeviceInfo.describe}")
        info.add("App Version: ${Util.getAppVersion(context)}")
        info.add("Package: ${context.packageName}")
        info.add("User info: ${App.me}")
        info.add("Report generating date: ${DateFormatter.formatReportTimestamp(System.currentTimeMillis())}")

        info.add("")
        //Languages
        info.add("Preferred Language code: ${LanguageRegistry.getSelectedLanguage(context).languageCode}")
        info.add("Preferred Language region: ${LanguageRegistry.getSelectedLanguage(context).region}")
        info.add("In App Language: ${AppLanguageManager.getSystemLanguageCode()}")

        info.add("")
        //Network
        info.add("Network State: ${NetworkUtils.networkState.name}")
        info.add("Network Protocol: ${Network.getProtocol2()}")
        info.add("Network unsent messages: ${Network.getQueueSize()}")

        return info
    }

    /**
     * Copies the throttled entries as they are, or writes one placeholder line when there are
     * none.
     */
    fun getEventLoggerInfo(): List<String> {

        val info = arrayListOf<String>()

        info.add("RemoteEventLogger throttle cache snapshot:")
        val entries = LogDispatcher.getThrottledEntries()
        if (entries.isEmpty()) info.add("-- empty events list --")
        else info.addAll(entries)

        return info
    }

    /**
     * SQLite stats followed by a Realm description, separated by one empty line.
     */
    fun getDatabaseInfo(): List<String> {

        val info = arrayListOf<String>()

        info.add("General database data:")
        info.add("SQLite database:")
        info.addAll(LocalData.getDebugStats())
        info.add("")
        info.add("Realm database:")
        info.addAll(RealmData.store.describeRealmContents())

        return info
    }

    /**
     * Balance and versions, then one count line per SKUCategory value, then Inventory's toString
     * as a single entry.
     */
    fun getIapInfo(): List<String> {

        val info = arrayListOf<String>()

        //IAP
        info.add("IAP info:")
        info.add("Coin balance: ${Inventory.getCoinsBalance()}")
        info.add("Unlimited levels purchased: ${Inventory.hasUnlimitedLevels()}")
        info.add("Inventory version: ${Inventory.getVersion()}")
        info.add("Catalog version: ${Catalog.catalogVersion}")

        info.add("")
        info.add("Catalog:")
        for (category in SKUCategory.values()) {
            info.add("Items in $category category: ${Catalog.countSkusInCategory(category.id)}")
        }

        info.add("")
        info.add(Inventory.toString())

        return info
    }

    /**
     * Puts one part's text under the stacktrace key of a JSON event and logs it with a title built
     * from the report id and part number, such as "Bug Report <id>. Part 2".
     */
    fun uploadPart(emailContent: String, reportId: Long, shardNum: Int) {

        val event = JSONObject()

        JsonUtil.put(
            event,
            "stacktrace",
            emailContent
        )

        LogDispatcher.logEventWithKibana(
            "app",
            event,
            "info",
            "Bug Report $reportId. Part $shardNum",
            true
        )
    }

    /**
     * The section order is fixed; two empty lines follow every section except the last one, the
     * event log.
     */
    fun collectAllInfo(context: Context): List<String> {

        val info = arrayListOf<String>()

        //App info
        info.addAll(getAppInfo(context))
        addBlankLines(info)

        //Favorites info
        info.addAll(getFavoritesInfo())
        addBlankLines(info)

        //IAP
        info.addAll(getIapInfo())
        addBlankLines(info)

        //Games info
        info.addAll(getGamesInfo(context))
        addBlankLines(info)

        //Friends Info
        info.addAll(getFriendsInfo())
        addBlankLines(info)

        //Conversations Info
        info.addAll(getConversationsInfo(context))
        addBlankLines(info)

        //Databases Snapshot
        info.addAll(getDatabaseInfo())
        addBlankLines(info)

        //Events Logs
        info.addAll(getEventLoggerInfo())

        return info
    }

    /**
     * Describes up to 8 private conversations, newest first by createdAt, skipping the official
     * account, platoBot and public groups.
     */
    fun getConversationsInfo(context: Context): List<String> {

        val info = arrayListOf<String>()

        //Conversations Info
        info.add("Conversations Info:")

        val groupSessionsByAddressee = Util.groupSessionsByAddressee()
        val messageBuckets = App.activeConversations.values.toMutableList()
        if (messageBuckets.size > 1) {
            messageBuckets.sortWith(ConversationTimeComparator())
        }

        // count rises only for included conversations, so skipped ones do not use up the limit of
        // 8.
        var count = 0
        for (messageBucket in messageBuckets) {
            if (count == 8) break

            val addressee = messageBucket.addressee
            if (
                addressee != App.officialAccount &&
                addressee != App.platoBot &&
                addressee !is PublicGroup
            ) {
                info.addAll(
                    getConversationInfo(
                        addressee,
                        groupSessionsByAddressee[addressee],
                        context.resources
                    )
                )
                info.add("")
                count++
            }
        }

        // Each included conversation left a trailing empty line, and the last one is dropped here.
        // With none included, removeLastLine would remove the header, so the placeholder line is
        // added instead.
        if (count > 0) {
            removeLastLine(info)
        } else {
            info.add("No private conversations")
        }

        return info
    }

    /**
     * Orders by createdAt descending because the arguments are swapped.
     */
    class ConversationTimeComparator : Comparator<MessageBucket> {
        override fun compare(o1: MessageBucket, o2: MessageBucket) = compareValues(o2.createdAt, o1.createdAt)
    }

    /**
     * Every favorite is counted in the header line, but only kinds 1 to 4 produce a line of their
     * own; any other kind is counted and not listed.
     */
    fun getFavoritesInfo(): List<String> {

        val info = arrayListOf<String>()

        val favorites = FavoritesManager.getFavorites()
        info.add("Favorites: ${favorites.size}")
        val latestGameTypes = GameTypeManager.getLatestGameTypes()
        for (favorite in favorites) {
            when (favorite.kind) {
                1 -> {
                    info.add("User: ${favorite.addressee}")
                }

                2 -> {
                    info.add("Public group: ${favorite.addressee}")
                }

                3 -> {
                    info.add("Private group: ${favorite.addressee}")
                }

                4 -> {
                    // Game favorites hold the game type id in key; a key missing from the latest
                    // game types still gives a line with the raw key.
                    val gameType = latestGameTypes.firstOrNull { it.id == favorite.key }
                    if (gameType != null) {
                        info.add("Game: ${gameType.localeData.title}")
                    } else {
                        info.add("Game with unknown id: ${favorite.key}")
                    }
                }
            }
        }
        return info
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; getConversationsInfo calls it only after
     * adding lines.
     */
    fun removeLastLine(list: MutableList<String>) {
        list.removeAt(list.lastIndex)
    }

    /**
     * Writes a header line, then a GamesInfo block of at most 8 sessions when sessions are
     * present, then every message line from getMessagesInfo.
     */
    fun getConversationInfo(
        addressee: Addressee,
        sessions: List<App.PSession>?,
        resources: Resources
    ): List<String> {
        val info = arrayListOf<String>()

        info.add("Conversation ID: ${addressee.id}. Name: ${addressee.name}")

        if (sessions != null && sessions.isNotEmpty()) {
            info.add("GamesInfo: ")
            for ((index, psession) in sessions.withIndex()) {
                if (index == 8) break

                StringBuilder().apply {
                    append("GameId: ${psession.sessionId}")
                    append("; Game: ${psession.gameType}.")

                    // Each player is followed by ", ", so the line ends with a trailing separator;
                    // a null or empty player list adds nothing.
                    if (psession.players != null && psession.players.isNotEmpty()) {
                        append(" Players: ")
                        for (player in psession.players) {
                            append("${player}, ")
                        }
                    }
                }.toString().also {
                    info.add(it)
                }
            }
        }

        info.addAll(getMessagesInfo(addressee, resources))
        return info
    }

    fun getMessagesInfo(addressee: Addressee, resources: Resources): List<String> {

        // reverse() flips the returned list in place before attachSessions and formatting.
        val messages = LocalData.readMessages(addressee, true, Long.MAX_VALUE, false).apply { reverse() }
        App.attachSessions(messages)

        val info = arrayListOf<String>()
        // Any addressee that is not an Individual is treated as a group, which names the sender
        // for each message.
        val isGroup = addressee !is Individual

        for (message in messages) {
            var sender = ""

            if (isGroup) {
                // A message with no individual is attributed to App.me.
                sender = "Sender:${message.individual ?: App.me},"
            } else {
                sender = if (message.status == Message.Status.TO_ME) "Sender: friend," else "Sender: me,"
            }

            val messageTime = DateFormatter.formatReportTimestamp(message.createdTime)
            // Falls back to toString when describe yields null or blank text, so every message
            // still gives a line.
            val messageBody = message.describe(resources).let {
                if (it.isNullOrBlank()) message.toString() else it
            }
            info.add("[$sender Time: ${messageTime}, Message: $messageBody]")
        }

        return info
    }

    /**
     * Sorts by ascending friendStatus, so friends appear grouped by status ordinal.
     */
    class FriendStatusComparator : Comparator<Individual> {
        override fun compare(o1: Individual, o2: Individual) = compareValues(o1.friendStatus, o2.friendStatus)
    }

    /**
     * Two empty lines between the sections of collectAllInfo.
     */
    fun addBlankLines(list: MutableList<String>) {
        list.add("")
        list.add("")
    }

}
