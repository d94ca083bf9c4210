/*
 * Runs the composant generator on grammars and checks the order of the "build" lines it prints: a
 * composant is built only after every one it redirects to, and composants that wait on each other
 * make it throw. Output is captured by swapping System.out for a buffer and putting the console
 * back in a finally block, so a failing generation does not leave later tests printing into the
 * buffer.
 */
package be.brironix.peeratcode.parser.state.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ParserComposantGeneratorTest {

	@Test
	void buildsEachComposantOfTheShippedGrammarAfterTheOnesItRedirectsTo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The autoflushing PrintStream writes straight into the buffer, so everything printed
		// during generation is there once the call returns.
		System.setOut(new PrintStream(out, true));
		try {
			ParserComposantGenerator.main(new String[] { "src/main/java/be/brironix/peeratcode/parser/state/generator/example.pc" });
		} finally {
			System.setOut(console);
		}
		// Carriage returns are stripped so the expected text also holds where lines end in \r\n;
		// the shipped grammar must build type, then value, then call.
		assertEquals("build type\nbuild value\nbuild call\n", out.toString().replace("\r", ""));
	}

	static String generate(String grammar) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			new ParserComposantGenerator(new BufferedReader(new StringReader(grammar))).generate();
		} finally {
			System.setOut(console);
		}
		return out.toString().replace("\r", "");
	}

	@Test
	void countsTheRedirectionsOfChildOperationsAndOfTheWayAfterASubPath() throws Exception {
		// Here a reaches b only inside a child operation nested under its first path, and b must
		// still be built first.
		assertEquals("build b\nbuild a\n", generate("a ( [x] -> n ( [y] b ) ) b ( [y] )"));
		// Here b follows the :s reference that closes the sub-path s, so the way after a sub-path
		// also counts as a redirection.
		assertEquals("build b\nbuild a\n", generate("a ( s: [x] , [z] ; :s b ) b ( [y] )"));
	}

	@Test
	void refusesComposantsThatWaitOnEachOther() {
		// Each composant redirects to the other, so neither can come first; the generator must
		// throw IllegalStateException, and the five-second preemptive timeout turns an endless
		// wait into a failure instead of a hung build.
		assertThrows(IllegalStateException.class,
				() -> assertTimeoutPreemptively(Duration.ofSeconds(5), () -> generate("a ( b ) b ( a )")));
	}

}
