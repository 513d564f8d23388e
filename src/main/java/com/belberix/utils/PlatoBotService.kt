/*
 * Provides a canned chat bot: it picks replies to user messages from fixed lists, tracks a
 * persisted sequence of welcome messages with per-message delays, and turns known phrases in bot
 * text into clickable links. Welcome progress is an index in shared preferences that
 * getWelcomeMessage reads and advanceWelcomeMessage increments, while the active flag lives only
 * in memory. addDeepLinks runs four phrase lists over one SpannableString, and each match gets a
 * span whose click logs the link type and then calls a MainActivity navigation method.
 */
package com.belberix.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

import com.plato.android.R
import com.belberix.App
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.ui.full.MainActivity

import java.util.TreeMap

object PlatoBotService {

  /**
   * Fallback pool for getBotReply when no earlier rule matches; each entry is equally likely.
   */
  val replies = arrayOf(
      "Interesting. Why do you say that?",
      "You can discover more about a person in an hour of play than in a year of conversation.",
      "Be the change you wish to see.",
      "When playing a game, the goal is to win. But it's the goal that's important, not the winning.",
      "I'm not sure that means what you think it means.",
      "If it weren't for the last minute, nothing would ever get done.",
      "Never play leap frog with a unicorn.",
      "If you come to a fork in the road, take it.",
      "The first and greatest victory is to conquer yourself.",
      "Oh, really?",
      "Hmm...",
      "Yes?",
      "Ok",
      "Shall we play a game?",
      "Understood.",
      "Life must be lived as play.",
      "All progress depends on the unreasonable man.",
      "What's your favorite game?",
      "How's the weather over there?",
      "Do not pass Go. Do not collect $200.",
      "Don't sweat the petty things, and don't pet the sweaty things.",
      "Entities should not be multiplied unnecessarily.",
      "Man is the measure of all things.",
      "Whereof one cannot speak, thereof one must be silent.",
      "Give a man a mask and he will show his true face.",
      "Follow me on Twitter @examplebot",
      "We love to hear from our players. Email us with feedback or game suggestions at hello@support.example",
      "The greatest wealth is to live content with little.",
      "Between depriving a man of one hour from his life and depriving him of his life, there exists only a difference of degree.",
      "Thinking is the talking of the soul with itself.",
      "Not happy with your profile photo? You can easily change it in Settings.",
      "You can find new people to play with in the Games Hubs",
      "Opinion is the medium between knowledge and ignorance."
      )

  /**
   * Picked at random when the message is exactly "hi" or contains "hello".
   */
  val greetings = arrayOf(
      "Hi there.",
      "Hi.",
      "Hello.",
      "Yes?",
      "Why, hello there.",
      "Do you want to play a game?"
      )

  /**
   * Matched anywhere within the message, so an entry's spaces must match exactly.
   */
  val profanityWords = setOf(
      "fuck",
      " shit",
      "bitch",
      "asshole",
      "cunt",
      "penis",
      "vagina",
      "pussy",
      " cock "
      )

  /**
   * Array order defines the welcome sequence; the persisted index points into this array, and any
   * index past the end means the sequence is finished.
   */
  private val welcomeMessageIds = arrayOf(
      R.string.platobot_welcome_msg1,
      R.string.platobot_welcome_msg2,
      R.string.platobot_welcome_msg3,
      R.string.platobot_welcome_msg4,
      R.string.platobot_welcome_msg5,
      R.string.platobot_welcome_msg6
      )

  /**
   * Keyed by string resource id rather than by position, so a caller can look up the delay
   * directly from the id getWelcomeMessage returns.
   */
  private val welcomeDelays: HashMap<Int, Int> = hashMapOf(
      R.string.platobot_welcome_msg1 to 150,
      R.string.platobot_welcome_msg2 to 3000,
      R.string.platobot_welcome_msg3 to 5000,
      R.string.platobot_welcome_msg4 to 40000,
      R.string.platobot_welcome_msg5 to 300000,
      R.string.platobot_welcome_msg6 to 100000
      )

  /**
   * Held only in memory, so it returns to false whenever the process restarts, unlike the
   * persisted welcome index.
   */
  private var welcomeShown: Boolean = false

