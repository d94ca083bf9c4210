/*
 * Reads an HTTP request from a socket or stream. readHeaders consumes header lines up to the blank
 * line into a map keyed by lower-cased name. The body can then be read as raw bytes, big-endian
 * ints, UTF-8 lines, a JSON document sized by content-length, or multipart parts. All reads go
 * through one ISO-8859-1 reader, so each char stands for one byte. Copies made with the copy
 * constructor share that reader and the header map, and so share one read position.
 */
package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.Json;
import dev.dralaria.framework.utils.json.JsonParser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpReader {

	private static Pattern HEADER_PATTERN = Pattern.compile("^([^:]*):\\s*(.*)$");
	private static Pattern BOUNDARY_PATTERN = Pattern.compile("boundary=\"?([^\";]+)");
	public static JsonParser JSON_PARSER = new JsonParser();

	private Socket socket;
	private InputStream in;
	private BufferedReader reader;

	private Map<String, String> headers;

	public HttpReader(Socket socket) throws Exception {
		this.socket = socket;
		this.in = socket.getInputStream();
		// One char a byte, so that the raw reads below take the bytes that the reader buffered.
		this.reader = new BufferedReader(new InputStreamReader(this.in, StandardCharsets.ISO_8859_1));
		this.headers = new HashMap<>();
	}

	public HttpReader(InputStream in) throws Exception {
		this.in = in;
		this.reader = new BufferedReader(new InputStreamReader(this.in, StandardCharsets.ISO_8859_1));
		this.headers = new HashMap<>();
	}

	public HttpReader(HttpReader origin) throws Exception {
		this.socket = origin.socket;
		this.in = origin.in;
		this.reader = origin.reader;
		this.headers = origin.headers;
	}

	public boolean isClosed() {
		return this.socket.isClosed();
	}

	void readHeaders() throws Exception {
		String line;
		// Stops at the blank line that ends the headers or at end of stream; lines without a colon
		// are skipped, and a repeated name keeps its last value.
		while ((line = reader.readLine()) != null && line.length() > 0) {
			Matcher matcher = HEADER_PATTERN.matcher(line);
			if (matcher.matches())
				headers.put(matcher.group(1).toLowerCase(), matcher.group(2));
		}
	}

	public Set<String> getHeaders() {
		return headers.keySet();
	}

	public String getHeader(String key) {
		return headers.get(key.toLowerCase());
	}

	public int read(byte[] bytes) throws IOException {
		char[] chars = new char[bytes.length];
		int count = reader.read(chars);
		// Under ISO-8859-1 each char is one byte value, so the cast loses nothing; at end of
		// stream count is -1 and nothing is copied.
		for (int i = 0; i < count; i++)
			bytes[i] = (byte) chars[i];
		return count;
	}

	public int read(char[] bytes) throws IOException {
		return reader.read(bytes);
	}

	public String readLine() throws IOException {
		String line = reader.readLine();
		// Lines arrive as raw bytes, so they are decoded again as UTF-8 here.
		return line == null ? null : new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	public boolean ready() throws IOException {
		return reader.ready();
	}

	public int readInt() throws Exception {
		// Big-endian: bytes 0, 0, 1, 2 give 1 * 256 + 2 = 258.
		int ret = 0;
		ret += readByte() << 24;
		ret += readByte() << 16;
		ret += readByte() << 8;
		ret += readByte();
		return ret;
	}

	private int readByte() throws IOException {
		int value = reader.read();
		if (value < 0)
			throw new EOFException();
		return value;
	}

	public <J extends Json> J readJson() throws Exception {
		// A missing header makes parseInt throw, and a length of 0 skips the loop and parses an
		// empty string.
		int value = Integer.parseInt(getHeader("content-length"));
		if (value < 0)
			throw new IllegalArgumentException("Invalid content-length " + value);

		StringBuilder content = new StringBuilder();
		char buffer[] = new char[Math.min(value, 8192)];
		int remaining = value;
		// Reads in chunks of at most 8192 chars and stops early at end of stream.
		while (remaining > 0) {
			int count = reader.read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0)
				break;
			content.append(buffer, 0, count);
			remaining -= count;
		}
		// content-length counts bytes, which the reader gives one char each.
		return JSON_PARSER.parse(new String(content.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
	}

	public List<String> readMultiPartData() throws Exception {
		List<String> parts = new ArrayList<>();
		String boundary = getHeader("content-type");

		if (boundary == null)
			return parts;

		Matcher matcher = BOUNDARY_PATTERN.matcher(boundary);
		if (!matcher.find())
			return parts;
		// For the content-type multipart/form-data; boundary=abc this gives abc, and quotes around
		// the value are dropped.
		boundary = matcher.group(1);

		// Empty first line
		String line = readLine();

		// Data, up to the closing boundary
		while (line != null && !line.startsWith("--" + boundary + "--")) {
			// Skips the part's own header lines, up to the blank line before its data.
			while ((line = readLine()) != null && line.length() > 0)
				;

			String buf = "";
			while ((line = readLine()) != null && !line.startsWith("--" + boundary))
				buf += line + "\n";

			if (buf.length() < 1)
				buf = "\n";
			// Drops the last newline that the loop added, so an empty part becomes an empty
			// string. The outer condition then tests the line that ended the inner loop, so the
			// closing boundary stops parsing.
			parts.add(buf.substring(0, buf.length() - 1));
		}

		return parts;
	}

}
