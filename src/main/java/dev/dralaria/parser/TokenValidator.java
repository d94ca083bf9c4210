/*
 * Walks a token array with a cursor: validate tests the token at the cursor with a predicate and
 * advances only on success, optionally filling a Bag with the accepted token. branch copies the
 * cursor for a speculative attempt, and merge adopts the branch's position and bag.
 */
package dev.dralaria.parser;

import java.util.function.BiConsumer;
import java.util.function.Function;

public class TokenValidator {

	/**
	 * Shared by all validators: the largest count of tokens any validator has accepted, with
	 * TOKENS holding that validator's array length at the time.
	 */
	public static int MAX_VALIDATE = 0;
	public static int TOKENS = 0;

	private Token[] elements;
	private int index;
	private int validated;
	private Bag bag;
	
	private TokenValidator(Bag bag) {
		this.bag = bag;
	}
	
	public TokenValidator(Token[] elements) {
		this.elements = elements;
		this.bag = new Bag();
	}

	public boolean hasNext() {
		if (validated < elements.length) {
			return true;
		}
		return false;
	}
	
	public boolean validate(Function<Token, Boolean> action) {
		if (validated >= elements.length) return false;
		if (action.apply(elements[validated])) {
			// Example: accepting the third token makes validated 3 and raises MAX_VALIDATE to 3 if
			// it was lower.
			if (validated + 1 > MAX_VALIDATE) {
				MAX_VALIDATE = validated + 1;
				TOKENS = elements.length;
			}
			validated++;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean validate(Function<Token, Boolean> action, BiConsumer<Bag, Token> filler) {
		if (validate(action)) {
			filler.accept(bag, elements[validated - 1]);
			return true;
		} else {
			return false;
		}
	}
	
	public TokenValidator branch() {
		TokenValidator branch = new TokenValidator(bag);
		branch.elements = elements;
		// The branch shares this validator's Bag, so anything filled in through the branch is
		// visible here even without merge.
		branch.index = Math.max(0, validated - 1);
		branch.validated = validated;
		return branch;
	}

	public void merge(TokenValidator branch) {
		index = branch.index;
		validated = branch.validated;
		bag = branch.bag;
	}
	
	public void setBag(Bag bag) {
		this.bag = bag;
	}
	
	public Bag getBag() {
		return bag;
	}


}
