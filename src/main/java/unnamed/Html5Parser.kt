/*
 * Walks the feed one pull-parser event at a time: title, content and time are gathered while
 * inside an entry, and one HtmlMessageContent is added at the entry's end tag.
 */
package unnamed

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Reads the news feed (Atom, asked for as application/atom+xml): one HtmlMessageContent per
 * <entry>, from its <title>, <content> and <updated> (or <published>) time. An entry without a
 * time gets timestamp 0.
 */
class Html5Parser {

    @Throws(XmlPullParserException::class, IOException::class, ParseException::class)
    fun parse(stream: InputStream): List<HtmlMessageContent> {
        val parser = Xml.newPullParser()
        // With namespace processing off, names are compared as written, so a prefixed tag such as
        // atom:entry would not match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, null)
        val entries = ArrayList<HtmlMessageContent>()
        var title = ""
        var content = ""
        var timestamp = 0L
        var inEntry = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // The inEntry guard keeps the feed's own title and updated time out. Whichever of
                // updated or published comes first in an entry sets its time.
                when (parser.name) {
                    "entry" -> {
                        // Fields are reset for each entry, so a missing element gives empty text
                        // or timestamp 0 rather than the previous entry's value.
                        inEntry = true
                        title = ""
                        content = ""
                        timestamp = 0L
                    }
                    "title" -> if (inEntry) title = parser.nextText()
                    "content" -> if (inEntry) content = parser.nextText()
                    "updated", "published" -> if (inEntry && timestamp == 0L) timestamp = parseTime(parser.nextText())
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "entry") {
                inEntry = false
                entries.add(HtmlMessageContent(title, content, timestamp))
            }
            event = parser.next()
        }
        return entries
    }

    /** RFC 3339 times as Atom writes them, e.g. "2016-01-01T10:00:00Z" or "...+02:00". */
    @Throws(ParseException::class)
    private fun parseTime(text: String): Long {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern has no fraction, so it is cut first: "2016-01-01T10:00:00.250Z" becomes
        // "2016-01-01T10:00:00Z". XXX reads both Z and +02:00.
        return format.parse(text.trim().replace(Regex("\\.\\d+"), "")).time
    }
}
