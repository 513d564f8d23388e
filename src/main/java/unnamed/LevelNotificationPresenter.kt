/*
 * Builds a level notification view and animates its progress bar from the XP before a gain to the
 * total after it. The constructor inflates the layout, fills images, progress and texts, then
 * starts animateXpOutcome after 1.5 s. The bar runs from 0 to 1000, with XP progress fractions
 * scaled by 1000. When the start and end XP share a level, a single bar animation runs. Otherwise
 * animateLevelUp fills the bar and shows confetti, and animateLevelTransition resets the bar at
 * the next level's minimum XP and repeats the same choice, climbing one level per pass. Lookup
 * failures end through the callback.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Inventory
import com.belberix.levels.LevelsDAO
import com.belberix.realm.RealmData
import com.belberix.ui.full.MainActivity
import nl.dionsegijn.konfetti.KonfettiView

class LevelNotificationPresenter(val context: Context, val params: LevelNotificationParams, private val callback: LevelNotificationCallback) {

    companion object {
        /**
         * Reason values index this array, so only 0 and 1 map to a specific string; see
         * getReasonString.
         */
        private val reasonToString = arrayOf(R.string.level_notification_reason_0, R.string.level_notification_reason_1)
    }

    val rootView: ViewGroup
    val closeView: View

    val gameImage: SimpleDraweeView
    val progressBar: ProgressBar
    private val levelText: TextView
    val starImage: ImageView
    val reasonText: TextView
    private val titleText: TextView
    val gainText: TextView

    private val gameId = params.gameId
    /**
     * XP held before this gain; see LevelNotificationParams.
     */
    val remainingXp = params.remainingXp
    val totalXp = params.totalXp
    val currentXp = params.currentXp
    val reason = params.reason

    /**
     * Read when the bar reaches full on a level-up, so changing it before then decides whether
     * confetti appears.
     */
    var confettiEnabled = true

    init {
        rootView = View.inflate(context, R.layout.level_notification, null) as ViewGroup

        closeView = rootView.findViewById(R.id.close_view)

        gameImage = rootView.findViewById(R.id.level_notification_game)
        progressBar = rootView.findViewById(R.id.level_notification_progress)
        levelText = rootView.findViewById(R.id.level_notification_level_image_text)
        starImage = rootView.findViewById(R.id.level_notification_level_container_star)
        reasonText = rootView.findViewById(R.id.level_notification_reason)
        titleText = rootView.findViewById(R.id.level_notification_title)
        gainText = rootView.findViewById(R.id.level_notification_gain)

        rootView.findViewById<TextView>(R.id.level_notification_lvtext).typeface = MainActivity.Fonts.boldFont
        levelText.typeface = MainActivity.Fonts.boldFont

        titleText.typeface = MainActivity.Fonts.boldFont
        reasonText.typeface = MainActivity.Fonts.regularFont
        gainText.typeface = MainActivity.Fonts.boldFont

        updateImages()
        updateProgress()
        updateTexts()

        // Handler() binds to the calling thread's Looper, so the presenter has to be constructed
        // on a thread that has one.
        Handler().postDelayed( { animateXpOutcome()} , 1500)
    }

    private fun updateProgress() {
        RealmData.openRealm().use { realm ->
            progressBar.max = 1000

            // A fraction scaled by 1000 to fit the bar, e.g. 0.3759 gives 375 after truncation.
            val progress = LevelsDAO.getXpProgress(realm, gameId, remainingXp).toProgress()
            // A null progress means no level data exists for this XP, and the callback is told.
            if(progress != null)
                progressBar.progress = progress
            else
                callback.onLevelMissing(rootView)
        }
    }

    private fun updateTexts() {
        RealmData.openRealm().use { realm ->
            val levelTier = LevelsDAO.findLevelEntryByXp(realm, gameId, remainingXp)
            // Shows the level for the XP before the gain; animateLevelTransition updates it on
            // each level-up.
            levelText.text = levelTier?.readLevel().toString()
        }

        reasonText.text = getReasonString(context)
        // currentXp is the amount gained, not the running total.
        gainText.text = context.getString(R.string.level_notification_gain, currentXp)
    }

    private fun showConfetti() {
        if(confettiEnabled) {
            // With a root given, inflate attaches the layout to callback.container and returns
            // that container, so the lookup below searches the container.
            val konfettiViewParent = View.inflate(context, R.layout.plato_konfetti_view, callback.container)
            val view = konfettiViewParent.findViewById<View>(R.id.viewKonfetti) as KonfettiView
            UiUtils.showConfetti(view)
            // Removed after 5 s or on tap, whichever comes first; for a view that is no longer a
            // child, removeView does nothing.
            Handler().postDelayed({ removeConfetti(view) }, 5000)
            view.setOnClickListener { removeConfetti(view) }
        }
    }

    private fun removeConfetti(view: KonfettiView) {
        callback.container.removeView(view)
    }

    private fun getReasonString(context: Context) =
        if(reason >= reasonToString.size) {
            LogDispatcher.logWarning("Cannot get reasonString, reason ($reason) > reasonToString.size", "error")
            context.getString(R.string.level_notification_reason_default)
        } else {
            context.getString(reasonToString[reason.toInt()])
        }

    private fun animateProgressBetween(startCurrentXp: Long, endCurrentXp: Long) {
        // If either end has no progress data, no animation runs and completion is reported at
        // once.
        val startProgress = RealmData.openRealm().use { realm -> LevelsDAO.getXpProgress(realm, gameId, startCurrentXp).toProgress() } ?: return callback.onXpAnimationDone(rootView)
        val endProgress = RealmData.openRealm().use { realm -> LevelsDAO.getXpProgress(realm, gameId, endCurrentXp).toProgress() } ?: return callback.onXpAnimationDone(rootView)

        val animator = createProgressAnimator(startProgress, endProgress, 2000)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = callback.onXpAnimationDone(rootView)
        })

        animator.start()
    }

    private fun animateXpOutcome() {
        val startLevel: Long
        val endLevel: Long
        RealmData.openRealm().use { realm ->
            startLevel = LevelsDAO.findLevelEntryByXp(realm, gameId, remainingXp)?.readLevel() ?: return callback.onLevelMissing(rootView)
            endLevel = LevelsDAO.findLevelEntryByXp(realm, gameId, totalXp)?.readLevel() ?: return callback.onLevelMissing(rootView)
        }
        // Example: with remainingXp 80 and totalXp 130, if both fall in the same level the bar
        // moves between their two fractions; otherwise the level-up chain runs.
        if(startLevel == endLevel) {
            animateProgressBetween(remainingXp, totalXp)
        } else {
            animateLevelUp(remainingXp, totalXp)
        }
    }

    private fun animateLevelUp(startXp: Long, finalXp: Long) {
        val startProgress = RealmData.openRealm().use { realm -> LevelsDAO.getXpProgress(realm, gameId, startXp).toProgress() } ?: return callback.onXpAnimationDone(rootView)

        // Fills the bar to full (1000) over 2 s before the level changes.
        val animator = createProgressAnimator(startProgress, 1000, 2000)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                showConfetti()
                // Takes the starting level's maximum XP and then looks up the entry holding that
                // value plus 10. Example: max 199 probes 209, and that entry's minimum XP starts
                // the next pass.
                val topOfLevelXp = RealmData.openRealm().use { realm -> LevelsDAO.findLevelEntryByXp(realm, gameId, startXp)?.readMaxXp() } ?: return callback.onXpAnimationDone(rootView)
                val startOfNextLevelXp = RealmData.openRealm().use { realm -> LevelsDAO.findLevelEntryByXp(realm, gameId, topOfLevelXp + 10)?.readMinXp() } ?: return callback.onXpAnimationDone(rootView)
                animateLevelTransition(startOfNextLevelXp, finalXp)
            }
        })

        animator.start()
    }

    private fun animateLevelTransition(startXp: Long, endXp: Long) {
        // A 1 ms run from 1000 to 0 resets the bar almost instantly, while its start callback
        // updates the level label and title to the new level.
        val animator = createProgressAnimator(1000, 0, 1)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                RealmData.openRealm().use { realm ->
                    val startLevelEntry = LevelsDAO.findLevelEntryByXp(realm, gameId, startXp) ?: return callback.onXpAnimationDone(rootView)
                    levelText.text = startLevelEntry.readLevel().toString()
                    titleText.text = context.getString(R.string.level_notification_new_title, startLevelEntry.readTitle())
                }
            }

            override fun onAnimationEnd(animation: Animator) {

                var startLevel: Long? = null
                var endLevel: Long? = null
                RealmData.openRealm().use { realm ->
                    val startLevelEntry = LevelsDAO.findLevelEntryByXp(realm, gameId, startXp) ?: return callback.onXpAnimationDone(rootView)
                    val endLevelEntry = LevelsDAO.findLevelEntryByXp(realm, gameId, endXp) ?: return callback.onXpAnimationDone(rootView)
                    startLevel = startLevelEntry.readLevel()
                    endLevel = endLevelEntry.readLevel()
                }

                // The same choice as animateXpOutcome, now starting at the new level's minimum.
                // Example: with levels spanning 100–199 and 200–299 and a gain from 150 to 250,
                // one fill is followed by a pass from 200 to 250 within the same level.
                if(startLevel == endLevel) {
                    animateProgressBetween(startXp, endXp)
                } else {
                    animateLevelUp(startXp, endXp)
                }
            }
        })

        animator.start()
    }

    /**
     * Despite its name, finishPercentage is an end value on the bar's 0–1000 scale, and the
     * animator drives it through the "progress" property.
     */
    private fun createProgressAnimator(startVal: Int, finishPercentage: Int, duration: Long): ObjectAnimator {
        val animator = ObjectAnimator.ofInt(progressBar, "progress", startVal, finishPercentage)

        animator.duration = duration
        animator.interpolator = DecelerateInterpolator()

        return animator
    }

    /**
     * Null stays null; otherwise the fraction is multiplied by 1000 and truncated to an Int.
     */
    private fun Float?.toProgress() = this?.times(1000)?.toInt()

    private fun updateImages() {
        PlayerPictures.setDicePicture(gameImage, params.gameType)

        // Players owning unlimited levels see a different star image.
        if(Inventory.hasUnlimitedLevels()) {
            starImage.setImageResource(R.drawable.iap_unlimited_levels)
        }
    }

    /**
     * container hosts the confetti layer; onLevelMissing reports failed lookups before animating,
     * and onXpAnimationDone reports the end, whether the animation finished normally or stopped
     * for missing data.
     */
    interface LevelNotificationCallback {
        val container: ViewGroup
        fun onXpAnimationDone(rootView: ViewGroup)
        fun onLevelMissing(rootView: ViewGroup)
    }

    class LevelNotificationParams(
        val gameId: String,
        val totalXp: Long,
        val currentXp: Long,
        var reason: Long
    ) {

        val gameType = GameTypeManager.getLatestGameType(gameId)
        /**
         * XP before this gain, e.g. totalXp 500 and currentXp 120 give 380.
         */
        val remainingXp = totalXp - currentXp
    }
}
