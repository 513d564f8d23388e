/*
 * Stateless helpers for the game screens, grouped into three jobs: reading the shared App session,
 * conversation and message state together with the pool and group lookups, turning sessions,
 * settings and member changes into display strings, and styling views or driving the soft
 * keyboard. Several helpers build on each other. getSessionLabels relies on getStatusText, which
 * uses hasFinished and getAddresseeName. describeSettings hands bad choice indexes to
 * logGameSettingsError. The pill styles all go through stylePill, and resetTextStyle undoes them.
 * updateRatingViews combines getRatingBadgeColor, getDeltaColor and formatRatingDelta.
 */
package com.belberix.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Patterns
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.messages.Message
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.LinkedList
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject
import unnamed.AcceptanceMessage
import unnamed.BaseMessage
import unnamed.Conversation
import unnamed.GameMessage
import unnamed.GameType
import unnamed.GroupMemberTypeChangeMessage
import unnamed.GroupSetting
import unnamed.LogDispatcher
import unnamed.MatchFailedMessage
import unnamed.MessageBucket
import unnamed.PerfTracer
import unnamed.PoolRepository
import unnamed.PrefsHelper
import unnamed.TextImageGetter
import unnamed.UiUtils

object Util {



    /**
     * Buckets every active session under the addressee it is shown with, keeping addressees in
     * first-seen order because the map is a LinkedHashMap. A private addressee is used as is. A
     * public one is swapped for the group addressee found through its publicGroupId, but only when
     * the player holds a seat. Sessions with no message or addressee are dropped, and so are
     * public sessions without a seat.
     */
    fun groupSessionsByAddressee() : LinkedHashMap<Addressee, LinkedList<App.PSession>> {
        val groups = LinkedHashMap<Addressee, LinkedList<App.PSession>>()

        for (pSession in App.activePSessions.values) {
            var addressee =
                if (pSession.message?.addressee == null) {
                    null
                } else if (!Addressee.isPublicAddressee(pSession.message!!.addressee)) {
                    pSession.message!!.addressee
                } else if (pSession.hasSeat()) {
                    GroupManager.instance.getAddressee(
                        pSession.message!!.addressee!!.publicGroupId!!
                    )
                } else {
                    null
                }

            if (addressee != null) {
                var list = groups[addressee]
                if (list == null) {
                    // A new list exists only locally until the assignment below stores it, so that
                    // put must stay even though it is redundant for lists that already exist.
                    list = LinkedList()
                }
                list.add(pSession)
                groups[addressee] = list
            }
        }
        return groups
    }

    fun getScreenSize() : Point {
        val point = Point()
        getDisplay().getSize(point)
        return point
    }

    /**
     * Uses the default display of the application context rather than of any activity, so on
     * multi-window or multi-display setups the size may not match the window.
     */
    @Suppress("DEPRECATION")
    fun getDisplay() : Display {
        val dm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return dm.defaultDisplay
    }

