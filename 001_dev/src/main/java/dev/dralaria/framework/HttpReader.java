package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.Json;
import dev.dralaria.framework.utils.json.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpReader {

	private static Pattern HEADER_PATTERN = Pattern.compile("^([^:]*):\\s+(.*)$");
	public static JsonParser JSON_PARSER = new JsonParser();

	private Socket socket;
	private InputStream in;
	private BufferedReader reader;

	private Map<String, String> headers;

	public HttpReader(Socket socket) throws Exception {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.reader = new BufferedReader(new InputStreamReader(this.in));
		this.headers = new HashMap<>();
	}

	public HttpReader(InputStream in) throws Exception {
		this.in = in;
		this.reader = new BufferedReader(new InputStreamReader(this.in));
		this.headers = new HashMap<>();
	}

	public HttpReader(HttpReader origin) throws Exception {
		this.socket = origin.socket;
		this.in = origin.in;
		this.reader = origin.reader;
	}

	public boolean isClosed() {
		return this.socket.isClosed();
	}

	void readHeaders() throws Exception {
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			Matcher matcher = HEADER_PATTERN.matcher(line);
			matcher.matches();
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
		return in.read(bytes);
	}

	public int read(char[] bytes) throws IOException {
		return reader.read(bytes);
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	public boolean ready() throws IOException {
		return reader.ready();
	}

	public int readInt() throws Exception {
		int ret = 0;
		ret += ((int) in.read()) << 24;
		ret += ((int) in.read()) << 16;
		ret += ((int) in.read()) << 8;
		ret += ((int) in.read());
		return ret;
	}

	public <J extends Json> J readJson() throws Exception {
		int value = Integer.parseInt(getHeader("content-length"));
		if (value < 0)
			throw new IllegalArgumentException("Invalid content-length " + value);

		StringBuilder content = new StringBuilder();
		char buffer[] = new char[Math.min(value, 8192)];
		int remaining = value;
		while (remaining > 0) {
			int count = reader.read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0)
				break;
			content.append(buffer, 0, count);
			remaining -= count;
		}
		return JSON_PARSER.parse(content.toString());
	}

	public List<String> readMultiPartData() throws Exception {
		List<String> image = new ArrayList<>();
		String boundary = getHeader("content-type");

		if (boundary == null)
			return image;

		boundary = boundary.split(";")[1].split("=")[1];

		// Empty first line
		readLine();

		// Data
		while (ready()) {
			String line;

			while ((line = readLine()) != null && line.length() > 0)
				;

			String buf = "";
			while ((line = readLine()) != null && !line.startsWith("--" + boundary))
				buf += line + "\n";

			if (buf.length() < 1)
				buf = "\n";
			image.add(buf.substring(0, buf.length() - 1));
		}

		return image;
	}

}
