/* Stand-in for the maker's utility library (not available): relative paths for config values. */
package de.bririvan.smartutils.io.file;

import java.io.File;
import java.nio.file.Path;

public class FileAndPathHelper
{
	private FileAndPathHelper()
	{
	}

	/**
	 * @return file relative to the current working directory when it lies under it, else file
	 *         unchanged
	 */
	public static File relativize(File file)
	{
		return relativize(new File("."), file);
	}

	/**
	 * @return file relative to base when it lies under base ("." for base itself), else file
	 *         unchanged
	 */
	public static File relativize(File base, File file)
	{
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		if (!filePath.startsWith(basePath)) {
			return file;
		}
		Path relative = basePath.relativize(filePath);
		return relative.toString().isEmpty() ? new File(".") : relative.toFile();
	}
}
