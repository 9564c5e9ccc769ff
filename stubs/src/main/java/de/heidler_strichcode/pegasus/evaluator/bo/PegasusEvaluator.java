/* Stand-in for a third-party script evaluator (not available): a script is text in which each ${name} is replaced by the value of variable name. */
package de.heidler_strichcode.pegasus.evaluator.bo;

import de.heidler_strichcode.pegasus.evaluator.vo.EvaluatorOptions;

import java.util.Map;

public final class PegasusEvaluator {

	private static final PegasusEvaluator INSTANCE = new PegasusEvaluator();

	private static final String VAR_START = "${";
	private static final char VAR_END = '}';

	private PegasusEvaluator() {
	}

	public static PegasusEvaluator getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces each ${name} in the script by String.valueOf of the variable's value. A variable
	 * that is missing or null gives "" when options.undefAsEmpty is set, else the reference stays
	 * as written. Names are trimmed; without caseSensitiveVars an exact match is preferred, then
	 * any name equal ignoring case. A "${" without closing brace is plain text. A null script gives
	 * null, null vars count as empty, null options as DEFAULT.
	 */
	public String parse(String script, Map<String, Object> vars, EvaluatorOptions options) {
		if (script == null)
			return null;
		EvaluatorOptions opts = (options == null) ? EvaluatorOptions.DEFAULT : options;

		StringBuilder sb = new StringBuilder(script.length());
		int pos = 0;
		while (true) {
			int start = script.indexOf(VAR_START, pos);
			if (start < 0)
				break;
			int end = script.indexOf(VAR_END, start + VAR_START.length());
			if (end < 0)
				break;

			sb.append(script, pos, start);
			String name = script.substring(start + VAR_START.length(), end).trim();
			Object value = lookup(vars, name, opts.isCaseSensitiveVars());
			if (value != null) {
				sb.append(value);
			} else if (!opts.isUndefAsEmpty()) {
				sb.append(script, start, end + 1);
			}
			pos = end + 1;
		}
		sb.append(script, pos, script.length());
		return sb.toString();
	}

	private static Object lookup(Map<String, Object> vars, String name, boolean caseSensitive) {
		if (vars == null)
			return null;
		Object value = vars.get(name);
		if (value != null || caseSensitive)
			return value;
		for (Map.Entry<String, Object> e : vars.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null)
				return e.getValue();
		}
		return null;
	}
}
