/*
 * Abstract root of the parsed tree: each element can be rebuilt as source through ElementBuilder
 * and searched for one or all matches.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.Bag;
import dev.dralaria.parser.ElementBuilder;

import java.util.List;

public abstract class JavaElement implements ElementBuilder {

    Bag bag;

    public abstract <E extends JavaElement> E find(final java.util.function.Function<JavaElement, Boolean> finder);

    public abstract <E extends JavaElement> void findAll(final java.util.function.Function<JavaElement, Boolean> finder, List<E> list);
}
