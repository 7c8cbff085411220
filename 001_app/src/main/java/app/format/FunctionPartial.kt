package app.format

object FunctionPartial {
	/**
	 * Creates a function where the second parameter is bound into the function. The parameter is removed from being an
	 * input to the function, and passed to the operation.
	 */
	fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> bindSecondOfThree(function : (P1, P2, P3) -> R, value: P2) : (P1, P3) -> R {
		// The bound value is captured once and passed as the middle argument on every call.
		return { p1 : P1, p3 : P3 -> function(p1, value, p3) }
	}

	/**
	 * Creates a function where the first parameter is bound into the function. The parameter is removed from being an
	 * input to the function, and passed to the operation.
	 */
	fun <P1 : Any?, P2 : Any?, R : Any?> bindFirstOfTwo(function : (P1, P2) -> R, value: P1) : (P2) -> R {
		// The result takes only the second argument, e.g. binding 2 into (a,b)->a-b gives b->2-b.
		return { p2 : P2 -> function(value, p2) }
	}

	/**
	 * Creates a function where the first parameter is bound into the function. The parameter is removed from being an
	 * input to the function, and passed to the operation.
	 */
	fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> bindFirstOfThree(function : (P1, P2, P3) -> R, value: P1) : (P2, P3) -> R {
		// The remaining arguments keep their order as the second and third.
		return { p2 : P2, p3 : P3 -> function(value, p2, p3) }
	}

	/**
	 * Creates a function where the second parameter is bound into the function. The parameter is removed from being an
	 * input to the function, and passed to the operation.
	 */
	fun <P1 : Any?, P2 : Any?, R : Any?> bindSecondOfTwo(function : (P1, P2) -> R, value: P2) : (P1) -> R {
		// Binding 2 into (a,b)->a-b gives a->a-2.
		return { p1 : P1 -> function(p1, value) }
	}
}

/**
 * Infix form of [FunctionPartial.bindSecondOfThree]: `f partial v` is f with v as its middle argument.
 */
infix fun <P1 : Any?, P2 : Any?, P3 : Any?, R : Any?> ((P1, P2, P3) -> R).partial(value: P2) : (P1, P3) -> R =
	FunctionPartial.bindSecondOfThree(this, value)
