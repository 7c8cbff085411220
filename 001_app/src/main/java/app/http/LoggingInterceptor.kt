/*
 * Logs each OkHttp call as one block of lines passed to Logger.verbose, then returns the response
 * or rethrows the I/O error. intercept proceeds the chain under a stopwatch and takes the call's
 * Timeline from TimingFactory.instance. It may then drain the response body into that timeline,
 * and the log helpers append to one line list in a fixed order: request, trace events, request
 * headers and body, response, response headers and body, error. NONE skips logging; HEADERS adds
 * headers; BODY adds bodies and URL parameters.
 */
package app.http

import app.http.TimingFactory.Timeline
import app.log.Logger
import app.context.UnitFormatter
import app.context.StopWatch
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.GzipSource
import java.io.IOException

/**
 * 日志拦截器
 */
class LoggingInterceptor(
    val level: Level = Level.BASE,
    val traceEnabled: Boolean = false,
    val maxBodyLength: Int = 5 * 1024,
    val maxLineCount: Int = 0,
    val truncation: Truncation = Truncation.TOP_BOTTOM
) : Interceptor {

    enum class Level {
        NONE, BASE, HEADERS, BODY
    }

    // 空行
    private val blankLine: String = ""

    /**
     * 打印错误
     */
    private fun logError(ex: IOException?, lines: MutableList<String>) {
        if (ex != null) {
            lines.add(blankLine)
            lines.addAll(Logger.throwableFormatter(ex))
        }
    }

    /**
     * 打印请求行
     */
    private fun logRequestLine(request: Request, lines: MutableList<String>) {
        lines.add("发送请求 ${request.method} ${request.url}")
    }

    /**
     * 打印请求body
     */
    private fun logRequestBody(request: Request, lines: MutableList<String>) {
        if (level == Level.BODY) {
            // 打印请求体
            request.body?.let { body ->
                lines.add(blankLine)
                lines.add("请求类型: ${body.contentType()}")
                val contentLength = body.contentLength()
                lines.add("请求长度: ${UnitFormatter.formatBytes(contentLength)}")

                if (contentLength > 0) {
                    // Lengths above maxBodyLength bytes are skipped, so with the default 5 * 1024
                    // a 6000-byte body shows only its size; a maxBodyLength of 0 or less prints
                    // any size.
                    if (maxBodyLength > 0 && contentLength > maxBodyLength) {
                        // 超出限制，不打印
                        lines.add("\t\t----请求体大小 ${UnitFormatter.formatBytes(contentLength)} > ${UnitFormatter.formatBytes(maxBodyLength.toLong())}，不予打印 ----")
                    } else {
                        lines.add("请求体：")
                        // The body is written again into a scratch buffer after the call has run,
                        // then decoded with its declared charset or UTF-8.
                        Buffer().use {
                            body.writeTo(it)
                            val charset = body.contentType()?.charset() ?: Charsets.UTF_8
                            val bodyText = Logger.messageFormatter(it.readString(charset)).toList()
                            lines.addAll(truncate(bodyText))
                        }
                    }
                } else {
                    // A body with zero or unknown (-1) length is not printed; the URL query
                    // parameters below still are.
                    return@let
                }
            }

            // 打印Url参数
            request.url.let { url ->
                val queryParameterNames = url.queryParameterNames
                if (queryParameterNames.isNotEmpty()) {
                    lines.add(blankLine)
                    lines.add("Url 参数：")
                    // Names are padded to the longest one so the arrows line up: with id and page,
                    // id gets two extra spaces. Each name appears once and queryParameter gives
                    // its first value, so a repeated name shows one value.
                    val maxLength = queryParameterNames.maxOfOrNull { it.length } ?: 0
                    queryParameterNames.forEach { name ->
                        if (maxLength > name.length)
                            lines.add("$name${" ".repeat(maxLength - name.length)} => ${url.queryParameter(name)}")
                        else
                            lines.add("$name => ${url.queryParameter(name)}")
                    }
                }
            }
        }
    }

    /**
     * 打印请求头
     */
    private fun logRequestHeaders(request: Request, lines: MutableList<String>) {
        if (level == Level.HEADERS || level == Level.BODY) {
            // 打印请求头
            if (request.headers.size > 0) {
                lines.add(blankLine)
                lines.add("请求头：")
                val size = request.headers.size
                for (i in 0 until size) {
                    val name = request.headers.name(i)
                    lines.add("$name: ${request.headers.value(i)}")
                }
            }
        }
    }

    /**
     * 打印响应结果
     */
    private fun logResponseLine(timer: StopWatch, response: Response?, lines: MutableList<String>) {
        if (response != null) {
            lines.add(blankLine)
            lines.add("收到响应 ${response.request.url} (${response.code})")
            // With tracing on, the timeline report from logEvents takes the place of the stopwatch
            // line.
            if (!traceEnabled) {
                lines.add(timer.toString())
            }
        }
    }

    /**
     * 打印响应body
     */
    private fun logResponseBody(response: Response?, lines: MutableList<String>) {
        if (response != null && response.body != null && level == Level.BODY) {
            val contentLength = response.body!!.contentLength()
            lines.add(blankLine)
            lines.add("响应体：")
            // A length equal to maxBodyLength is already skipped here, and an unknown length of -1
            // is always read and printed, limited only by maxLineCount.
            if (!(maxBodyLength > 0 && contentLength >= maxBodyLength)) {
                // 打印内容
                lines.addAll(truncate(readResponseBody(response)))
            } else {
                // 响应内容过大，不打印
                val mediaType = response.body?.contentType()
                if (mediaType != null) {
                    lines.add("响应类型：$mediaType")
                }

                lines.add("\t\t----响应体大小 ${UnitFormatter.formatBytes(contentLength)} > ${UnitFormatter.formatBytes(maxBodyLength.toLong())}，不予打印 ----")

            }
        }
    }

    /**
     * 打印响应头
     */
    private fun logResponseHeaders(response: Response?, lines: MutableList<String>) {
        if (level == Level.HEADERS || level == Level.BODY) {
            // 打印响应头
            if (response != null && response.headers.size > 0) {
                lines.add(blankLine)
                lines.add("响应头：")

                val size = response.headers.size
                for (i in 0 until size) {
                    val name = response.headers.name(i)
                    lines.add("$name: ${response.headers.value(i)}")
                }
            }
        }
    }

    /**
     * 打印okhttp事件
     */
    private fun logEvents(trace: Timeline?, lines: MutableList<String>) {
        if (traceEnabled) {
            trace?.let {
                val output = it.renderReport()
                if (output.isNotEmpty()) {
                    lines.add(blankLine)
                    lines.addAll(output)
                }
            }
        }
    }

    /**
     * 处理截断
     */
    private fun truncate(lines: List<String>): List<String> {
        // Cutting applies only when maxLineCount is above 0 and is exceeded. With maxLineCount 10
        // and 25 lines, TOP keeps the first 10 plus a marker for 15, BOTTOM gives a marker for 15
        // then the last 10, and TOP_BOTTOM keeps the first 5, a marker for 15 and the last 5. An
        // odd count such as 7 keeps 3 and 3 and reports 19 left out.
        val result = ArrayList<String>(maxLineCount + 1)
        if (lines.size > maxLineCount && maxLineCount > 0) {
            when (truncation) {
                // 截头
                Truncation.TOP -> {
                    result.addAll(lines.take(maxLineCount))
                    result.add("\t\t----此处省略${lines.size - maxLineCount}行----")
                }
                // 截头截尾
                Truncation.TOP_BOTTOM -> {
                    result.addAll(lines.take(maxLineCount / 2))
                    result.add("\t\t----此处省略${lines.size - maxLineCount / 2 * 2}行----")
                    result.addAll(lines.takeLast(maxLineCount / 2))
                }
                // 截尾
                Truncation.BOTTOM -> {
                    result.add("\t\t----此处省略${lines.size - maxLineCount}行----")
                    result.addAll(lines.takeLast(maxLineCount))
                }
            }
        } else {
            result.addAll(lines)
        }
        return result
    }

    /**
     * 拦截器
     */

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        // NONE returns at once, without taking this call's timeline out of TimingFactory.
        if (level == Level.NONE) {
            return chain.proceed(request)
        }

        val call = chain.call()

        var response: Response? = null

        var exception: IOException? = null

        val lines = ArrayList<String>()

        lines.add("执行线程: ${Thread.currentThread().name}")

        val timer = StopWatch.create()
        try {
            // An IOException from the chain is held rather than thrown, so the request can still
            // be logged together with the error.
            response = chain.proceed(request)
        } catch (ex: IOException) {
            exception = ex
        }

        // 处理CallTrace
        val trace = TimingFactory.instance.removeTimeline(call)
        // Runs before the stopwatch stops, so when tracing is enabled the measured time includes
        // downloading the whole response body. A body that fails to arrive closes the response,
        // and its error is logged and rethrown.
        try {
            exhaustResponse(trace, response)
        } catch (ex: IOException) {
            response?.close()
            response = null
            exception = ex
        }

        timer.stop()

        logRequestLine(request, lines)
        logEvents(trace, lines)
        logRequestHeaders(request, lines)
        logRequestBody(request, lines)
        logResponseLine(timer, response, lines)
        logResponseHeaders(response, lines)
        logResponseBody(response, lines)
        logError(exception, lines)

        Logger.verbose(*lines.toTypedArray())

        lines.clear()

        // Exactly one of response and exception is set here: the first try yields one or the
        // other, and the drain clears response only when it also records an exception.
        return response ?: throw exception!!
    }

    /**
     * 读取响应
     */
    private fun readResponseBody(response: Response): List<String> {
        val body = response.body ?: return emptyList()
        val result = mutableListOf<String>()
        val mediaType = body.contentType()
        val charset = mediaType?.charset() ?: Charsets.UTF_8
        mediaType?.let {
            result.add("响应类型：$it")
        }

        val source = body.source()
        // Buffers the whole body, then reads a clone of the source buffer so the bytes stay in
        // place for whoever consumes the response after this interceptor.
        source.request(Long.MAX_VALUE)

        var buffer = source.buffer.clone()
        // 压缩数据需要解压缩
        if ("gzip".equals(response.header("Content-Encoding"), true)) {
            result.add("GZIP 响应体大小：${UnitFormatter.formatBytes(buffer.size)}")
            GzipSource(buffer).use {
                buffer = Buffer()
                buffer.writeAll(it)
                result.add("解压后响应体大小：${UnitFormatter.formatBytes(buffer.size)}")
            }
        } else {
            result.add("响应体大小：${UnitFormatter.formatBytes(buffer.size)}")
        }

        // For image, audio, video and font types only the type and size lines are returned; other
        // text has its whitespace-only lines removed.
        if ("image" != mediaType?.type &&
            "audio" != mediaType?.type &&
            "video" != mediaType?.type &&
            "font" != mediaType?.type
        ) {
            result.addAll(Logger.messageFormatter(buffer.readString(charset)).filterNot { it.matches(Regex("\\s*")) })
        }
        return result
    }

    /**
     * 排空ResponseBody
     */
    private fun exhaustResponse(trace: Timeline?, response: Response?) {
        // Runs only with tracing on and a timeline present. The start and end marks around
        // request(Long.MAX_VALUE) time the body download, and finishOpenRecords runs even when
        // there is no response.
        if (traceEnabled && trace != null) {
            if (response != null) {
                response.body?.run {
                    trace.markRecord("Response Body", isStart = true)
                    source().request(Long.MAX_VALUE)
                    trace.markRecord("Response Body", isStart = false)
                }
            }
            trace.finishOpenRecords()
        }
    }

    /**
     * 截断策略
     */
    enum class Truncation {

        /**
         * 截头
         */
        TOP,

        /**
         * 截头截尾
         */
        TOP_BOTTOM,

        /**
         * 截尾
         */
        BOTTOM

    }
}
