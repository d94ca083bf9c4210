/*
 * One request as the handlers see it: its type, path and user. response sends the status line
 * with the router's default headers for the request type, then the given ones, and remembers the
 * code, which stays 0 until a response was sent.
 */
package dev.dralaria.framework;

import java.io.IOException;

public class Context {
	private RequestType type;
	private String path;
	private User user;
	private HttpWriter writer;
	private String[] headers;
	private int responseCode;

	public Context(RequestType type, String path, User user, HttpWriter writer, String[] headers) {
		this.type = type;
		this.path = path;
		this.user = user;
		this.writer = writer;
		this.headers = headers;
	}

	public RequestType getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	@SuppressWarnings("unchecked")
	public <U extends User> U getUser() {
		return (U) user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isLogged() {
		return user != null;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void response(int code, String... headers) throws IOException {
		String[] all = new String[this.headers.length + headers.length];
		System.arraycopy(this.headers, 0, all, 0, this.headers.length);
		System.arraycopy(headers, 0, all, this.headers.length, headers.length);
		try {
			writer.response(code, all);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		this.responseCode = code;
	}

}
