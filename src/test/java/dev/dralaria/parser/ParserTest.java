/*
 * Checks the parser's building blocks: how Tokenizer splits text and numbers each token by line
 * and column, how Parser writes back the tokens a state tree accepted, how ElementBuilder places
 * tokens at their columns, and how a stream validator takes over the bag of a branch it merges.
 */
package dev.dralaria.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.dralaria.parser.state.StateTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ParserTest {

	static String describe(List<Token> tokens) {
		return tokens.stream().map(t -> t.getValue() + ":" + t.getType() + "@" + t.getLineNumber() + "." + t.getCharacterNumber())
				.collect(Collectors.joining(" "));
	}

	@Test
	void tokenizerSplitsNamesDelimitersAndSpaces() throws Exception {
		Tokenizer tokenizer = new Tokenizer();
		tokenizer.parse("a_b+ c");
		// Letters and underscores form one name, + is a delimiter and spaces are skipped; columns
		// start at 1, so c after "a_b+ " is at column 6.
		assertEquals("a_b:NAME@1.1 +:DELIMITER@1.4 c:NAME@1.6", describe(tokenizer.getTokens()));

		// With spaces kept, the underscore becomes its own delimiter and the space a SPACE token,
		// which shows as a blank value before its colon.
		Tokenizer spaced = new Tokenizer().takeSpacement();
		// The post-process step runs on the token list and drops the + before the tokens are read
		// back.
		spaced.postProcess(tokens -> tokens.removeIf(t -> t.getValue().equals("+")));
		spaced.parse(new BufferedReader(new StringReader("a_b+ c\nd")));
		assertEquals("a:NAME@1.1 _:DELIMITER@1.2 b:NAME@1.3 :SPACE@1.5 c:NAME@1.6 d:NAME@2.1", describe(spaced.getTokens()));
	}

	@Test
	void buildWritesBackTheTokensThatWereRead() throws Exception {
		TokenValidator.MAX_VALIDATE = 0;
		StateTree<Object> root = new StateTree<>();
		// The tree accepts any token but "!" and loops, so parsing stops at the "!".
		root.then(v -> v.validate(t -> !t.getValue().equals("!"))).loop().end();
		Parser<Object> parser = new Parser<>();
		parser.setTokenizer(new Tokenizer());
		parser.setStateTree(root);
		parser.parseStream(new BufferedReader(new StringReader("a  = b;\n  c ! d")), null);
		StringWriter out = new StringWriter();
		parser.build(new BufferedWriter(out));
		// The written text keeps the original spacing and line break and ends before the refused
		// token.
		assertEquals("a  = b;\n  c", out.toString());
	}

	@Test
	void elementBuilderStartsEachLineAtTheColumnOfItsToken() throws Exception {
		ElementBuilder.Builder builder = new ElementBuilder.Builder();
		builder.append(new Token(1, 3, "a", TokenType.NAME));
		builder.append(new Token(2, 5, "b", TokenType.NAME));
		StringWriter out = new StringWriter();
		builder.build(new BufferedWriter(out));
		// A token at column 3 gets two spaces before it; the one on the next line starts a new
		// line with four spaces to reach column 5.
		assertEquals("  a\n    b", out.toString());
	}

	@Test
	void aStreamValidatorMergesTheBranchesThatItHandsOut() {
		StreamTokenValidator validator = new StreamTokenValidator(new StreamTokenizer());
		TokenValidator branch = validator.branch();
		branch.setBag(new Bag());
		validator.merge(branch);
		// After the merge the validator holds the very bag set on the branch.
		assertSame(branch.getBag(), validator.getBag());
	}

}
