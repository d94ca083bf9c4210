/*
 * Runs small grammars through the state-tree parser. Each test builds a StateTree of token
 * validators, parses a string through the parse helper, and compares the list that end callbacks
 * filled. Validators append matched token values to the Bag with CONCAT, and ADD copies the bag's
 * text into the list.
 */
package dev.dralaria.parser.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.Parser;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.TokenType;
import dev.dralaria.parser.TokenValidator;
import dev.dralaria.parser.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class StateTreeTest {

	/**
	 * Appends the token's value to the bag's text, or starts from the value when the bag is still
	 * null, so "a" then "<" gives "a<".
	 */
	static final BiConsumer<Bag, Token> CONCAT = (bag, token) -> bag.set(bag.get() == null ? token.getValue() : bag.get() + token.getValue());
	static final Function<TokenValidator, Boolean> NAME = v -> v.validate(t -> t.getType() == TokenType.NAME, CONCAT);
	/**
	 * Adds the bag's accumulated text to the list and returns null, unlike the builder in the
	 * fourth test, which returns a new element.
	 */
	static final BiFunction<List<Object>, Bag, List<Object>> ADD = (list, bag) -> {
		list.add(bag.get());
		return null;
	};

	static Function<TokenValidator, Boolean> is(String value) {
		return v -> v.validate(t -> t.getValue().equals(value), CONCAT);
	}

	/**
	 * Builds a parser with a fresh Tokenizer on each call and returns the list it was given as the
	 * root element, so separate calls never share results.
	 */
	static List<Object> parse(StateTree<List<Object>> tree, String text) throws Exception {
		Parser<List<Object>> parser = new Parser<>();
		parser.setTokenizer(new Tokenizer());
		parser.setStateTree(tree);
		List<Object> list = new ArrayList<>();
		parser.parse(text, list);
		return list;
	}

	@Test
	void goingOnComesFirstAndAFailedPathFallsBackWithItsBagUndone() throws Exception {
		StateTree<List<Object>> type = new StateTree<>();
		StateTree<List<Object>> name = type.then(NAME);
		name.end(ADD);
		name.then(is("<")).then(NAME).then(is(">")).end(ADD);
		assertEquals(List.of("a<b>"), parse(type, "a<b>"));
		// With the closing ">" missing, the longer path fails and the bag reverts to "a", which
		// the bare-name end records.
		assertEquals(List.of("a"), parse(type, "a<b"));
	}

	@Test
	void loopReadsAStateAsOftenAsItMatches() throws Exception {
		StateTree<List<Object>> root = new StateTree<>();
		root.then(NAME).loop().end(ADD);
		// The three names join as "abc", so the spaces between them never reach the bag.
		assertEquals(List.of("abc"), parse(root, "a b c"));
	}

	@Test
	void aRedirectReadsItsTreeWithABagOfItsOwnAndMergesIt() throws Exception {
		StateTree<List<Object>> inner = new StateTree<>();
		inner.then(NAME).end();
		StateTree<List<Object>> root = new StateTree<>();
		// The inner tree's bag text is stored in the outer bag under "inner", while the outer bag
		// collects only "(" and ")".
		root.then(is("(")).then(new RedirectStateTree<>(inner, (global, local) -> global.set("inner", local.get())))
				.then(is(")")).end((list, bag) -> {
					list.add(bag.get() + " " + bag.get("inner"));
					return null;
				});
		assertEquals(List.of("() x"), parse(root, "(x)"));
		// The inner tree needs a name, so "()" matches no full path and nothing is added.
		assertEquals(List.of(), parse(root, "()"));
	}

	@Test
	void aBuilderHandsItsElementToTheTreesAndStepsAfterIt() throws Exception {
		StateTree<List<Object>> item = new StateTree<>();
		item.then(NAME).end(ADD);
		StateTree<List<Object>> root = new StateTree<>();
		root.then(is("[")).end((list, bag) -> {
			List<Object> child = new ArrayList<>();
			list.add(child);
			return child;
		}).multiple(item).unique(is("]")).end((child, bag) -> {
			child.add("end " + bag.get());
			return null;
		});
		// Each item tree adds its name to the child list, and the closing end sees the bag text
		// "[".
		assertEquals(List.of(List.of("a", "b", "end [")), parse(root, "[a b]"));
		assertEquals(List.of(List.of("end [")), parse(root, "[]"));
	}

	@Test
	void anInitialStateTreeReadsItsMultiplesBeforeItsSteps() throws Exception {
		StateTree<List<Object>> item = new StateTree<>();
		item.then(NAME).end(ADD);
		InitialStateTree<List<Object>> root = new InitialStateTree<>();
		root.multiple(item);
		root.then(is(";")).end(ADD);
		// Both names are read as multiples before ";", and the semicolon's bag holds only ";".
		assertEquals(List.of("a", "b", ";"), parse(root, "a b;"));
	}

}
