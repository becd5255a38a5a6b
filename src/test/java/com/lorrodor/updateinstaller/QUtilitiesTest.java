/*
 * Tests QUtilities helpers against real files in a temporary folder that the TemporaryFolder rule
 * creates and deletes around each test; each test builds a small tree, calls one helper and checks
 * the file system or return value.
 */
package com.lorrodor.updateinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QUtilitiesTest
{

	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	@Test
	public void isDirectoryEmptyCountsOnlyRegularFiles() throws Exception
	{
		File root = tmp_.getRoot();

		// A folder that does not exist is expected to count as empty.
		assertTrue(QUtilities.isDirectoryEmpty(new File(root, "missing")));

		new File(root, "a/b").mkdirs();
		// Nested folders with no files in them still count as empty.
		assertTrue(QUtilities.isDirectoryEmpty(root));

		new File(root, "a/b/c.txt").createNewFile();
		assertFalse(QUtilities.isDirectoryEmpty(root));
	}

	@Test
	public void getFilesCollectsFilesFromNestedFolders() throws Exception
	{
		File root = tmp_.getRoot();
		new File(root, "a/b").mkdirs();
		new File(root, "top.txt").createNewFile();
		new File(root, "a/b/deep.txt").createNewFile();

		// getFiles fills the given vector rather than returning one; only the two files are
		// expected, not the folders a and b.
		Vector files = new Vector();
		QUtilities.getFiles(root, files);

		Set names = new HashSet();
		for (int i = 0; i < files.size(); ++i)
			names.add(((File)files.elementAt(i)).getName());

		assertEquals(Set.of("top.txt", "deep.txt"), names);
	}

	@Test
	public void deleteFolderContentKeepsTheRoot() throws Exception
	{
		File root = tmp_.newFolder("root");
		new File(root, "a/b").mkdirs();
		new File(root, "a/b/c.txt").createNewFile();
		new File(root, "d.txt").createNewFile();

		QUtilities.deleteFolderContent(root);

		assertTrue(root.isDirectory());
		// The nested tree and the top-level file must both be gone while root itself remains.
		assertEquals(0, root.listFiles().length);
	}

	@Test
	public void moveFileCreatesMissingParentsAndGivesUpAfterItsRetries() throws Exception
	{
		File from = tmp_.newFile("from.txt");
		File to = new File(tmp_.getRoot(), "x/y/to.txt");

		assertTrue(QUtilities.moveFile(from, to, 3, 10));
		assertTrue(to.exists());
		assertFalse(from.exists());

		// The first call already moved from away, so moving it again is expected to return false.
		assertFalse(QUtilities.moveFile(from, new File(tmp_.getRoot(), "z.txt"), 3, 10));
	}

}
