/*
 * Splits text into tokens with 1-based line and column positions: runs of letters and digits
 * become NAME tokens, every other non-whitespace character becomes a one-character DELIMITER, and
 * whitespace is dropped unless takeSpacement was called. Tokens accumulate in one list until
 * reset, and an optional post-processor receives that list after each parse.
 */
package dev.dralaria.parser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Tokenizer {

	private List<Token> tokens;
	private boolean optionSpace;
	/**
	 * Receives the live token list after each parse and may edit it in place.
	 */
	private Consumer<List<Token>> postProcessor;

	public Tokenizer() {
		tokens = new ArrayList<>();
	}
	
	/**
	 * Special token SPACE that match whitespace.
	 * This option allow to use or not the whitespace in Strategy Validation
	 */
	public Tokenizer takeSpacement() {
		optionSpace = true;
		return this;
	}

	public void postProcess(Consumer<List<Token>> postProcess) {
		this.postProcessor = postProcess;
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public void reset() {
		tokens.clear();
	}

	public void parse(BufferedReader reader) throws Exception {
		String line;
		int lineNumber = 0;

		while ((line = reader.readLine()) != null) {
			lineNumber++;

			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				Token token;

				// Example: "ab,c" yields NAME "ab" at column 1, DELIMITER "," at column 3 and NAME
				// "c" at column 4.
				if (Character.isAlphabetic(c) || Character.isDigit(c)) {
					String value = "";
					int j = i;
					for (; j < line.length(); j++) {
						c = line.charAt(j);
						if (Character.isAlphabetic(c) || Character.isDigit(c)) {
							value += c;
						} else {
							break;
						}
					}
					token = new Token(lineNumber, i + 1, value, TokenType.NAME);
					// The scan stops at j, the first character outside the run; setting i to j - 1
					// lets the loop's increment land exactly on it.
					i = j - 1;
				} else if (Character.isWhitespace(c)) {
					if (!optionSpace) continue;
						
					String value = "";
					int j = i;
					for (; j < line.length(); j++) {
						c = line.charAt(j);
						if (!Character.isWhitespace(c)) {
							break;
						}
					}
					// A SPACE token keeps only its start column and an empty value;
					// ElementBuilder.Builder.build rebuilds the gap from the columns of the tokens
					// that follow.
					token = new Token(lineNumber, i + 1, value, TokenType.SPACE);
					i = j - 1;
				} else {
					token = new Token(lineNumber, i + 1, "" + c, TokenType.DELIMITER);
				}

				tokens.add(token);
			}
		}

		if (postProcessor != null) postProcessor.accept(tokens);
	}

	public void parse(String line) {
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			Token token;

			if (Character.isAlphabetic(c) || Character.isDigit(c) || c == '_' || c == '$') {
				String value = "";
				int j = i;
				
				for (; j < line.length(); j++) {
					c = line.charAt(j);
					if (Character.isAlphabetic(c) || Character.isDigit(c) || c == '_' || c == '$') {
						value += c;
						
					} else {
						break;
					}
				}
				
				token = new Token(1, i + 1, value, TokenType.NAME);
				i = j - 1;
				
			} else if (Character.isWhitespace(c)) {
				if (!optionSpace) continue;
					
				String value = "";
				int j = i;
				
				for (; j < line.length(); j++) {
					c = line.charAt(j);
					if (!Character.isWhitespace(c)) {
						break;
					}
				}
				
				token = new Token(1, i + 1, value, TokenType.SPACE);
				i = j - 1;
				
			} else {
				token = new Token(1, i + 1, "" + c, TokenType.DELIMITER);
			}

			tokens.add(token);
		}
		
		if (postProcessor != null) postProcessor.accept(tokens);
	}
}
