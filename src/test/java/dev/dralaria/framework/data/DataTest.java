/*
 * Checks the form-data types: FormData reads the parameters of its Content-Disposition header and
 * parses its content as JSON, StringFormData keeps a string as its content, and MultiPartFormData
 * looks parts up by their name parameter.
 */
package dev.dralaria.framework.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.dralaria.framework.utils.json.JsonMap;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataTest {

	/**
	 * The header key is lower-case, as the reader stores it; the value has a type followed by two
	 * quoted parameters.
	 */
	static final Map<String, String> FILE = Map.of("content-disposition", "form-data; name=\"upload\"; filename=\"a.json\"");

	@Test
	void formDataReadsItsContentDispositionAndContent() throws Exception {
		FormData data = new FormData(FILE, "{\"n\":1}".getBytes());
		// A null key returns the part before the first parameter.
		assertEquals("form-data", data.getContentDisposition(null));
		// Parameter values come back without their quotes, and an unknown parameter gives null.
		assertEquals("a.json", data.getContentDisposition("filename"));
		assertNull(data.getContentDisposition("size"));
		// A part without a Content-Disposition header has nothing to read, so the result is null.
		assertNull(new FormData(Map.of(), new byte[0]).getContentDisposition(null));
		// The name is asked in mixed case yet still finds the lower-case key.
		assertEquals(FILE.get("content-disposition"), data.getHeader("Content-Disposition"));
		assertEquals(1, (int) data.<JsonMap>getJson().get("n"));
	}

	@Test
	void stringFormDataServesItsString() throws Exception {
		FormData data = new StringFormData(FILE, "{\"n\":\"two\"}");
		assertEquals("{\"n\":\"two\"}", data.getString());
		// The byte content is the string's own bytes.
		assertArrayEquals("{\"n\":\"two\"}".getBytes(), data.getContent());
		assertEquals("two", data.<JsonMap>getJson().get("n"));
	}

	@Test
	void multiPartFormDataKeysPartsByName() {
		FormData upload = new FormData(FILE, new byte[0]);
		FormData other = new StringFormData(Map.of("content-disposition", "form-data; name=\"other\""), "x");
		MultiPartFormData multipart = new MultiPartFormData(List.of(upload, other));
		// getData returns the very part objects it was given, keyed by their name parameter; a
		// name with no part gives null.
		assertSame(upload, multipart.getData("upload"));
		assertSame(other, multipart.getData("other"));
		assertNull(multipart.getData("missing"));
	}

}
