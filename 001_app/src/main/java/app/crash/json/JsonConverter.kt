package app.crash.json

import android.util.JsonReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

/**
 * JSON 转换器
 */
object JsonConverter {

    /**
     * 从对应的 json 数据来源中解析出一个对应的对象数据类型
     * @param reader 使用流的方式解析对应的JSON对象
     * @param type 需要被解析的JSON字符串对应的对象类型 如 List<String>::class.java 或者 Map::class.java ...
     * @param subType 需要被解析的JSON对象下一层子元素如果是对象数据类型，请使用此属性描述，比如 List<UserModel>::class.java
     */
    fun <T> fromReader(reader: JsonReader, type: Class<T>, subType: Class<*>): T {
        // Reads one element. Only primitive class objects match the branches below, so boxed types
        // like java.lang.Integer go to the registry. A JSON null makes these primitive readers
        // throw.
        val readValue: (JsonReader, Class<*>) -> Any = { elementReader, elementType ->
            val adapter = AdapterRegistry.getAdapter(elementType)
            when (elementType) {
                // 布尔类型
                Boolean::class.javaPrimitiveType -> {
                    elementReader.nextBoolean()
                }
                // 字节类型
                Byte::class.javaPrimitiveType -> {
                    // Narrowing keeps the low bits, so 300 becomes 44 as a Byte.
                    elementReader.nextInt().toByte()
                }
                // 短整型
                Short::class.javaPrimitiveType -> {
                    elementReader.nextInt().toShort()
                }
                // 整数
                Int::class.javaPrimitiveType -> {
                    elementReader.nextInt()
                }
                // 长整型
                Long::class.javaPrimitiveType -> {
                    elementReader.nextLong()
                }
                // 单精度
                Float::class.javaPrimitiveType -> {
                    elementReader.nextDouble().toFloat()
                }
                // 双精度
                Double::class.javaPrimitiveType -> {
                    elementReader.nextDouble()
                }
                // 字符类型
                Char::class.javaPrimitiveType -> {
                    // An empty string throws here, and a longer one keeps only its first
                    // character.
                    elementReader.nextString().toCharArray()[0]
                }
                String::class.java -> {
                    elementReader.nextString()
                }
                else -> {
                    // Both a missing adapter and an adapter returning null end in this exception.
                    adapter?.read(elementReader)
                        ?: throw NullPointerException("集合的子类型既非基础数据类型，也未找到自定义的 JSONConvert: ${elementType.name}")
                }
            }
        }
        // A registered adapter for type reads the whole value itself, and subType is then ignored.
        val adapter = AdapterRegistry.getAdapter(type)
        if (adapter != null) {
            return adapter.read(reader) as T
        }
        var data: Any?
        if (type.isArray || Iterable::class.java.isAssignableFrom(type)) { // 处理 List<Int>::class.java List<List<Int>>::class.java
            reader.beginArray()
            data = mutableListOf<Any>()
            while (reader.hasNext()) {
                data.add(readValue(reader, subType))
            }
            reader.endArray()
            if (type.isArray) {
                // The read elements are copied into an array of type's component type, so a
                // String[] type gives a String[].
                val list = data
                data = java.lang.reflect.Array.newInstance(type.componentType, list.size)
                list.forEachIndexed { i, element -> java.lang.reflect.Array.set(data, i, element) }
            }
        } else if (Map::class.java.isAssignableFrom(type)) { // 处理 Map<String, String>::class.java
            reader.beginObject()
            data = hashMapOf<String, Any?>()
            while (reader.hasNext()) {
                val key = reader.nextName()
                val element = readValue(reader, subType)
                // With a repeated key, the value read last is kept.
                data[key] = element
            }
            reader.endObject()
        } else { // 处理单个对象如解析 Int
            // Here type is not consulted, and subType alone decides how the value is read.
            data = readValue(reader, subType)
        }

        return data as T
    }

    /**
     * 将一个数据流的数据转换成一个对象
     * @param jsonInputStream json数据流
     * @param type 真实的数据类型
     * @param subType 集合的子类型
     */
    fun <T> fromStream(jsonInputStream: InputStream, type: Class<T>, subType: Class<*>): T {
        // use closes the caller's stream, and bytes are decoded with the platform default charset.
        return InputStreamReader(jsonInputStream).use {
            return fromCharReader(it, type, subType)
        }
    }

    /**
     * 将一个字符读取器的数据转换成一个对象
     * @param charReader 字符读取器
     */
    fun <T> fromCharReader(charReader: Reader, type: Class<T>, subType: Class<*>): T {
        // Closing the JsonReader also closes charReader.
        return JsonReader(charReader).use {
            return fromReader(it, type, subType)
        }
    }
}
