package com.seldenex.rfdbpoc;

import java.util.function.BiFunction;

/**
 * Runs a match function on a fare and a Record1.
 */
public class MatchExecutor {

	/**
	 * The function's answer for the pair.
	 */
	public static <F, R> Boolean match(F fare, R record1, BiFunction<F, R, Boolean> matchFunction) {
		return matchFunction.apply(fare, record1);
	}
}
