package app.http

import app.context.UnitFormatter
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Creates one timing listener per OkHttp call and keeps each call's Timeline in a shared map until
 * removeTimeline takes it out.
 */
class TimingFactory : EventListener.Factory {
    /**
     * Long.MAX_VALUE marks a start or end that has not been set yet; times are System.nanoTime
     * readings, so only differences between them are meaningful.
     */
    data class RecordItem(
        val name: String,
        var start: Long = Long.MAX_VALUE,
        var end: Long = Long.MAX_VALUE,
        var msg: String = ""
    ) {
        /**
         * Only meaningful once isValid holds; with either time unset the result is meaningless.
         */
        val duration: Long
            get() = end - start

        fun isValid(): Boolean {
            return name.isNotBlank() && start != Long.MAX_VALUE && end != Long.MAX_VALUE
        }
    }

    /**
     * An ordered list of named spans for one call, filled by markRecord and turned into text lines
     * by renderReport.
     */
    class Timeline {
        val records: MutableList<RecordItem> = ArrayList()

        private class StartTimeComparator : Comparator<RecordItem> {
            override fun compare(o1: RecordItem, o2: RecordItem): Int {
                return compareValues(o1.start, o2.start)
            }

        }

        /**
         * Called before rendering so that spans whose end event never arrived still get drawn,
         * ending at the same instant t.
         */
        fun finishOpenRecords() {
            val t = System.nanoTime()
            // If "Total" is still open this closes it at t; if it is already complete, markRecord
            // adds a fresh "Total" with only an end, which renderReport drops as invalid.
            markRecord("Total", false, time = t)
            // Records that never got a start stay invalid after this and are still left out of the
            // report.
            records.forEach { if (it.end == Long.MAX_VALUE) it.end = t }
        }

        fun renderReport(): List<String> {
            // Half-set records are dropped and the rest are ordered by start, so rows appear in
            // the order the phases began.
            val list = records.filter { it.isValid() }.sortedWith(StartTimeComparator())
            if (list.isEmpty()) return emptyList()


            var min = list.first().start
            list.forEach {
                if (min > it.start) min = it.start
            }
            var max = list.first().end
            list.forEach {
                if (max < it.end) max = it.end
            }
            var maxNameLength = list.first().name.length
            list.forEach {
                if (maxNameLength < it.name.length) maxNameLength = it.name.length
            }
            // The whole drawn span, from the earliest start to the latest end; every bar and
            // percentage is relative to it.
            val total = max - min
            val report = ArrayList<String>()
            // Maps a time onto a 0..100 column, e.g. min 1000, max 3000, value 2000 gives
            // (1000*100/2000) = 50.
            fun scale(value: Long): Int {
                return ((value - min) * 100 / (max - min)).toInt()
            }

            val sb = StringBuffer()
            list.forEach {
                sb.setLength(0)
                sb.append(it.name.padEnd(maxNameLength))
                sb.append(" ")

                val start = scale(it.start)
                val end = scale(it.end)

                sb.append(" ".repeat(start))
                // A span too short to reach one column still draws one bar character, e.g. start
                // 50 and end 50 give maxOf(1, 0) = 1.
                sb.append("═".repeat(maxOf(1, end - start)))
                sb.append(" ")
                sb.append(UnitFormatter.formatDuration(it.duration, TimeUnit.NANOSECONDS, "ms"))
                // This span's share of the whole drawn span; "Total" usually covers it all and
                // shows 100.00%.
                sb.append(" / ").append(String.format("%.2f%%", it.duration * 100.0 / total))
                if (it.msg.isNotBlank()) {
                    sb.append(" (" + it.msg + ")")
                }
                report += sb.toString()
            }

            return report
        }


        // Reuses the latest record with this name (or the last one for a blank name);
        // a record that is already complete is replaced by a fresh one.
        fun markRecord(
            name: String,
            isStart: Boolean,
            msg: String = "",
            time: Long = System.nanoTime()
        ) {
            // A blank name adds to whichever record was added last, which is how the failure
            // callbacks tag the phase that was running.
            var record = if (records.isEmpty()) {
                RecordItem(name).also { records.add(it) }
            } else if (name.isNotBlank()) {
                records.lastOrNull { it.name == name } ?: RecordItem(name).also { records.add(it) }
            } else records.last()

            // A name seen again after its span is complete, e.g. a second "Connect" after a retry,
            // gets its own row instead of overwriting the finished one.
            if (record.isValid()) {
                record = RecordItem(name)
                records.add(record)
            }

            if (isStart) {
                // Repeated starts keep the earliest time.
                if (record.start == Long.MAX_VALUE || record.start > time) record.start = time
            } else {
                // Repeated ends keep the latest time.
                if (record.end == Long.MAX_VALUE || record.end < time) record.end = time
            }
            // Every call overwrites the message, even with the empty default, so the last mark on
            // a record decides its text.
            record.msg = msg
        }
    }

