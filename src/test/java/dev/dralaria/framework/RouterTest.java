/*
 * Runs a Router on a local port with a set of annotated Response classes and drives it with raw
 * HTTP and WebSocket bytes, checking the exact responses. start builds the shared router once for
 * the class, with JWT login, per-method default headers, a 404 fallback, an interceptor, route
 * reordering and an asynchronous log listener, and listen waits until the port accepts
 * connections. Each request opens its own socket and http reads until the server closes it, so
 * every plain response is read whole. The TLS test builds a second router with its own self-signed
 * keystore.
 */
package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dralaria.framework.data.Content;
import dev.dralaria.framework.data.EventMessage;
import dev.dralaria.framework.utils.json.JsonMap;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RouterTest {

	/**
	 * The user carried in tokens: write stores the name as a claim, and the reader given to
	 * configureJwt in start builds a TestUser back from that claim.
	 */
	static class TestUser extends User {
		String name;

		TestUser(String name) {
			this.name = name;
		}

		@Override
		public void write(JwtClaims claims) {
			claims.setClaim("name", name);
		}
	}

	public static class Hello implements Response {
		/**
		 * The capture group takes the last path segment, so /hello/ada answers "hello ada".
		 */
		@Route(path = "/hello/(\\w+)")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			new Content(200, "hello " + matcher.group(1)).response(context, writer);
		}
	}

	public static class Post implements Response {
		/**
		 * Same path as Hello but only for POST, so the request type picks between them; the name
		 * comes from the JSON body.
		 */
		@Route(path = "/hello/(\\w+)", type = RequestType.POST)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			JsonMap json = reader.readJson();
			new Content(200, "posted " + json.get("name")).response(context, writer);
		}
	}

	public static class Me implements Response {
		/**
		 * needLogin makes the router require a valid bearer token before exec runs; getUser then
		 * returns the TestUser built from its claims.
		 */
		@Route(path = "/me", needLogin = true)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			TestUser user = context.getUser();
			new Content(200, "me " + user.name).response(context, writer);
		}
	}

	public static class Events implements Response {
		@Route(path = "/events")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			// The status line and the event-stream content type go out first; the event follows on
			// the same response.
			context.response(200, "Content-Type: text/event-stream");
			new EventMessage(7, "tick", "a\nb").send(writer);
		}
	}

	public static class Echo implements Response {
		@Route(path = "/ws", websocket = true)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			String message;
			// Echoes each incoming message until readLine returns null at the end of the stream.
			while ((message = reader.readLine()) != null) {
				writer.write("echo " + message);
				writer.flush();
			}
		}
	}

	public static class WsLogin implements Response {
		/**
		 * On a needLogin websocket the token comes in the first message rather than a header, so
		 * the user is already set when exec runs.
		 */
		@Route(path = "/wslogin", websocket = true, needLogin = true)
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			writer.write("hi " + context.<TestUser>getUser().name);
			writer.flush();
		}
	}

	public static class First implements Response {
		/**
		 * /both matches both First and Second; which one answers depends on their order in the
		 * router, which reordering changes.
		 */
		@Route(path = "/first|/both")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			new Content(200, "first").response(context, writer);
		}
	}

	public static class Second implements Response {
		@Route(path = "/second|/both")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			new Content(200, "second").response(context, writer);
		}
	}

	/**
	 * The interceptor in start refuses this path, so exec never runs.
	 */
	public static class Private implements Response {
		@Route(path = "/private")
		public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
			new Content(200, "secret").response(context, writer);
		}
	}

	/**
	 * The Sec-WebSocket-Key sent in every upgrade; the Sec-WebSocket-Accept the tests expect is
	 * derived from it.
	 */
	static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";
	static Router<TestUser> router;
	static int port;
	/**
	 * Filled from the logger's asynchronous listener, hence a thread-safe list.
	 */
	static List<Context> logged = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// JWT setup takes three functions: one for the builder, left unchanged here, one that
		// gives each token's claims a five-minute expiry, and one that turns claims back into a
		// TestUser. GET and POST responses get different X-Type headers, unmatched requests fall
		// back to a 404, and the interceptor returns false for /private, which stops that request.
		router = new Router<TestUser>()
				.configureJwt(builder -> {}, claims -> claims.setExpirationTimeMinutesInTheFuture(5),
						claims -> new TestUser((String) claims.getClaimValue("name")))
				.addDefaultHeaders(RequestType.GET, "X-Type: get")
				.addDefaultHeaders(RequestType.POST, "X-Type: post")
				.setDefault((matcher, context, reader, writer) -> context.response(404))
				.addInterceptor((matcher, context, reader, writer, method) -> !context.getPath().equals("/private"));
		// activeReOrdering lets routes that match more often move ahead of those registered before
		// them.
		router.register(new Hello()).register(new Post()).register(new Me()).register(new Events())
				.register(new Echo()).register(new WsLogin()).register(new First()).register(new Second())
				.register(new Private()).activeReOrdering();
		// The Context of each handled request is passed to the listener off the request thread.
		router.getLogger().listenAsync(logged::add);
		port = listen(router, false);
	}

	@AfterAll
	static void stop() {
		router.stop();
	}

	/**
	 * Finds a free port by briefly binding port 0, then starts the router on it in a background
	 * thread so this method can return; exceptions from listen are dropped. The loop then tries to
	 * connect up to 100 times, 50 ms apart, giving the server about five seconds to come up.
	 */
	static int listen(Router<?> router, boolean ssl) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		new Thread(() -> {
			try {
				router.listen(port, ssl);
			} catch (Exception e) {
			}
		}).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		return port;
	}

	/**
	 * Writes the request and reads until end of stream, so the result is complete only once the
	 * server closes the connection; try-with-resources closes the socket either way.
	 */
	static String http(Socket socket, String request) throws Exception {
		try (socket) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String http(String request) throws Exception {
		return http(new Socket("127.0.0.1", port), request);
	}

	/**
	 * Each extra header must already end in \r\n; the final \r\n is the blank line that ends the
	 * head.
	 */
	static String get(String path, String... headers) throws Exception {
		return http("GET " + path + " HTTP/1.1\r\n" + String.join("", headers) + "\r\n");
	}

	@Test
	void routesAnswerByTypeAndPathWithTheirDefaultHeaders() throws Exception {
		// Responses use bare \n line ends, and Content-Length 9 is the length of "hello ada".
		assertEquals("HTTP/1.1 200 OK\nX-Type: get\nContent-Length: 9\n\nhello ada", get("/hello/ada"));
		String body = "{\"name\":\"bob\"}";
		// The Content-Length header lets the reader take the whole JSON body; "posted bob" is 10
		// characters.
		assertEquals("HTTP/1.1 200 OK\nX-Type: post\nContent-Length: 10\n\nposted bob",
				http("POST /hello/x HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));
		// No GET route matches, so the default handler answers 404, still with the GET default
		// header.
		assertEquals("HTTP/1.1 404 Not Found\nX-Type: get\n\n", get("/nothing"));
		// PUT has no route at that path and no default headers, so the 404 carries none.
		assertEquals("HTTP/1.1 404 Not Found\n\n", http("PUT /hello/ada HTTP/1.1\r\n\r\n"));
	}

	@Test
	void eventMessagesAreSentAsServerSentEvents() throws Exception {
		// Each line of the data becomes its own data: field; fields end in \r\n and a blank line
		// closes the event.
		assertEquals("HTTP/1.1 200 OK\nX-Type: get\nContent-Type: text/event-stream\n\nid: 7\r\nevent: tick\r\ndata: a\ndata: b\n\r\n\r\n", get("/events"));
	}

	@Test
	void needLoginRoutesRunWithTheUserOfAValidToken() throws Exception {
		// createAuthUser signs a token for the user, which the router reads back on requests to
		// needLogin routes.
		String token = router.createAuthUser(new TestUser("ada"));
		assertTrue(get("/me", "Authorization: Bearer " + token + "\r\n").endsWith("\n\nme ada"));
		assertEquals("HTTP/1.1 401 Unauthorized\nX-Type: get\n\n", get("/me"));
		// A token altered by one leading character fails to verify and gets the same 401 as no
		// token at all.
		assertEquals("HTTP/1.1 401 Unauthorized\nX-Type: get\n\n", get("/me", "Authorization: Bearer x" + token + "\r\n"));
	}

	@Test
	void websocketRoutesUpgradeAndExchangeFrames() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			String head = upgrade(socket, "/ws");
			assertTrue(head.startsWith("HTTP/1.1 101 Switching Protocols\n"), head);
			// The head ends with a blank line written with \n line ends, as the plain HTTP
			// responses are.
			assertTrue(head.contains("\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\n"), head);
			send(socket, "one");
			assertEquals("echo one", receive(socket));
			// 300 bytes is more than 125, so both send and receive go through the two-byte
			// extended length.
			send(socket, "x".repeat(300));
			assertEquals("echo " + "x".repeat(300), receive(socket));
		}
	}

	@Test
	void needLoginWebsocketsTakeTheTokenFromTheFirstMessage() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			upgrade(socket, "/wslogin");
			// The first frame carries the token as JSON; the route then runs and greets the user
			// named in it.
			send(socket, "{\"token\":\"" + router.createAuthUser(new TestUser("ada")) + "\"}");
			assertEquals("hi ada", receive(socket));
		}
	}

	@Test
	void reorderingMovesTheRouteHitMoreOftenAhead() throws Exception {
		// First was registered before Second, so it answers /both until reordering moves Second
		// ahead.
		assertTrue(get("/both").endsWith("first"));
		for (int i = 0; i < 5; i++)
			get("/second");
		// After five hits on /second alone, Second is matched more often and now answers /both.
		assertTrue(get("/both").endsWith("second"));
	}

	@Test
	void anInterceptorCanRefuseARoute() throws Exception {
		// The refused request gets no bytes at all before the connection closes.
		assertEquals("", get("/private"));
	}

	@Test
	void theLoggerGetsEachRequestsContext() throws Exception {
		get("/hello/logged");
		// The listener runs asynchronously, so this waits up to 100 × 20 ms for the request's
		// context to arrive.
		for (int i = 0; i < 100 && logged.stream().noneMatch(c -> c.getPath().equals("/hello/logged")); i++)
			Thread.sleep(20);
		Context context = logged.stream().filter(c -> c.getPath().equals("/hello/logged")).findFirst().orElseThrow();
		assertEquals(RequestType.GET, context.getType());
		assertEquals(200, context.getResponseCode());
	}

	@Test
	void listensWithTlsAfterConfigureSsl(@TempDir Path dir) throws Exception {
		String keystore = dir.resolve("keystore.p12").toString();
		// keytool from the running JDK creates a PKCS12 keystore with a self-signed RSA key for
		// CN=localhost, valid for one day.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// configureSSL loads that keystore, and listen with true then serves TLS.
		Router<TestUser> tls = new Router<TestUser>().configureSSL(keystore, "secret");
		tls.register(new Hello());
		int tlsPort = listen(tls, true);
		try {
			// The client trusts the same keystore, so the self-signed certificate passes without
			// any certificate authority.
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			try (InputStream in = new java.io.FileInputStream(keystore)) {
				trusted.load(in, "secret".toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			assertTrue(http(ssl.getSocketFactory().createSocket("127.0.0.1", tlsPort), "GET /hello/tls HTTP/1.1\r\n\r\n").endsWith("hello tls"));
		} finally {
			tls.stop();
		}
	}

	/**
	 * Sends the upgrade request and reads the head one byte at a time up to its blank line, so no
	 * frame bytes are consumed with it.
	 */
	static String upgrade(Socket socket, String path) throws Exception {
		socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: " + KEY + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		StringBuilder head = new StringBuilder();
		InputStream in = socket.getInputStream();
		while (head.indexOf("\n\n") < 0)
			head.append((char) in.read());
		return head.toString();
	}

	/**
	 * One masked text frame, as a client sends it.
	 */
	static void send(Socket socket, String message) throws Exception {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		byte[] mask = { 1, 2, 3, 4 };
		OutputStream out = socket.getOutputStream();
		// 0x81 sets the final-fragment bit and the text opcode.
		out.write(0x81);
		// Lengths under 126 fit in the second byte, which also carries the mask bit 0x80; "one"
		// gives 0x83.
		if (data.length < 126) {
			out.write(0x80 | data.length);
		} else {
			// 126 means the length follows as two big-endian bytes, enough for up to 65535 bytes.
			out.write(0x80 | 126);
			out.write(data.length >> 8);
			out.write(data.length & 0xFF);
		}
		// Client frames must be masked: the key goes first, then each payload byte XORed with key
		// byte i % 4.
		out.write(mask);
		for (int i = 0; i < data.length; i++)
			out.write(data[i] ^ mask[i % 4]);
	}

	static String receive(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// A server frame must be an unmasked final text frame, so the first byte is 0x81 and the
		// length byte has no mask bit.
		assertEquals(0x81, in.readUnsignedByte());
		int length = in.readUnsignedByte();
		// 126 again means a two-byte length follows.
		if (length == 126)
			length = in.readUnsignedShort();
		byte[] data = new byte[length];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

}
