package dev.dralaria.parser.state;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.TokenValidator;

import java.util.function.BiConsumer;

/**
 * A state whose check reads another tree with a bag of its own, then hands that bag to the merger
 * together with the current one.
 */
public class RedirectStateTree<E> extends StateTree<E> {

	private StateTree<E> tree;
	private BiConsumer<Bag, Bag> merger;

	public RedirectStateTree(StateTree<E> tree, BiConsumer<Bag, Bag> merger) {
		this.tree = tree;
		this.merger = merger;
	}

	/**
	 * Picked by a raw new RedirectStateTree(tree, (global, local) -> ...), whose lambda would
	 * otherwise take its parameters as Object.
	 */
	public RedirectStateTree(StateTree<E> tree, Merger merger) {
		this(tree, (BiConsumer<Bag, Bag>) merger);
	}

	@Override
	boolean parse(TokenValidator validator, E element) {
		Bag local = read(this.tree, validator, element);
		if (local == null) return false;
		this.merger.accept(validator.getBag(), local);
		return next(validator, element);
	}

	public interface Merger extends BiConsumer<Bag, Bag> {
	}

}
