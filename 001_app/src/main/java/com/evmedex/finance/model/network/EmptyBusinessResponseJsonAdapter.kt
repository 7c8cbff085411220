/*
 * Converts EmptyBusinessResponse JSON to and from objects. fromJson matches the keys code,
 * errorMsg and message, skips any other key, and requires only code. The other two fields stay
 * null when they are absent. toJson writes the same three names in that order and rejects a null
 * value.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EmptyBusinessResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EmptyBusinessResponse>() {
    public val options: JsonReader.Options =
        JsonReader.Options.of("code", "errorMsg", "message")

    public val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(),
            "code")

    /**
     * This one adapter reads and writes both message fields.
     */
    public val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "errorMsg")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("EmptyBusinessResponse").append(')')
    }

    /**
     * A reply that carries a data field still parses, because selectName returns -1 for unlisted
     * keys and the value is skipped.
     */
    override fun fromJson(reader: JsonReader): EmptyBusinessResponse {
        reader.beginObject()
        var code: Int? = null
        var errorMsg: String? = null
        var message: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null code throws unexpectedNull, while an absent code is reported
                // below as missingProperty.
                0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                        "code", reader)
                1 ->
                        errorMsg = stringAdapter.fromJson(reader)
                2 ->
                        message = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // No field has a default value, so the constructor is called directly once code is
        // confirmed.
        return EmptyBusinessResponse(
            code = code ?: throw Util.missingProperty("code", "code",
                    reader),
            errorMsg = errorMsg,
            message = message
        )
    }

    /**
     * Fields are written in declaration order, and nulls go to stringAdapter unchanged.
     */
    override fun toJson(writer: JsonWriter, value_: EmptyBusinessResponse?) {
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
        writer.endObject()
    }
}
