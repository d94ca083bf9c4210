/*
 * Dispatches the requests of one request type to registered handlers by matching the path against
 * each route's regular expression, in array order, where the first match wins. Each RouteState
 * holds the handler, its method, its Route annotation and its compiled Pattern, so register and
 * order always move them together. exec runs the interceptors, then the handler with its
 * parameters bound by type, while execTomcat and matchTomcat only locate it for the servlet path.
 */
package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.JsonMap;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;

public class RouteMapper<U extends User> {
	private Router<U> router;
	// Stoquage de l'ordre de recherche
	private RouteState[] states;
	// Historique d'appel
	private int[] calls;
	/**
	 * Divisor used to shrink every counter when one nears Integer.MAX_VALUE; it starts at 2 and
	 * grows by one after each shrink.
	 */
	private int dif;
	
	
	public RouteMapper(Router<U> router) {
		this.router = router;
		this.states = new RouteState[0];
	}
	

	/**
	 * Each call copies the array into one a slot longer, so registration cost grows with the route
	 * count. When reordering is already on, the counters are replaced by zeros of the new length.
	 */
	public void register(Object instance, Method method, Route route) {
		int length = this.states.length + 1;
		this.states = addElement(this.states, new RouteState[length], new RouteState(instance, method, route));
		if (this.calls != null)
			this.calls = new int[length];
	}
	
	
	/**
	 * Until this runs, calls is null and order returns at once, so routes are tried strictly in
	 * registration order.
	 */
	public void activeReOrdering() {
		this.calls = new int[this.states.length];
		dif = 2;
	}
	
	
	/**
	 * Returns true when a route matched, whether it ran or was refused with 401 or by an
	 * interceptor. Returns false when no pattern matches, so the router can fall back to its
	 * default handler.
	 */
	public boolean exec(Context context, HttpReader reader, HttpWriter writer, List<RouteInterceptor> interceptors) throws Exception {
		RouteState target = null;
		// Sauvegarde des param des urls dans la requete
		Matcher matcher = null;
		// Recuperation du chemin
		String path = context.getPath();
		// Cherche la resource demander
		synchronized (this.states) {
			for (int i = 0; i < this.states.length; i++) {
				RouteState state = this.states[i];
				if ((matcher = state.match(path)) == null) continue;
				// For a websocket route the 101 upgrade is sent first, then reader and writer are
				// wrapped so the handler and the token read below use frames. When login is
				// needed, the first JSON message must carry the token in its token field.
				if (state.isWebSocket()) {
					switchToWebSocket(reader, context);
					reader = new WebSocketReader(reader);
					writer = new WebSocketWriter(writer);
					// On login pour connaitre l'utilisateur
					if (state.needLogin()) {
						String token = ((JsonMap) reader.readJson()).get("token");
						context.setUser(router.getUser(token));
					}
				}
				// Test si resource accessible
				if (!context.isLogged() && state.needLogin()) {
					// unauthorized
					writer.response(401, router.getDefaultHeaders(context.getType()));
					// A refused request returns before order, so 401 answers never count toward
					// reordering.
					return true;
				}
				// reordonner
				order(i);
				target = state;
				break;
			}
		}
		if (target == null) return false;
		// The interceptors and the handler run outside the lock; the handler receives the
		// Matcher, so it can read the path's capture groups.
		for (RouteInterceptor interceptor : interceptors)
			if (!interceptor.intercept(matcher, context, reader, writer, target.getMethod()))
				return true;
		target.getMethod().invoke(target.getInstance(), target.bindMethod(matcher, context, reader, writer));
		return true;
	}
	
	
	/**
	 * Websocket routes are returned right after the 101 upgrade, skipping the login check and
	 * reordering. The caller receives null both when nothing matches and after a 401.
	 */
	public Response execTomcat(Context context, HttpReader reader, HttpWriter writer) throws Exception {
		// Recuperation du chemin
		String path = context.getPath();
		// Cherche la resource demander
		synchronized (this.states) {
			for (int i = 0; i < this.states.length; i++) {
				RouteState state = this.states[i];
				if (state.match(path) == null) continue;
				if (state.isWebSocket()) {
					switchToWebSocket(reader, context);
					return (Response) state.getInstance();
				}
				// Test si resource accessible
				if (!context.isLogged() && state.needLogin()) {
					// unauthorized
					writer.response(401, router.getDefaultHeaders(context.getType()));
					return null;
				}
				// reordonner
				order(i);
				return (Response) state.getInstance();
			}
			return null;
		}
	}
	
	
	/**
	 * Only finds the first matching pattern; it sends nothing, checks no login and does not
	 * reorder.
	 */
	Matcher matchTomcat(Context context) {
		// Recuperation du chemin
		String path = context.getPath();
		// Cherche la resource demander
		synchronized (this.states) {
			for (RouteState state : this.states) {
				Matcher matcher = state.match(path);
				if (matcher != null) return matcher;
			}
			return null;
		}
	}
	
	
	/**
	 * Counts a hit at index i and moves the entry one slot forward when its count before this hit
	 * exceeds its neighbour's. Example: calls [5, 6] hit at 1 gives count 6, the routes at 0 and 1
	 * swap, and calls becomes [6, 5].
	 */
	private void order(int i) {
		if (calls == null) return;
		int count = calls[i]++;
		// Near overflow every counter is divided by dif, which keeps their relative order. count
		// is read again because the divided value is the one compared below.
		if (count >= Integer.MAX_VALUE - dif - 1) {
			for(int j = 0; j < calls.length; j++)
				calls[j] /= dif;
			dif++;
			count = calls[i];
		}
		// Index 0 has no neighbour to overtake.
		if (i < 1) return;
		if(count > calls[i-1]) {
			switchElement(states, i, i-1);
			calls[i] = calls[i-1];
			calls[i-1] = count;
		}
	}
	
