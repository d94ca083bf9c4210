/*
 * Builds an HTTP response from a status code, header lines and a body kept as bytes.
 * response(Context, HttpWriter) adds a Content-Length header taken from the body, passes the code
 * and headers to the context, then writes and flushes the body, so headers and body must already
 * be set.
 */
package dev.dralaria.framework.data;

import dev.dralaria.framework.Context;
import dev.dralaria.framework.HttpWriter;

import java.io.IOException;

public class Content {
	private int responseCode;
	private String[] headers;
	private byte[] body;

	public Content() {

	}

	public Content(int responseCode, Object body, String... headers) {
		this.responseCode = responseCode;
		this.headers = headers;
		setBody(body);
	}
	
	public Content(int responseCode, byte[] body, String... headers) {
		this.responseCode = responseCode;
		this.headers = headers;
		setBody(body);
	}

	public void response(int responseCode, String... headers) {
		this.responseCode = responseCode;
		this.headers = headers;
	}

	public void setBody(Object body) {
		// Encodes with the platform default charset, so Content-Length counts these bytes, not
		// characters.
		this.body = body.toString().getBytes();
	}
	
	public void setBody(byte[] body) {
		this.body = body;
	}

	public void response(Context context, HttpWriter writer) throws IOException {
		
		String[] headers = new String[this.headers.length + 1];
		System.arraycopy(this.headers, 0, headers, 0, this.headers.length);
		headers[this.headers.length] = "Content-Length: " + body.length;
		context.response(responseCode, headers);
		
		writer.write(body);
		writer.flush();
	}

}
