/*
 * Reads RFC 6455 frames from the reader it wraps, once the connection was upgraded. Frames from a
 * client are masked; a message may come in several frames. Ping and pong frames are skipped.
 */
package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class WebSocketReader extends HttpReader {

	public WebSocketReader(HttpReader origin) throws Exception {
		super(origin);
	}

	/**
	 * Returns the next message as text, or null once the client closed the connection.
	 */
	@Override
	public String readLine() throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		try {
			while (true) {
				byte[] head = readFully(2);
				boolean fin = (head[0] & 0x80) != 0;
				int opcode = head[0] & 0x0F;
				long length = head[1] & 0x7F;
				if (length == 126)
					length = ByteBuffer.wrap(readFully(2)).getShort() & 0xFFFF;
				else if (length == 127)
					length = ByteBuffer.wrap(readFully(8)).getLong();
				byte[] mask = (head[1] & 0x80) != 0 ? readFully(4) : null;
				byte[] payload = readFully((int) length);
				if (mask != null)
					for (int i = 0; i < payload.length; i++)
						payload[i] ^= mask[i % 4];
				// close
				if (opcode == 0x8) return null;
				// continuation, text or binary; control frames are skipped
				if (opcode < 0x8) {
					message.write(payload);
					if (fin) return message.toString(StandardCharsets.UTF_8);
				}
			}
		} catch (EOFException e) {
			return null;
		}
	}

	/**
	 * Reads one message and parses it, not a body of the upgrade request's content-length.
	 */
	@Override
	public <J extends Json> J readJson() throws Exception {
		return JSON_PARSER.parse(readLine());
	}

	private byte[] readFully(int length) throws IOException {
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length) {
			byte[] chunk = new byte[length - done];
			int count = read(chunk);
			if (count < 0) throw new EOFException();
			System.arraycopy(chunk, 0, bytes, done, count);
			done += count;
		}
		return bytes;
	}

}
