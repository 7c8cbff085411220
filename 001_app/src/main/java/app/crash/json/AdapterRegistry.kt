/*
 * Maps a class to the JsonAdapter that JsonConverter uses to read it.
 */
package app.crash.json

/**
 * 适配器注册中心 外部创建自定义 JSON 转换器的地方
 */
object AdapterRegistry {
    val adapters = hashMapOf<Class<*>, JsonAdapter>()

    fun getAdapter(clazz: Class<*>): JsonAdapter? {
        return adapters[clazz]
    }
}
