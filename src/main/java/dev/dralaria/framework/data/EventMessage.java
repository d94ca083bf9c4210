package dev.dralaria.framework.data;

import dev.dralaria.framework.HttpWriter;

import java.io.IOException;

public class EventMessage {
	/**
	 * A negative id means no id line is written, so this constant sends just its line, which send
	 * writes as a comment.
	 */
	public static final EventMessage KEEP_ALIVE = new EventMessage(-1, ":ping");
	
	private int id;
	private String event;
	private String data;

	public EventMessage(String data) {
		this(-1, null, data);
	}

	public EventMessage(int id, String data) {
		this(id, null, data);
	}

	public EventMessage(String event, String data) {
		this(-1, event, data);
	}

	public EventMessage(int id, String event, String data) {
		this.id = id;
		this.event = event;
		this.data = data;
	}
	
	public int getId() {
		return id;
	}
	
	public String getEvent() {
		return event;
	}
	
	public String getData() {
		return data;
	}

	public void send(HttpWriter writer) throws IOException {
		if (id >= 0) {
			writer.write("id: " + id + "\r\n");
		}
		if (event != null) {
			writer.write("event: " + event + "\r\n");
		}
		if (data != null) {
			// Both CRLF and bare LF line breaks are split on, so a multi-line payload becomes one
			// data line per source line.
			String[] split = data.split("(\\r\\n)|(\\n)");
			for (String c : split) {
				writer.write((this == KEEP_ALIVE ? "" : "data: ") + c + "\n");
			}
		}
		// The blank line ends the event; without it the client would keep buffering and not
		// dispatch the message.
		writer.write("\r\n\r\n");
		writer.flush();
	}

}
