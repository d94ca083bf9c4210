/*
 * Collects tokens in order and renders them as text: Builder.append records each token with a line
 * and column, and Builder.build writes them out, padding with newlines and spaces to reach each
 * token's position. Element types implement build(Builder) to append their own tokens into one
 * shared builder.
 */
package dev.dralaria.parser;

import java.io.BufferedWriter;
import java.util.LinkedList;
import java.util.List;

public interface ElementBuilder {

	public static class Builder {

		private List<Token> tokens;
		
		public Builder() {
			tokens = new LinkedList<>();
			tokens.add(new Token(1, 1, "", TokenType.GROUP));
		}
		
		public void append(Token token) {
			if (token == null) throw new NullPointerException();
			tokens.add(token);
		}
		
		/**
		 * Places the text directly after the last token on that token's line: after a token at
		 * column 7 with value "Foo", the new one starts at column 10.
		 */
		public void append(String value) {
			Token last = tokens.get(tokens.size() - 1);
			append(new Token(last.getLineNumber(), last.getCharacterNumber() + last.getValue().length(), value, TokenType.GROUP));
		}
		
		/**
		 * Padding only moves forward, so a token whose position lies behind the current one is
		 * written immediately with no padding; the writer is flushed but left open.
		 */
		public void build(BufferedWriter writer) throws Exception {
			int line = 1;
			int character = 1;
			
			for (Token token : tokens) {
				while (line < token.getLineNumber()) {
					writer.write("\n");
					line++;
					character = 1;
				}
				while (character < token.getCharacterNumber()) {
					writer.write(" ");
					character++;
				}
				
				writer.write(token.getValue());
				character += token.getValue().length();
			}
			writer.flush();
		}
		
	}
	
	void build(Builder builder) throws Exception;
	
}
