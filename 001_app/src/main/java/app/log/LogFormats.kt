/*
 * Turns throwables, stack frames and arbitrary values into arrays of text lines for logging.
 * getStackTraceLines prints the innermost cause, filterStackTrace keeps the frames after the first
 * run of Logger-package frames, and formatStackTrace prefixes them with tree glyphs. drawTable
 * frames rows in a box. toLines picks a path by value type, building indented JSON for
 * collections, arrays and maps, and formatText then tries prettyJson and formatXml, with the raw
 * text given to getOrElse as fallback.
 */
package app.log

import app.draw.HexByteMapper
import app.format.Option
import app.crash.format.getOrElse
import app.crash.format.orElse
import java.io.PrintWriter
import java.io.StringReader
import java.io.StringWriter
import javax.xml.XMLConstants
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * @Description //TODO 日志格式化工具
 *
 **/
object LogFormats {

/**
 * Follows cause links to the innermost throwable, stopping when a cause is null or is the
 * throwable itself, and prints only that one, so outer wrappers do not appear in the lines.
 */
fun getStackTraceLines(e: Throwable): Array<String> {
    var throwable = e
    val text = StringWriter().use { sw ->
        PrintWriter(sw).use { pw ->
            while (true) {
                val cause = throwable.cause
                if (cause == null || cause == throwable) {
                    throwable.printStackTrace(pw)
                    pw.flush()
                    break
                }
                throwable = cause
            }
            sw.toString()
        }
    }
    return text.split(System.lineSeparator()).toTypedArray()
}

/**
 * Skips frames until the first one in Logger's package, skips that run of matching frames, then
 * keeps every later frame, in either package, up to max. E.g. frames [T, L1, L2, M, L3], with L in
 * that package and max 2, give [M, L3]; with no match the result is empty.
 */
fun filterStackTrace(
    stackTrace: Array<StackTraceElement>,
    max: Int
): Array<StackTraceElement> {

    val stackTraceLength = stackTrace.size
    // An empty name matches every class, so printing never turns off and the result is empty.
    val lastPackageName = Logger::class.java.getPackage()?.name ?: ""

    val result = ArrayList<StackTraceElement>(stackTraceLength)
    var printing = true
    var foundLastExactMatch = false

    for (i in 0 until stackTraceLength) {
        if (!foundLastExactMatch) {
            if (stackTrace.getOrNull(i)?.className?.startsWith(lastPackageName) == true) {
                foundLastExactMatch = true
            }
        }

        if (printing && foundLastExactMatch
            && stackTrace.getOrNull(i)?.className?.startsWith(lastPackageName) == false
        ) {
            printing = false
        }

        if (!printing && result.size < max) {
            stackTrace.getOrNull(i)?.let { result.add(it) }
        }
    }
    return result.toTypedArray()
}

/**
 * Each non-empty row becomes one line per cell behind a left border; rows are split by dividers,
 * and text lines have no right border.
 */
fun drawTable(values: List<Array<String>>): Array<String> {
    // 0..255 范围内的字符占一格宽度，其余字符占两格
    val textWidth: (String) -> Int = { text ->
        val singleWidth = 0..255
        text.toCharArray().map { if (it.code in singleWidth) 1 else 2 }.sum()
    }

    val filteredInfo = values.filter {
        it.isNotEmpty()
    }

    // The width is the widest cell plus 4, or 14 with no cells. E.g. "ab" and "中" both measure 2,
    // so the borders are 6 wide.
    val width = (filteredInfo
        .flatMap { it.map(textWidth) }
        .maxOrNull() ?: 10) + 4

    var result = arrayOf("╔${"═".repeat(width)}╗")
    val divider = arrayOf("╠${"═".repeat(width)}╣")
    val bottom = arrayOf("╚${"═".repeat(width)}╝")
    for (row in filteredInfo) {
        result = result + row.map { "║ " + it.trimEnd() }.toTypedArray() + divider
    }
    // dropLast removes the divider appended after the final row; with no rows there is none.
    return result.dropLast(if (filteredInfo.isEmpty()) 0 else 1).toTypedArray() + bottom
}


/**
 * Each frame is shown as class (file:line). Three frames start with "┌", "├─" and "└──", with as
 * many dashes as the frame index; one frame gets no prefix, and zero frames give an empty array.
 */
fun formatStackTrace(stackTrace: Array<StackTraceElement>): Array<String> {

    val traceLength = stackTrace.size
    val lastLineIndex = traceLength - 1

    val stackTraceLines = stackTrace.map {
        it.className + " (" + it.fileName + ":" + it.lineNumber + ")"
    }

    if (traceLength == 1) {
        return stackTraceLines.toTypedArray()
    }

    val result = (0 until traceLength).map { lineIndex ->
        val prefix = when (lineIndex) {
            0 -> "┌"
            lastLineIndex -> "└" + "─".repeat(lineIndex)
            else -> "├" + "─".repeat(lineIndex)
        }
        prefix
    }.zip(stackTraceLines) { prefix, line ->
        "$prefix $line"
    }.toTypedArray()

    return result
}


/**
 * Nested collections and arrays recurse, while map values and all other items become their
 * toString text, so any structure inside a map survives only as a string.
 */
fun toJsonArray(values: Collection<*>): JSONArray {
    val result = JSONArray()
    values.forEachIndexed { index, value ->
        when (value) {
            null -> {
                // A null element is stored as the text "null", not as a JSON null.
                result.put(index, "null")
            }
            is ByteArray -> {
                // Joins the hex text of all bytes, then folds its characters from the end, putting
                // a space before every second one, so pairs count from the right: "abcde" becomes
                // "a bc de" after trim.
                result.put(
                    index,
                    value.mapIndexed { byteIndex, _ ->
                        HexByteMapper(value).toHex(byteIndex)
                    }.joinToString("").toCharArray()
                        .reversed().fold(
                            Pair("", 0)
                        ) { acc, elm ->
                            val newRst = (acc.second + 1) % 2
                            (if (newRst == 0) {
                                " $elm${acc.first}"
                            } else {
                                "$elm${acc.first}"
                            }) to newRst
                        }.first.trim()
                )
            }
            is Collection<*> -> {
                result.put(index, toJsonArray(value))
            }
            is Array<*> -> {
                result.put(index, toJsonArray(value.toList()))
            }
            is Map<*, *> -> {
                val obj = JSONObject()
                value.forEach { (k, v) ->
                    obj.put(k?.toString() ?: "null", v?.toString() ?: "null")
                }
                result.put(index, obj)
            }
            else -> {
                result.put(index, value.toString())
            }
        }
    }
    return result
}

/**
 * Both parse attempts always run. An InterruptedException restores the thread's interrupt flag
 * before it is swallowed. orElse combines the JSON result with the XML one.
 */
fun formatText(text: String): Array<String> {
    val json = try {
        Option.of(prettyJson(text))
    } catch (e: Exception) {
        if (e is InterruptedException) {
            Thread.currentThread().interrupt()
        }
        Option.NoneOption
    }
    val xml = try {
        Option.of(formatXml(text))
    } catch (e: Exception) {
        if (e is InterruptedException) {
            Thread.currentThread().interrupt()
        }
        Option.NoneOption
    }
    return (json orElse xml).getOrElse(text).split(
        System.lineSeparator()
    )
        .toTypedArray()
}


/**
 * Collections, arrays and maps are turned into JSON with a 4-space indent and then reparsed by
 * formatText. A ByteArray gives one line of grouped hex text.
 */
fun toLines(format: Any?): Array<String> = when (format) {
    is String -> {
        formatText(format)
    }
    is Collection<*> -> {
        formatText(toJsonArray(format).toString(4))
    }
    is Array<*> -> {
        formatText(toJsonArray(format.toList()).toString(4))
    }
    is ByteArray -> {
        // The same right-aligned pairing of hex characters as in toJsonArray's ByteArray branch.
        val result = format.mapIndexed { index, _ ->
            HexByteMapper(format).toHex(index)
        }.joinToString("").toCharArray()
            .reversed().fold(
                Pair("", 0)
            ) { acc, elm ->
                val newRst = (acc.second + 1) % 2
                (if (newRst == 0) {
                    " $elm${acc.first}"
                } else {
                    "$elm${acc.first}"
                }) to newRst
            }
            .first

        arrayOf(result.trim())
    }
    is Map<*, *> -> {
        val obj = JSONObject()
        format.forEach { (k, v) ->
            obj.put(k?.toString() ?: "null", v?.toString() ?: "null")
        }
        formatText(obj.toString(4))
    }
    else -> {
        // Also covers null, which Kotlin's toString on a nullable receiver prints as "null".
        arrayOf(format.toString())
    }
}

/**
 * Only the first character decides, so leading whitespace or other text throws, which formatText
 * treats as not JSON.
 */
fun prettyJson(text: String): String {
    return when {
        text.startsWith("{") -> {
            JSONObject(text).toString(4)
        }
        text.startsWith("[") -> {
            JSONArray(text).toString(4)
        }
        else -> throw IllegalArgumentException("不是合法的 JSON 数据: $text")
    }
}

/**
 * Non-XML input throws from transform, and formatText relies on that to fall back.
 */
fun formatXml(inputXmlText: String): String {

    val xmlInput = StreamSource(StringReader(inputXmlText))
    val xmlOutput = StreamResult(StringWriter())

    val transformerFactory = TransformerFactory.newInstance()
    // 禁止解析外部 DTD 与样式表，不支持这些属性的实现保持原样
    try {
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "")
    } catch (ignored: IllegalArgumentException) {
    }
    val transformer: Transformer = transformerFactory.newTransformer()
    transformer.setOutputProperty(OutputKeys.INDENT, "yes")
    // Sets four-space indentation through the Apache xslt property key.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "" + 4)
    transformer.transform(xmlInput, xmlOutput)
    // Adds a line separator after every '>', so that formatText's split puts each tag on its own
    // line.
    return xmlOutput.writer.toString().replace(">", ">" + System.lineSeparator())
}
}
