/*
 * Starts the example application in an embedded Tomcat and talks to it over HTTP: a plain route, a
 * login that answers with a token, a route that needs that token as a bearer credential, an
 * unknown route and a WebSocket upgrade. The server is stopped and destroyed in a finally block so
 * a failed assertion does not leave it bound to its port.
 */
package dev.dralaria.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class ExampleTomcatTest {

	/**
	 * Builds a request to the local server; a non-null token adds an Authorization: Bearer header,
	 * otherwise the request goes without credentials.
	 */
	static HttpURLConnection open(int port, String path, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (token != null)
			connection.setRequestProperty("Authorization", "Bearer " + token);
		return connection;
	}

	/**
	 * Reads the whole body as UTF-8; getInputStream throws for error statuses, so the 401 and 404
	 * checks use getResponseCode instead.
	 */
	static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void theServletServesTheExampleRoutesUnderTomcat() throws Exception {
		// Port 0 lets the system choose a free port, and the connector reports the one actually
		// bound.
		Tomcat tomcat = ExampleTomcat.start(0);
		try {
			int port = tomcat.getConnector().getLocalPort();
			assertEquals("Hello", body(open(port, "/hello", null)));

			HttpURLConnection login = open(port, "/login", null);
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			try (OutputStream out = login.getOutputStream()) {
				out.write("{\"name\":\"ada\"}".getBytes(StandardCharsets.UTF_8));
			}
			// The login body is the token itself, used below as the bearer credential.
			String token = body(login);

			assertEquals("Hello ada", body(open(port, "/me", token)));
			assertEquals(401, open(port, "/me", null).getResponseCode());
			// A token with one extra leading character must fail validation just like a missing
			// one.
			assertEquals(401, open(port, "/me", "x" + token).getResponseCode());
			assertEquals(404, open(port, "/nothing", null).getResponseCode());

			try (Socket socket = new Socket("127.0.0.1", port)) {
				// The handshake is written by hand on a raw socket so the 101 status line and its
				// headers can be read directly.
				socket.getOutputStream().write(("GET /echo HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time until the blank line that ends the head, so no frame
				// bytes after it are consumed; the head is ASCII, so casting each byte to char is
				// enough.
				while (head.indexOf("\r\n\r\n") < 0)
					head.append((char) socket.getInputStream().read());
				assertTrue(head.toString().startsWith("HTTP/1.1 101"), head.toString());
				// The accept value is the one the WebSocket handshake derives from the
				// Sec-WebSocket-Key sent above.
				assertTrue(head.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), head.toString());
			}
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

}
