/*
 * Pairs a string tag with a non-null payload of any type.
 */
package app.helper

data class Event<T : Any>(val tag: String, val msg: T)
