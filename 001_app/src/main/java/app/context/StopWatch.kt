/*
 * Times a span with System.nanoTime: create and start set the start, stop sets the end, and
 * toString formats the gap.
 */
package app.context

import java.util.concurrent.TimeUnit

class StopWatch {
    var startNanos = 0L
    var stopNanos = 0L

    companion object {
        fun create(): StopWatch {
            return StopWatch().apply { this.startNanos = System.nanoTime() }
        }
    }

    fun stop() {
        stopNanos = System.nanoTime()
    }

    fun start() {
        startNanos = System.nanoTime()
    }

    /**
     * stop must follow the last start, since the span is stopNanos minus startNanos.
     */
    override fun toString(): String {
        return "总耗时：${
            UnitFormatter.formatDuration(
                stopNanos - startNanos,
                TimeUnit.NANOSECONDS
            )
        }"
    }
}
