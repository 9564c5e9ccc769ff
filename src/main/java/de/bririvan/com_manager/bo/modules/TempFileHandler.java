package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.io.file.FastFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies a list of source files into a temporary directory for sending and deletes the copies
 * afterwards. The temp file list is owned and changed only by this handler.
 */
public class TempFileHandler extends DynamicValuesAbstract
{
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + TempFileHandler.class.getName());

	private final List<TempFile> tempFiles = new ArrayList<>();
	private final List<String> fileNames = new ArrayList<>();

	public TempFileHandler()
	{
		super();
	}

	/**
	 * Replaces all names. A null list throws NullPointerException.
	 */
	public void setFileNames(List<String> fileNames)
	{
		this.fileNames.clear();
		this.fileNames.addAll(fileNames);
	}

	public void addFileName(String fileName)
	{
		if (fileName != null)
		{
			fileNames.add(fileName);
		}
	}

	/**
	 * Returns the live list, so changes by callers alter what createTempFiles copies.
	 */
	public List<String> getFileNames()
	{
		return fileNames;
	}

	/**
	 * Checks, if the TempFileHandler can send a file
	 * 
	 * @return true, if the TempFileHandler can send a file
	 */
	public boolean sendFile()
	{
		if (fileNames.isEmpty())
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Creates the temporary files.
	 *
	 * @throws FileNotFoundException if a file does not exist or is a directory
	 * @throws IOException if an error occurs
	 */
	public void createTempFiles() throws FileNotFoundException, IOException
	{
		LOG.trace("createTempFiles() - original file names=String[" + fileNames.size() + "]");
		// Cleared first so a failing call leaves no entries from an earlier run.
		tempFiles.clear();
		if (fileNames.isEmpty())
		{
			throw new IllegalArgumentException("file list is empty!");
		}
		
		Properties p = new Properties();
		long modTime = COMConfigManager.getMainConfig(p);

		LOG.trace("getFiles() - main configuration loaded, modification time: " + BundleUtil.getDateTimeString(modTime));

		// Relative names are resolved against this root, which defaults to the parent of the
		// working directory.
		String hvs32RootPathString = p.getProperty("hvs32.rootpath", "../");
		File hvs32RootPath = new File(hvs32RootPathString);
		LOG.trace("getFiles() - searching in root path: " + hvs32RootPath);

		if (!hvs32RootPath.exists() || !hvs32RootPath.isDirectory())
		{
			throw new IllegalArgumentException("hvs32 rootpath '" + hvs32RootPathString + "' does not exist!");
		}
		List<File> files = new ArrayList<>();
		// The canonical form resolves ".." and links, so the containment check compares real
		// locations.
		File canonicalRootPath = hvs32RootPath.getCanonicalFile();

		// All names are checked before copying starts, so a missing file throws before anything is
		// written to the temp path.
		for (String file : fileNames)
		{
			// UNC paths are used as they are, all others relative to the root path
			boolean uncPath = file.startsWith("\\\\");
			File f = uncPath ? new File(file) : new File(hvs32RootPath, file);
			if (!uncPath && !isInsideDirectory(canonicalRootPath, f))
			{
				throw new FileNotFoundException("file '" + file + "' is not located in the root path!");
			}
			if (f.exists() && f.isFile())
			{
				files.add(f);
			}
			else
			{
				throw new FileNotFoundException("file '" + file + "' does not exist!");
			}
		}

		LOG.debug("getFiles() - files found: " + files.size());
		String tempPathString = p.getProperty("commanger.temppath", "temp");
		File tempPath = new File(tempPathString);
		if (!tempPath.exists())
		{
			if (!tempPath.mkdirs())
			{
				throw new IOException("temporary path '" + tempPath + "' could not be created!");
			}
		}

		try
		{
			for (File f : files)
			{
				// The millisecond suffix keeps a copy apart from earlier ones and the index apart
				// from others in this run, e.g. "a.txt" becomes "a.txt_<millis>_<index>". TempFile
				// keeps "a.txt" as the visible name.
				File tf = new File(tempPath, f.getName() + "_" + System.currentTimeMillis() + "_" + tempFiles.size());
				FastFileManager.copyFile(f, tf);
				tempFiles.add(new TempFile(f.getName(), tf));
			}
		}
		catch (java.io.FileNotFoundException e)
		{
			// Copy failures are wrapped so callers can tell them from the FileNotFoundException
			// thrown for missing source files. Copies made before the failure stay in tempFiles,
			// so deleteTempFiles can still remove them.
			throw new IOException(e);
		}
	}

	private static boolean isInsideDirectory(File canonicalDirectory, File f) throws IOException
	{
		// Path.startsWith compares whole name elements, so "/root2/x" does not count as inside
		// "/root".
		return f.getCanonicalFile().toPath().startsWith(canonicalDirectory.toPath());
	}

	/**
	 * Deletes the temp-files.
	 *
	 * @throws IOException if an error occurs
	 */
	public void deleteTempFiles() throws IOException
	{
		LOG.trace("deleteTempFiles() - temporary files=String[" + tempFiles.size() + "]");
		if (tempFiles.isEmpty())
		{
			return;
		}
		
		String failedToDeleteFiles = "";
		
		// Continues after a failed delete so every file gets one attempt. The failures are joined
		// into a single message.
		for (TempFile tf : tempFiles)
		{
			if (!tf.getFile().delete())
			{
				LOG.error("deleteTempFiles() - failed to delete temp file '" + tf.getFile() + "'");
				if (!failedToDeleteFiles.isEmpty())
				{
					failedToDeleteFiles += ", ";
				}

				failedToDeleteFiles += tf.getFile();
			}
		}

		// Cleared even when some deletes failed, so a second call does not retry those files.
		tempFiles.clear();
		if (!failedToDeleteFiles.isEmpty())
		{
			throw new IOException("failed to delete temporary files: " + failedToDeleteFiles);
		}
	}

	/**
	 * Returns the temp-files.
	 *
	 * @param suppressException true to suppress the exception, if no temp-files exist
	 * @return the temp-files
	 */
	public List<TempFile> getTempFiles(boolean suppressException)
	{
		// Pass true where having no copies is expected, e.g. after deleteTempFiles.
		if (!suppressException && tempFiles.isEmpty())
		{
			throw new IllegalArgumentException("file list is empty!");
		}

		return tempFiles;
	}

	public static class TempFile
	{
		private final String name;
		private final File file;

		/**
		 * Creates a TempFile
		 *
		 * @param name name of the file
		 * @param file temporary file
		 */
		public TempFile(String name, File file)
		{
			this.name = name;
			this.file = file;
		}

		/**
		 * Returns the name of the TempFile.
		 *
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Returns the temporary file.
		 *
		 * @return the file
		 */
		public File getFile()
		{
			return file;
		}

		/**
		 * Returns the name of the TempFile.
		 *
		 * @return the name
		 */
		@Override
		public String toString()
		{
			return name;
		}
	}
}
