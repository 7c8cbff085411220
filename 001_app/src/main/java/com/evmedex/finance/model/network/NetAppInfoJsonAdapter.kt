/*
 * Converts NetAppInfo JSON to and from objects with one String adapter shared by all four fields.
 * fromJson never throws for a missing or null field, since every property is nullable. An empty
 * object {} yields a NetAppInfo with every field null and a codeInt of 0.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NetAppInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<NetAppInfo>() {
    public val options: JsonReader.Options =
        JsonReader.Options.of("version", "code", "versionUrl", "content")

    /**
     * The four fields are all strings, so this single adapter handles each of them.
     */
    public val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "version")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("NetAppInfo").append(')')
    }

    /**
     * A numeric JSON code such as 12 goes to the String adapter rather than an int adapter, so
     * whether it parses depends on that adapter's handling of numbers.
     */
    override fun fromJson(reader: JsonReader): NetAppInfo {
        reader.beginObject()
        var version: String? = null
        var code: String? = null
        var versionUrl: String? = null
        var content: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 ->
                        version = stringAdapter.fromJson(reader)
                1 ->
                        code = stringAdapter.fromJson(reader)
                2 ->
                        versionUrl = stringAdapter.fromJson(reader)
                3 ->
                        content = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return NetAppInfo(
            version = version,
            code = code,
            versionUrl = versionUrl,
            content = content
        )
    }

    /**
     * A null value throws; otherwise all four names are written even when their values are null.
     */
    override fun toJson(writer: JsonWriter, value_: NetAppInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("versionUrl")
        stringAdapter.toJson(writer, value_.versionUrl)
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.endObject()
    }
}
