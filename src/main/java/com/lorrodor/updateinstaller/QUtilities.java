/*
 * Static helpers for the installer: OS-name checks, recursive directory scans and deletes, and a
 * file move that keeps retrying a rename with a pause between attempts. The directory helpers
 * recurse depth-first through listFiles results. With the defaults, moveFile keeps trying for up
 * to about two minutes, at 120 attempts one second apart.
 */
package com.lorrodor.updateinstaller;

import java.io.File;
import java.util.Vector;

public class QUtilities
{

	private static final int MOVE_FILES_MAX_RETRIES = 120;
	private static final int MOVE_FILES_RETRIES_WAIT = 1000; // 1 Second

	public static boolean isWindowsSystem()
	{
		// A case-insensitive substring match, unlike the exact-name checks below.
		return System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}

	public static boolean isWindowsNTSystem()
	{
		return System.getProperty("os.name").equals("Windows NT");
	}

	public static boolean isWindows98System()
	{
		return System.getProperty("os.name").equals("Windows 98");
	}

	public static boolean isWindowsMESystem()
	{
		return System.getProperty("os.name").equals("Windows ME");
	}

	public static boolean isWindows2000System()
	{
		return System.getProperty("os.name").equals("Windows 2000");
	}

	public static boolean isWindows95System()
	{
		return System.getProperty("os.name").equals("Windows 95");
	}

	public static boolean isWindowsXPSystem()
	{
		return System.getProperty("os.name").equals("Windows XP");
	}

	/**
	 * Returns true for a missing directory, and for one whose subtrees hold no regular files.
	 */
	public static boolean isDirectoryEmpty(File dir)
	{
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			File file;

			for (int i = 0; i < files.length; ++i)
			{
				file = files[i];

				if (file.isFile())
				{
					return false;
				}
				else if (file.isDirectory())
				{
					if (!isDirectoryEmpty(file))
						return false;
				}
			}
		}

		return true;
	}

	/**
	 * Appends regular files depth-first to the caller's vector. Directories themselves are never
	 * added.
	 */
	public static void getFiles(File dir, Vector fileVector)
	{
		File[] files = dir.listFiles();
		File file;

		for (int i = 0; i < files.length; ++i)
		{
			file = files[i];

			if (file.isFile())
			{
				fileVector.add(file);
			}
			else if (file.isDirectory())
			{
				getFiles(file, fileVector);
			}
		}
	}

	public static void deleteFolderContent(File root)
	{
		File[] content = root.listFiles();

		if (content != null)
		{
			for (int i = 0; i != content.length; i++)
			{
				// Children are emptied first, because deleting a non-empty directory fails. The
				// root itself is left in place.
				if (content[i].isDirectory())
				{
					deleteFolderContent(content[i]);
				}

				content[i].delete();
			}
		}
	}

	public static boolean moveFile(File fromFile, File toFile)
	{
		return moveFile(fromFile, toFile, MOVE_FILES_MAX_RETRIES, MOVE_FILES_RETRIES_WAIT);
	}

	public static boolean moveFile(File fromFile, File toFile, int maxRetries, int retriesWait)
	{
		File toFileParent = toFile.getParentFile();

		// The rename below fails when the target's parent folder is missing, so it is created
		// first.
		if (!toFileParent.exists())
			toFileParent.mkdirs();

		int retries = 0;

		// Retry while the file is still locked, waiting between attempts
		while (retries < maxRetries)
		{
			try
			{
				// A false result or a SecurityException both lead to a wait and another attempt.
				// The sleep also runs after the final failed try.
				if (fromFile.renameTo(toFile))
					return true;
			}
			catch (SecurityException e)
			{
			}

			try { Thread.sleep(retriesWait); } catch (Exception ex) {}

			++retries;
		}

		return false;
	}

}
