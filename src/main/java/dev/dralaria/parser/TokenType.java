/*
 * Tokenizer produces NAME, SPACE and DELIMITER; Builder and Token.concat produce GROUP.
 */
package dev.dralaria.parser;

public enum TokenType {
	NAME,
	DELIMITER,
	SPACE,
	GROUP,
	STRING,
	CHAR;
}
