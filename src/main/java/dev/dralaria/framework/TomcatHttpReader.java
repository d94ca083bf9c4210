/*
 * Adapts a servlet request to HttpReader. The body comes from the request's input stream, and
 * headers come from the request the container already parsed, so readHeaders does nothing.
 */
package dev.dralaria.framework;

import javax.servlet.http.HttpServletRequest;

public class TomcatHttpReader extends HttpReader {
	private HttpServletRequest request;
	
	
	public TomcatHttpReader(HttpServletRequest request) throws Exception {
		super(request.getInputStream());
		this.request = request;
	}

	
	@Override
	public boolean isClosed() {
		return false;
	}
	
	

	@Override
	void readHeaders() throws Exception { }

	
	/**
	 * Tries the exact name, lower case, upper case, then each dash-separated word capitalized,
	 * e.g. sec-websocket-key becomes Sec-Websocket-Key. Returns null when all of them miss.
	 */
	@Override
	public String getHeader(String key) {
		String header = request.getHeader(key);
		if (header != null) return header;
		header = request.getHeader(key.toLowerCase());
		if (header != null) return header;
		header = request.getHeader(key.toUpperCase());
		if (header != null) return header;
		header = request.getHeader(firstUpper(key.toLowerCase()));
		if (header != null) return header;
		return null;
	}
	
	private String firstUpper(String string) {
		 boolean beUpper = true;
		 String r = "";
		 for(char c : string.toCharArray()) {
			 if (beUpper) {
				 r += Character.toUpperCase(c);
				 beUpper = false;
			 } else {
				 if (c == '-') {
					 beUpper = true;
					 r += '-';
				 } else {
					 r += c;
				 }
			 }
		 }
		 return r;
	}

}
