package app.draw

import java.text.SimpleDateFormat
import java.util.Date

/**
 * A new SimpleDateFormat is built per call and uses the default time zone and locale.
 */
object DateFormats {
	/**
	 * Formats a millisecond epoch timestamp using [pattern] (default `yyyy-MM-dd`).
	 */
	fun formatDate(millis : Long, pattern : String = "yyyy-MM-dd") : String =
		SimpleDateFormat(pattern).format(Date(millis))

	/**
	 * Formats a millisecond epoch timestamp using [pattern] (default `yyyy-MM-dd HH:mm:ss`).
	 */
	fun formatDateTime(millis : Long, pattern : String = "yyyy-MM-dd HH:mm:ss") : String =
		SimpleDateFormat(pattern).format(Date(millis))
}

fun formatDate(millis : Long, pattern : String = "yyyy-MM-dd") : String = DateFormats.formatDate(millis, pattern)
