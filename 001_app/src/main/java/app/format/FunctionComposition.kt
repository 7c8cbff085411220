package app.format

/**
 * Provides utility functions to compose or chain other functions.
 */
object FunctionComposition {
	/**
	 * Chains the execution of two functions. This is in the order of parameters like the order of execution
	 * and order of java.util.Function.andThen
	 */
	fun <P1 : Any?, R1 : Any?, R2 : Any?> andThen(first : (P1) -> R1, second : (R1) -> R2) : (P1) -> R2 {
		// The result runs first, then second, e.g. andThen({x+1},{x*2})(3) is 8.
		return { p : P1 -> second(first(p)) }
	}

	/**
	 * Chains the execution of two functions. This is in the reverse order of parameters like the order of execution
	 * and order of java.util.Function.compose
	 */
	fun <P1 : Any?, R1 : Any?, R2: Any?> compose(outer : (R1) -> R2, inner : (P1) -> R1) : (P1) -> R2 {
		// The result runs inner, then outer, e.g. compose({x*2},{x+1})(3) is 8.
		return { p : P1 -> outer(inner(p)) }
	}
}