    /**
     * True when any seat in is_turn equals my_seat. A null turn list counts as not my turn.
     */
    fun isMyTurn(pSession: App.PSession): Boolean {
        val isTurn = pSession.is_turn
        val mySeat = pSession.my_seat
        if (isTurn != null) {
            for (seat in isTurn) {
                if (mySeat == seat) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * False for a null session, for a session without a pool id, and for a pool the repository
     * does not know.
     */
    fun isPoolJoinable(session: App.PSession?) : Boolean {
        return session?.mm_pool_id?.let {
            PoolRepository.instance.getPool(it)?.isJoinable()
        } ?: false
    }

    /**
     * Adds up the unread counts of all active conversations, skipping the one whose addressee
     * equals App.platoOfficial, so that conversation never adds to the total.
     */
    fun getOpponentCount() : Int {
        return App.activeConversations.values.sumBy {
            if (it.addressee == App.platoOfficial) {
                0
            } else {
                it.unreadCount
            }
        }
    }

    /**
     * The filter runs between startTrace and stop, so the trace measures only the pool scan.
     */
    fun getActivePools() : List<Conversation> {
        val start = PerfTracer.startTrace("Util.getPools")
        val result = PoolRepository.instance.getPoolList().filter { it.isActive() }
        start.stop()
        return result
    }

    /**
     * Decides the direction from the default locale rather than from any view's resolved layout
     * direction.
     */
    fun isLeftToRightLayout(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(
                Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR
    }

    /**
     * A finished session is one whose finishOrder is set, even to an empty list, which
     * getStatusText reads as a draw.
     */
    fun hasFinished(session: App.PSession?): Boolean {
        return session?.finishOrder != null
    }

    fun getSessionSettingsText(pSession: App.PSession): String {
        val settings = pSession.settings
        val gameType = pSession.gameType
        return describeSettings(settings, gameType)
    }

    /**
     * Sets the formatting for rating views.
     */
    fun styleRatingView(rating: TextView, fontSizeSp: Int) {
        val smallPad = rating.resources.getDimensionPixelSize(R.dimen.element_padding_tiny)
        val largePad = rating.resources.getDimensionPixelSize(R.dimen.element_padding_large)
        rating.setTextColor(Color.WHITE)
        rating.typeface = MainActivity.fonts.instance.boldFont
        rating.gravity = Gravity.CENTER
        rating.setPadding(largePad, smallPad, largePad, smallPad)
        rating.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp.toFloat())
        rating.setBackgroundResource(R.drawable.plato_shape_round_corners_white)
    }

    /**
     * Resolves the status in a fixed order. First a finished game: a non-empty finishOrder gives
     * game over and an empty one gives draw. Then an empty turn list gives an empty string. Then
     * my own seat in the turn list gives your turn. Otherwise the string names whoever holds the
     * turn.
     */
    fun getStatusText(session: App.PSession, context:Context): String {
        val isTurn = session.is_turn
        val players = session.players

        if (hasFinished(session)) {
            return if (session.finishOrder?.isNotEmpty() == true) {
                context.getString(R.string.plato_game_over)
            } else {
                context.getString(R.string.plato_draw_game)
            }
        }

        if (isTurn == null || isTurn.isEmpty()) {
            return ""
        }

        for (seat in isTurn) {
            if (seat == session.my_seat) {
                return context.getString(R.string.plato_your_turn)
            }
        }

        if (players == null || players.isEmpty()) {
            return ""
        }

        // If it's not my turn... it's their turn!





        var result = context.getString(R.string.plato_go_to_game)
        // The outer loop walks seat indexes and the inner one checks each against the turn list.
        // The first non-null player found fills the single-player text, and a second one returns
        // the generic their-turn text at once. For example, with isTurn [1] and players [me, Bob]
        // the result is Bob's turn. With isTurn [1, 2] and three players it is their turn. If no
        // turn seat has a player, the result stays the go-to-game text.
        val counts = players.size
        var primed = 0
        for (i1 in 0 until counts) {
            for (i2 in isTurn) {
                if (i2 == i1 && players[i1] != null) {
                    if (primed > 0) {
                        return context.getString(R.string.plato_their_turn)

                    } else {
                        result = String.format(context.getString(R.string.plato_player_turn),
                                getAddresseeName(players[i1], context));
                        primed++
                    }
                }
            }
        }

        return result
    }

    /**
     * Keeps sessions where the player is seated in a discoverable group, then splits them by game
     * type id. Kotlin's groupBy keeps the groups in order of first appearance.
     */
    fun getActiveSessionGroups() : List<List<App.PSession>> {
        return App.activePSessions.values
                .filter { it.hasSeat() }
                .filter { Addressee.isDiscoverableGroup(it.message?.addressee) }
                .groupBy { it.gameType.id }
                .values
                .toList()
    }

    /**
     * Keeps only MatchFailedMessages whose pool still exists in the repository. A message with no
     * conversation gets that pool attached, so the messages held in App.pendingMessages are
     * changed in place, not copied.
     */
    fun getMatchFailedMessages() : List<MatchFailedMessage> {
        return App.pendingMessages
                .asSequence()
                .filter { it is MatchFailedMessage }
                .map { it as MatchFailedMessage }
                .filter { PoolRepository.instance.getPool(it.poolIdText) != null }
                .map {
                    if (it.getConversation() == null) {
                        it.setConversation(PoolRepository.instance.getPool(it.poolIdText))
                    }
                    it
                }
                .toList()
    }



    fun styleGreenPill(tv: TextView) {
        stylePill(tv, R.drawable.plato_shape_pill_green)
    }

    fun stylePillBlue(tv: TextView) {
        stylePill(tv, R.drawable.plato_shape_pill_blue)
    }

    fun ellipsizeToLines(tv: TextView, maxLines: Int) {
        val extraChars = 4
        if (tv.lineCount > maxLines) {
            val lastLineEndIdx = tv.layout.getLineEnd(maxLines - 1)
            val endIdx = lastLineEndIdx - extraChars // make room for the ellipsis
            if (endIdx > 0) {
                val newText = tv.text.subSequence(0, endIdx).toString() + "\u2026"
                tv.text = newText
            }
        }
    }

    /**
     * The view's layoutParams must already be MarginLayoutParams, or the cast throws. The params
     * are assigned back so the view requests a new layout.
     */
    fun setBottomMargin(view: View, bottomMarginInPixels: Int) {
        val p = view.layoutParams as ViewGroup.MarginLayoutParams
        p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMarginInPixels)
        view.layoutParams = p
    }

    /**
     * Produces "versionName+versionCode". It falls back to "0.0.0+0" when the package cannot be
     * found or the package manager process has died.
     */
    fun getAppVersion(context: Context) : String {
        var result = "0.0.0+0"
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            result = "${packageInfo.versionName}+${packageInfo.versionCode}"
        } catch (e: PackageManager.NameNotFoundException) {
            // ... ignore
        } catch (e: DeadObjectException) {
            // ignore
        }
        return result
    }

    /**
     * Joins the invited text of each setting's chosen option with ", ". The choice is read from
     * the JSON by setting id, falling back to the setting's default choice. For example, two
     * settings with invited texts "Fast" and "Ranked" give "Fast, Ranked". A choice past the end
     * of the list is logged and skipped, and a missing invited text only logs a warning. A null
     * JSON gives an empty string.
     */
    fun describeSettings(chosen: JSONObject?, gameType: GameType) : String {
        if (chosen == null) {
            return ""
        }
        var requirements = ""
        val settings = gameType.localeData.settings
        for (setting in settings) {
            val choiceIdx = chosen.optInt(setting.id, setting.defaultChoice)
            if (choiceIdx < setting.choices.size) {
                val localizedIndexRequirement = setting.choices[choiceIdx].invitedTltl
                if (localizedIndexRequirement != null) {
                    // Puts the separator in only after the first item, so the list never starts
                    // with a comma.
                    requirements = if ("" == requirements) {
                        requirements
                    } else {
                        "${requirements}, "
                    }
                    requirements = "${requirements}${localizedIndexRequirement}"
                } else {
                    LogDispatcher.logWarning("Missing invited_choices for ${setting.id} setting for $gameType", "info")
                }
            } else {
                logGameSettingsError(choiceIdx, setting, gameType, chosen)
            }
        }
        return requirements
    }

    fun stylePillGray(tv: TextView) {
        stylePill(tv, R.drawable.plato_shape_pill_gray)
    }

    /**
     * Returns quietly when the view or the input method service is missing. The Handler binds to
     * the calling thread's looper, so this must be called from a thread with a looper, normally
     * the main thread. The show request then runs after the current message, once the view can
     * take focus. KitKat gets flag 0, and other versions get SHOW_IMPLICIT.
     */
    fun showKeyboard(editText: View?) {
        val context = (editText?.context ?: return)
        val imm = (context.getSystemService(Context.INPUT_METHOD_SERVICE) ?: return) as? InputMethodManager ?: return
        if (imm != null) {
            Handler().post {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    imm.showSoftInput(editText, 0)
                } else {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    /**
     * Zero counts as a gain and gets the winner color, even though formatRatingDelta shows no text
     * for zero.
     */
    fun getDeltaColor(delta: Int): Int {
        return if (delta >= 0) {
            MainActivity.palette.instance.greenWinnerColor
        } else {
            MainActivity.palette.instance.redLooserColor
        }
    }

    /**
     * Builds one diagnostic line holding the game title, type and revision, the bad index, the
     * chosen JSON and every setting with its create texts. It is wrapped in a Throwable so the
     * error logger records it with a stack trace.
     */
    fun logGameSettingsError(choiceIdx: Int, setting: GroupSetting, gameType: GameType, chosen: JSONObject) {
        val builder = StringBuilder("Index Out of Bounds on settings for game ${gameType.localeData.title} ("
                + "$gameType, ${gameType.revision}). ")
        builder.append("[")
        builder.append(setting.id)
        builder.append("] setting doesn't have index ")
        builder.append(choiceIdx)
        builder.append(". Choices: ")
        builder.append(chosen)
        builder.append(". Settings: ")
        for (other in gameType.localeData.settings) {
            builder.append("[")
            builder.append(other.id)
            builder.append(", ")
            builder.append(other.choices.joinToString { it.createTltl })
            builder.append("], ")
        }
        LogDispatcher.logError(Throwable(builder.toString()), "error")
    }

    /**
     * Reverses the pill styling: it clears the background, zeroes the padding and restores the
     * caller's text color.
     */
    fun resetTextStyle(tv: TextView, originalColor: Int) {
        tv.background = null
        tv.setTextColor(originalColor)
        tv.setPadding(0, 0, 0, 0)
    }

    fun createDivider(context: Context): View {
        val divider = View(context)
        divider.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.divider_height)
        )
        divider.setBackgroundResource(R.drawable.plato_line)
        return divider
    }

    /**
     * Padding is large on the sides and tiny at the top and bottom, the same as in
     * styleRatingView.
     */
    fun stylePill(view: TextView, backgroundRes: Int) {
        val smallPad = view.resources.getDimensionPixelSize(R.dimen.element_padding_tiny)
        val largePad = view.resources.getDimensionPixelSize(R.dimen.element_padding_large)
        view.setBackgroundResource(backgroundRes)
        view.setTextColor(Color.WHITE)
        view.setPadding(largePad, smallPad, largePad, smallPad)
    }

    /**
     * Trims only trailing whitespace and leaves leading whitespace alone. The index stops at the
     * last non-whitespace character, or at -1 for all-whitespace text, which gives an empty
     * result. For example, "Hi\n\n" has length 4 and stops at i=1, giving "Hi". subSequence keeps
     * the spans of the parsed HTML.
     */
    fun fromHtmlTrimmed(html: String?, view: TextView) : CharSequence {
        val source = fromHtmlWithImages(html, view)
        var i = source.length
        while (--i >= 0 && Character.isWhitespace(source[i])) {
        }
        return source.subSequence(0, i+1)
    }

    /**
     * Null or empty input returns an empty string. API 24 and later need an explicit mode flag,
     * and legacy mode keeps the older parsing.
     */
    fun fromHtml(html: String?) : CharSequence {
        if (TextUtils.isEmpty(html)) {
            return ""
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            return Html.fromHtml(html)
        }
    }

    /**
     * Works like fromHtml, but image tags are loaded through a TextImageGetter bound to the target
     * view. No tag handler is given.
     */
    fun fromHtmlWithImages(html: String?, view: TextView): CharSequence {
        if (TextUtils.isEmpty(html)) {
            return ""
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, TextImageGetter(view), null)
        } else {
            return Html.fromHtml(html, TextImageGetter(view), null)
        }
    }

    /**
     * Returns the game's how-to-play URL, or an empty string when the type or its UI data is
     * missing.
     */
    fun getGameSubtitle(gameType: GameType?) : String {
        return gameType?.uiData?.howToPlayUrl ?: ""
    }

    /**
     * Without a context the preference cannot be read, so the text comes back unfiltered.
     */
    fun processText(text: String, context: Context?) : String {
        if (context == null) {
            return text
        }
        return if (PrefsHelper.isProfanityFilter(context)) App.initTask.filterText(text) else text
    }

    /**
     * Adds the pool title after the game title with a space, for example "Chess" and "Blitz" give
     * "Chess Blitz". With no pool, or a blank title, only the game title is returned.
     */
    fun getGameTitleWithPool(gameType: GameType?, pSession: App.PSession) : String {
        return if (gameType == null) {
            ""
        } else {
            val gameTitle = gameType.localeData.title
            val pool = pSession.mm_pool_id?.let { PoolRepository.instance.getPool(it) }
            val conversationName = pool?.title ?: ""
            "$gameTitle${if (conversationName.isNotEmpty()) " $conversationName" else ""}"
        }
    }

    fun getInvitationTitle(gameType: GameType?, context: Context?) : String {
        return if (gameType == null || context == null) ""
        else context.getString(R.string.plato_invitation_title, gameType.localeData.title)
    }

    fun getInvitationAcceptedTitle(gameType: GameType?, context: Context?) : String {
        return if (gameType == null || context == null) ""
        else context.getString(R.string.plato_invitation_accepted_title, gameType.localeData.title)
    }

    /**
     * Returns a two-item array of title and status. The title gets " - text" only when the session
     * text is non-empty. A null session gives the generic game label and an empty status.
     */
    fun getSessionLabels(session: App.PSession?, context: Context) : Array<String> {
        if (session != null) {
            val text: String? = session.text
            val gameType = session.gameType
            val title = if (text != null && text.isNotEmpty()) gameType.localeData.title + " - " + text else gameType.localeData.title
            return arrayOf(title, getStatusText(session, context))
        }
        return arrayOf(context.getString(R.string.plato_game), "")
    }

    /**
     * Uses the window token of the fragment view's root, so it works whichever child currently has
     * focus.
     */
    fun hideKeyboardForFragment(currentFragment: Fragment) {
        if (currentFragment.context != null && currentFragment.view != null && currentFragment.view!!.rootView != null) {
            hideKeyboardFromWindow(currentFragment.context!!, currentFragment.view!!.rootView)
        }
    }

    fun hideKeyboardFromWindow(context: Context, currentFocus: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }

    fun hideKeyboard(currentFocus: View) {
        hideKeyboardFromWindow(currentFocus.context, currentFocus)
    }

    /**
     * A heuristic rather than a measurement: the keyboard counts as open when the focused
     * EditText's top edge sits above 70% of the screen height. For example, on a 2000 px screen a
     * field at y=1500 is not above 1400, so the result is false. If the focus is not an EditText,
     * the result is always false.
     */
    fun isKeyboardOpen(activity: Activity) : Boolean {
        var result = false
        val et = activity.currentFocus
        if (et is EditText) {
            val locationOnScreen = IntArray(2)
            et.getLocationOnScreen(locationOnScreen)

            val screenHeight: Double
            run {
                val screenSize = getScreenSize()
                screenHeight = screenSize.y.toDouble()
            }

            // When the keyboard is open, the field should be near the top of the device screen.
            result = locationOnScreen[1] < screenHeight * .7
        }
        return result
    }

    /**
     * Only game messages can be finished. Every other message type returns false.
     */
    fun isSessionFinishedMessage(message: Message): Boolean {
        return if (message is GameMessage) {
            hasFinished(message.session)
        } else {
            false
        }
    }

    /**
     * Walks inward from both ends at once. The left index moves past characters at or below the
     * space character until it finds visible text, and then the right index moves back until it
     * finds visible text. For example, "  hi " keeps indexes 2 to 3, giving "hi". Empty or
     * all-whitespace input ends with srcBegin one past srcEnd, so an empty string is copied.
     */
    fun copyToClipboard(context: Context, message: String) {
        var srcBegin = 0
        var srcEnd = message.length - 1
        // Strip whitespace on both ends
        var rightSide = false
        while (srcBegin <= srcEnd) {
            val left = message[srcBegin]
            val right = message[srcEnd]
            if (rightSide) {
                if (right > ' ') break // Whitespace is 0-32
                srcEnd--
            } else {
                if (left > ' ') {
                    rightSide = true // never re-visit this again
                } else {
                    srcBegin++
                }
            }
        }
        val trimmed = message.subSequence(srcBegin, srcEnd + 1).toString()


        val label = context.getString(R.string.plato_copy_text)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, trimmed)
        clipboard.primaryClip = clip
    }

