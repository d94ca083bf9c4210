/*
 * Writes HTTP responses to a socket. Text goes through a buffered UTF-8 writer and needs flush,
 * while byte arrays go straight to the underlying stream and are flushed at once. response writes
 * the status line with a reason phrase from codeMessage, then the given headers and a blank line,
 * and flushes. The copy constructor shares the stream and the writer, so both objects write to one
 * connection.
 */
package dev.dralaria.framework;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HttpWriter {

	private OutputStream out;
	private BufferedWriter writer;

	public HttpWriter(Socket socket) throws Exception {
		this.out = socket.getOutputStream();
		this.writer = new BufferedWriter(new OutputStreamWriter(this.out, StandardCharsets.UTF_8));
	}

	public HttpWriter() {
	}

	public HttpWriter(HttpWriter origin) throws Exception {
		this.out = origin.out;
		this.writer = origin.writer;
	}

	public void write(byte[] bytes) throws IOException {
		// Bypasses the writer, so any text still buffered there is sent after these bytes unless
		// flush was called first.
		this.out.write(bytes);
		this.out.flush();
	}

	public void write(String str) throws IOException {
		this.writer.write(str);
	}

	public void flush() throws IOException {
		this.writer.flush();
	}

	public void close() throws IOException {
		this.writer.close();
	}

	void response(int code, String... headers) throws Exception {
		write("HTTP/1.1 " + code + codeMessage(code) + "\n");
		for (String header : headers)
			write(header + "\n");
		write("\n");
		flush();
	}

	/**
	 * Reason phrases for 2xx codes, indexed by code minus 200; slots that are not set stay null.
	 */
	private static String[] EIGHTBITS = new String[27];
	static {
		EIGHTBITS[0] = " OK";
		EIGHTBITS[1] = " Created";
		EIGHTBITS[2] = " Accepted";
		EIGHTBITS[3] = " Non-Authoritative Information";
		EIGHTBITS[4] = " No Content";
		EIGHTBITS[5] = " Reset Content";
		EIGHTBITS[6] = " Partial Content";
		EIGHTBITS[7] = " Mutli-Status";
		EIGHTBITS[8] = " Already Reported";
		EIGHTBITS[26] = " IM Used";
	}

	/**
	 * Reason phrases for 3xx to 5xx codes, indexed by code minus 300, so 404 sits at 104 and 500
	 * at 200.
	 */
	private static String[] NINEBITS = new String[212];
	static {
		NINEBITS[0] = " Multiple Choices";
		NINEBITS[1] = " Moved Permanently";
		NINEBITS[2] = " Found";
		NINEBITS[3] = " See Other";
		NINEBITS[4] = " Not Modified";
		NINEBITS[5] = " Use Proxy";
		NINEBITS[7] = " Temporary Redirect";
		NINEBITS[8] = " Permanent Redirect";

		NINEBITS[100] = " Bad Request";
		NINEBITS[101] = " Unauthorized";
		NINEBITS[102] = " Payment Required";
		NINEBITS[103] = " Forbidden";
		NINEBITS[104] = " Not Found";
		NINEBITS[105] = " Method Not Allowed";
		NINEBITS[106] = " Not Acceptable";
		NINEBITS[107] = " Proxy Authentication Required";
		NINEBITS[108] = " Request Time-Out";
		NINEBITS[109] = " Conflict";
		NINEBITS[110] = " Gone";
		NINEBITS[111] = " Length Required";
		NINEBITS[112] = " Precondition Failed";
		NINEBITS[113] = " Payload Too Large";
		NINEBITS[114] = " URI Too Long";
		NINEBITS[115] = " Unsupported Media Type";
		NINEBITS[116] = " Range Not Satisfiable";
		NINEBITS[117] = " Expectation Failed";
		NINEBITS[118] = " I'm a Teapot";
		NINEBITS[119] = " Insufficient Space On Resource";
		NINEBITS[120] = " Method Failure";
		NINEBITS[121] = " Misdirected Request";
		NINEBITS[122] = " Unprocessable Content";
		NINEBITS[123] = " Locked";
		NINEBITS[124] = " Failed Dependency";
		NINEBITS[125] = " Too Early";
		NINEBITS[126] = " Upgrade Required";
		NINEBITS[128] = " Precondition Required";
		NINEBITS[129] = " Too Many Requests";
		NINEBITS[131] = " Request Header Fields Too Large";
		NINEBITS[151] = " Unavailable For Legal Reasons";

		NINEBITS[200] = " Internal Server Error";
		NINEBITS[201] = " Not Implemented";
		NINEBITS[202] = " Bad Gateway";
		NINEBITS[203] = " Service Unavailable";
		NINEBITS[204] = " Gateway Timeout";
		NINEBITS[205] = " HTTP Version Not Supported";
		NINEBITS[206] = " Variant Also Negotiates";
		NINEBITS[207] = " Insufficient Storage";
		NINEBITS[208] = " Loop Detected";
		NINEBITS[209] = " Bandwith Limit Exceeded";
		NINEBITS[210] = " Not Extended";
		NINEBITS[211] = " Network Authentication Required";
	}

	/**
	 * Each phrase starts with a space so that it follows the code in the status line.
	 */
	private static String codeMessage(int code) {
		if (code == 100)
			return " Continue";
		else if (code == 101)
			return " Switching Protocols";
		else if (code < 200)
			return " ";
		else if (code >> 8 == 0)
			return EIGHTBITS[code - 200];
		return NINEBITS[code - 300];
	}

}
