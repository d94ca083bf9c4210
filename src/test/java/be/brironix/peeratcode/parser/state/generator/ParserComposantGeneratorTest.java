package be.brironix.peeratcode.parser.state.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ParserComposantGeneratorTest {

	@Test
	void buildsEachComposantOfTheShippedGrammarAfterTheOnesItRedirectsTo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			ParserComposantGenerator.main(new String[] { "001_dev/src/main/java/be/brironix/peeratcode/parser/state/generator/example.pc" });
		} finally {
			System.setOut(console);
		}
		assertEquals("build type\nbuild value\nbuild call\n", out.toString().replace("\r", ""));
	}

}
