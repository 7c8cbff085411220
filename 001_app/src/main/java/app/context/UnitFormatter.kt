package app.context

import java.util.concurrent.TimeUnit

object UnitFormatter {
	/**
	 * Each second value is the factor up to the next unit. The last entry's factor is never used.
	 */
	val byteUnits = arrayOf("B" to 1024L, "KB" to 1024L, "M" to 1024L, "G" to 1024L)
	val durationUnits = arrayOf("ns" to TimeUnit.MILLISECONDS.toNanos(1), "ms" to TimeUnit.SECONDS.toMillis(1), "s" to TimeUnit.MINUTES.toSeconds(1), "m" to TimeUnit.HOURS.toMinutes(1), "h" to TimeUnit.DAYS.toHours(1), "d" to 0L)

    /**
     * value is always in the first unit. currentUnit is the smallest unit shown. Example: 1000 B
     * gives "0.98KB".
     */
    fun formatBytes(value: Long, currentUnit: String = "B") = formatWithUnits(value, currentUnit, byteUnits)

    fun formatDuration(value: Long, currentUnit: TimeUnit, baseUnit: String = "ns") = formatWithUnits(currentUnit.toNanos(value), baseUnit, durationUnits)

    /**
     * If currentUnit is not in units, index is -1 and no smallest unit applies.
     */
    fun formatWithUnits(value: Long, currentUnit: String, units: Array<Pair<String, Long>>): String {
        var count = value.toDouble()
        val index = units.indexOfFirst { it.first == currentUnit }
        var unit: String = units[0].first
        // Step up while the value exceeds 90% of the previous unit's factor, or until currentUnit is reached
        for (i in 1 until units.size) {
            if (count <= units[i - 1].second * 0.9 && i - 1 >= index) break
            count /= units[i - 1].second.toDouble()
            unit = units[i].first
        }
        // Uses the default locale, so the decimal separator can be a comma.
        return "%.2f%s".format(count, unit)
    }
}
