/*
 * Adapts HttpWriter to a servlet response. Status and headers go straight to the response, while
 * body writes are queued as actions and replayed in order on a stream later. flush(OutputStream)
 * drains the queue, and free stores a stream so the plain flush can drain it afterwards.
 */
package dev.dralaria.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class TomcatHttpWriter extends HttpWriter {
	private HttpServletResponse response;
	private List<Output> senders;
	private OutputStream out;

	public TomcatHttpWriter(HttpServletResponse response) throws Exception {
		this.response = response;
		this.senders = new ArrayList<>();
	}
	

	@Override
	void response(int code, String... headers) throws Exception {
		response.setStatus(code);
		for(String header : headers) {
			// Each header needs a colon; spaces around the first one are dropped, so
			// "Connection: Upgrade" sets Connection to Upgrade, and a value keeps its own colons.
			String[] split = header.split("\\s*:\\s*", 2);
			response.setHeader(split[0], split[1]);
		}
	}
	

	@Override
	public void write(String string) throws IOException {
		senders.add(out -> {
			PrintWriter w = new PrintWriter(out);
			w.write(string);
			w.flush();
		});
	}
	

	@Override
	public void write(byte[] buffer) throws IOException {
		senders.add(out -> {
			out.write(buffer);
			out.flush();
		});
	}
	
	
	@Override
	public void flush() throws IOException {
		// Before free has been called there is no stream, so queued writes stay pending.
		if (out == null) return;
		flush(out);
	}
	
	public void free(OutputStream out) {
		this.out = out;
	}
	

	public void flush(OutputStream out) throws IOException {
		for(Output s : senders)
			s.accept(out);
		senders.clear();
	}
	
	
	public static interface Output {
		void accept(OutputStream out) throws IOException;
	}
	
}
