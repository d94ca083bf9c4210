/*
 * Holds one lexical unit: its text, its kind, and the 1-based line and column where it starts, as
 * Tokenizer assigns them. The fields are set only in the constructor.
 */
package dev.dralaria.parser;

public class Token {
	
	private int line;
	private int character;
	private TokenType type;
	private String value;
	
	public Token(int line, int character, String value, TokenType type) {
		this.line = line;
		this.character = character;
		this.value = value;
		this.type = type;
	}
	
	public int getLineNumber() {
		return line;
	}
	
	public int getCharacterNumber() {
		return character;
	}
	
	public TokenType getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * The result keeps this token's position and is typed GROUP, whatever the kinds of the two
	 * inputs.
	 */
	public Token concat(Token token) {
		return new Token(line, character, value + token.getValue(), TokenType.GROUP);
	}
	
	@Override
	public String toString() {
		return "Token[" + line + ";" + character + ";" + type + ";" + value + "]";
	}

}
