/*
 * Downloads a news feed over HTTP and mirrors it as chat text messages stored for
 * App.platoOfficial. doInBackground calls updateFeed, which builds the URL, opens the stream and
 * passes it to updateFromStream, closing it afterwards. updateFromStream sorts the entries oldest
 * first with toMessages, compares them with the copies read by readMessages, and then either
 * appends only the new tail entries or replaces every stored message. The listed network, parse
 * and database exceptions are logged and swallowed; any other exception propagates.
 */
package unnamed

import android.content.OperationApplicationException
import android.os.AsyncTask
import android.os.RemoteException
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException
import org.xmlpull.v1.XmlPullParserException

class FeedUpdateTask : AsyncTask<Unit, Any, Unit>() {

    fun updateFeed(vararg params: Unit?) {
        // With no network the run ends silently, and nothing is logged or retried.
        if (!NetworkUtils.instance.isNetworkAvailable())
            return
        try {
            val url = URL(FeedUpdateHelper.feedUrl())
            val stream = FeedUpdateHelper.openStream(url)
            try {
                FeedUpdateHelper.updateFromStream(stream)
            } finally {
                // The stream is closed in finally, so it is released even when parsing or a
                // database write throws.
                StreamCloser.instance.closeQuietly(stream)
            }
        } catch (e: MalformedURLException) {
            // Each failure is only logged; stored messages stay unchanged unless updateFromStream
            // had already written rows before it failed.
            LogDispatcher.logError(e, "Feed URL is malformed")
        } catch (e: IOException) {
            LogDispatcher.logError(e, "Error reading from network")
        } catch (e: XmlPullParserException) {
            LogDispatcher.logError(e, "Error parsing feed")
        } catch (e: ParseException) {
            LogDispatcher.logError(e, "Error parsing feed")
        } catch (e: RemoteException) {
            LogDispatcher.logError(e, "Error updating database")
        } catch (e: OperationApplicationException) {
            LogDispatcher.logError(e, "Error updating database")
        }
    }

    override fun doInBackground(vararg params: Unit?) {
        updateFeed(*params)
    }

    companion object FeedUpdateHelper {
        fun readMessages(): List<ChatTextMessage> {
            // Every stored message is cast to ChatTextMessage, and any other type throws
            // ClassCastException.
            val messages = LocalData.readMessages(App.platoOfficial,
                    true, Long.MAX_VALUE, true)
            val toReturn = ArrayList<ChatTextMessage>()
            for (msg in messages) {
                toReturn.add(msg as ChatTextMessage)
            }
            return toReturn
        }

        /**
         * With no configured upload URI a fixed fallback is returned; otherwise the URI is
         * rewritten to a news endpoint. Example: a URI ending in /report/ becomes .../news because
         * the slash is consumed, and one ending in /report becomes .../news through the second
         * replace.
         */
        private fun feedUrl(): String {
            if (App.environment.report_upload_uri == null || App.environment.report_upload_uri == "") {
                return "https://api.feedhost.example/news"
            } else {
                var url = App.environment.report_upload_uri.replace(
                        "report/",
                        "news",
                        true
                )
                // contains is case-sensitive while both replace calls ignore case, so an
                // upper-case REPORT without a slash is left as it is.
                if (url.contains("report"))
                    url = url.replace(
                            "report",
                            "news",
                            true
                    )
                return url
            }
        }

        private fun openStream(url: URL): InputStream {
            // The instrumented connection is cast to HttpURLConnection, so a non-HTTP URL throws
            // ClassCastException; the timeouts are 5 s for reading and 10 s for connecting.
            val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.readTimeout = 5 * 1000
            conn.connectTimeout = 10 * 1000
            conn.requestMethod = "GET"
            conn.doInput = true
            conn.setRequestProperty("Accept", "application/atom+xml")
            conn.setRequestProperty("Accept-Language", AppLanguageManager.getSystemLanguageCode())
            conn.connect()
            // The connection is never disconnected here, so closing the returned stream in
            // updateFeed is the only cleanup.
            return conn.inputStream
        }

        private fun updateFromStream(stream: InputStream) {
            val parser = Html5Parser()
            val messages = toMessages(parser.parse(stream))
            val currentMessages = readMessages()
            val databaseDirty: Boolean
            // Example: with 3 stored and 5 parsed, and the first 3 matching on time and text, only
            // the last 2 are inserted; any mismatch, or fewer parsed than stored, rewrites
            // everything.
            if (messages.size == currentMessages.size) {
                databaseDirty = !sameMessages(messages, currentMessages)
            } else if (messages.size > currentMessages.size) {
                val firstTo = messages.take(currentMessages.size);
                if (!sameMessages(firstTo, currentMessages)) {
                    databaseDirty = true
                } else {
                    val toAdd = messages.takeLast(messages.size - currentMessages.size)
                    for (msg in toAdd) {
                        SQLiteThread.instance.insertMessage(msg)
                    }
                    databaseDirty = false
                }
            } else {
                databaseDirty = true
            }
            if (databaseDirty) {
                // Every TEXT message for this addressee is deleted before reinserting, so the
                // store ends up holding exactly the converted feed.
                SQLiteThread.instance.deleteMessagesOfAddressee(App.platoOfficial, Message.Type.TEXT)
                for (msg in messages) {
                    SQLiteThread.instance.insertMessage(msg)
                }
            }
        }

        /**
         * Compares the two lists pairwise by index on createdTime and text. currentMessages must
         * be at least as long as messages, or indexing throws; both callers pass lists of equal
         * size. An empty messages list returns true.
         */
        fun sameMessages(messages: List<ChatTextMessage>, currentMessages: List<ChatTextMessage>): Boolean {
            var counter = 0
            for (msg in messages) {

                if (msg.createdTime != currentMessages[counter].createdTime) {
                    return false
                } else if (msg.text != currentMessages[counter].text) {
                    return false
                }
                counter++
            }
            return true
        }

        fun toMessages(list: List<HtmlMessageContent>): List<ChatTextMessage> {

            val toReturn = ArrayList<ChatTextMessage>()

            // Ascending timestamp order puts the newest entries last, which lets updateFromStream
            // treat extra entries as an appended tail.
            val sorted = list.sortedWith(FeedDateComparator<HtmlMessageContent>())
            for (feed in sorted) {
                if (feed.title.trim().length + feed.content.trim().length > 0) {
                    val toDb = feed.toString()
                    val msg = ChatTextMessage(App.platoOfficial, toDb)
                    msg.status = Message.Status.TO_ME
                    msg.individual = App.platoOfficial
                    // A zero timestamp leaves createdTime at the ChatTextMessage default.
                    if (feed.timestamp != 0L)
                        msg.createdTime = feed.timestamp
                    toReturn.add(msg)
                }
            }

            return toReturn
        }

        internal class FeedDateComparator<T> : Comparator<T> {

            /**
             * Accepts any T but casts to HtmlMessageContent, so other types throw
             * ClassCastException; timestamps are ordered ascending.
             */
            override fun compare(feed1: T, feed2: T): Int {
                return compareValues((feed1 as HtmlMessageContent)
                        .timestamp, (feed2 as HtmlMessageContent)
                        .timestamp)
            }
        }
    }
}
