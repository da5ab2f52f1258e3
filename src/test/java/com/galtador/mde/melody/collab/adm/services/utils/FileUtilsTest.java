/*
 * Checks the FileUtils setting parsers, the recursive size count and the checksum, using a
 * temporary folder tree and a path that does not exist.
 */
package com.galtador.mde.melody.collab.adm.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void settingsGiveNoFolderAndNoLimitWhenAbsent() {
		assertNull(FileUtils.folder(null));
		assertNull(FileUtils.folder(""));
		assertEquals(0L, FileUtils.folderMaxSize(null));
		assertEquals(2048L, FileUtils.folderMaxSize("2048"));
	}

	@Test
	public void sizeCountsSubFoldersAndChecksumIsTheContentsMD5() throws Exception {
		final File folder = Files.createTempDirectory("fileutils").toFile();
		final File sub = new File(folder, "sub");
		sub.mkdir();
		Files.write(new File(folder, "a").toPath(), "abc".getBytes());
		Files.write(new File(sub, "b").toPath(), new byte[10]);
		// The 3 bytes of "abc" at the top plus the 10 zero bytes in the sub-folder give 13, so the
		// nested file is only counted if getDirSize recurses.
		assertEquals(13L, FileUtils.getDirSize(folder));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5Checksum(new File(folder, "a")));
	}

	@Test(expected = IOException.class)
	public void sizeOfAFolderThatCantBeListedThrows() throws Exception {
		// listFiles gives null for a missing path, and getDirSize turns that null into an
		// IOException.
		FileUtils.getDirSize(new File("target/no-such-folder"));
	}
}
