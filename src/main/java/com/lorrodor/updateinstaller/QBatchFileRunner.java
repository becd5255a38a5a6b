/*
 * Runs a batch file through Windows' command interpreter, with the batch file's folder as working
 * folder. The batch's output goes on to the installer's console, so a chatty batch cannot block on
 * a full pipe, and run() waits until the batch ends.
 */
package com.lorrodor.updateinstaller;

import java.io.File;
import java.io.IOException;

public class QBatchFileRunner
{

	private File batchFile_;

	public QBatchFileRunner(File batchFile)
	{
		batchFile_ = batchFile;
	}

	public void run() throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder("cmd.exe", "/c", batchFile_.getAbsolutePath())
				.directory(batchFile_.getAbsoluteFile().getParentFile())
				.inheritIO()
				.start();

		process.waitFor();
	}

}
