package dev.dralaria.parser.state;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.TokenValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A step that runs its builder with the current element and bag. The element it returns, when not
 * null, is the one that the following trees and steps work on. The trees given to multiple and
 * unique are then read in the order they were added, each with a bag of its own. A path may stop
 * here.
 */
public class BuilderStateTree<E, B extends E> extends StateTree<E> {

	private BiFunction<E, Bag, B> builder;
	private List<StateTree<E>> sequence;

	BuilderStateTree(BiFunction<E, Bag, B> builder) {
		this.builder = builder;
		this.sequence = new ArrayList<>();
		end();
	}

	/**
	 * The tree is read zero or more times.
	 */
	public BuilderStateTree<E, B> multiple(StateTree<E> tree) {
		InitialStateTree<E> repeat = new InitialStateTree<>();
		repeat.multiple(tree);
		repeat.end();
		return unique(repeat);
	}

	/**
	 * The tree is read exactly once.
	 */
	public BuilderStateTree<E, B> unique(StateTree<E> tree) {
		this.sequence.add(tree);
		return this;
	}

	public BuilderStateTree<E, B> unique(Function<TokenValidator, Boolean> checker) {
		StateTree<E> state = new StateTree<>(checker);
		state.end();
		return unique(state);
	}

	@Override
	boolean parse(TokenValidator validator, E element) {
		B built = this.builder.apply(element, validator.getBag());
		E current = built == null ? element : built;
		for (StateTree<E> tree : this.sequence)
			if (read(tree, validator, current) == null) return false;
		return next(validator, current);
	}

}
