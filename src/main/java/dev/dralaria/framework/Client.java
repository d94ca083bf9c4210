/*
 * Serves one connection of the socket server: reads the request line and headers, resolves the
 * bearer token into the user, runs the router, answers 500 when the handler threw before it
 * answered, hands the Context to the router's logger and closes the socket. It is the socket side
 * of what TomcatServlet does for the servlet path.
 */
package dev.dralaria.framework;

import java.net.Socket;

import org.jose4j.jwt.consumer.InvalidJwtException;

public class Client<U extends User> extends Thread {
	private Socket socket;
	private Router<U> router;

	public Client(Socket socket, Router<U> router) {
		this.socket = socket;
		this.router = router;
	}

	@Override
	public void run() {
		Context context = null;
		try {
			HttpReader reader = new HttpReader(socket);
			HttpWriter writer = new HttpWriter(socket);
			// Request line: METHOD PATH VERSION
			String[] request = reader.readLine().split(" ");
			reader.readHeaders();
			RequestType type = RequestType.valueOf(request[0]);
			context = new Context(type, request[1], isLogin(type, reader, writer), writer, router.getDefaultHeaders(type));
			router.exec(context, reader, writer);
			writer.flush();
		} catch (InvalidJwtException ex) {
			// 401 already sent by isLogin
		} catch (Exception ex) {
			if (context != null && context.getResponseCode() == 0) {
				try {
					context.response(500);
				} catch (Exception e) {
				}
			}
			ex.printStackTrace();
		}
		if (context != null) router.getLogger().setValue(context);
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null without an Authorization header; answers 401 and rethrows when the token is
	 * refused.
	 */
	private U isLogin(RequestType type, HttpReader reader, HttpWriter writer) throws Exception {
		String auth = reader.getHeader("Authorization");
		if (auth == null) return null;
		try {
			return router.getUser(auth.substring("Bearer ".length()));
		} catch (InvalidJwtException ex) {
			writer.response(401, router.getDefaultHeaders(type));
			throw ex;
		}
	}

}
