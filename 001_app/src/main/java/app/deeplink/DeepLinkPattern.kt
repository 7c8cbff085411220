/*
 * Matches route strings against a pattern route whose query declares typed arguments, then copies
 * matching query values into a Bundle. On construction, the pattern's path is normalized and its
 * query is parsed into Arguments. matches compares normalized paths and checks the incoming query
 * against those Arguments. extractArguments URI-decodes each present value and stores it with the
 * type-specific Bundle put. Argument holds the per-type rules: unknown type letters fall back to
 * String, and array types split values on commas.
 */
package app.deeplink

import android.net.Uri
import android.os.Bundle
import java.util.Locale

class DeepLinkPattern(
    route: String,
) {
    val path: String = normalizePath(route)

    val arguments: List<Argument> = parseArguments(route)

    /**
     * Drops one leading and one trailing slash and the query, so "/user/?id=5" and "user" both
     * give "user".
     */
    fun normalizePath(uri: String): String =
        uri.removePrefix("/").substringBefore("?").removeSuffix("/")

    fun matches(route: String): Boolean {
        val incoming = parseQuery(route)
        if (path != normalizePath(route)) return false
        // With no incoming query, only the path is compared. Otherwise each declared argument must
        // be present and valid, or be optional, and extra incoming keys are ignored.
        if (incoming.isNotEmpty()) return arguments.all { argument ->
            val value = incoming[argument.name]
            if (value == null) argument.optional else argument.matchesValue(value)
        }
        return true
    }

    fun extractArguments(route: String, bundle: Bundle) {
        val incoming = parseQuery(route)
        arguments.forEach { arg ->
            val value = incoming[arg.name] ?: return@forEach
            arg.putValue(Uri.decode(value), bundle)
        }
    }

    /**
     * Splits after the first "?" on "&" and "=", so "a=1&b&a=2" gives {a="2", b=null} because
     * later duplicates win. A route without "?" gives an empty map.
     */
    fun parseQuery(route: String) =
        route
            .substringAfter("?", "")
            .split("&")
            .filter { it.isNotBlank() }
            .map { it.split("=") }
            .map { if (it.size == 1) it[0] to null else it[0] to it[1] }
            .toMap()

    // A pattern value is the argument type, prefixed with "-" when the argument is optional.
    fun parseArguments(route: String): List<Argument> =
        parseQuery(route).map { (name, value) ->
            if (value.isNullOrBlank()) return@map Argument(name, "LS", optional = false)
            // A bare "-" means an optional String, while "-I" gives type "I", optional.
            val type = value.removePrefix("-").ifBlank { "LS" }
            Argument(
                name = name,
                type = type,
                optional = value.startsWith("-"),
            )
        }

    // Types are JVM descriptor letters ("LS" for String); a leading "[" marks an array.
    class Argument(
        val name: String,
        val type: String,
        val optional: Boolean,
    ) {
        val isArray
            get() = type.startsWith("[")
        /**
         * Unknown letters fall back to String, so "[x" still yields a String array. Lowercase "i"
         * becomes "I".
         */
        val baseType: String =
            type.removePrefix("[").uppercase(Locale.ROOT).takeIf { it in TYPE_NAMES } ?: "LS"

        fun matchesValue(value: String): Boolean =
            if (isArray) value.split(",").all { matchesElement(it) } else matchesElement(value)

        /**
         * Booleans must be "T" or "F" and chars exactly one character. String accepts anything,
         * including an empty value.
         */
        private fun matchesElement(value: String): Boolean =
            when (baseType) {
                "B" -> value.toByteOrNull() != null
                "C" -> value.length == 1
                "D" -> value.toDoubleOrNull() != null
                "F" -> value.toFloatOrNull() != null
                "I" -> value.toIntOrNull() != null
                "J" -> value.toLongOrNull() != null
                "LS" -> true
                "S" -> value.toShortOrNull() != null
                "Z" -> value == "T" || value == "F"
                else -> false
            }

        /**
         * Expects values that pass matchesValue; on others the numeric conversions or single()
         * throw.
         */
        fun putValue(value: String, bundle: Bundle) {
            if (isArray) when (baseType) {
                "B" -> bundle.putByteArray(name, value.split(",").map { it.toByte() }.toByteArray())
                "C" -> bundle.putCharArray(name, value.split(",").map { it.single() }.toCharArray())
                "D" -> bundle.putDoubleArray(name, value.split(",").map { it.toDouble() }
                    .toDoubleArray())

                "F" -> bundle.putFloatArray(name, value.split(",").map { it.toFloat() }
                    .toFloatArray())

                "I" -> bundle.putIntArray(name, value.split(",").map { it.toInt() }.toIntArray())
                "J" -> bundle.putLongArray(name, value.split(",").map { it.toLong() }.toLongArray())
                "LS" -> bundle.putStringArray(name, value.split(",").toTypedArray())
                "S" -> bundle.putShortArray(name,
                    value.split(",").map { it.toShort() }.toShortArray())

                "Z" -> bundle.putBooleanArray(name, value.split(",").map { it == "T" }
                    .toBooleanArray())
            } else when (baseType) {
                "B" -> bundle.putByte(name, value.toByte())
                "C" -> bundle.putChar(name, value.single())
                "D" -> bundle.putDouble(name, value.toDouble())
                "F" -> bundle.putFloat(name, value.toFloat())
                "I" -> bundle.putInt(name, value.toInt())
                "J" -> bundle.putLong(name, value.toLong())
                "LS" -> bundle.putString(name, value)
                "S" -> bundle.putShort(name, value.toShort())
                "Z" -> bundle.putBoolean(name, value == "T")
            }
        }

        companion object {
            /**
             * Checked against the uppercased type; "LS" is the only two-letter entry.
             */
            val TYPE_NAMES = arrayOf("B", "S", "I", "J", "F", "D", "C", "LS", "Z")
        }
    }
}