    companion object {
        /**
         * The single factory whose map the listeners use, through getOrCreateTimeline.
         */
        val instance = TimingFactory()

        /**
         * Shared by every call on any thread, which is why a concurrent map is used; an entry
         * stays until removeTimeline removes it.
         */
        private val timelines: MutableMap<Int, Timeline> = ConcurrentHashMap()
    }

    private fun getOrCreateTimeline(callId: Int): Timeline {
        return timelines.getOrPut(callId) { Timeline() }
    }

    fun removeTimeline(call: Call): Timeline? {
        return timelines.remove(callId(call))
    }

    override fun create(call: Call): EventListener {
        return CallTimingListener(callId(call))
    }

    /**
     * Both create and removeTimeline key the map by the call's hashCode, so removal must be given
     * the same Call that the listener was created for.
     */
    fun callId(call: Call): Int {
        return call.hashCode()
    }

    class CallTimingListener(private val callId: Int) : EventListener() {
        /**
         * The timeline is fetched or created on the first event, so a listener that never receives
         * an event adds nothing to the map.
         */
        val timeline by lazy {
            instance.getOrCreateTimeline(callId)
        }

        override fun callEnd(call: Call) {
            timeline.markRecord("Total", false)
            super.callEnd(call)
        }

        override fun callFailed(call: Call, ioe: IOException) {
            timeline.markRecord("Total", false, "Failed")
            super.callFailed(call, ioe)
        }


        /**
         * Total
         * Connect
         * Secure Connect
         * Request Headers
         * Waiting Response
         * Request Body
         * Response Body
         * Response Headers
         */
        override fun callStart(call: Call) {
            timeline.markRecord("Total", true)
            super.callStart(call)
        }

        override fun connectEnd(
            call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?
        ) {
            timeline.markRecord(
                "Connect", false, inetSocketAddress.address.hostAddress
            )
            super.connectEnd(call, inetSocketAddress, proxy, protocol)
        }

        override fun connectFailed(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
            ioe: IOException
        ) {
            // The failure is recorded on the most recently added record and ends it, leaving the
            // host in its message.
            timeline.markRecord("", false, "Failed: " + inetSocketAddress.address.hostAddress)
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            timeline.markRecord("Connect", true)
            super.connectStart(call, inetSocketAddress, proxy)
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            timeline.markRecord(
                "DNS", false, domainName + " / " + inetAddressList.size
            )
            super.dnsEnd(call, domainName, inetAddressList)
        }

        override fun dnsStart(call: Call, domainName: String) {
            timeline.markRecord("DNS", true)
            super.dnsStart(call, domainName)
        }

        override fun requestBodyEnd(call: Call, byteCount: Long) {
            timeline.markRecord("Request Body", false, UnitFormatter.formatBytes(byteCount))
            // When headers were sent first, this start is ignored because the open "Waiting
            // Response" keeps its earlier start, so waiting also covers the body upload.
            timeline.markRecord("Waiting Response", true)
            super.requestBodyEnd(call, byteCount)
        }

        override fun requestBodyStart(call: Call) {
            timeline.markRecord("Request Body", true)
            super.requestBodyStart(call)
        }

        override fun requestFailed(call: Call, ioe: IOException) {
            timeline.markRecord("", false, "Failed")
            super.requestFailed(call, ioe)
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            timeline.markRecord("Request Headers", false)
            // Waiting begins here; responseHeadersStart ends it, so the span is the time until the
            // server's first response bytes.
            timeline.markRecord("Waiting Response", true)
            super.requestHeadersEnd(call, request)
        }

        override fun requestHeadersStart(call: Call) {
            timeline.markRecord("Request Headers", true)

            super.requestHeadersStart(call)
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            timeline.markRecord("Response Body", false, UnitFormatter.formatBytes(byteCount))
            super.responseBodyEnd(call, byteCount)
        }

        override fun responseBodyStart(call: Call) {
            timeline.markRecord("Response Body", true)
            super.responseBodyStart(call)
        }

        override fun responseFailed(call: Call, ioe: IOException) {
            timeline.markRecord("", false, "Failed")
            super.responseFailed(call, ioe)
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            timeline.markRecord("Response Headers", false, response.code.toString())
            super.responseHeadersEnd(call, response)
        }

        override fun responseHeadersStart(call: Call) {
            // Ends the wait at the moment response headers begin to arrive, just before their own
            // span starts.
            timeline.markRecord("Waiting Response", false)
            timeline.markRecord("Response Headers", true)
            super.responseHeadersStart(call)
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            timeline.markRecord("Secure Connect", false)
            super.secureConnectEnd(call, handshake)
        }

        override fun secureConnectStart(call: Call) {
            timeline.markRecord("Secure Connect", true)
            super.secureConnectStart(call)
        }
    }
}
