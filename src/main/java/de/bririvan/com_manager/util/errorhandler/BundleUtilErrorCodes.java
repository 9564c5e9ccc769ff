/*
 * Chooses between a German and an English error-message bundle and reads keys from it through
 * BundleUtil. Both bundles are loaded once, when the class is initialized, and the choice of
 * bundle depends on the JVM's default locale.
 */
package de.bririvan.com_manager.util.errorhandler;

import de.bririvan.smartutils.bundle.BundleUtil;

import java.util.Locale;
import java.util.ResourceBundle;

public class BundleUtilErrorCodes {
    public enum BundleType {
    	BUNDLE_DE,
    	BUNDLE_EN;
    }

	public static BundleType getCurrentBundleType() {
		boolean deLocale = false;
		try {
			String currLocale =  Locale.getDefault().toString();
			// Only the exact strings "de" and "de_DE" count as German, so for example de_AT or
			// de_CH fall back to English.
			deLocale = currLocale.equals("de") || currLocale.equals("de_DE");
		} catch (Exception e) {}
		return deLocale ? BundleType.BUNDLE_DE : BundleType.BUNDLE_EN;
	}

	/**
	 * Because the bundles are loaded during class initialization, a missing bundle makes the class
	 * fail to initialize, and every later use of it fails too.
	 */
	private static final ResourceBundle BUNDLE_DE = ResourceBundle.getBundle("de/bririvan/com_manager/res/ErrorBundle_de");
	private static final ResourceBundle BUNDLE_EN = ResourceBundle.getBundle("de/bririvan/com_manager/res/ErrorBundle_en");

	public static String getString(BundleType bundleType, String key) {
    	// Any value other than BUNDLE_DE, including null, selects the English bundle.
    	return BundleUtil.getBundleString(bundleType == BundleType.BUNDLE_DE ? BUNDLE_DE : BUNDLE_EN, key);
	}

	public static String getString(BundleType bundleType, String key, Object... args) {
		return BundleUtil.getBundleString(bundleType == BundleType.BUNDLE_DE ? BUNDLE_DE : BUNDLE_EN, key, args);
	}
}
