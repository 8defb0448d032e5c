/*
 * Tests the IOEssentials helpers on real files in a JUnit temporary folder: downloads through a
 * local FileServer that serves one folder, unzipping of nested entries, and line reading. The
 * network test checks both sides of the server's life, so gotInternetConnection() and download()
 * are asserted while it runs and again after it stops.
 */
package info.meltanix.core.essentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.FileServer;

public class IOEssentialsTest {

	/**
	 * JUnit gives each test a fresh root folder and deletes it afterwards, so tests share no
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsThroughTheServerAndFailsWithoutPartialFiles() throws Exception {
		File www = tmp.newFolder("www");
		// The texts folder does not exist yet, so this relies on write() creating parent folders.
		IOEssentials.write("served", new File(www, "texts/a.txt"), false);
		File target = new File(tmp.getRoot(), "down/a.txt");

		FileServer server = FileServer.start(www);
		// The finally block stops the server even when an assertion fails, so a later test never
		// meets a running server.
		try {
			assertTrue(IOEssentials.gotInternetConnection());
			// The URL path texts/a.txt is answered from www/texts/a.txt, whose single line is then
			// read back.
			assertTrue(IOEssentials.download(target, IOEssentials.toURL("https://texts.example/texts/a.txt")));
			assertArrayEquals(new String[]{"served"}, IOEssentials.readStrings(target));

			File missing = new File(tmp.getRoot(), "down/b.txt");
			// A file the server lacks makes download() return false and leaves no partial file at
			// the target.
			assertFalse(IOEssentials.download(missing, IOEssentials.toURL("https://texts.example/texts/b.txt")));
			assertFalse(missing.exists());
		} finally {
			server.stop();
		}
		// Once the server has stopped, the connection check is false and a download fails without
		// creating its target.
		assertFalse(IOEssentials.gotInternetConnection());
		File offline = new File(tmp.getRoot(), "down/c.txt");
		assertFalse(IOEssentials.download(offline, IOEssentials.toURL("https://texts.example/texts/a.txt")));
		assertFalse(offline.exists());
		// A malformed address gives null rather than an exception.
		assertEquals(null, IOEssentials.toURL("not a url"));
	}

	@Test
	public void unzipsEveryEntry() throws Exception {
		File zip = new File(tmp.getRoot(), "f.zip");
		// Each entry's content is its own name, so reading a file back shows which entry it came
		// from.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[]{"one.ttf", "sub/two.ttf"}) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();

		// The second entry lives in sub/, so unzip() must create fonts/sub below the destination.
		IOEssentials.unzip(zip.getPath(), tmp.getRoot() + "/fonts/");
		assertEquals("one.ttf", IOEssentials.fetchLine(new File(tmp.getRoot(), "fonts/one.ttf"), 1));
		assertEquals("sub/two.ttf", IOEssentials.fetchLine(new File(tmp.getRoot(), "fonts/sub/two.ttf"), 1));
	}

	@Test
	public void fetchLineCountsFromOneAndGivesEmptyOutsideTheFile() {
		File f = new File(tmp.getRoot(), "dir/lines.txt");
		// The second call appends, so the file holds two lines, a and b.
		IOEssentials.write("a\n", f, false);
		IOEssentials.write("b\n", f, true);
		assertEquals("a", IOEssentials.fetchLine(f, 1));
		assertEquals("b", IOEssentials.fetchLine(f, 2));
		assertEquals("", IOEssentials.fetchLine(f, 0));
		assertEquals("", IOEssentials.fetchLine(f, 3));
		assertEquals("", IOEssentials.fetchLine(new File(tmp.getRoot(), "absent"), 1));
		assertEquals(0, IOEssentials.readStrings(new File(tmp.getRoot(), "absent")).length);
	}
}
