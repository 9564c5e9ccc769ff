/*
 * Holds a download request's dynamic values: target directory string, file names, filename
 * regexes, a list-only flag and a delete action. The destination directory is resolved lazily. A
 * relative path may be joined to the hvs32 root read from the main configuration, and both the
 * root and each resolved directory are cached after the first successful lookup. Resolving a
 * directory creates it if needed and throws IllegalArgumentException when it is still not a
 * directory afterwards. The getters return the live lists, so callers fill them through either the
 * getters or the add methods.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.commanager.com.vo.request.DELETE_ACTION;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicValuesDownload extends DynamicValuesAbstract {

	private final static Logger LOG = LogManager
			.getLogger(LoggerClassHolder.LOGGER_PREFIX + DynamicValuesDownload.class.getName());

	private String destinationDirString;
	private boolean getFileListWithoutDownload;
	private final List<String> fileNames = new ArrayList<>();
	private final List<String> fileNameRegexes = new ArrayList<>();

	private File hvs32RootPath;
	private File destinationDir;
	private File destinationDirRelativeToHvs32;

	/**
	 * Defaults to NONE until a caller sets another action.
	 */
	private DELETE_ACTION deleteAction = DELETE_ACTION.NONE;

	public DynamicValuesDownload() {
	}

	public DynamicValuesDownload(String destinationDir) {
		this.destinationDirString = destinationDir;
	}

	public String getDestinationDirString() {
		return destinationDirString;
	}

	public void setDestinationDirString(String destinationDirString) {
		this.destinationDirString = destinationDirString;
	}

	public boolean isGetFileListWithoutDownload() {
		return getFileListWithoutDownload;
	}

	public void setGetFileListWithoutDownload(boolean getFileListWithoutDownload) {
		this.getFileListWithoutDownload = getFileListWithoutDownload;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public void addFileName(String fileName) {
		this.fileNames.add(fileName);
	}

	public List<String> getFileNameRegexes() {
		return fileNameRegexes;
	}

	public void addFileNameRegex(String regex) {
		this.fileNameRegexes.add(regex);
	}

	/**
	 * Loads the main configuration into fresh Properties and reads "hvs32.rootpath", defaulting to
	 * "../". The value is cached only after it proves to be an existing directory, so a failed
	 * lookup is retried on the next call.
	 */
	public File getHvs32RootPath() throws Throwable {
		if (hvs32RootPath == null) {
			Properties p = new Properties();
			long modTime = COMConfigManager.getMainConfig(p);
			LOG.trace("getDestinationDir() - main configuration loaded, modification time: "
					+ BundleUtil.getDateTimeString(modTime));

			String hvs32RootPathString = p.getProperty("hvs32.rootpath", "../");
			File hvs32RootPath = new File(hvs32RootPathString);
			LOG.trace("getDestinationDir() - hvs32 root path: " + hvs32RootPath);

			if (!hvs32RootPath.exists() || !hvs32RootPath.isDirectory()) {
				throw new IllegalArgumentException(
						"hvs32 rootpath '" + hvs32RootPathString + "' does not exist!");
			}
			this.hvs32RootPath = hvs32RootPath;
		}

		return this.hvs32RootPath;
	}

	/**
	 * Keeps two separate caches, one per flag value, so a plain and a root-relative resolution of
	 * the same string never overwrite each other.
	 */
	public File getDestinationDir(boolean relativeToHVS32RootPath) throws Throwable {
		if (relativeToHVS32RootPath) {
			if (destinationDirRelativeToHvs32 == null) {
				destinationDirRelativeToHvs32 = initDestinationDir(relativeToHVS32RootPath);
			}
			return destinationDirRelativeToHvs32;
		} else {
			if (destinationDir == null) {
				destinationDir = initDestinationDir(relativeToHVS32RootPath);
			}
			return destinationDir;
		}
	}

	/**
	 * Public and uncached: each direct call resolves the path again and calls mkdirs again. Use
	 * getDestinationDir for the cached result.
	 */
	public File initDestinationDir(boolean relativeToHVS32RootPath) throws Throwable {

		LOG.trace("initDestinationDir(" + relativeToHVS32RootPath + ") - relative destinationDirString="
				+ destinationDirString);

		if ((destinationDirString == null) || (destinationDirString.isEmpty())) {
			throw new IllegalArgumentException("destinationDir is null or empty!");
		}

		// UNC and absolute paths are never resolved against the hvs32 root path
		File destinationDir;
		// A path starting with two backslashes or an absolute path is used as is. Example: "export"
		// with the flag set and root "../" becomes "../export".
		if (!relativeToHVS32RootPath || destinationDirString.startsWith("\\\\") || new File(destinationDirString).isAbsolute()) {
			destinationDir = new File(destinationDirString);
		} else {
			destinationDir = new File(getHvs32RootPath(), destinationDirString);
		}

		// The return value of mkdirs is ignored. An existing directory and a failed creation are
		// told apart only by the check that follows.
		destinationDir.mkdirs();

		if ((!destinationDir.exists()) || (!destinationDir.isDirectory())) {
			throw new IllegalArgumentException("destinationDir does not exist!");
		}

		LOG.debug("initDestinationDir() - destination dir=" + destinationDir);
		return destinationDir;
	}

	public DELETE_ACTION getDeleteAction() {
		return deleteAction;
	}

	public void setDeleteAction(DELETE_ACTION deleteAction) {
		this.deleteAction = deleteAction;
	}
}