    /**
     * A set name always wins. Otherwise a type-specific placeholder is chosen: groups and private
     * groups share the group text, and individuals, other types and a null addressee get the
     * player text. Without a context the result is empty.
     */
    fun getAddresseeName(addressee: Addressee?, context: Context?) : String {
        if (addressee?.name != null) {
            return addressee.name!!
        }

        val result = when {
            context == null -> ""
            addressee is Individual -> context.getString(R.string.plato_null_player_name)
            addressee is Group -> context.getString(R.string.plato_null_group_name)
            addressee is PrivateGroup -> context.getString(R.string.plato_null_group_name)
            else -> context.getString(R.string.plato_null_player_name)
        }

        return result
    }

    /**
     * Lower-cases the name with the default locale, so the same name can give different keys under
     * different locales. Unnamed addressees all share "??".
     */
    fun getAddresseeKey(addressee: Addressee?): String {
        if (addressee?.name != null) {
            return addressee.name!!.toLowerCase(Locale.getDefault())
        }
        return "??"
    }

    /**
     * The bands are 200 points wide from 1000 to 2000. For example, 1450 falls under 1600 and gets
     * rating4Color, anything below 1000, including negatives, gets the first color, and 2000 or
     * more gets the last.
     */
    fun getRatingBadgeColor(rating: Int): Int {
        return when {
            rating < 1000 -> MainActivity.palette.instance.rating1Color
            rating < 1200 -> MainActivity.palette.instance.rating2Color
            rating < 1400 -> MainActivity.palette.instance.rating3Color
            rating < 1600 -> MainActivity.palette.instance.rating4Color
            rating < 1800 -> MainActivity.palette.instance.rating5Color
            rating < 2000 -> MainActivity.palette.instance.rating6Color
            else -> MainActivity.palette.instance.rating7Color
        }
    }

