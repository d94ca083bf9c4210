package dev.dralaria.parser;

import java.io.BufferedReader;

public class StreamTokenValidator extends TokenValidator {
	
	private StreamTokenizer tokenizer;
	private BufferedReader reader;
	
	public StreamTokenValidator(StreamTokenizer tokenizer) {
		super(new Token[0]);
		this.tokenizer = tokenizer;
	}
	
	@Override
	public void merge(TokenValidator branch) {
		// A branch comes from the inherited branch(), so it is a plain TokenValidator, and the
		// cursor it moved is the one that validate and hasNext read.
		super.merge(branch);
	}
	
}
