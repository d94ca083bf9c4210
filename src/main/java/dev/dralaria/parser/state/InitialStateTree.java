package dev.dralaria.parser.state;

import dev.dralaria.parser.TokenValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads any of its multiple trees, each with a bag of its own, as often as they match, then goes on
 * with its other steps.
 */
public class InitialStateTree<E> extends StateTree<E> {

	private List<StateTree<E>> multiples;

	public InitialStateTree() {
		this.multiples = new ArrayList<>();
	}

	public void multiple(StateTree<E> tree) {
		this.multiples.add(tree);
	}

	@Override
	boolean parse(TokenValidator validator, E element) {
		boolean found = true;
		while (found) {
			found = false;
			for (StateTree<E> tree : this.multiples) {
				if (read(tree, validator, element) != null) {
					found = true;
					break;
				}
			}
		}
		return super.parse(validator, element);
	}

}
