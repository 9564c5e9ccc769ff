/*
 * Hands out module ids that are kept in the file moduleId in the config directory, which stays
 * locked from a read until its commit or rollback. getNextId locks the file, loads the stored id
 * into oldId and newId, increments newId and returns it. commit writes newId back and releases the
 * lock, and rollback restores newId from oldId and releases the lock. The shared INSTANCE carries
 * the lock and both ids between these calls, so getNextId must come first.
 */
package de.bririvan.com_configurator.util;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * generates module ids, persisted in a locked id file
 */
public class ModuleIdGenerator
{
	private static final Logger LOG = LogManager
			.getLogger(LoggerClassHolder.LOGGER_PREFIX + ModuleIdGenerator.class.getSimpleName());
	
	/**
	 * TEST-Methode
	 * 
	 * @param args Argumente (werden hier ignoriert)
	 */
	public static void main(String... args)
	{
		// Runs get, rollback, get and commit, with pauses so a second process can try the locked
		// file in between.
		try
		{
			int nextId = getNextId();
			System.out.println("nextId: " + nextId);
			Thread.sleep(15000);
			rollback();
			System.out.println("id rollback");
			Thread.sleep(15000);
			nextId = getNextId();
			System.out.println("nextId: " + nextId);
			Thread.sleep(15000);
			commit();
			System.out.println("id commit");
			Thread.sleep(30000);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		
	}
	
	/**
	 * Holds the state that links a getNextId call to the commit or rollback that follows it.
	 */
	public static ModuleIdGenerator INSTANCE = new ModuleIdGenerator();
	
	/**
	 * read new id from {@link #INSTANCE} and increment
	 * 
	 * @return new id -> usable for next module generation
	 * @throws IOException IOException
	 */
	public static int getNextId() throws IOException
	{
		LOG.debug("getNextId() - generating new module id");
		// If the file holds "42", oldId and newId become 42, newId becomes 43, and 43 is returned.
		INSTANCE.readId();
		INSTANCE.incrementNewId();
		return INSTANCE.getNewId();
	}
	
	/**
	 * commit new id
	 * 
	 * @throws IOException IOException
	 */
	public static void commit() throws IOException
	{
		LOG.debug("commit() - committing the changed id");
		// oldId takes the new value, and the lock is released only after the write, so the next
		// holder reads the committed id.
		INSTANCE.updateOldId();
		INSTANCE.writeChanges();
		INSTANCE.releaseLock();
	}
	
	/**
	 * rollback new id
	 * 
	 * @throws IOException IOException
	 */
	public static void rollback() throws IOException
	{
		LOG.debug("rollback() - reverting id change");
		// The file is left untouched, and the next getNextId rereads it anyway.
		INSTANCE.resetNewId();
		INSTANCE.releaseLock();
	}
	
	private final File idHoldingFile = new File(COMConfigManager.CONFIG_DIR, "moduleId");
	private FileLock fileLock;
	private int oldId;
	private int newId;
	
	private void readId() throws IOException
	{
		LOG.debug("readId() - reading id");
		// The lock is taken before the file is checked or created, so all reads and writes happen
		// under it.
		lock();
		if (idHoldingFile.exists())
		{
			LOG.debug("readId() - trying to read id from file");
			String idString = readId(fileLock.channel());
			// Content that is null or empty counts as 0 and falls through to the config scan.
			// Content that is not a number throws NumberFormatException.
			oldId = idString != null && !idString.isEmpty() ? Integer.parseInt(idString) : 0;
			newId = oldId;
			if (oldId > 0)
			{
				// file has valid content -> nothing more to do here!
				return;
			}
		}
		else
		{
			LOG.trace("readId() - id file does not exists, creating new one");
			idHoldingFile.createNewFile();
		}
		// For example, a max of 7 gives a start of 17, and the first getNextId returns 18.
		int maxModuleId = getConfiguredModulesMaxId();
		if (maxModuleId > 0)
		{
			// already configured... increase from there on to avoid conflicts
			LOG.warn("readId() - modules already configured, highest module id/count is " + maxModuleId
					+ " ... incrementing with 10");
			oldId = maxModuleId + 10;
			newId = oldId;
		}
		else
		{
			oldId = 0;
			newId = oldId;
		}
	}
	
	private int getConfiguredModulesMaxId() throws IOException
	{
		Properties p = new Properties();
		try
		{
			// A failure is only logged, so the scan runs on whatever p holds.
			COMConfigManager.getMainConfig(p);
		}
		catch (Exception e)
		{
			LOG.warn("could not read main config!", e);
		}
		String modules = p.getProperty("com.modules", "");
		// A missing property gives "", which splits into one empty entry and counts as length 1.
		String[] moduleArray = modules.split(";");
		int maxId = 0;
		for (String module : moduleArray)
		{
			try
			{
				int id = Integer.parseInt(module.trim());
				if (id == 99999)
				{
					// skip misc modules (id = 99999)
					continue;
				}
				if (maxId < id)
				{
					maxId = id;
				}
			}
			catch (NumberFormatException e)
			{
				// ignore module entries that are not numbers
			}
		}
		// The entry count is a floor. "3;5;x" gives max 5 and length 3, so the result is 5.
		// "1;2;99999" gives max 2 and length 3, so the result is 3.
		if (maxId < moduleArray.length)
		{
			maxId = moduleArray.length;
		}
		return maxId;
	}
	
	private void incrementNewId()
	{
		newId++;
	}
	
	private int getNewId()
	{
		return newId;
	}
	
	private void resetNewId()
	{
		newId = oldId;
	}
	
	private void updateOldId()
	{
		oldId = newId;
	}
	
	private void writeChanges() throws IOException
	{
		// Writing starts at offset 0, over the previous content.
		fileLock.channel().position(0);
		fileLock.channel().write(ByteBuffer.wrap(String.valueOf(newId).getBytes("UTF-8")));
	}
	
	private void lock() throws IOException
	{
		LOG.debug("lock() - trying to lock id file");
		// Releases a lock left by an earlier getNextId that had no commit or rollback.
		releaseLock();
		idHoldingFile.getParentFile().mkdirs();
		// lock id file via programm mutex handler
		fileLock = ProgrammMutexHandler.lockFileChannel(idHoldingFile);
	}
	
	private void releaseLock() throws IOException
	{
		LOG.debug("releaseLock() - trying to release lock of id file");
		if (fileLock != null)
		{
			fileLock.release();
			fileLock = null;
		}
	}
	
	private String readId(FileChannel channel) throws IOException
	{
		byte[] barray = new byte[256 * 1024]; // read by 256kb
		
		ByteBuffer bb = ByteBuffer.wrap(barray);
		// The buffer is sized to the channel's length when reading starts.
		ByteBuffer data = ByteBuffer.allocate((int) channel.size());
		int nRead;
		
		// The channel is read until it ends, and bb is cleared after each chunk for reuse.
		while ((nRead = channel.read(bb)) != -1)
		{
			data.put(ByteBuffer.wrap(barray, 0, nRead));
			bb.clear();
		}
		
		return new String(data.array(), Charset.forName("UTF-8"));
	}
}