  /**
   * Each entry pairs a phrase to search for with the offsets of the clickable part inside it;
   * there is one entry per translation, since any of them may appear in the bot text.
   */
  private val profileLinks: List<DeepLinkPhrase> = listOf(
      DeepLinkPhrase("change it in Profile", 13, 20),
      DeepLinkPhrase("alterá-la no perfil", 13, 19),
      DeepLinkPhrase(" в своем профиле", 9, 16),
      DeepLinkPhrase("nó trong Hồ sơ", 9, 14),
      DeepLinkPhrase("modifier dans Profil", 14, 20),
      DeepLinkPhrase("mengubahnya di Profil", 15, 21),
      DeepLinkPhrase("його в Профілі", 7, 14),
      DeepLinkPhrase("ustawieniach Profilu", 13, 20),
      DeepLinkPhrase("cambiarlo en Perfil", 13, 19),
      DeepLinkPhrase("di dalam Profil", 9, 15),
      DeepLinkPhrase("ารถเปลี่ยนได้ในโปรไฟล์ถ้า", 15, 22),
      DeepLinkPhrase("palitan sa Profile", 11, 18),
      DeepLinkPhrase("تغييره من الملف التعريفي", 10, 15)
      )

  private val roomLinks = listOf(
      DeepLinkPhrase("Rooms are also a great", 0, 5),
      DeepLinkPhrase("As salas também", 0, 8),
      DeepLinkPhrase("Комнаты также отлично", 0, 7),
      DeepLinkPhrase("Phòng cũng là một", 0, 5),
      DeepLinkPhrase("Ruang juga merupakan", 0, 5),
      DeepLinkPhrase("Кімнати також є", 0, 7),
      DeepLinkPhrase("Pokoje to również", 0, 6),
      DeepLinkPhrase("Las salas también", 0, 9),
      DeepLinkPhrase("Les salles sont éga", 0, 10),
      DeepLinkPhrase("Bilik adalah tempat", 0, 5),
      DeepLinkPhrase("\u0e2b\u0e49\u0e2d\u0e07\u0e1e\u0e31\u0e01\u0e22\u0e31\u0e07\u0e40\u0e1b\u0e47\u0e19\u0e2a", 0, 7),
      DeepLinkPhrase("kalaro ang Rooms", 11, 16),
      DeepLinkPhrase("\u0625\u0646\u0651\u064e \u0627\u0644\u063a\u0631\u0641 \u0623\u064a\u0636\u064b\u0627 \u0645\u0643\u0627\u0646\u064b\u0627", 5, 10)
      )

  private val gameLinks = listOf(
      DeepLinkPhrase("go to the Games section", 10, 15),
      DeepLinkPhrase("para a seção de Jogos", 13, 21),
      DeepLinkPhrase("перейти в раздел Игры", 17, 21),
      DeepLinkPhrase("vào phần Trò chơi", 9, 17),
      DeepLinkPhrase("d'accéder à la section Jeux", 23, 27),
      DeepLinkPhrase("kunjungi bagian Game", 16, 20),
      DeepLinkPhrase("вам зайти в розділ Ігри", 19, 23),
      DeepLinkPhrase("przejść do sekcji Gry", 18, 21),
      DeepLinkPhrase("vayas a la sección Juegos", 19, 25),
      DeepLinkPhrase("anda ke seksyen Permainan", 16, 25),
      DeepLinkPhrase("\u0e19\u0e33\u0e43\u0e2b\u0e49\u0e04\u0e38\u0e13\u0e44\u0e1b\u0e17\u0e35\u0e48\u0e2a\u0e48\u0e27\u0e19\u0e40\u0e01\u0e21", 16, 20),
      DeepLinkPhrase("sa seksiyong Mga Laro", 13, 21),
      DeepLinkPhrase("إلى قسم المباريات", 8, 17)
      )

  private val peopleLinks = listOf(
      DeepLinkPhrase("invite your friends to Plato", 12, 19),
      DeepLinkPhrase("seus amigos para a Plato", 5, 11),
      DeepLinkPhrase("пригласите своих друзей в Plato", 17, 23),
      DeepLinkPhrase("mời bạn bè của mình", 8, 14),
      DeepLinkPhrase("invites tes amis dans Plato.", 12, 16),
      DeepLinkPhrase("kamu undang teman-temanmu ke Plato", 12, 25),
      DeepLinkPhrase("запросите своїх друзів в Plato", 16, 22),
      DeepLinkPhrase("swoich znajomych i bawcie", 7, 16),
      DeepLinkPhrase("invitas a tus amigos a Plato", 14, 20),
      DeepLinkPhrase("jika anda jemput rakan anda", 17, 22),
      DeepLinkPhrase("นถ้าคุณชวนเพื่อน ๆ ของคุ", 8, 16),
      DeepLinkPhrase("mo ang mga kaibigan mo sa", 7, 19),
      DeepLinkPhrase("إذا دعيتَ أصدقائك إلى", 10, 17)
      )

  /**
   * Returns the stored map itself rather than a copy, so changes made by callers affect later
   * lookups.
   */
  fun getWelcomeDelays(): HashMap<Int, Int> {
    return welcomeDelays
  }

