package app.reflect

import java.lang.reflect.Type

/**
 * Delegates to TypeUtils.getRawType, so type arguments of a parameterized type are dropped.
 */
object TypeClasses {
    /**
     * 从 [Type] 中取出原始 [Class]。
     */
    fun toRawClass(type: Type): Class<*> = TypeUtils.getRawType(type)
}
