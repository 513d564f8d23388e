/*
 * Builds and launches Android intents to open web pages, share text, send email with an
 * attachment, open social pages, start installed apps and show a store listing. Most launchers
 * test the intent with isIntentResolvable first and, if nothing handles it, fall back to a browser
 * through openUrl or show a toast through App. The social-page methods pin the intent to a package
 * from Application and retry the web address in a browser when that app is absent. sendEmail gives
 * read access to the attachment to every matching activity via grantUriPermissions, and
 * revokeUriPermission withdraws that access.
 */
package com.belberix.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.plato.android.R
import com.belberix.App
import com.belberix.logging.useractivity.UserActivityLogger

object IntentUtils {
    val instance: IntentUtils get() = this


    /**
     * Pairs each app's package name, used to pin or launch intents, with the key that launchApp
     * logs when it starts that app.
     */
    enum class Application(val packageName: String, val socialNetworkKey: String) {
        Facebook("com.facebook.katana", "fbMessenger"),
        WhatsApp("com.whatsapp", "whatsapp"),
        Snapchat("com.snapchat.android", "snapchat"),
        Instagram("com.instagram.android", "instagram"),
        Twitter("com.twitter.android", "twitter"),
        Reddit("com.reddit.frontpage", "reddit")
    }

    fun rateApp(context: Context) {
        openPlayStoreListing(context, context.packageName)
    }

    /**
     * Checking first keeps startActivity from throwing ActivityNotFoundException when no browser
     * is installed.
     */
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            App.showToastRes(R.string.no_web_browser_msg)
        }
    }

    fun shareText(context: Context, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.apply {
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.plato_lets_play_on_plato))
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // Resolvability is tested on the bare ACTION_SEND intent, and the chooser that wraps it is
        // built only when at least one target exists.
        if (isIntentResolvable(context, shareIntent)) {
            val title = context.getString(R.string.plato_invite_friends)
            context.startActivity(Intent.createChooser(shareIntent, title))
        } else {
            App.showToastText("Sorry, but we can not find any app which you can use to invite friends")
        }
    }

    fun openTwitter(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplegames"))
        // setPackage limits resolution to that one app, so when it is missing the check fails and
        // the browser fallback runs; NEW_TASK lets a non-activity context start it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setPackage(Application.Twitter.packageName)

        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            openUrl(context, "https://twitter.com/examplegames")
        }
    }

    fun sendEmail(context: Context, emailAddress: String, emailSubject: String, emailTextBody: CharSequence, fileToAttach: Uri) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // An empty mailto URI combined with ACTION_SENDTO matches only email clients, while
            // the recipient travels in EXTRA_EMAIL as an array.
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
            putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            putExtra(Intent.EXTRA_STREAM, fileToAttach)
            putExtra(Intent.EXTRA_TEXT, emailTextBody)
        }

        // Grants happen before launch so the chosen client can read the attachment; every
        // resolving package gets access, not just the one the user ends up using.
        grantUriPermissions(intent, fileToAttach)

        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            App.showToastText("Please check email config")
        }
    }

    fun openFacebook(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setPackage(Application.Facebook.packageName)

        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            openUrl(context, "https://facebook.com/examplegames")
        }
    }

    fun openReddit(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/ExampleGames/"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setPackage(Application.Reddit.packageName)

        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent)
        } else {
            openUrl(context, "https://www.reddit.com/r/ExampleGames/")
        }
    }

    /**
     * Uses App.context rather than a caller's context, so the grants come from the application; if
     * no activity matches the intent, nothing is granted.
     */
    fun grantUriPermissions(intent: Intent, uri: Uri) {
        val context = App.context
        // Grant read access to every app that can handle the intent
        val resInfoList = context.packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun revokeUriPermission(uri: Uri) {
        App.context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun launchApp(context: Context, application: Application) {
        // A null result means the package is absent or has no launcher entry; the share is logged
        // only when a launch actually follows.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(application.packageName)
        if (launchIntent != null) {
            UserActivityLogger.logShareInSocialNetwork(application.socialNetworkKey)
            context.startActivity(launchIntent)
        } else {
            App.showToastText("App is not installed.")
        }
    }

    fun openPlayStoreListing(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        var found = false

        // find Google Play
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            val packageAppName = info.activityInfo.applicationInfo.packageName
            if (packageAppName == "com.android.vending") {
                val activity = info.activityInfo
                val componentName = ComponentName(activity.applicationInfo.packageName,
                        activity.name)

                val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_CLEAR_TOP

                intent.flags = flags
                intent.component = componentName

                context.startActivity(intent)
                found = true
                break
            }
        }

        // Google Play is not installed, open Play Store listing using external browser
        if (!found) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName)
        }
    }

    fun isIntentResolvable(context: Context, intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }
}
