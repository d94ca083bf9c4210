/*
 * Indexes form parts by their content-disposition name; a later part with the same name replaces
 * the earlier one.
 */
package dev.dralaria.framework.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPartFormData {
	
	private Map<String, FormData> map = new HashMap<>();
	
	public MultiPartFormData(List<FormData> multipart) {
		for(FormData part : multipart) {
			map.put(part.getContentDisposition("name"), part);
		}
	}
	
	public FormData getData(String key) {
		return map.get(key);
	}

}