    /**
     * For example, -15 gives the down-arrow text followed by "15". Zero, or a missing context,
     * gives an empty string.
     */
    fun formatRatingDelta(delta: Int, context: Context?): String {
        return if (delta == 0 || context == null) {
            ""
        } else {
            val arrow = if (delta > 0) {
                context.getString(R.string.plato_arrow_up)
            } else {
                context.getString(R.string.plato_arrow_down)
            }
            val magnitude = abs(delta).toString()
            return "$arrow$magnitude"
        }
    }

    /**
     * Applies the same four steps to both players: the rating number, a badge tint picked by
     * rating band, a delta color and the arrow-formatted delta.
     */
    fun updateRatingViews(rating1: TextView, ratingDelta1: TextView,
                          rating2: TextView, ratingDelta2: TextView,
                          rating1Value: Int, ratingDelta1Value: Int,
                          rating2Value: Int, ratingDelta2Value: Int,
                          context: Context) {
        rating1.text = rating1Value.toString()
        UiUtils.tintDrawable(rating1.background, getRatingBadgeColor(rating1Value))
        ratingDelta1.setTextColor(getDeltaColor(ratingDelta1Value))
        ratingDelta1.text = formatRatingDelta(ratingDelta1Value, context)

        rating2.text = rating2Value.toString()
        UiUtils.tintDrawable(rating2.background, getRatingBadgeColor(rating2Value))
        ratingDelta2.setTextColor(getDeltaColor(ratingDelta2Value))
        ratingDelta2.text = formatRatingDelta(ratingDelta2Value, context)
    }

