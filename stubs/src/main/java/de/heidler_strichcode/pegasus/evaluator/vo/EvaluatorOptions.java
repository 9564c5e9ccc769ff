/* Stand-in for a third-party script evaluator (not available): the options of one evaluation. Immutable; the fluent setters return a changed copy, so DEFAULT never changes. */
package de.heidler_strichcode.pegasus.evaluator.vo;

public final class EvaluatorOptions {

	/** undefined variables stay as written; variable names match case-sensitively */
	public static final EvaluatorOptions DEFAULT = new EvaluatorOptions(false, true);

	private final boolean undefAsEmpty;
	private final boolean caseSensitiveVars;

	private EvaluatorOptions(boolean undefAsEmpty, boolean caseSensitiveVars) {
		this.undefAsEmpty = undefAsEmpty;
		this.caseSensitiveVars = caseSensitiveVars;
	}

	/** a copy in which an undefined variable evaluates to "" (true) or stays as written (false) */
	public EvaluatorOptions undefAsEmpty(boolean undefAsEmpty) {
		return new EvaluatorOptions(undefAsEmpty, caseSensitiveVars);
	}

	/** a copy in which variable names match with (true) or without (false) regard to case */
	public EvaluatorOptions caseSensitiveVars(boolean caseSensitiveVars) {
		return new EvaluatorOptions(undefAsEmpty, caseSensitiveVars);
	}

	public boolean isUndefAsEmpty() {
		return undefAsEmpty;
	}

	public boolean isCaseSensitiveVars() {
		return caseSensitiveVars;
	}
}
