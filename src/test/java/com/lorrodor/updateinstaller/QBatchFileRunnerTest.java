/*
 * Writes a one-line batch, runs it, then reads back what it wrote.
 */
package com.lorrodor.updateinstaller;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QBatchFileRunnerTest
{

	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	@Test
	public void runsTheBatchInItsOwnFolderAndWaitsForIt() throws Exception
	{
		File batch = tmp_.newFile("update.bat");
		// The relative batch.txt only lands in the temporary root if the batch runs in its own
		// folder, and reading it right after run() checks the wait.
		Files.writeString(batch.toPath(), "echo ran> batch.txt\r\n");

		new QBatchFileRunner(batch).run();

		assertEquals("ran", Files.readString(new File(tmp_.getRoot(), "batch.txt").toPath()).trim());
	}

}
