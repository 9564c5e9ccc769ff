/* Stand-in for the maker's utility library (not available): a configured JFileChooser dialog. */
package de.bririvan.smartutils.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileChooserDialogBuilder
{
	private FileChooserDialogBuilder()
	{
	}

	/**
	 * Shows a modal file chooser.
	 *
	 * @param selectionMode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
	 * @param current the file (or folder) selected at the start; a file that does not exist
	 *            opens its nearest existing parent folder
	 * @param filter the file filter, or null
	 * @param acceptAllFileFilterUsed whether the "All files" filter is offered as well
	 * @return the absolute path of the chosen file, or null when the dialog was cancelled
	 */
	public static String showFileChooserDialog(Component parent, String title, String approveText, int selectionMode,
			File current, FileFilter filter, boolean acceptAllFileFilterUsed)
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(selectionMode);
		fc.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
		if (filter != null) {
			fc.addChoosableFileFilter(filter);
			fc.setFileFilter(filter);
		}
		if (current != null) {
			File f = current.getAbsoluteFile();
			if (f.exists()) {
				if (f.isDirectory() && selectionMode == JFileChooser.FILES_ONLY) {
					fc.setCurrentDirectory(f);
				} else {
					fc.setSelectedFile(f);
				}
			} else {
				while (f != null && !f.isDirectory()) {
					f = f.getParentFile();
				}
				fc.setCurrentDirectory(f);
			}
		}
		if (fc.showDialog(parent, approveText) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
			return fc.getSelectedFile().getAbsolutePath();
		}
		return null;
	}
}