    /**
     * A null session counts as not missing. A session with no pool id, or with an id the
     * repository cannot resolve, counts as missing.
     */
    fun isPoolMissing(session: App.PSession?): Boolean {
        if (session == null) {
            return false
        }
        var hasPool = false
        val mmPoolId = session.mm_pool_id
        if (mmPoolId != null) {
            hasPool = PoolRepository.instance.getPool(mmPoolId) != null
        }
        return !hasPool
    }

    /**
     * Groups with a non-blank casual discovered game id are always hidden, and match-made groups
     * are hidden once past their age limit. Any other conversation is shown only if it has at
     * least one session or a last message.
     */
    fun shouldShowConversation(conversation: MessageBucket, sessions: List<App.PSession>?): Boolean {
        val addressee = conversation.addressee
        if (addressee is Group) {
            val casualDiscoveredGameId = addressee.casualDiscoveredGameId
            if (casualDiscoveredGameId != null && !casualDiscoveredGameId.isBlank()) {
                return false
            }
        }

        if (addressee is Group) {
            if (addressee.isMatchMade) {
                val createdAt = conversation.createdAt
                // Match-made groups are hidden three days after creation
                if (System.currentTimeMillis() - createdAt > 259200000L) {
                    return false
                }
            }
        }

        return !sessions.isNullOrEmpty() || conversation.message != null
    }

