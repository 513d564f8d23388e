/*
 * Decides for each text whether to screen it. Every call queues the text among the last four. When
 * both checks over that queue trip, screening turns on and the time is stored in
 * SharedPreferences. The similarity and keyword checks run only while screening is on. init turns
 * screening back on at startup when the stored mark is at most two days old.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
import java.util.LinkedList

object SpamScreener {

    private val shortWindowLimiter = MessageRateLimiter(4, 6 * 1000L)
    private val longWindowLimiter = LengthThreshold(120)

    private val similarity = DuplicateFilter(2)
    private val keywordFilter = MinLengthChecker(14)
    private var spamScreeningEnabled: Boolean
    private val recentMessages = LinkedList<TextWithTime>()

    val prefs: SharedPreferences
        get() = App.context.getSharedPreferences("PublicGroupSpamScreenerPreferences", Context.MODE_PRIVATE)

    fun isSpam(text: String): Boolean {
        val timeStamp = System.currentTimeMillis()
        recordMessage(text, timeStamp)
        if (shortWindowLimiter.isRateExceeded(recentMessages) && longWindowLimiter.exceedsAverageLength(
                recentMessages)) {
            lastSpamMarkTime = System.currentTimeMillis()
            spamScreeningEnabled = true
        }

        val duplicate: Boolean
        val slightlyMispelled: Boolean
        if (spamScreeningEnabled) {
            // duplicate takes similarity.isUnique and slightlyMispelled takes
            // keywordFilter.isLongEnough; with screening off both stay false, so nothing is
            // screened.
            duplicate = similarity.isUnique(text)
            slightlyMispelled = keywordFilter.isLongEnough(text)
        } else {
            duplicate = false
            slightlyMispelled = false
        }
        // Texts are added to similarity only when duplicate is false, which includes every text
        // while screening is off.
        if (!duplicate) {
            similarity.add(text)
        }

        val screenedBySpam = duplicate || slightlyMispelled

        if (screenedBySpam) {
            lastSpamMarkTime = System.currentTimeMillis()
        }

        return screenedBySpam
    }

    private fun recordMessage(text: String, timeStamp: Long) {
        // remove() drops the head and offer() appends, so the queue keeps the newest four; a fifth
        // message evicts the first.
        if (recentMessages.size >= 4) {
            recentMessages.remove()
        }
        recentMessages.offer(TextWithTime(text, timeStamp))
    }

    var lastSpamMarkTime: Long
        get() = prefs.getLong(LAST_MARKED_AS_SPAM_PREF, -1L)
        set(nowTimeStamp) {
            prefs.edit().putLong(LAST_MARKED_AS_SPAM_PREF, nowTimeStamp).apply()
        }

    private const val LAST_MARKED_AS_SPAM_PREF = "LastMarkedAsASpammerPref"

    init {
        val lastMarkedSpammerTime = lastSpamMarkTime
        val nowTime = System.currentTimeMillis()
        val expirationTime = 2 * 24 * 60 * 60 * 1000 // 2 days
        val elapsed = nowTime - lastMarkedSpammerTime

        // -1 means never marked; otherwise the limit is 172,800,000 ms, so a mark from three days
        // ago leaves screening off.
        spamScreeningEnabled = lastMarkedSpammerTime != -1L && elapsed <= expirationTime
    }
}
