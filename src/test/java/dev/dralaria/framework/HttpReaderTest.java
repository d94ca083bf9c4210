package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.dralaria.framework.utils.json.JsonMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HttpReaderTest {

	static HttpReader read(String request) throws Exception {
		HttpReader reader = new HttpReader(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		reader.readHeaders();
		return reader;
	}

	@Test
	void readsHeadersWhateverTheirCaseAndAJsonBody() throws Exception {
		HttpReader reader = read("Content-Type: application/json\r\nContent-Length: 26\r\n\r\n{\"name\":\"ada\",\"age\":36}  tail");
		assertEquals(Set.of("content-type", "content-length"), reader.getHeaders());
		assertEquals("application/json", reader.getHeader("CONTENT-TYPE"));
		assertNull(reader.getHeader("Authorization"));
		JsonMap json = reader.readJson();
		assertEquals("ada", json.get("name"));
		assertEquals(36, (int) json.get("age"));
	}

	@Test
	void readsTheBodiesOfMultipartParts() throws Exception {
		HttpReader reader = read("Content-Type: multipart/form-data; boundary=XYZ\r\n\r\n"
				+ "--XYZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfirst\r\n"
				+ "--XYZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nsecond\r\nline\r\n--XYZ--\r\n");
		assertEquals(List.of("first", "second\nline"), reader.readMultiPartData());
		assertEquals(List.of(), read("\r\n").readMultiPartData());
	}

}
