/*
 * Stand-in for the app's servers (fonts, texts, audio and the connectivity check): serves a
 * folder over HTTPS on 127.0.0.1:443 for the .example hosts that stubs/hosts maps to this
 * machine. A GET of a path returns that file, or 404 when it is absent. The certificate is the
 * self-signed one the build makes (system properties standin.keystore and standin.password).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer {

	private final HttpsServer server;

	private FileServer(final File folder) throws Exception {
		char[] password = System.getProperty("standin.password").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"));
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", (HttpExchange exchange) -> {
			File f = new File(folder, exchange.getRequestURI().getPath());
			if (!f.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, f.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(f.toPath(), out);
				out.close();
			}
			exchange.close();
		});
		server.start();
	}

	/** Starts serving folder; stop() takes the servers offline again. */
	public static FileServer start(File folder) throws Exception {
		return new FileServer(folder);
	}

	public void stop() {
		server.stop(0);
	}
}
