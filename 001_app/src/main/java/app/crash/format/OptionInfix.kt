package app.crash.format

import app.format.Option
import app.format.OptionUtils

/** This Option, or other when this one has no value. */
infix fun <T> Option<T>.orElse(other: Option<T>): Option<T> = OptionUtils.orElse(this, other)

/** This Option's value, or defaultValue when it has none. */
fun <T> Option<T>.getOrElse(defaultValue: T): T = OptionUtils.getOrElse(this, defaultValue)
