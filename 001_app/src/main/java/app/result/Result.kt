/*
 * Wraps an outcome as either a success holding a value or a failure holding a Throwable inside
 * Failure. raw holds the value itself for a success and a Failure for a failure, and isSuccess,
 * exceptionOrNull and toString branch on it. value is a separate mutable slot that getOrElse and
 * flatMap read. Factory builds both shapes.
 */
package app.result

import java.io.Serializable

/**
 * 结果
 */
class Result<out T>(
    val raw: Any?, // data或failure
    var value: @UnsafeVariance T?,
) : Serializable {

    companion object {
        /** Builds results: a success carries its value, a failure its exception. */
        val factory = Factory
    }

    object Factory {
        /**
         * raw and value both hold the value, so a success built with null still reports isSuccess
         * true.
         */
        fun <T> success(value: T): Result<T> = Result(value, value)
        fun <T> failure(exception: Throwable = IllegalStateException("no result")): Result<T> = Result(Failure(exception), null)
    }

    /** A failure, or a success whose value is null, passes through unchanged; otherwise transform maps the value. */
    fun <R> flatMap(transform: (T) -> Result<R>): Result<R> {
        val v = value
        // For example, a success whose value is null becomes a failure carrying
        // NullPointerException("no value"), and an existing Failure is reused as raw.
        return if (isSuccess && v != null) transform(v) else Result(raw as? Failure ?: Failure(NullPointerException("no value")), null)
    }

    /**
     * 失败
     */
    class Failure(val exception: Throwable) : Serializable {
        override fun equals(other: Any?) = other is Failure && exception == other.exception

        override fun hashCode() = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }

    fun exceptionOrNull(): Throwable? = when (raw) {
        is Failure -> raw.exception
        else -> null
    }


    fun getOrElse(defaultValue: @UnsafeVariance T): T {
        // Also returns the default for a success whose value is null.
        return value ?: defaultValue
    }


    val isSuccess: Boolean get() = raw !is Failure

    override fun toString() = when (raw) {
        is Failure -> raw.toString()
        else -> "Success($raw)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Result<*>) return false
        if (raw != other.raw) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = raw?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }
}