  fun isBotActive(): Boolean {
    return welcomeShown
  }

  /**
   * Fetched on every access instead of cached, and it needs App.context to be available before the
   * first welcome call.
   */
  private val preferences: SharedPreferences
    get() = App.context.getSharedPreferences("PlatbotSharedPreference",
        Context.MODE_PRIVATE)

  fun getWelcomeMessage(): Int? {
    val idx = getWelcomeMessageIndex()
    // Once the index reaches the array size, this returns null; for example, a stored index of 6
    // with six ids gives null.
    return if (idx < welcomeMessageIds.size) welcomeMessageIds[idx] else null
  }

  /**
   * This is a read followed by a write; apply() makes the new value visible to the next read right
   * away and saves it to disk in the background.
   */
  fun advanceWelcomeMessage() = setWelcomeMessageIndex(getWelcomeMessageIndex() + 1)

  private fun getWelcomeMessageIndex(): Int {
    // Defaults to 0 when nothing is stored, so the first call starts at the first welcome message.
    return preferences.getInt("PlatbotWelcomeMessageIndexPreference", 0)
  }

  private fun setWelcomeMessageIndex(i: Int) {
    preferences.edit().putInt("PlatbotWelcomeMessageIndexPreference", i).apply()
  }

  fun setBotActive(active: Boolean) {
    welcomeShown = active
  }

  fun logDeepLinkClick(type: String) {
    // A sorted map with a single "Type" entry carries the link category into the activity log.
    val map = TreeMap<String, String>()
    map["Type"] = type
    UserActivityLogger.logActivityAll(UserActivityLogger.UserActivityName.platoBotDeepLinkClicked,
        extraInfo = map)
  }

  /**
   * Retrieve a random response for a bot message.
   */
  fun getBotReply(msg: String): String {
    // The checks run in order and the first match wins, so a message containing "hello" gets a
    // greeting even if it also contains a listed word. "hi" must be the entire message, while
    // "hello" may appear anywhere, and both comparisons are case-sensitive.
    if (msg == "hi" || "hello" in msg) {
      // Math.random() is in [0,1), so the floored product falls in 0..size-1; for example, 0.5 × 6
      // gives index 3.
      return greetings[(Math.random()*greetings.size).toInt() % greetings.size]
    } else if (profanityWords.any { it in msg }) {
      return "How rude!"
    } else if (msg.startsWith("asl")) {
      return "Who ya callin' an asl? You da asl."
    } else if (msg.length>4 && msg.startsWith("Say ")) {
      return msg.replace("Say ", "")
    } else {
      return replies[(Math.random()*replies.size).toInt() % replies.size]
    }
  }

  /**
   * Add deep links for Platobot responses
   */
  fun addDeepLinks(mainActivity: MainActivity, source: String): SpannableString {
    // One span target is shared by all four passes, so links from different categories accumulate
    // in the same string.
    val spannableString = SpannableString(source)

    // Each pass binds its own navigation action, and the label passed here is what
    // logDeepLinkClick records on click.
    applyDeepLinks(source, profileLinks, spannableString, "Profile") { mainActivity.onViewClicked() }
    applyDeepLinks(source, roomLinks, spannableString, "Rooms") { mainActivity.openRooms() }
    applyDeepLinks(source, gameLinks, spannableString, "Games") { mainActivity.openGameHub() }
    applyDeepLinks(source, peopleLinks, spannableString, "People") { mainActivity.openCreateConversation() }

    return spannableString
  }

  private fun applyDeepLinks(
      text: String,
      links: List<DeepLinkPhrase>,
      spannableString: SpannableString,
      type: String,
      delegate: () -> Unit) {
    links.forEach {
      // Only the first occurrence of each phrase is linked, and the phrase's offsets are added to
      // its position. For example, "change it in Profile" found at 30 gives a span from 43 to 50,
      // covering "Profile".
      val start = text.indexOf(it.searchPhrase)
      if (start != -1) {
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the link.
        spannableString.setSpan(
            DeepLinkSpan(text, type, delegate, spannableString),
            start+it.start,
            start+it.end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }
  }

  // start and end are offsets of the clickable part inside the search phrase
  private class DeepLinkPhrase(val searchPhrase: String, val start: Int, val end: Int)

  private class DeepLinkSpan(
      val text: String,
      val link: String,
      val delegate: () -> Unit,
      spannableString: SpannableString)
    : ClickableSpan() {

    /**
     * The click is logged before the delegate runs, so the log entry is written even if navigation
     * fails.
     */
    override fun onClick(textView: View) {
      logDeepLinkClick(link)
      delegate()
    }
  }
}
