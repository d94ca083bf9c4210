/*
 * Form part whose content is held as a string: the superclass byte array stays null, so each
 * content accessor is overridden to read the string instead.
 */
package dev.dralaria.framework.data;

import dev.dralaria.framework.HttpReader;
import dev.dralaria.framework.utils.json.Json;

import java.util.Map;

public class StringFormData extends FormData {
	
	private String content;
	
	public StringFormData(Map<String, String> headers, String content) {
		super(headers, null);
		this.content = content;
	}
	
	@Override
	public byte[] getContent() {
		return content.getBytes();
	}

	@Override
	public String getString() {
		return content;
	}
	
	@Override
	public <J extends Json> J getJson() throws Exception {
		return HttpReader.JSON_PARSER.parse(content);
	}
	
}
