package app.reflect

import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Delegates to Moshi's Types.getRawType, so type arguments of a parameterized type are dropped.
 */
object TypeClasses {
    /**
     * 从 [Type] 中取出原始 [Class]。
     */
    fun toRawClass(type: Type): Class<*> = Types.getRawType(type)
}
