package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.JsonMap;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;

public class RouteMapper<U extends User> {

	private Router<U> router;
	private RouteState[] states;

	private int[] calls;
	private int dif;

	public RouteMapper(Router<U> router) {
		this.router = router;
		this.states = new RouteState[0];
	}

	public void register(Object instance, Method method, Route route) {
		int length = this.states.length + 1;
		this.states = addElement(this.states, new RouteState[length], new RouteState(instance, method, route));
		if (this.calls != null)
			this.calls = new int[length];
	}

	public void activeReOrdering() {
		this.calls = new int[this.states.length];
		dif = 2;
	}

	public boolean exec(Context context, HttpReader reader, HttpWriter writer, List<RouteInterceptor> interceptors) throws Exception {
		RouteState target = null;
		Matcher matcher = null;
		String path = context.getPath();

		synchronized (this.states) {
			for (int i = 0; i < this.states.length; i++) {
				RouteState state = this.states[i];
				if ((matcher = state.match(path)) != null) {

					if (state.isWebSocket()) {
						switchToWebSocket(reader, writer);
						reader = new WebSocketReader(reader);
						writer = new WebSocketWriter(writer);

						if (state.needLogin()) {
							String token = ((JsonMap) reader.readJson()).get("token");
							context.setUser(router.getUser(token));
						}
					}

					if (!context.isLogged() && state.needLogin()) {
						writer.response(401, router.getDefaultHeaders(context.getType()));
						return true;
					}

					target = state;
					order(i);
					break;
				}
			}
		}

		if (target != null) {
			for (RouteInterceptor interceptor : interceptors)
				if (!interceptor.intercept(matcher, context, reader, writer, target.getMethod()))
					return true;
			target.getMethod().invoke(target.getInstance(), target.bindMethod(matcher, context, reader, writer));
			return true;
		}

		return false;
	}

	private void order(int index) {
		if (this.calls == null)
			return;

		int call = this.calls[index]++;
		if (call >= Integer.MAX_VALUE - (dif + 1)) {
			for (int i = 0; i < this.calls.length; i++)
				this.calls[i] = this.calls[i] / dif;
			dif++;
			call = this.calls[index];
		}

		if (index < 1)
			return;
		if (call > this.calls[index - 1]) {
			switchElement(this.states, index, index - 1);
			this.calls[index] = this.calls[index - 1];
			this.calls[index - 1] = call;
		}
	}

	private <E> E[] addElement(E[] current, E[] growed, E element) {
		System.arraycopy(current, 0, growed, 0, current.length);
		growed[current.length] = element;
		return growed;
	}

	private <E> void switchElement(E[] array, int before, int after) {
		E tmp = array[before];
		array[before] = array[after];
		array[after] = tmp;
	}

	private void switchToWebSocket(HttpReader reader, HttpWriter writer) throws Exception {
		String key = reader.getHeader("Sec-WebSocket-Key");
		if (key == null)
			throw new IllegalArgumentException();

		writer.write("HTTP/1.1 101 Switching Protocols\n");
		writer.write("Connection: Upgrade\n");
		writer.write("Upgrade: websocket\n");

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		writer.write("Sec-WebSocket-Accept: " + printBase64Binary(sha1.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"))) + "\n");

		writer.write("\n");
		writer.flush();
	}

	// ~ Forced Base64
	private String printBase64Binary(byte[] input) {
		char[] buffer = new char[(input.length + 2) / 3 * 4];
		int len = _printBase64Binary(input, 0, input.length, buffer, 0);
		assert len == buffer.length;
		return new String(buffer);
	}

	private int _printBase64Binary(byte input[], int offset, int len, char[] buf, int ptr) {
		// encode elements until only 1 or 2 elements are left to encode
		int remaining = len;
		int i = offset;
		for (; remaining >= 3; remaining -= 3, i += 3) {
			buf[ptr++] = encode(input[i] >> 2);
			buf[ptr++] = encode(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xF));
			buf[ptr++] = encode(((input[i + 1] & 0xF) << 2) | ((input[i + 2] >> 6) & 0x3));
			buf[ptr++] = encode(input[i + 2] & 0x3F);
		}

		// encode when exactly 1 element (left) to encode
		if (remaining == 1) {
			buf[ptr++] = encode(input[i] >> 2);
			buf[ptr++] = encode(((input[i]) & 0x3) << 4);
			buf[ptr++] = '=';
			buf[ptr++] = '=';
		}

		// encode when exactly 2 elements (left) to encode
		if (remaining == 2) {
			buf[ptr++] = encode(input[i] >> 2);
			buf[ptr++] = encode(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xF));
			buf[ptr++] = encode((input[i + 1] & 0xF) << 2);
			buf[ptr++] = '=';
		}
		return ptr;
	}

	/**
	 * Encode lower 6-bit bit pattern.
	 */
	private char encode(int n) {
		return encodeMap[n & 0x3F];
	}

	/**
	 * Map used to encode 6-bit pattern to readable characters.
	 */
	private static final char[] encodeMap = initEncodeMap();

	private static char[] initEncodeMap() {
		char map[] = new char[64];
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
