/*
 * Models a bare break statement with no children. build writes the fixed text and both searches
 * find nothing, so it is a leaf whenever operation trees are walked.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;

import java.util.List;
import java.util.function.Function;

public class BreakOperation extends Operation
{
    public BreakOperation()
    {

    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        builder.append("break;");
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {

    }
}
