package de.bririvan.com_configurator.util;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgrammMutexHandler
{	
	/**
	 * Logger fuer diese Klasse.
	 */
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ProgrammMutexHandler.class.getSimpleName());
	
	/**
	 * für fehlerfreien Programmablauf <br>
	 * START:
	 * <ul>
	 * <li>prüft, ob bereits ein Lock für die Programmausführung gesetzt wurde</li>
	 * 		<ul><li>gesetzt -> Fehler!</li></ul>
	 * <li>sonst -> Lock setzen</li>
	 * </ul>
	 * 
	 * Realisiert über Programm-Instanz-Mechanismus (Instance enthält alle
	 * relevanten Daten/Methoden)
	 * 
	 * @see ProgrammMutexHandler#lock()
	 */
	public static ProgrammMutexHandler INSTANCE;
	
	/**
	 * Test-Methode -> ruft lock() zweimal auf
	 * @param args Argumente (werden ignoriert)
	 */
	public static void main(String ...args)
	{
		try
		{
			System.out.println("locking access 1");
			lock();
			System.out.println("locking access 2");
			lock();
			Thread.sleep(30000);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			try
			{
				Thread.sleep(30000);
			}
			catch (Exception e1)
			{ /* nothing to do, swallow */ }
		}
		
	}
	
	/**
	 * Konfigurator sperren <br/>
	 * -> initialisiert die {@link #INSTANCE}, sollte diese nicht schon
	 * initialisiert sein
	 * 
	 * @throws IOException wenn der Mutex nicht gesetzt werden konnte
	 */
	public static void lock()
			throws IOException
	{
		// Only the first call acquires the mutex. Later calls, including the second one in main,
		// do nothing.
		if ( INSTANCE == null )
		{
			LOG.debug("lockAccess() - locking access");
			INSTANCE = new ProgrammMutexHandler();
		}
	}
	
	protected static FileLock lockFileChannel(File file)
			throws IOException
	{
		LOG.debug("lockFileChannel() - locking file channel of file '" + file + "'");
		// The channel is left open; the returned lock lives only as long as it does.
		FileChannel fileChannel = new RandomAccessFile(file, "rw").getChannel();
		// tryLock returns null when another process holds the lock. Between release and lock()
		// another process may take it, and then lock() blocks instead of failing.
		FileLock fl = fileChannel.tryLock();
		if ( fl == null )
		{
			LOG.warn("lockFileChannel() - failed to lock file '" + file + "', file already locked by another thread or process");
			throw new IOException(BundleUtilComConfig.getString("ProgrammMutexHandler.error.lockFailed.msg", file));
		}
		// only get actual lock if try lock has succeeded
		fl.release();
		return fileChannel.lock();
	}
	
	private static final File MUTEX_PATH = new File("mutex");
	
	private final File file;
	
	private FileLock fileLock;
	
	private ProgrammMutexHandler()
			throws IOException
	{
		// Relative path, so the mutex directory depends on the working directory.
		if ( !MUTEX_PATH.exists() )
		{
			if ( !MUTEX_PATH.mkdirs() )
			{
				// path could not be created...
				LOG.warn("ProgrammMutexHandler() - Path '" + MUTEX_PATH + "' for saving mutex files could not be created!");
				throw new IOException(BundleUtilComConfig.getString("ProgrammMutexHandler.error.createDirFailed.msg", MUTEX_PATH));
			}
		}
		
		// Deletes every deletable mutex file first. Files that survive are taken as held by
		// running instances.
		List<String> mutexFiles = getMutexFiles();
		file = new File(MUTEX_PATH, generateMutexFileName(mutexFiles));
		
		if ( !mutexFileExists(file) )
		{
			if ( !file.createNewFile() )
			{
				// file could not be created...
				LOG.warn("ProgrammMutexHandler() - failed to create mutex file '" + file + "'");
				throw new IOException(BundleUtilComConfig.getString("ProgrammMutexHandler.error.createMutexFileFailed.msg", file));
			}
		}
		
		// try to lock this file
		try
		{
			fileLock = lockFileChannel(file);
		}
		catch ( IOException e )
		{
			LOG.error("ProgrammMutexHandler() - failed to set mutex, program already locked by '" + file.getName() + "'.", e);
			throw new IOException(BundleUtilComConfig.getString("ProgrammMutexHandler.error.setMutexFailed.msg", file.getName()));
		}
		// check if one ore more mutex files are "left over" and could not be deleted
		if ( mutexFiles.size() > 0 )
		{
			String mutexFilesString = Arrays.toString(mutexFiles.toArray(new String[0]));
			LOG.error("ProgrammMutexHandler() - failed to set mutex, program already locked by '" + mutexFilesString + "'.");
			throw new IOException(BundleUtilComConfig.getString("ProgrammMutexHandler.error.setMutexFailed.msg", mutexFilesString));
		}
	}
	
	private String generateMutexFileName(List<String> files)
	{
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch ( UnknownHostException e )
		{
			LOG.error("generateMutexFileName() - failed to read hostname", e);
			hostName = "";
		}
		// E.g. "MUTEX_pc1_user1.0". The counter skips names still in use; a failed host lookup
		// gives "MUTEX__user1.0".
		String fileName = "MUTEX_" + hostName + "_" + System.getProperty("user.name") + ".";
		int counter = getNextPossibleFileCounter(fileName, files);
		return fileName + counter;
	}
	
	/**
	 * determine, next possible counter for given file name...
	 * 
	 * @param fileName Name of file without counter value
	 * @param files    List of currently existing files!
	 * @return next possible counter for given file name
	 */
	private int getNextPossibleFileCounter(String fileName, List<String> files)
	{
		int i = 0;
		while ( files.contains(fileName + i) )
		{
			i++;
		}
		return i;
	}
	
	private List<String> getMutexFiles()
	{
		List<String> files = new ArrayList<String>();
		// MUTEX_PATH must be a readable directory, since listFiles returns null otherwise.
		for ( File f : MUTEX_PATH.listFiles() )
		{
			try
			{
				// Only probes for an exception; a file that cannot even be checked is treated as
				// held.
				f.exists();
			}
			catch ( Exception e )
			{
				files.add(f.getName());
				continue;
			}
			// try to delete mutex file
			if ( !f.delete() )
			{
				if ( mutexFileExists(f) )
				{
					// mutex file could not be deleted AND mutex file exists still
					files.add(f.getName());
				}
			}
		}
		return files;
	}
	
	private boolean mutexFileExists(File file)
	{
		// Matches by File.equals on paths built from the same MUTEX_PATH.
		for ( File f : MUTEX_PATH.listFiles() )
		{
			if ( file.equals(f) )
			{
				return true;
			}
		}
		return false;
	}
}
