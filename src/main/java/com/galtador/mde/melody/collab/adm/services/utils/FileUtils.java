package com.galtador.mde.melody.collab.adm.services.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * File utilities for the backup and restore folders.
 */
public class FileUtils {

	/**
	 * @return the folder the setting names, null when the name is null or empty
	 */
	public static File folder(final String folderName) {
		if (folderName == null || folderName.isEmpty()) {
			return null;
		}
		return new File(folderName);
	}

	/**
	 * @return the folder maximum size in bytes, 0 if the value is null
	 */
	public static long folderMaxSize(final String propertyValue) {
		long value = 0l;
		if (propertyValue != null) {
			value = Long.valueOf(propertyValue);
		}
		return value;
	}

	/**
	 * @return the size in bytes of the files under the folder, sub-folders included
	 * @throws IOException
	 *             when the folder can't be listed
	 */
	public static long getDirSize(final File folder) throws IOException {
		final File[] files = folder.listFiles();
		if (files == null) {
			throw new IOException("Impossible to list " + folder.getAbsolutePath());
		}
		long size = 0l;
		for (final File file : files) {
			size += file.isDirectory() ? getDirSize(file) : file.length();
		}
		return size;
	}

	/**
	 * @return the MD5 digest of the file's content, as a hex string
	 */
	public static String getMD5Checksum(final File file) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return String.format("%032x", new BigInteger(1, digest.digest())); //$NON-NLS-1$
	}
}
