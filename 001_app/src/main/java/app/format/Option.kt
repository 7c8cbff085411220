package app.format

/**
 * Stores zero or one instance of an object
 */
sealed class Option<out T> {
	abstract fun get(): T
	abstract fun isDefined(): Boolean

	/** This Option when it holds a value the predicate accepts, else NoneOption. */
	fun filter(predicate: (T) -> Boolean): Option<T> = if (isDefined() && predicate(get())) this else NoneOption

	/**
	 * Contains exactly one instance of an object
	 */
	internal class SomeOption<T>(private val value: T) : Option<T>() {
		override fun get(): T = value
		override fun isDefined(): Boolean = true

		override fun equals(other: Any?) = other is SomeOption<*> && value == other.value
		/**
		 * Adding 17 keeps a null payload from hashing the same as a zero hash.
		 */
		override fun hashCode() = if (value != null) 17 + value.hashCode() else 17

		override fun toString() = "Some<$value>"
	}

	/**
	 * Contains no instance of an object
	 */
	internal object NoneOption : Option<Nothing>() {
		/**
		 * Callers must check isDefined first; get on an empty Option always throws.
		 */
		override fun get() = throw NoSuchElementException("None.get()")
		override fun isDefined(): Boolean = false

		override fun equals(other: Any?) = other is NoneOption
		override fun hashCode() = Int.MAX_VALUE
	}

	companion object {
		/**
		 * A null value always gives NoneOption, so SomeOption never wraps null from here.
		 */
		fun <T> of(value: T?): Option<T> =
			if (value == null) {
				// The cast is sound because NoneOption never yields a T.
				@Suppress("UNCHECKED_CAST")
				NoneOption as Option<T>
			}
			else SomeOption(value)
	}
}
