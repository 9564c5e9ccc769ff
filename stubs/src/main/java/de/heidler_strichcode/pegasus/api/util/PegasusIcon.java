/* Stand-in for a third-party script evaluator (not available): switches the evaluator's mark in its editor panels on or off. */
package de.heidler_strichcode.pegasus.api.util;

public final class PegasusIcon {

	private static final PegasusIcon INSTANCE = new PegasusIcon();

	private volatile boolean show = true;

	private PegasusIcon() {
	}

	public static PegasusIcon getInstance() {
		return INSTANCE;
	}

	/** whether editor panels shown from now on carry the evaluator's mark */
	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isShow() {
		return show;
	}
}
