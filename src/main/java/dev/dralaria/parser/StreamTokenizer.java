/*
 * A Tokenizer subtype with an empty body; it tokenizes exactly as Tokenizer does.
 */
package dev.dralaria.parser;

public class StreamTokenizer extends Tokenizer {


	
}
