/*
 * Writes RFC 6455 frames, unmasked as a server sends them, through the writer it wraps, so that a
 * TomcatHttpWriter works as well as a socket's.
 */
package dev.dralaria.framework;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class WebSocketWriter extends HttpWriter {
	private HttpWriter writer;

	public WebSocketWriter(HttpWriter writer) throws Exception {
		super(writer);
		this.writer = writer;
	}

	/**
	 * Sends the string as one text frame.
	 */
	@Override
	public void write(String message) throws IOException {
		writer.write(frame(0x1, message.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Sends the bytes as one binary frame.
	 */
	@Override
	public void write(byte[] bytes) throws IOException {
		writer.write(frame(0x2, bytes));
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	private byte[] frame(int opcode, byte[] payload) {
		ByteBuffer frame = ByteBuffer.allocate(10 + payload.length);
		frame.put((byte) (0x80 | opcode));
		if (payload.length < 126) {
			frame.put((byte) payload.length);
		} else if (payload.length < 65536) {
			frame.put((byte) 126);
			frame.putShort((short) payload.length);
		} else {
			frame.put((byte) 127);
			frame.putLong(payload.length);
		}
		frame.put(payload);
		byte[] bytes = new byte[frame.position()];
		frame.flip().get(bytes);
		return bytes;
	}

}
