/*
 * Applies a staged update by moving every file found under the update-download directory into the
 * matching place in the application directory, then relaunching the application and exiting. Files
 * that would be overwritten are first moved into update-backup under the same relative path. main
 * guards the run with a lock file, builds a modal progress dialog, and once that dialog has opened
 * it starts run() on a worker thread. The worker reports progress to the event thread through
 * invokeLater and the shared statusMessage_ field, and finally hides the dialog, which lets main
 * continue.
 */
package com.lorrodor.updateinstaller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class QUpdateInstaller extends JDialog implements Runnable
{

	/**
	 * Relative name, so the lock lives in the process's working directory.
	 */
	private static final String LOCK_FILE = "UpdateInstaller.lock";

	private File applicationDir_;
	private File downloadDir_;
	private File backupDir_;

	private Vector downloadFiles_;

	private JProgressBar progress_;
	private JLabel status_;

	private String statusMessage_;

	private Thread installerThread_;

	public static void main(String[] args)
	{
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}

		// When the lock already exists, the install is skipped, but the sleep, relaunch and exit
		// below still happen.
		File lockFile = new File(LOCK_FILE);

		// Skip the install if another installer instance holds the lock
		if (!lockFile.exists())
		{
			try
			{
				PrintWriter out = new PrintWriter(new FileWriter(lockFile), false);
				out.write("This File Is Locked");
				out.flush();
				out.close();

				File applicationDir = new File(System.getProperty("user.dir"));
				File downloadDir = new File(applicationDir, "update-download");
				File backupDir = new File(applicationDir, "update-backup");

				// Only subfolders without any files count as empty here, so a download tree of
				// bare folders installs nothing.
				if (!QUtilities.isDirectoryEmpty(downloadDir))
				{
					QUpdateInstaller installer = new QUpdateInstaller(applicationDir,
							downloadDir,
							backupDir);

					// Shown from the event thread, so the modal loop is already running when the
					// worker's hide comes. The dialog is modal, so this call blocks until the worker
					// thread hides it at the end of run(), or until the user closes it.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							installer.setVisible(true);
						}
					});

					// A dialog closed by the user ends the wait early, so the copy loop is waited for
					installer.installerThread_.join();
				}
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(null, e.toString());
				System.out.println(e);
			}
			finally
			{
				// Runs on success and on any exception, so a failed install does not leave later
				// runs locked out.
				if (lockFile.exists())
					lockFile.delete();
			}
		}

		try { Thread.sleep(2000); } catch (InterruptedException e) {}

		try { Runtime.getRuntime().exec("ViewletBuilder4.exe"); } catch (Exception ex) { System.out.println(ex); }

		System.exit(0);
	}

	/**
	 * Collects the full file list up front, so the progress bar range and the copy loop in run()
	 * both work from the same snapshot.
	 */
	private QUpdateInstaller(File applicationDir, File downloadDir, File backupDir)
	{
		super();

		applicationDir_ = applicationDir;
		downloadDir_ = downloadDir;
		backupDir_ = backupDir;

		downloadFiles_ = new Vector();

		QUtilities.getFiles(downloadDir_,
				downloadFiles_);

		progress_ = new JProgressBar(0, downloadFiles_.size() - 1);
		status_ = new JLabel("Files:");

		JPanel panel = new JPanel(new BorderLayout());

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(progress_, BorderLayout.CENTER);
		panel.add(status_, BorderLayout.SOUTH);

		getContentPane().add(panel, BorderLayout.CENTER);

		setTitle("Finishing Update...");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		pack();

		center();
	}

	/**
	 * The thread is started once the window has opened, because super.setVisible(true) blocks for a
	 * modal dialog, and a hide that comes before the dialog is shown would leave it up for good. The
	 * null check keeps repeated calls from starting a second copy loop.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			if (installerThread_ == null)
			{
				installerThread_ = new Thread(this);

				addWindowListener(new WindowAdapter()
				{
					public void windowOpened(WindowEvent e)
					{
						installerThread_.start();
					}
				});
			}
		}

		super.setVisible(visible);
	}

	public void run()
	{
		// Posted once per file to the event thread. It sets the label from whatever statusMessage_
		// holds when it runs.
		Runnable updateProgress = new Runnable()
		{
			public void run()
			{
				progress_.setValue(progress_.getValue() + 1);

				if (statusMessage_ != null)
				{
					status_.setText(statusMessage_);
				}
			}
		};

		int downloadDirLength = downloadDir_.getAbsolutePath().length();

		for (int i = 0; i < downloadFiles_.size(); ++i)
		{
			File downloadFile = (File)downloadFiles_.elementAt(i);
			String relativePath = downloadFile.getAbsolutePath();

			// For example, with the download dir at /app/update-download and a file
			// /app/update-download/lib/a.jar, this leaves /lib/a.jar. new File(applicationDir_,
			// "/lib/a.jar") then resolves to /app/lib/a.jar.
			relativePath = relativePath.substring(downloadDirLength, relativePath.length());

			File appFile = new File(applicationDir_, relativePath);

			statusMessage_ = "Copying: " + appFile.getName();

			SwingUtilities.invokeLater(updateProgress);

			// Back up the file being replaced before moving in the new one
			boolean backedUp = appFile.exists();

			if (backedUp)
			{
				File backupFile = new File(backupDir_, relativePath);
				File backupFileParent = backupFile.getParentFile();

				if (!backupFileParent.exists())
					backupFileParent.mkdirs();

				// A backup left by an earlier update would make the rename fail on Windows
				if (backupFile.exists())
					backupFile.delete();

				// A failed backup or move shows a message and stops the loop. Files already moved
				// stay where they are.
				if (!QUtilities.moveFile(appFile, backupFile))
				{
					moveFileErrorMessage(appFile, backupFile);

					break;
				}
			}

			if (!QUtilities.moveFile(downloadFile, appFile))
			{
				// Put the replaced file back, so the application is not left without it
				if (backedUp)
					QUtilities.moveFile(new File(backupDir_, relativePath), appFile);

				moveFileErrorMessage(downloadFile, appFile);

				break;
			}
		}

		// The download tree is removed only when no files remain under it, i.e. every move
		// succeeded.
		if (QUtilities.isDirectoryEmpty(downloadDir_))
			if (downloadDir_.exists())
			{
				QUtilities.deleteFolderContent(downloadDir_);
				downloadDir_.delete();
			}

		if (QUtilities.isWindowsSystem())
		{
			File updateFile = new File(applicationDir_, "update.bat");

			if (updateFile.exists())
			{
				QBatchFileRunner batchRunner = new QBatchFileRunner(updateFile);

				try { batchRunner.run(); } catch (Exception e) { e.printStackTrace(); }
			}
		}

		// Hiding on the event thread ends the modal wait in main.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setVisible(false);
			}
		});
	}

	private void center()
	{
		Rectangle bounds = getBounds();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point location = new Point();

		// For example, a 300x80 dialog on a 1024x768 screen lands at (362, 344).
		location.x = screenSize.width / 2 - bounds.width / 2;
		location.y = screenSize.height / 2 - bounds.height / 2;

		setLocation(location);
	}

	private static void moveFileErrorMessage(File fromFile, File toFile)
	{
		JOptionPane.showMessageDialog(null, new StringBuffer()
				.append("Unable To Move File")
				.append("\n")
				.append("From:")
				.append(fromFile.getAbsolutePath())
				.append("\n")
				.append("  To:")
				.append(toFile.getAbsolutePath())
				.toString());
	}

}
