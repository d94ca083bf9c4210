/*
 * Maps each HTTP method to a RequestType and runs it through the static Router, after resolving a
 * bearer token into the request's user. GET requests carrying Sec-WebSocket-Key take a separate
 * path that performs the upgrade and stores the connection in a shared Locker. The router field is
 * filled only by setRouter, which Router.useTomcat calls, so the class run from init must reach it
 * before requests arrive.
 */
package dev.dralaria.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwt.consumer.InvalidJwtException;

public class TomcatServlet extends HttpServlet {
	private static Router<?> router;
	
	static void setRouter(Router<?> router) {
		TomcatServlet.router = router;
	}
	
	
	
	
	private static Locker<TomcatWebsocketContainer> sessions = new Locker<>();
	static {
		sessions.listenAsync(c -> {
			try {
				Thread.sleep(1000);
				WebSocketWriter writer = new WebSocketWriter(new TomcatHttpWriter(c.getResponse()));
				writer.write("{\"test\":4}");
				writer.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	
	/**
	 * Loads the class named by the router init parameter and invokes each of its methods named
	 * main statically, with a single null argument as args. Any failure aborts servlet start-up.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			String value = config.getInitParameter("router");
			Class<?> routerGen = Class.forName(value);
			for(Method method : routerGen.getDeclaredMethods())
				if (method.getName().equals("main"))
					method.invoke(null, new Object[1]);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Si la connection est de type websocket
		if (request.getHeader("Sec-WebSocket-Key") != null) {
			Context context = null;
			TomcatHttpReader reader = null;
			TomcatHttpWriter writer = null;
			try {
				reader = new TomcatHttpReader(request);
				writer = new TomcatHttpWriter(response);
				context = new Context(
					RequestType.GET,
					request.getPathInfo(),
					isLogin(router, RequestType.GET, reader, writer),
					writer,
					router.getDefaultHeaders(RequestType.GET)
				);
				// Performs the route lookup and the 101 upgrade through the buffered writer.
				router.execTomcat(context, reader, writer);
				// Queued output is flushed to the real stream, and free keeps that stream so later
				// writes go out on plain flush calls.
				OutputStream output = response.getOutputStream();
				writer.flush(output);
				writer.free(output);
				// on a upgrade pour une connection websocket
				WebSocketReader wreader = new WebSocketReader(reader);
				// The upgraded frame reader is stored together with its servlet response in
				// sessions.
				sessions.setValue(new TomcatWebsocketContainer(wreader, response));
			} catch (InvalidJwtException ex) {
				/* 401 deja envoye par isLogin */
			} catch (Exception ex) {
				// Si on a pas d'erreur on renvoye une erreur 500
				if (context != null && context.getResponseCode() == 0) {
					try {
						context.response(500);
					} catch (Exception e) {
					}
				}
				// Any other error gets a 500 only if no status was set yet, then is rethrown for
				// the container.
				throw new IOException(ex);
			}

			// Only requests that finished without an exception reach the logger.
			if (context != null) router.getLogger().setValue(context);
			return;
		}
		
		doIt(RequestType.GET, request, response);
	}
	
	

	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.DELETE, request, response);
	}
	

	@Override
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.HEAD, request, response);
	}


	@Override
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.OPTIONS, request, response);
	}
	

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.POST, request, response);
	}

	
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.PUT, request, response);
	}
	
	
	@Override
	public void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doIt(RequestType.TRACE, request, response);
	}
	
	
	/**
	 * Shared by every non-websocket method: it builds the reader, writer and context, routes the
	 * request, then writes the queued body to the response stream.
	 */
	private void doIt(RequestType type, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Context context = null;
		TomcatHttpReader reader = null;
		TomcatHttpWriter writer = null;
		
		try {
			reader = new TomcatHttpReader(request);
			writer = new TomcatHttpWriter(response);
			context = new Context(type, request.getPathInfo(), isLogin(router, type, reader, writer), writer, router.getDefaultHeaders(type));
			router.exec(context, reader, writer);
			writer.flush(response.getOutputStream());
		} catch (InvalidJwtException ex) {
			// 401 deja envoye par isLogin
		} catch (Exception ex) {
			// Si on a pas d'erreur on renvoye une erreur 500
			if (context != null && context.getResponseCode() == 0) {
				try {
					context.response(500);
				} catch (Exception e) {
				}
			}
			throw new IOException(ex);
		}
		
		if (context != null) router.getLogger().setValue(context);
	}
	
	
	/**
	 * Returns null without an Authorization header, so the request proceeds with no user.
	 */
	private User isLogin(Router<?> router, RequestType type, HttpReader reader, HttpWriter writer) throws Exception {
		// Si c est n est pas une authentification
		String auth = reader.getHeader("Authorization");
		if (auth == null) return null;
		// Recuperer pour extraire le token
		auth = auth.substring("Bearer ".length());
		try {
			return router.getUser(auth);
		} catch (InvalidJwtException ex) {
			// Unauthorized
			try {
				// Sets 401 directly on the servlet response, and flush finds no stream at this
				// point. The rethrown exception tells the caller that a reply was already given.
				writer.response(401, router.getDefaultHeaders(type));
				writer.flush();
				writer.close();
			} catch (Exception ex2) {
				
			}
			throw ex;
		}
	}
	
	
	
	/**
	 * Pairs an upgraded connection's frame reader with its servlet response.
	 */
	private static class TomcatWebsocketContainer {
		private WebSocketReader reader;
		private HttpServletResponse response;
		
		public TomcatWebsocketContainer(WebSocketReader reader, HttpServletResponse response) {
			this.reader = reader;
			this.response = response;
		}
		
		public WebSocketReader getReader() {
			return reader;
		}
		
		public HttpServletResponse getResponse() {
			return response;
		}
		
	}
	
}
