/*
 * Converts BusinessResponse JSON to and from objects for one payload type T. Because every field
 * except code is nullable and has no default, fromJson builds the object directly and needs no
 * mask or reflective constructor. Keys that are not listed are skipped, listed keys that are
 * absent stay null, and toJson writes all four fields in a fixed order.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class BusinessResponseJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>,
) : JsonAdapter<BusinessResponse<T>>() {
    /**
     * Exactly one type argument is accepted, and it sets the payload type used by dataAdapter.
     */
    init {
        if (types.size != 1) throw IllegalArgumentException(
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}")
    }

    public val options: JsonReader.Options =
        JsonReader.Options.of("code", "errorMsg", "message", "data")

    public val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(),
            "code")

    /**
     * A single String adapter serves both errorMsg and message.
     */
    public val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "errorMsg")

    public val dataAdapter: JsonAdapter<T> = moshi.adapter(types[0], emptySet(), "data")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("BusinessResponse").append(')')
    }

    /**
     * If a key repeats, its last value wins, because each match overwrites the local variable.
     */
    override fun fromJson(reader: JsonReader): BusinessResponse<T> {
        reader.beginObject()
        var code: Int? = null
        var errorMsg: String? = null
        var message: String? = null
        var data: T? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // The code field may not be null, so an explicit null fails at once.
                0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                        "code", reader)
                1 ->
                        errorMsg = stringAdapter.fromJson(reader)
                2 ->
                        message = stringAdapter.fromJson(reader)
                3 ->
                        data = dataAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // A reply that has no code key throws here, even when every other field parsed.
        return BusinessResponse(
            code = code ?: throw Util.missingProperty("code", "code",
                    reader),
            errorMsg = errorMsg,
            message = message,
            data = data
        )
    }

    /**
     * A null value throws instead of writing JSON null; nullSafe() wrapping is needed for nullable
     * values.
     */
    override fun toJson(writer: JsonWriter, value_: BusinessResponse<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("errorMsg")
        stringAdapter.toJson(writer, value_.errorMsg)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("data")
        dataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
