/*
 * Runs a parse by tokenizing the input with the configured Tokenizer, wrapping the resulting
 * tokens in a fresh TokenValidator, and seeding the StateTree with that validator and the caller's
 * container. Both setters must be called before parsing. build writes tokens back out at their
 * recorded positions, taking as many as TokenValidator.MAX_VALIDATE holds.
 */
package dev.dralaria.parser;

import dev.dralaria.parser.state.StateTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;

public class Parser<E> {

	private Tokenizer tokenizer;
	private StateTree<E> state;

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	public void setStateTree(StateTree<E> stateTree) {
		this.state = stateTree;
	}

	public final void parse(BufferedReader reader, E container) throws Exception {
		// Tokens accumulate across parse calls, so the list is cleared before each run.
		tokenizer.reset();
		tokenizer.parse(reader);
		state.seed(new TokenValidator(tokenizer.getTokens().toArray(new Token[0])), container);
	}

	public final void parse(String line, E container) throws Exception {
		tokenizer.reset();
		tokenizer.parse(line);
		state.seed(new TokenValidator(tokenizer.getTokens().toArray(new Token[0])), container);
	}

	public final void parseStream(BufferedReader reader, E container) throws Exception {
		parse(reader, container);
	}

	public void build(BufferedWriter writer) throws Exception {
		Token[] confirmed = new Token[TokenValidator.MAX_VALIDATE];
		System.arraycopy(tokenizer.getTokens().toArray(), 0, confirmed, 0, confirmed.length);

		int line = 1;
		int character = 1;

		for (Token token : confirmed) {
			while (token.getLineNumber() != line) {
				writer.write("\n");
				line++;
				character = 1;
			}

			while (token.getCharacterNumber() != character) {
				writer.write(" ");
				character++;
			}

			writer.write(token.getValue());
			character += token.getValue().length();
		}

		writer.flush();
		writer.close();
	}

}
