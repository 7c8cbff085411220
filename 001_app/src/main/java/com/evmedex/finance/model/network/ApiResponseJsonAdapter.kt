/*
 * Converts ApiResponse JSON to and from objects for a single payload type T. fromJson walks the
 * object's keys through options and passes each value to the int, string or payload adapter. It
 * records in a bit mask which defaulted fields appeared, so absent ones take their declared
 * defaults through a constructor that is looked up by reflection once and then cached. toJson
 * always writes code, msg and data in that order.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ApiResponseJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>,
) : JsonAdapter<ApiResponse<T>>() {
    /**
     * The type array must hold exactly one element, the payload type, because dataAdapter reads
     * types[0].
     */
    init {
        if (types.size != 1) throw IllegalArgumentException(
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}")
    }

    public val options: JsonReader.Options =
        JsonReader.Options.of("code", "msg", "data")

    public val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(),
            "code")

    public val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "msg")

    /**
     * Resolved from the caller-supplied payload type, so the payload can be any type Moshi can
     * adapt.
     */
    public val dataAdapter: JsonAdapter<T> = moshi.adapter(types[0], emptySet(), "data")

    /**
     * Filled on the first reply that lacks msg or data and reused afterwards; volatile makes a
     * write from one thread visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<ApiResponse<T>>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("ApiResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiResponse<T> {
        reader.beginObject()
        var code: Int? = null
        var msg: String? = null
        var data: T? = null
        // Starts with all bits set; reading msg clears bit 1 and reading data clears bit 2, so
        // each remaining set bit marks a field whose default applies.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null code fails here, while a code key that is missing entirely
                // fails later with missingProperty.
                0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                        "code", reader)
                1 -> {
                    msg = stringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    data = dataAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
            }
        }
        reader.endObject()
        // With both msg and data present, mask0 is -1 with bits 1 and 2 cleared, which is
        // 0xfffffff9. For a reply like {"code":0} the mask stays -1, so the branch below runs and
        // msg becomes "" rather than null.
        if (mask0 == 0xfffffff9.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ApiResponse(
                code = code ?: throw Util.missingProperty("code", "code",
                        reader),
                msg = msg,
                data = data
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ApiResponse<T>> =
                    this.constructorRef ?: (ApiResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java, Any::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<ApiResponse<T>>).also {
                        this.constructorRef = it
                    }
            // The Kotlin defaults constructor uses the mask's set bits to replace the passed msg
            // and data with their defaults; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                    code ?: throw Util.missingProperty("code", "code", reader),
                    msg,
                    data,
                    mask0,
                    null
            )
        }
    }

    /**
     * Nulls are rejected here, so callers that write nullable values must wrap this adapter in
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: ApiResponse<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("msg")
        stringAdapter.toJson(writer, value_.msg)
        writer.name("data")
        dataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
