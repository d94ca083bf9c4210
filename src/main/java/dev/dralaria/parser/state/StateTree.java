package dev.dralaria.parser.state;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.TokenValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A state of a grammar: a check on the tokens and the steps that may follow it. Each step is tried
 * on a branch of the validator, and only a path that reaches a state where it may stop is merged
 * back. Going on comes first: the steps added with then, in the order they were added, then the
 * builders added with end(builder). Stopping here, when end() marked this state, is the fallback.
 */
public class StateTree<E> {

	private Function<TokenValidator, Boolean> checker;
	private List<StateTree<E>> childs;
	private List<StateTree<E>> builders;
	private boolean end;

	public StateTree() {
		this(null);
	}

	StateTree(Function<TokenValidator, Boolean> checker) {
		this.checker = checker;
		this.childs = new ArrayList<>();
		this.builders = new ArrayList<>();
	}

	public StateTree<E> then(Function<TokenValidator, Boolean> checker) {
		return then(new StateTree<E>(checker));
	}

	/**
	 * Links an existing state, its own check included, as a step, and returns it.
	 */
	@SuppressWarnings("unchecked")
	public StateTree<E> then(StateTree<?> next) {
		this.childs.add((StateTree<E>) next);
		return (StateTree<E>) next;
	}

	public StateTree<E> loop() {
		this.childs.add(this);
		return this;
	}

	public void end() {
		this.end = true;
	}

	public BuilderStateTree<E, E> end(BiFunction<E, Bag, E> builder) {
		BuilderStateTree<E, E> state = new BuilderStateTree<>(builder);
		this.builders.add(state);
		return state;
	}

	public void seed(TokenValidator validator, E container) throws Exception {
		parse(validator, container);
	}

	/**
	 * Reads this state: its check, then one of its paths.
	 */
	boolean parse(TokenValidator validator, E element) {
		if (this.checker != null && !this.checker.apply(validator)) return false;
		return next(validator, element);
	}

	boolean next(TokenValidator validator, E element) {
		for (StateTree<E> child : this.childs)
			if (tryPath(child, validator, element)) return true;
		for (StateTree<E> builder : this.builders)
			if (tryPath(builder, validator, element)) return true;
		return this.end;
	}

	/**
	 * The branch fills a copy of the bag, so a path that fails leaves neither the position nor the
	 * bag changed.
	 */
	private boolean tryPath(StateTree<E> state, TokenValidator validator, E element) {
		TokenValidator branch = validator.branch();
		branch.setBag(new Bag(validator.getBag()));
		if (!state.parse(branch, element)) return false;
		validator.merge(branch);
		return true;
	}

	/**
	 * Reads a whole tree with a bag of its own and moves the validator past it. Returns that bag, or
	 * null when the tree does not match; the validator keeps its own bag either way.
	 */
	Bag read(StateTree<E> tree, TokenValidator validator, E element) {
		TokenValidator branch = validator.branch();
		branch.setBag(new Bag());
		if (!tree.parse(branch, element)) return null;
		Bag bag = validator.getBag();
		validator.merge(branch);
		validator.setBag(bag);
		return branch.getBag();
	}

}
