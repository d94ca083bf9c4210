package dev.dralaria.parser;

import java.io.BufferedReader;

public class StreamTokenValidator extends TokenValidator {
	
	private StreamTokenizer tokenizer;
	private int validated;
	private int index;
	private BufferedReader reader;
	
	public StreamTokenValidator(StreamTokenizer tokenizer) {
		super(new Token[0]);
		this.tokenizer = tokenizer;
	}
	
	@Override
	public void merge(TokenValidator branch) {
		// Branches must be StreamTokenValidators, since any other TokenValidator fails this cast.
		StreamTokenValidator validator = (StreamTokenValidator) branch;
		
		index = validator.index;
		validated = validator.validated;
		setBag(branch.getBag());
	}
	
}
