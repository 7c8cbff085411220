/*
 * Reads one value from a JsonReader, for classes registered in AdapterRegistry.
 */
package app.crash.json

import android.util.JsonReader

/**
 * 自定义适配器接口
 */
interface JsonAdapter {
    fun read(reader: JsonReader): Any?
}
