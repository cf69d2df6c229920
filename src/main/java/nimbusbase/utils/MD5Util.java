package nimbusbase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/**
	 * The lowercase 32-digit hex MD5 of the file's bytes, the form of Drive's md5Checksum; null for
	 * a folder or a file that can't be read.
	 */
	public static String getFileMD5(File file) {
		// Folders and missing paths both give null without opening anything.
		if (!file.isFile()) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				// Read in 8 KiB chunks, so large files are never held whole in memory.
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
			// drops. A digest starting 0x0f would otherwise print as 31 digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
