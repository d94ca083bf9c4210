/*
 * Checks the response heads the writers produce: the plain HttpWriter writes the status line and
 * header lines itself, while TomcatHttpWriter hands each header to a servlet response.
 */
package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class HttpWriterTest {

	@Test
	void writesTheStatusLineOfAnyInformationalCodeAndHeaderValuesWithColons() throws Exception {
		StringBuilder sent = new StringBuilder();
		// Only write and flush are overridden, so everything response() sends is collected in
		// sent.
		HttpWriter writer = new HttpWriter() {
			@Override
			public void write(String str) {
				sent.append(str);
			}

			@Override
			public void flush() {
			}
		};
		writer.response(103, "Link: </a.css>");
		// A code with no reason phrase still gets a status line, with nothing after its space;
		// header lines end in \n and a blank line closes the head.
		assertEquals("HTTP/1.1 103 \nLink: </a.css>\n\n", sent.toString());

		Map<String, String> headers = new HashMap<>();
		// A dynamic proxy stands in for the servlet response, recording setHeader calls and
		// returning null for every other method.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("setHeader"))
						headers.put((String) args[0], (String) args[1]);
					return null;
				});
		// Only the first colon separates name from value, so the colons in the URL stay in the
		// value.
		new TomcatHttpWriter(response).response(302, "Location: http://localhost:8081/me");
		assertEquals(Map.of("Location", "http://localhost:8081/me"), headers);
	}

}
