/*
 * Wraps file and HTTP work so that callers get a result value in place of an exception: failures
 * become null, false, an empty array, an empty string or a printed stack trace. download and unzip
 * both stream through the package-private copy helper, which IOEssentialsAndroid also uses for
 * assets. download writes into a sibling ".part" file and renames it onto the target only after
 * the whole body arrived with status 200. The reading methods decode UTF-8 and read the file
 * afresh on each call.
 */
package info.meltanix.core.essentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and network helpers.
 */
public class IOEssentials {

	/** The host that gotInternetConnection tries to reach. */
	private static final String CONNECTIVITY_HOST = "connectivity.example";

	/**
	 * Returns null for a malformed string, and download answers a null URL with false.
	 */
	public static URL toURL(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Fetches url into target. The body goes to a temporary file first, so a failed download
	 * leaves no partial file behind.
	 */
	public static boolean download(File target, URL url) {
		// A null URL fails before any folder or file is touched.
		if (url == null) {
			return false;
		}
		HttpURLConnection connection = null;
		// The temporary file sits next to the target, so "a/b.mp3" is fetched into "a/b.mp3.part"
		// and the final rename stays within one folder.
		File temp = new File(target.getPath() + ".part");
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			// Any status other than 200 gives false before folders or files are made.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			// Both streams are closed even when copy throws; the exception then reaches the outer
			// catch, and the outer finally removes the partial file.
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			// An existing target is deleted first because renameTo can fail when the destination
			// exists; the rename's outcome becomes the method's result.
			target.delete();
			return temp.renameTo(target);
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every path: after a successful rename the part file no longer exists,
			// otherwise this discards what was written.
			temp.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Extracts every entry of the zip file into folder.
	 */
	public static void unzip(String zip, String folder) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					// Entry names are resolved against folder, so an entry "x/y.txt" lands in
					// folder/x/y.txt.
					File f = new File(folder, entry.getName());
					if (entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					// Parents are made here as well, because an archive can list a file before or
					// without its directory entry.
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						// copy stops at the end of the current entry, since ZipInputStream reports
						// end of stream there, and the zip stream stays open for the next entry.
						copy(in, out);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An error ends extraction; entries already written stay on disk.
			e.printStackTrace();
		}
	}

	public static boolean gotInternetConnection() {
		Socket socket = new Socket();
		try {
			// Only a TCP connect to port 443 within 3 seconds is tried; no data is sent.
			socket.connect(new InetSocketAddress(CONNECTIVITY_HOST, 443), 3000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes text to f in UTF-8, appending or replacing, and makes the folders it needs.
	 */
	public static void write(String text, File f, boolean append) {
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try {
			// append true adds to the end of an existing file, false replaces its content.
			Writer w = new OutputStreamWriter(new FileOutputStream(f, append), StandardCharsets.UTF_8);
			try {
				w.write(text);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lines of f, or none when it cannot be read.
	 */
	public static String[] readStrings(File f) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
		}
		// A missing or unreadable file gives an empty array; an error midway gives the lines read
		// before it.
		return lines.toArray(new String[0]);
	}

	/**
	 * Line n of f, counted from 1, or "" when there is no such line.
	 */
	public static String fetchLine(File f, int n) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
			try {
				String line;
				// Counting starts at 1, so an n of 0 or less, or past the last line, falls through
				// to "".
				for (int i = 1; (line = r.readLine()) != null; i++) {
					if (i == n) {
						return line;
					}
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
		}
		return "";
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Loops until read returns -1 at end of stream; the buffer is reused, so only the first n
		// bytes of each read are written.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