    /**
     * Adds three checks to isPendingGroupInvite: the user's notification setting, an invite not
     * yet answered, and no seat already held.
     */
    fun shouldShowInviteNotification(showInviteNotifications: Boolean, response: AcceptanceMessage): Boolean {
        val session = response.session
        return showInviteNotifications
                && response.playerCount > 0
                && session != null && !session.i_answered_invite
                && !session.hasSeat()
                && response.addressee is Group
    }

    fun isPendingGroupInvite(response: AcceptanceMessage): Boolean {
        return response.playerCount > 0 && response.session != null && response.addressee is Group
    }

    fun containsSeat(seats: IntArray?, seat: Int): Boolean {
        if (seats != null) {
            for (i in seats) {
                if (i == seat) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Recurses once per match on the rest of the string after it, so the depth equals the count.
     * For example, "a,b,c" with ',' gives 2.
     */
    fun countChar(target: String, ch: Char): Int {
        val idx = target.indexOf(ch)
        return when (idx) {
            -1 -> 0
            in 0..(target.length-1) -> 1 + countChar(target.substring(idx+1), ch)
            else -> 0
        }
    }

    /**
     * Deletes up to nth occurrences of ch, starting from the end. For example, "a,b,c," with ','
     * and 2 gives "a,bc". When fewer exist, all are removed. The StringBuilder copies only
     * characters, so spans on the original Editable are not carried into the result.
     */
    fun removeLastChars(editable: Editable, ch: Char, nth: Int): Editable {
        var mEditable = StringBuilder(editable)
        val mStr = ch.toString()
        for (i in 0 until nth) {
            val idx = mEditable.lastIndexOf(mStr)
            if (idx != -1 && idx < mEditable.length)
                mEditable = mEditable.deleteCharAt(idx)
        }
        return SpannableStringBuilder(mEditable)
    }

    fun isValidEmail(target: CharSequence?): Boolean {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * The stored value is 0 after the first call, so only the first call per install, or after app
     * data is cleared, returns true. The default of -1 is what makes the first check succeed.
     */
    fun isFirstRun(context: Context): Boolean {
        var result = false
        val PREFS_FILENAME = "FirstRunCheckKey"
        val PREF_VERSION_CODE_KEY = "IntegerRepresentingFirstRun"
        val prefs = context.getSharedPreferences(PREFS_FILENAME, 0)
        val currentVersionCode = prefs.getInt(PREF_VERSION_CODE_KEY, -1)

        if (currentVersionCode != 0) {
            // This is the first run
            prefs.edit().putInt(PREF_VERSION_CODE_KEY, 0).apply()
            result = true
        }
        return result
    }

    /**
     * A null member type means the member left. NEW_MEMBER means joined, and MEMBER with a known
     * individual uses the invited-by text, which has no simple variant. Anything else uses the
     * type-changed text, with the type as the second format argument. The non-simple formats
     * upper-case the name.
     */
    fun formatMemberChange(message: GroupMemberTypeChangeMessage,
                           context: Context, simpleFormat: Boolean): String {
        val type = message.memberType
        val myName = getAddresseeName(message.individual, context)
        val name = if (simpleFormat) myName else myName.toUpperCase(Locale.getDefault())
        return if (type == Group.Details.MemberType.NEW_MEMBER) {
            val localizedFormat: String = if (simpleFormat) {
                context.getString(R.string.plato_group_joined_simple)
            } else {
                context.getString(R.string.plato_group_joined)
            }
            String.format(localizedFormat, name)
        } else if (type == null) {
            val localizedFormat: String = if (simpleFormat) {
                context.getString(R.string.plato_group_left_simple)
            } else {
                context.getString(R.string.plato_group_left)
            }
            String.format(localizedFormat, name)
        } else if (type == Group.Details.MemberType.MEMBER && message.individual != null) {
            val localizedFormat = context.getString(R.string.plato_group_invited_by)
            String.format(localizedFormat, name)
        } else {
            val localizedFormat: String = if (simpleFormat) {
                context.getString(R.string.plato_group_type_changed_simple)
            } else {
                context.getString(R.string.plato_group_type_changed)
            }
            String.format(localizedFormat, name, type)
        }
    }

    /**
     * A sequence id of -1 marks a message that has no id.
     */
    fun isValidId(message: BaseMessage): Boolean {
        return message.sequenceId != -1L
    }

    fun formatNumber(value: Long) : String = NumberFormat.getIntegerInstance().format(value)

    /**
     * Runs the callback only while the weak reference still holds an activity that is not
     * finishing. Otherwise the call is silently dropped.
     */
    fun runIfAlive(wrActivity: WeakReference<MainActivity>, method: (MainActivity) -> Unit) {
        val activity = wrActivity.get()
        if (activity != null && !activity.isFinishing) {
            method(activity)
        }
    }

}
