/* Stand-in for the maker's utility library (not available): file copy through NIO channels. */
package de.bririvan.smartutils.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FastFileManager
{
	private FastFileManager()
	{
	}

	/**
	 * Copies src to dst, replacing dst. A missing src (or a dst that cannot be created) throws
	 * FileNotFoundException.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(dst)) {
			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				position += inChannel.transferTo(position, size - position, outChannel);
			}
		}
	}
}
