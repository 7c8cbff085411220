package app.context

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Reflective access to a class or an instance: call methods and set fields by name, private ones
 * and those of superclasses included. A failed call leaves a null object rather than throwing.
 */
class Reflector private constructor(private val type: Class<*>?, private val target: Any?) {
    private var result: Any? = null

    /** Whether the last call or field write went through. */
    var isSuccess: Boolean = true
        private set

    fun getObject(): Any? = result

    val objectOrNull: Any? get() = result

    fun callMethod(name: String, vararg args: Any?): Reflector = returned(invoke(name, args))

    /**
     * The type argument is ignored; JvmName keeps this overload's JVM signature apart from the
     * untyped one.
     */
    @Suppress("UNUSED_TYPE_PARAMETER")
    @JvmName("callMethodTyped")
    fun <T> callMethod(name: String, vararg args: Any?): Reflector = returned(invoke(name, args))

    /** A Reflector over a call's return value, carrying whether the call went through. */
    private fun returned(value: Any?): Reflector =
        Reflector(value?.javaClass, value).also { it.result = value; it.isSuccess = isSuccess }

    fun setFieldValue(name: String, value: Any?): Reflector = apply {
        // A missing field makes the !! throw inside runCatching, so it counts as a failed write.
        isSuccess = runCatching { findField(name)!!.set(target, value) }.isSuccess
    }

    private fun invoke(name: String, args: Array<out Any?>): Any? = try {
        // Only the last call's result and outcome are kept; an exception thrown by the called
        // method also counts as failure.
        findMethod(name, args)!!.invoke(target, *args).also { isSuccess = true }
    } catch (e: Exception) {
        isSuccess = false
        null
    }.also { result = it }

    /**
     * Walks from type up through superclasses, not interfaces; a null type gives an empty
     * sequence.
     */
    private fun hierarchy(): Sequence<Class<*>> = generateSequence(type) { it.superclass }

    /**
     * The first match by name and arity wins, subclasses before superclasses; a null argument
     * matches any parameter type.
     */
    private fun findMethod(name: String, args: Array<out Any?>): Method? =
        hierarchy().flatMap { it.declaredMethods.asSequence() }.firstOrNull { m ->
            m.name == name && m.parameterTypes.size == args.size &&
                m.parameterTypes.zip(args).all { (p, a) -> a == null || box(p).isInstance(a) }
        }?.apply { isAccessible = true }

    private fun findField(name: String): Field? =
        hierarchy().mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }.firstOrNull()
            ?.apply { isAccessible = true }

    /**
     * Primitive parameter types are boxed because vararg arguments always arrive boxed.
     */
    private fun box(c: Class<*>): Class<*> = if (!c.isPrimitive) c else when (c) {
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Long::class.javaPrimitiveType -> Long::class.javaObjectType
        Float::class.javaPrimitiveType -> Float::class.javaObjectType
        Double::class.javaPrimitiveType -> Double::class.javaObjectType
        Char::class.javaPrimitiveType -> Char::class.javaObjectType
        Byte::class.javaPrimitiveType -> Byte::class.javaObjectType
        else -> Short::class.javaObjectType
    }

    companion object {
        /** Static access to the named class; an unknown name gives a Reflector whose calls yield null. */
        fun forName(className: String): Reflector =
            Reflector(runCatching { Class.forName(className) }.getOrNull(), null)

        /** Access to this instance's methods and fields. */
        fun on(target: Any): Reflector = Reflector(target.javaClass, target)

        /** Static access to this class. */
        fun of(type: Class<*>): Reflector = Reflector(type, null)
    }
}

/** Static access to this class's methods and fields. */
fun kotlin.reflect.KClass<*>.wrap(): Reflector = Reflector.of(java)
