/*
 * Writes the config folder, with all subfolders and files, into one zip archive whose entry names
 * start with the folder name. addDirectory walks the tree depth-first and adds a folder entry
 * before that folder's contents.
 */
package de.bririvan.com_configurator.util;

import de.bririvan.com_manager.bo.COMConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the configuration folder (COMConfigManager.CONFIG_DIR, relative to the working
 * directory) into a zip archive before Save rewrites it.
 */
public class ConfigZipper
{
	/**
	 * Zips the config folder with all subfolders into zipArchive. Entry names are relative to the
	 * working directory, e.g. "config/modules/00001.properties". An existing archive is replaced.
	 *
	 * @param zipArchive archive to write; missing parent directories are created
	 */
	public static void zipConfig(File zipArchive) throws Exception
	{
		// The absolute form gives a parent even for a bare name such as "backup.zip".
		File parent = zipArchive.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			throw new IOException("cannot create directory " + parent);
		}

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipArchive)))
		{
			// The root entry is always written, so the archive is valid even without a config
			// folder.
			zos.putNextEntry(new ZipEntry(COMConfigManager.CONFIG_DIR.getName() + "/"));
			zos.closeEntry();
			addDirectory(zos, COMConfigManager.CONFIG_DIR, COMConfigManager.CONFIG_DIR.getName() + "/",
					zipArchive.getCanonicalFile());
		}
	}

	private static void addDirectory(ZipOutputStream zos, File dir, String prefix, File archive) throws IOException
	{
		// listFiles returns null for a missing or unreadable folder, which then adds nothing.
		File[] entries = dir.listFiles();
		if (entries == null)
		{
			return;
		}
		for (File f : entries)
		{
			// Folders recurse with their own entry. For files, canonical paths are compared so the
			// archive being written is not packed into itself when it lies inside the config
			// folder.
			if (f.isDirectory())
			{
				String name = prefix + f.getName() + "/";
				zos.putNextEntry(new ZipEntry(name));
				zos.closeEntry();
				addDirectory(zos, f, name, archive);
			}
			else if (f.isFile() && !f.getCanonicalFile().equals(archive))
			{
				ZipEntry entry = new ZipEntry(prefix + f.getName());
				// Keeps each file's modification time in the archive.
				entry.setTime(f.lastModified());
				zos.putNextEntry(entry);
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
