/*
 * Parses JSON text into a JsonMap by having a Jackson ObjectMapper read it as a map keyed by
 * strings.
 */
package dev.dralaria.framework.utils.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Reads a JSON object through Jackson.
 */
public class JsonParser {

	private ObjectMapper mapper = new ObjectMapper();

	@SuppressWarnings("unchecked")
	public <J extends Json> J parse(String json) throws Exception {
		// Text whose top level is not a JSON object makes Jackson throw rather than return.
		return (J) new JsonMap(this.mapper.readValue(json, new TypeReference<Map<String, Object>>() {}));
	}

}
