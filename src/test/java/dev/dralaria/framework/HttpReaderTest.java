/*
 * Feeds HttpReader requests from in-memory byte streams and checks what it extracts: headers in
 * any case, a JSON body, the parts of a multipart body, and the raw bytes left after a body. Each
 * case calls readHeaders first, which consumes the header block up to its blank line; the body
 * reads then start from the byte after it.
 */
package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.dralaria.framework.utils.json.JsonMap;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HttpReaderTest {

	/**
	 * The request starts directly with header lines; there is no request line.
	 */
	static HttpReader read(String request) throws Exception {
		HttpReader reader = new HttpReader(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		reader.readHeaders();
		return reader;
	}

	@Test
	void readsHeadersWhateverTheirCaseAndAJsonBody() throws Exception {
		HttpReader reader = read("Content-Type: application/json\r\nContent-Length: 26\r\n\r\n{\"name\":\"ada\",\"age\":36}  tail");
		// Header names are stored lower-cased, so lookups in any case find them and an absent
		// header gives null.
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
		// The CRLF inside the second part comes back as a plain \n, and the closing --XYZ-- ends
		// the list.
		assertEquals(List.of("first", "second\nline"), reader.readMultiPartData());
		// Without a Content-Type, or with one that is not multipart, there are no parts and the
		// list is empty.
		assertEquals(List.of(), read("\r\n").readMultiPartData());
		assertEquals(List.of(), read("Content-Type: text/plain\r\n\r\n").readMultiPartData());
	}

	@Test
	void readsAQuotedBoundaryUpToTheClosingOneWhileTheBodyIsStillArriving() throws Exception {
		byte[] request = ("Content-Type: multipart/form-data; boundary=\"XYZ\"\r\n\r\n"
				+ "--XYZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfirst\r\n"
				+ "--XYZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nsecond\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8);
		// A few bytes at a time, with nothing announced as available, as from a slow socket.
		HttpReader reader = new HttpReader(new FilterInputStream(new ByteArrayInputStream(request)) {
			@Override
			public int read(byte[] bytes, int offset, int length) throws IOException {
				// Each read returns at most 8 bytes, so boundaries and part headers arrive split
				// across reads.
				return super.read(bytes, offset, Math.min(length, 8));
			}

			@Override
			public int available() {
				// Reporting nothing available means the reader cannot rely on available() to
				// decide the body is complete; it has to read on to the closing boundary.
				return 0;
			}
		});
		reader.readHeaders();
		// The quotes around the boundary are not part of it: the parts are still split on --XYZ.
		assertEquals(List.of("first", "second"), reader.readMultiPartData());
	}

	@Test
	void readsLooseHeadersAndTheUtf8BodyAndBytesThatFollowThem() throws Exception {
		// The body is measured in bytes: ë takes two bytes in UTF-8, so the 14-character JSON
		// gives a Content-Length of 15.
		byte[] body = "{\"name\":\"Zoë\"}".getBytes(StandardCharsets.UTF_8);
		// Host:a has no space after its colon and "no colon" is no header at all; the reader must
		// still find Host and carry on.
		HttpReader reader = read("Host:a\r\nno colon\r\nContent-Length: " + body.length + "\r\n\r\n{\"name\":\"Zoë\"}\0\0\1\2");
		assertEquals("a", reader.getHeader("host"));
		// The copy shares the headers and the stream, so reading the JSON through it moves the
		// original past the body too.
		HttpReader copy = new HttpReader(reader);
		assertEquals(String.valueOf(body.length), copy.getHeader("Content-Length"));
		assertEquals("Zoë", copy.<JsonMap>readJson().get("name"));
		// The four trailing bytes 0, 0, 1, 2 read as a big-endian int give 1 * 256 + 2 = 258.
		assertEquals(258, reader.readInt());
		// No bytes remain, so a second readInt ends in EOFException.
		assertThrows(EOFException.class, reader::readInt);
	}

}
