/*
 * Checks the two local scanners, FileUtil and FileScanner, over a folder that holds one file at
 * its top and one file inside a subfolder. Each is set up by constructing it with the root path
 * and is then read through static members, so the constructor call must come before scaner.
 */
package nimbusbase.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileScanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void scannersListEveryFileAndFolderUnderThePath() throws IOException {
		File root = tmp.newFolder("album");
		File sub = new File(root, "2024");
		sub.mkdir();
		write(new File(root, "a.txt"), "abc");
		write(new File(sub, "b.txt"), "");

		// The new object is discarded; the static scaner below works from the path given here.
		new FileUtil(root.getPath());
		Map<String, String> md5s = new HashMap<String, String>();
		for (BinaryMetadata f : FileUtil.scaner()) {
			md5s.put(f.getPath() + ":" + f.getType(), f.getMd5());
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(root.getPath() + "/a.txt:file", "900150983cd24fb0d6963f7d28e17f72");
		// The root is not listed, only what lies under it; a folder appears with type folder and a
		// null md5.
		expected.put(sub.getPath() + ":folder", null);
		// An empty file still has a 32-digit lowercase hex digest.
		expected.put(sub.getPath() + "/b.txt:file", "d41d8cd98f00b204e9800998ecf8427e");
		assertEquals(expected, md5s);

		new FileScanner(root.getPath());
		FileScanner.scaner();
		Set<BinaryMetadata> scanned = FileScanner.LocalFilesList;
		Map<String, String> types = new HashMap<String, String>();
		for (BinaryMetadata f : scanned) {
			types.put(f.getPath() + ":" + f.getType(), null);
		}
		// For FileScanner, only paths and types are compared, and they must match FileUtil's.
		assertEquals(expected.keySet(), types.keySet());
	}
}
