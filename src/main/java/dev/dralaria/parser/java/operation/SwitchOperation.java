/*
 * Models a switch statement that stores no parts. build writes nothing and both searches return no
 * matches, so it adds neither text nor children to the tree.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;

import java.util.List;
import java.util.function.Function;

public class SwitchOperation extends Operation
{
    public SwitchOperation()
    {

    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {

    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {

    }
}
