package unnamed

import com.belberix.App
import java.text.SimpleDateFormat
import java.util.Locale

object DateFormatter {
    val instance: DateFormatter get() = this

    /**
     * These use the default locale when created. resetFormats rebuilds them to pick up a new
     * default.
     */
    private var MM_DD_YY_FORMAT = SimpleDateFormat("MM/dd/yy")
    private var HH_MM_FORMAT = SimpleDateFormat("hh:mm a")
    private var DAY_OF_THE_WEEK_FORMAT = SimpleDateFormat("EEEE")
    private var MONTH_YY_FORMAT = SimpleDateFormat("MMM dd, yyyy")
    /**
     * Fixed to the US locale so report timestamps look the same whatever the device locale.
     */
    private val REPORT_TIMESTAMP_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    private val SIMPLE_REPORT_TIMESTAMP_FORMAT = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    val simpleReportTimestamp: String
        get() = SIMPLE_REPORT_TIMESTAMP_FORMAT.format(System.currentTimeMillis())

    /**
     * Recreates the formats that use the default locale.
     */
    fun resetFormats() {
        MM_DD_YY_FORMAT = SimpleDateFormat("MM/dd/yy")
        HH_MM_FORMAT = SimpleDateFormat("hh:mm a")
        DAY_OF_THE_WEEK_FORMAT = SimpleDateFormat("EEEE")
        MONTH_YY_FORMAT = SimpleDateFormat("MMM dd, yyyy")
    }

    fun formatReportTimestamp(timestamp: Long): String {
        return REPORT_TIMESTAMP_FORMAT.format(timestamp)
    }

    fun formatHourMinute(timestamp: Long): String {
        // Upper-cases the marker; for example, "03:05 pm" becomes "03:05 PM".
        return HH_MM_FORMAT.format(timestamp).toUpperCase(Locale.getDefault())
    }

    fun formatDayOfWeek(timestamp: Long): String {
        return DAY_OF_THE_WEEK_FORMAT.format(timestamp)
    }

    /** Compares whether two independent timestamps lie on different days.*/
    fun isDifferentDay(timestamp1: Long, timestamp2: Long): Boolean {
        // Days are compared by formatted date in the default time zone, so local midnight is the
        // boundary.
        return MM_DD_YY_FORMAT.format(timestamp1) != MM_DD_YY_FORMAT.format(timestamp2)
    }

    // e.g. Jan 01, 2016
    fun formatMonthYear(timestamp: Long): String {
        return MONTH_YY_FORMAT.format(timestamp)
    }

    /**
     * If the timestamp is on a different day than the server's current time, shows the date;
     * on the same day, shows the time in 12-hour format.
     */
    fun formatDate(timestamp: Long): String {
        // Compares against server time, not device time, to decide between date and time.
        return if (isDifferentDay(App.serverNow(), timestamp)) {
            MM_DD_YY_FORMAT.format(timestamp)
        } else {
            formatHourMinute(timestamp)
        }
    }
}
