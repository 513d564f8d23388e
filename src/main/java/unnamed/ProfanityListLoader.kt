/*
 * Keeps a profanity filter's regex pattern current: a background run first restores the pattern
 * cached in private shared preferences, then fetches the word list over HTTP when the network is
 * available. A 200 response is parsed into one case-insensitive word-boundary alternation, applied
 * to the filter and written back to preferences in chunks, while a 304 leaves the restored pattern
 * in place. restoreFromPrefs and saveToPrefs share the chunk-count and chunk-prefix keys, so their
 * layouts must stay in step.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.text.TextUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.belberix.App
import com.belberix.network.NetworkUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

class ProfanityListLoader : AsyncTask<Unit, Unit, Any?>() {
    val filter: ProfanityFilter = ProfanityFilter()
    fun filterText(textToFilter: String): String = filter.filter(textToFilter)

    fun restoreFromPrefs() {
        val prefs: SharedPreferences? = App.context.getSharedPreferences("ProfanityList", Context.MODE_PRIVATE)

        // The version key marks that a list was saved before; without it the filter keeps its
        // current pattern.
        if (prefs == null || !prefs.contains("profanityListVersionKey")) {
            return
        }

        val sb: StringBuilder = StringBuilder()
        // Chunks are joined in index order, and a missing chunk key is skipped rather than
        // failing.
        val total = prefs.getInt("profanityListStringCountKey", 1)
        for (i in 0..total - 1) {
            val key = "profanityListStringPrefixKey" + i
            if (prefs.contains(key)) {
                sb.append(prefs.getString(key, ""))
            }
        }
        val version = prefs.getString("profanityListVersionKey", filter.defaultVersion) ?: filter.defaultVersion
        filter.update(version, sb.toString())
    }

    fun saveToPrefs() {
        val editor: SharedPreferences.Editor? = App.context.getSharedPreferences("ProfanityList", Context.MODE_PRIVATE).edit()
        if (editor == null) return

        editor.putString("profanityListVersionKey", filter.defaultVersion)

        val totalSize = filter.pattern.length
        // The pattern is split into 500,000-character chunks; a 1,200,000-character pattern gives
        // total 3, which is two full chunks and a last chunk of 200,000, while a length that is an
        // exact multiple leaves an empty last chunk.
        val len: Int = 500000
        val total = totalSize / len + 1
        editor.putInt("profanityListStringCountKey", total)

        for (i in 0..total - 1 - 1) {
            editor.putString("profanityListStringPrefixKey" + i, filter.pattern.substring(i * len, (i + 1) * len))
        }
        editor.putString("profanityListStringPrefixKey" + (total - 1), filter.pattern.substring((total - 1) * len))

        editor.apply()
    }

    override fun doInBackground(vararg params: Unit): Any? {
        refreshList(*params)
        return Unit
    }

    fun refreshList(vararg params: Unit) {
        restoreFromPrefs()

        // Without a network the restored cache stays active and no request is made.
        if (!NetworkUtils.instance.isNetworkAvailable()) return

        fetchRemote()
    }

    fun fetchRemote() {
        var stream: InputStream? = null

        try {
            // Exceptions from connecting or parsing are logged, not rethrown, so the background
            // task still finishes, and the stream is closed in finally.
            val connection = Connector.openConnection2(filter.defaultVersion)

            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    stream = connection.inputStream
                    val etag = connection.getHeaderField("ETag")
                    parseList(stream, etag)
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    // cached list is already the latest one
                }
                else -> {
                    LogDispatcher.logWarning("Unexpected response code while fetching profanity list", "error")
                }
            }
        } catch (e: MalformedURLException) {
            LogDispatcher.logError(e, "Error in URL while fetching profanity list")
        } catch (e: Exception) {
            LogDispatcher.logError(e, "Error while fetching profanity list")
        } finally {
            stream?.close()
        }
    }

    fun parseList(stream: InputStream, revision: String?) {
        val reader: BufferedReader = BufferedReader(InputStreamReader(stream))
        val responseString: String = reader.readText()

        val json = JSONObject(responseString)

        val words: MutableList<String> = ArrayList<String>()

        if (json.optJSONArray("words") != null) {
            val arr = json.optJSONArray("words")
            if (arr != null) {
                for (i in 0..arr.length() - 1) {
                    words.add(arr.getString(i))
                }
            }
        }

        // A missing or blank ETag falls back to the filter's default version.
        var version = revision
        if (version == null || version.isBlank()) {
            LogDispatcher.logWarning("Empty revision for profanity list", "error")
            version = filter.defaultVersion
        }

        if (!words.isEmpty()) {
            // Words are joined as they are into the alternation, so ["a","b"] becomes
            // (?i)\b(a|b)\b; an empty list leaves the filter unchanged and saves nothing.
            filter.update(version!!, "(?i)\\b(" + words.joinToString("|") + ")\\b")
            saveToPrefs()
        } else {
            LogDispatcher.logWarning("Empty profanity list", "error")
        }
    }

    companion object Connector {

        @Throws(IOException::class)
        private fun openConnection2(etag: String): HttpURLConnection {
            val conn: HttpURLConnection = FirebasePerfUrlConnection.instrument(
                this.buildUrl().openConnection()
            ) as HttpURLConnection
            conn.setReadTimeout(5000 /* milliseconds */)
            conn.setConnectTimeout(10000 /* milliseconds */)
            conn.setRequestMethod("GET")
            conn.setDoInput(true)
            // The given value goes out as If-None-Match, which lets the server answer 304 when it
            // matches.
            conn.setRequestProperty("If-None-Match", etag)
            conn.connect()

            return conn
        }

        fun buildUrl(): URL {
            val url: String
            // With no configured report upload URI a fixed endpoint is used; otherwise "report/"
            // in that URI is replaced case-insensitively with "profanities", and api=2 is appended
            // as the query.
            if (TextUtils.isEmpty(App.environment.report_upload_uri)) {
                url = "https://api.service.example/profanities"
            } else {
                url = App.environment.report_upload_uri.replace("report/", "profanities", true)
            }

            return URL(url + "?api=2")
        }
    }
}
