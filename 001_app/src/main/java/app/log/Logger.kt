/*
 * Accepts log calls at the verbose, debug, info, warn and error levels, checks each against the
 * debuggable flag and a minimum level, and hands each accepted call to one background thread that
 * formats and prints it. The public level methods take their defaults from the mutable fields at
 * call time and forward to the private log. That method captures the thread name, stack trace and
 * time on the caller's thread into a LogRecord. The record runs on the executor and lazily builds
 * three line groups (header, filtered call stack, message), which LogFormats.drawTable joins
 * before the printer receives them. Calls made before configure use the initial printer and flags.
 */
package app.log

import android.util.Log
import app.draw.DateFormats
import app.format.FunctionComposition
import app.format.FunctionPartial
import app.context.BuildFlags
import app.context.ProcessInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Logger {

    /**
     * Tag used when a caller passes none; it also appears in the header block.
     */
    private var defaultTag: String = "Logger"

    /**
     * Receives the level, the tag and the finished table lines; configure replaces it.
     */
    private var defaultPrinter: (Int, String, Array<String>) -> Unit =
        ::logcat

    // Whether the header block (time, level, tag, process, thread) is printed
    var enabled: Boolean = true

    /**
     * Delegates to enabled through a property reference, so reading or writing it reads or writes
     * enabled.
     */
    var isLogSwitch: Boolean by ::enabled

    /**
     * Frame count passed as the Int to the call-stack filter; a value of 0 or less leaves the
     * call-stack section empty.
     */
    var defaultDepth: Int = 3

    /**
     * Passed to every record as callStackCount; no public method lets a caller override it, and it
     * only matters when all arguments are StackTraceElements.
     */
    private var defaultCount: Int = 10

    /**
     * Filters the caller's captured stack for the call-stack section, together with methodCount.
     */
    private var defaultStackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> =
        LogFormats::filterStackTrace

    /**
     * Same function as defaultStackFilter, but applied in the message section, together with
     * defaultCount.
     */
    private var defaultFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> =
        LogFormats::filterStackTrace

    private var defaultStackFormatter: (Array<StackTraceElement>) -> Array<String> =
        LogFormats::formatStackTrace

    private var defaultMessageFormatter: (Any?) -> Array<String> =
        LogFormats::toLines

    private var defaultThrowableFormatter: (Throwable) -> Array<String> =
        LogFormats::getStackTraceLines

    /**
     * VERBOSE is the lowest android.util.Log priority, so while this value holds, every level
     * passes levelAtLeast and isLoggable depends on debuggable alone.
     */
    private var minLevel: Int = Log.VERBOSE

    /**
     * Starting value only; configure overwrites it.
     */
    private var debuggable: Boolean = BuildFlags.isDebuggable

    /**
     * One worker thread, so records print in the order they were submitted, and all formatting
     * runs off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val messageFormatter: (Any?) -> Array<String> get() = defaultMessageFormatter

    val throwableFormatter: (Throwable) -> Array<String> get() = defaultThrowableFormatter

    val isDebuggable: Boolean
        get() = this.debuggable

    /**
     * Default arguments are evaluated at each call, so a later configure changes what an omitted
     * tag, loggable flag or printer resolves to.
     */
    fun debug(
        vararg args: Any?,
        tag: String = defaultTag,
        loggable: Boolean = enabled,
        methodCount: Int = defaultDepth,
        stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultStackFilter,
        secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultFilter,
        stackFormatter: (Array<StackTraceElement>) -> Array<String> = defaultStackFormatter,
        messageFormatter: (Any?) -> Array<String> = defaultMessageFormatter,
        throwableFormatter: (Throwable) -> Array<String> = defaultThrowableFormatter,
        printer: (Int, String, Array<String>) -> Unit = defaultPrinter,
    ) {
        this.log(
            Log.DEBUG,
            tag,
            loggable,
            methodCount,
            args,
            this.defaultCount,
            stackFilter,
            secondaryFilter,
            stackFormatter,
            messageFormatter,
            throwableFormatter,
            printer,
        )
    }

    fun error(
        vararg args: Any?,
        tag: String = defaultTag,
        loggable: Boolean = enabled,
        methodCount: Int = defaultDepth,
        stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultStackFilter,
        secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultFilter,
        stackFormatter: (Array<StackTraceElement>) -> Array<String> = defaultStackFormatter,
        messageFormatter: (Any?) -> Array<String> = defaultMessageFormatter,
        throwableFormatter: (Throwable) -> Array<String> = defaultThrowableFormatter,
        printer: (Int, String, Array<String>) -> Unit = defaultPrinter,
    ) {
        this.log(
            Log.ERROR,
            tag,
            loggable,
            methodCount,
            args,
            this.defaultCount,
            stackFilter,
            secondaryFilter,
            stackFormatter,
            messageFormatter,
            throwableFormatter,
            printer,
        )
    }

    fun verbose(
        vararg args: Any?,
        tag: String = defaultTag,
        loggable: Boolean = enabled,
        methodCount: Int = defaultDepth,
        stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultStackFilter,
        secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultFilter,
        stackFormatter: (Array<StackTraceElement>) -> Array<String> = defaultStackFormatter,
        messageFormatter: (Any?) -> Array<String> = defaultMessageFormatter,
        throwableFormatter: (Throwable) -> Array<String> = defaultThrowableFormatter,
        printer: (Int, String, Array<String>) -> Unit = defaultPrinter,
    ) {
        this.log(
            Log.VERBOSE,
            tag,
            loggable,
            methodCount,
            args,
            this.defaultCount,
            stackFilter,
            secondaryFilter,
            stackFormatter,
            messageFormatter,
            throwableFormatter,
            printer,
        )
    }

    fun warn(
        vararg args: Any?,
        tag: String = defaultTag,
        loggable: Boolean = enabled,
        methodCount: Int = defaultDepth,
        stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultStackFilter,
        secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement> = defaultFilter,
        stackFormatter: (Array<StackTraceElement>) -> Array<String> = defaultStackFormatter,
        messageFormatter: (Any?) -> Array<String> = defaultMessageFormatter,
        throwableFormatter: (Throwable) -> Array<String> = defaultThrowableFormatter,
        printer: (Int, String, Array<String>) -> Unit = defaultPrinter,
    ) {
        this.log(
            Log.WARN,
            tag,
            loggable,
            methodCount,
            args,
            this.defaultCount,
            stackFilter,
            secondaryFilter,
            stackFormatter,
            messageFormatter,
            throwableFormatter,
            printer,
        )
    }

    /**
     * Appends e as the last argument, so its lines follow the message lines. For example,
     * logThrowable(e, "load failed") formats "load failed" with messageFormatter and then e with
     * throwableFormatter. A methodCount of 0 leaves out the call-stack section, and the stack
     * filters and formatter cannot be overridden here.
     */
    fun logThrowable(
        e: Throwable,
        vararg args: Any?,
        level: Int = Log.WARN,
        tag: String = defaultTag,
        loggable: Boolean = enabled,
        messageFormatter: (Any?) -> Array<String> = this.defaultMessageFormatter,
        throwableFormatter: (Throwable) -> Array<String> = this.defaultThrowableFormatter,
        printer: (Int, String, Array<String>) -> Unit = this.defaultPrinter,
    ) {
        val fullArgs: Array<Any?> = (args.toList().plus(e)).toTypedArray<Any?>()

        this.log(
            level,
            tag,
            loggable,
            0,
            fullArgs,
            this.defaultCount,
            this.defaultStackFilter,
            this.defaultFilter,
            this.defaultStackFormatter,
            messageFormatter,
            throwableFormatter,
            printer,
        )
    }

    /**
     * Takes no overrides; every setting comes from the current fields. Inside this object, the
     * twelve-argument call resolves to the private log, because Kotlin prefers the candidate that
     * needs no vararg spreading.
     */
    fun info(vararg args: Any?) = log(
        Log.INFO, defaultTag, enabled, defaultDepth, args, defaultCount, defaultStackFilter, defaultFilter,
        defaultStackFormatter, defaultMessageFormatter, defaultThrowableFormatter, defaultPrinter,
    )

    fun i(vararg args: Any?) = info(*args)

    fun showLog(vararg args: Any?) = debug(*args)

    /**
     * Shares its name with the private log but forwards to debug, so an outside call such as
     * Logger.log("x") logs at DEBUG.
     */
    fun log(vararg args: Any?) = debug(*args)

    /** Set by LogSettings.install: whether records print, whether they carry the header, and where they go. */
    fun configure(debuggable: Boolean, header: Boolean, printer: (Int, String, Array<String>) -> Unit) {
        this.debuggable = debuggable
        // Stored in enabled, which later calls read as their default loggable flag and which
        // decides whether the header block is printed.
        this.enabled = header
        this.defaultPrinter = printer
    }

    /**
     * Requires both the debuggable flag and the minimum level. For example, with minLevel VERBOSE
     * (2) and level DEBUG (3), 3 >= 2 holds, so the result equals isDebuggable.
     */
    fun isLoggable(level: Int): Boolean =
        this.isDebuggable && levelAtLeast(this.minLevel, level)

    /**
     * Runs the gate on the caller's thread, so a rejected call builds no record and reads no stack
     * trace.
     */
    private fun log(
        level: Int,
        tag: String,
        loggable: Boolean,
        methodCount: Int,
        args: Array<out Any?>,
        callStackCount: Int,
        stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement>,
        secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement>,
        stackFormatter: (Array<StackTraceElement>) -> Array<String>,
        messageFormatter: (Any?) -> Array<String>,
        throwableFormatter: (Throwable) -> Array<String>,
        printer: (Int, String, Array<String>) -> Unit,
    ) {
        if (this.isLoggable(level)) {
            // Captured here because run executes on the executor thread, where
            // Thread.currentThread would report the worker instead of the caller.
            val currentThread: Thread = Thread.currentThread()

            // The timestamp is taken at call time, so queue delay does not shift the printed Time
            // line.
            val record = LogRecord(
                level,
                tag,
                currentThread.name,
                currentThread.stackTrace,
                System.currentTimeMillis(),
                loggable,
                methodCount,
                args,
                callStackCount,
                stackFilter,
                secondaryFilter,
                stackFormatter,
                messageFormatter,
                throwableFormatter,
                printer,
            )

            // Returns at once. The args array is kept as given, so its objects are formatted later
            // on the worker thread, and their state is read at that point.
            this.executor.execute(record)
        }
    }

    /**
     * Holds one call's captured data and chosen functions. No line is built until run is called.
     */
    private class LogRecord(
        val level: Int,
        val tag: String,
        val threadName: String,
        val stackTrace: Array<StackTraceElement>,
        val timeMillis: Long,
        val loggable: Boolean,
        val methodCount: Int,
        val args: Array<out Any?>,
        val callStackCount: Int,
        val stackFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement>,
        val secondaryFilter: (Array<StackTraceElement>, Int) -> Array<StackTraceElement>,
        val stackFormatter: (Array<StackTraceElement>) -> Array<String>,
        val messageFormatter: (Any?) -> Array<String>,
        val throwableFormatter: (Throwable) -> Array<String>,
        val printer: (Int, String, Array<String>) -> Unit,
    ) : Runnable {

        /**
         * When loggable is false, this section is empty rather than removed, so drawTable always
         * receives three groups.
         */
        val headerLines: Array<String> by lazy {
            if (this.loggable) {
                arrayOf(
                    "Time    : ${DateFormats.formatDate(this.timeMillis)}",
                    "Level   : ${levelNames(this.level)}",
                    "Tag     : ${this.tag}",
                    "Process : ${ProcessInfo.processName} (${ProcessInfo.pid})",
                    "Thread  : ${this.threadName}",
                )
            } else {
                emptyArray()
            }
        }

        /**
         * For example, with methodCount 3 the captured stack goes through stackFilter(stackTrace,
         * 3) and then through stackFormatter.
         */
        val callStackLines: Array<String> by lazy {
            if (this.methodCount <= 0) {
                emptyArray()
            } else {
                // The type arguments fix the order: the filter maps frames to frames, and only
                // then can the formatter turn frames into strings.
                FunctionComposition.andThen<Array<StackTraceElement>, Array<StackTraceElement>, Array<String>>(
                    {
                        // Fixes the filter's Int argument to methodCount, which turns it into a
                        // one-argument function over the frames.
                        FunctionPartial.bindSecondOfTwo(this.stackFilter, this.methodCount)(it)
                    },
                    this.stackFormatter,
                )(this.stackTrace)
            }
        }

        val messageLines: Array<String> by lazy {
            // all is true for an empty array, so a call with no arguments takes this branch: an
            // empty frame array is filtered with callStackCount and then formatted.
            if (this.args.all { it is StackTraceElement }) {
                FunctionComposition.compose(
                    this.stackFormatter,
                    FunctionPartial.bindSecondOfTwo(this.secondaryFilter, this.callStackCount),
                )(Array(this.args.size) { this.args[it] as StackTraceElement })
            } else {
                // Each argument adds its own lines in argument order. For example, ("a", e) yields
                // messageFormatter("a") followed by throwableFormatter(e); null and any other
                // value fall through to messageFormatter.
                this.args.fold(
                    initial = emptyArray<String>(),
                ) { acc, arg ->
                    acc.plus(
                        when {
                            // Throwables are checked first, so they always go to
                            // throwableFormatter, whatever other type they also match.
                            arg is Throwable -> throwableFormatter(arg)

                            // Only the first element is inspected, so a mixed array whose first
                            // entry is a StackTraceElement is still handed to stackFormatter, with
                            // its StackTraceElements only.
                            arg is Array<*>
                                    && (arg.firstOrNull() is StackTraceElement) ->

                                this.stackFormatter(arg.filterIsInstance<StackTraceElement>().toTypedArray())

                            else -> this.messageFormatter(arg)
                        }
                    )
                }
            }
        }

        /**
         * Called on the executor thread. The first access to each lazy section computes it here,
         * and the printer gets the level and tag separately from the table lines.
         */
        override fun run() {
            this.printer(
                this.level,
                this.tag,
                LogFormats.drawTable(
                    listOf(
                        this.headerLines,
                        this.callStackLines,
                        this.messageLines,
                    )
                ),
            )
        }
    }
}
