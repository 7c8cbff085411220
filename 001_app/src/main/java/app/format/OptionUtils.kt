package app.format

object OptionUtils {
	/**
	 * Gets the Option's value or a default value if the Option has no value
	 */
	@JvmStatic
	fun <T> getOrElse(option : Option<T>, defaultValue : T) : T = if( option.isDefined()) option.get() else defaultValue

	/**
	 * Gets the Option or another Option if that Option has no value
	 */
	@JvmStatic
	fun <T> orElse(option: Option<T>, other: Option<T>) : Option<T> = if(!option.isDefined()) other else option
}
