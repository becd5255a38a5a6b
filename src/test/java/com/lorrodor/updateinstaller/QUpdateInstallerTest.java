/*
 * Runs the installer as its users start it: a child java process with the application folder as
 * working folder, under the X display and the PATH of the test run (stubs/ first, from the pom).
 */
package com.lorrodor.updateinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QUpdateInstallerTest
{

	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	@Test
	public void installsStagedFilesBacksUpReplacedOnesAndRelaunches() throws Exception
	{
		File app = tmp_.newFolder("app");
		write(new File(app, "a.txt"), "old a");
		write(new File(app, "update-download/a.txt"), "new a");
		write(new File(app, "update-download/lib/b.txt"), "new b");

		assertEquals(0, runInstaller(app));

		assertEquals("new a", read(new File(app, "a.txt")));
		assertEquals("new b", read(new File(app, "lib/b.txt")));
		assertEquals("old a", read(new File(app, "update-backup/a.txt")));
		assertFalse(new File(app, "update-backup/lib/b.txt").exists());
		assertFalse(new File(app, "update-download").exists());
		assertFalse(new File(app, "UpdateInstaller.lock").exists());
		assertRelaunched(app);
	}

	@Test
	public void skipsTheInstallButStillRelaunches() throws Exception
	{
		// A lock held by another installer: nothing is moved and the lock stays.
		File locked = tmp_.newFolder("locked");
		write(new File(locked, "UpdateInstaller.lock"), "held");
		write(new File(locked, "update-download/a.txt"), "new a");

		assertEquals(0, runInstaller(locked));

		assertEquals("new a", read(new File(locked, "update-download/a.txt")));
		assertFalse(new File(locked, "a.txt").exists());
		assertTrue(new File(locked, "UpdateInstaller.lock").exists());
		assertRelaunched(locked);

		// A download tree of bare folders: nothing to install.
		File bare = tmp_.newFolder("bare");
		new File(bare, "update-download/lib").mkdirs();

		assertEquals(0, runInstaller(bare));

		assertFalse(new File(bare, "update-backup").exists());
		assertFalse(new File(bare, "UpdateInstaller.lock").exists());
		assertRelaunched(bare);
	}

	private int runInstaller(File appDir) throws Exception
	{
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File("target/classes").getAbsolutePath(),
				QUpdateInstaller.class.getName())
				.directory(appDir)
				.redirectErrorStream(true)
				.redirectOutput(new File(appDir.getParentFile(), appDir.getName() + ".out"))
				.start();

		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new AssertionError("installer did not exit");
		}

		return process.exitValue();
	}

	/**
	 * The relaunched stand-in runs on after the installer exits, so its log may come a little later.
	 */
	private static void assertRelaunched(File appDir) throws Exception
	{
		File log = new File(appDir, "relaunch.log");

		for (int i = 0; i < 50 && !log.exists(); ++i)
			Thread.sleep(100);

		assertTrue("relaunch stand-in did not run", log.exists());
	}

	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws Exception
	{
		return Files.readString(file.toPath());
	}

}