	private <E> E[] addElement(E[] e, E[] ne, E element) {
		System.arraycopy(e, 0, ne, 0, e.length);
		ne[e.length] = element;
		return ne;
	}
	
	private <E> void switchElement(E[] e, int b, int a) {
		E temp = e[b];
		e[b] = e[a];
		e[a] = temp;
	}
	
	
	/**
	 * Throws when Sec-WebSocket-Key is missing. Otherwise the key plus the fixed GUID of the
	 * WebSocket protocol is hashed with SHA-1 and base64-encoded into the accept header.
	 */
	private void switchToWebSocket(HttpReader reader, Context context) throws Exception {
		// recuperation de la cle websocket
		String key = reader.getHeader("Sec-WebSocket-Key");
		// verification que la connection accepte une connection de type websocket
		if (key == null) throw new IllegalArgumentException();
		// response
		context.response(101, "Connection: Upgrade", "Upgrade: websocket", "Sec-WebSocket-Accept: " + printBase64Binary(
				MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"))
			)
		);
	}
	
	
	
	private String printBase64Binary(byte[] input) {
		// Four characters per started group of three bytes: a 20-byte SHA-1 digest gives ((20 + 2)
		// / 3) * 4 = 28 characters.
		char[] buf = new char[((input.length + 2) / 3) * 4];
		int ptr = _printBase64Binary(input, 0, input.length, buf, 0);
		assert ptr == buf.length;
		return new String(buf);
	}
	private int _printBase64Binary(byte[] input, int offset, int len, char[] buf, int ptr) {
		// nombre d'octets restant a encoder
		int i = len;
		// Each full group of three bytes becomes four 6-bit indexes. For a 20-byte digest this
		// runs six times and leaves i = 2.
		for (; i >= 3; i -= 3) {
			buf[ptr++] = encode(input[offset] >> 2);
			buf[ptr++] = encode(((input[offset] & 0x3) << 4)
					| ((input[offset + 1] >> 4) & 0xF));
			buf[ptr++] = encode(((input[offset + 1] & 0xF) << 2)
					| ((input[offset + 2] >> 6) & 0x3));
			buf[ptr++] = encode(input[offset + 2] & 0x3F);
			offset += 3;
		}
		// One leftover byte yields two characters and two padding signs.
		if (i == 1) {
			buf[ptr++] = encode(input[offset] >> 2);
			buf[ptr++] = encode(((input[offset]) & 0x3) << 4);
			buf[ptr++] = '=';
			buf[ptr++] = '=';
		}
		// Two leftover bytes yield three characters and one padding sign.
		if (i == 2) {
			buf[ptr++] = encode(input[offset] >> 2);
			buf[ptr++] = encode(((input[offset] & 0x3) << 4)
					| ((input[offset + 1] >> 4) & 0xF));
			buf[ptr++] = encode((input[offset + 1] & 0xF) << 2);
			buf[ptr++] = '=';
		}
		return ptr;
	}
	private char encode(int i) {
		// The mask removes the sign bits that shifting a byte carries: byte 0xFF >> 2 is -1, and
		// -1 & 0x3F is 63, which gives '/'.
		return encodeMap[i & 0x3F];
	}
	private static final char[] encodeMap = initEncodeMap();
	/**
	 * Standard base64 alphabet: A-Z for 0-25, a-z for 26-51, digits for 52-61, then + and /.
	 */
	private static char[] initEncodeMap() {
		char[] map = new char[64];
		int i;
		for (i = 0; i < 26; i++)
			map[i] = (char) ('A' + i);
		for (i = 26; i < 52; i++)
			map[i] = (char) ('a' + (i - 26));
		for (i = 52; i < 62; i++)
			map[i] = (char) ('0' + (i - 52));
		map[62] = '+';
		map[63] = '/';
		return map;
	}
}
