package com.seldenex.rfdbpoc;

/**
 * The fares and the Record1s of one Record1 key, once both sides are combined. A list stays null
 * until an element of its kind is merged in, or until two partial results are combined, which
 * sets both lists (possibly empty).
 */
public class InternationalFaresAndRulesByRecord1Key2 extends InternationalFaresOrRulesByRecord1Key {

	private static final long serialVersionUID = 1L;
}
