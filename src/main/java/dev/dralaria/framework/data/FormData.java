/*
 * Holds one part of a form body: its headers and raw bytes, readable as bytes, a string or JSON.
 * getContentDisposition splits the content-disposition header on semicolons to read its
 * parameters.
 */
package dev.dralaria.framework.data;

import dev.dralaria.framework.HttpReader;
import dev.dralaria.framework.utils.json.Json;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormData {
	private static final Pattern CONTENT_DISPOSITION = Pattern.compile("^(.*)\\s*=\\s*\"(.*)\"$");
	
	private Map<String, String> headers;
	private byte[] content;
	
	public FormData(Map<String, String> headers, byte[] content) {
		this.headers = headers;
		this.content = content;
	}
	
	public Set<String> getHeaders() {
		return headers.keySet();
	}
	
	public String getHeader(String header) {
		// The name is lower-cased before lookup, so the map's keys must be lower case to be found.
		return headers.get(header.toLowerCase());
	}
	public byte[] getContent() {
		return content;
	}
	
	public String getString() {
		return new String(content);
	}
	
	public <J extends Json> J getJson() throws Exception {
		return HttpReader.JSON_PARSER.parse(new String(content));
	}
	
	public String getContentDisposition(String key) {
		String header = headers.get("content-disposition");
		if(header == null) {
			return null;
		}
		String[] content = header.split("\\s*;\\s*");
		// For form-data; name="f", a null key gives form-data and the key name gives f.
		if(key == null) {
			return content[0];
		}
		for(String c : content) {
			Matcher matcher = CONTENT_DISPOSITION.matcher(c);
			if(matcher.matches() && matcher.group(1).equals(key)) {
				return matcher.group(2);
			}
		}
		return null;
	}
}
