/*
 * Looks up message strings by key from a single resource bundle, which is loaded once when the
 * class initializes, with optional format arguments passed on to BundleUtil.
 */
package de.bririvan.com_configurator.util;

import de.bririvan.smartutils.bundle.BundleUtil;

import java.util.ResourceBundle;

public class BundleUtilComConfig
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
	
	public static String getString(String key)
	{
		return BundleUtil.getBundleString(BUNDLE, key);
	}
	
	public static String getString(String key, Object ...args)
	{
		return BundleUtil.getBundleString(BUNDLE, key, args);
	}
}
