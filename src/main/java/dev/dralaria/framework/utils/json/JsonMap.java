package dev.dralaria.framework.utils.json;

import java.util.Map;

/**
 * A JSON object. Values are Strings, Numbers, Booleans, Maps, Lists or null, as Jackson reads them.
 */
public class JsonMap implements Json {

	private Map<String, Object> map;

	public JsonMap(Map<String, Object> map) {
		this.map = map;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) this.map.get(key);
	}

}
