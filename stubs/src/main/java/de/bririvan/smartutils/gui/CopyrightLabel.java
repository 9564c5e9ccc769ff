/* Stand-in for the maker's utility library (not available): the copyright line at the bottom
 * of the program windows. */
package de.bririvan.smartutils.gui;

import java.time.Year;

import javax.swing.JLabel;

/**
 * Shows "© &lt;year&gt;", followed by the vendor and version from the jar manifest of the given
 * class when the manifest names them.
 */
public class CopyrightLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public CopyrightLabel()
	{
		this(null);
	}

	public CopyrightLabel(Class<?> clazz)
	{
		StringBuilder sb = new StringBuilder("\u00A9 ").append(Year.now().getValue());
		Package p = clazz == null ? null : clazz.getPackage();
		if (p != null && p.getImplementationVendor() != null) {
			sb.append(' ').append(p.getImplementationVendor());
		}
		if (p != null && p.getImplementationVersion() != null) {
			sb.append(" - ").append(p.getImplementationVersion());
		}
		setText(sb.toString());
	}
}
