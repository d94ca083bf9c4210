/*
 * Models a throw statement that wraps one value. build writes the keyword with a space on each
 * side and then the value, and the searches consider only that value. build and findAll
 * dereference the value directly, so it must be non-null.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class ThrowOperation extends Operation
{
    private Value value;

    public ThrowOperation(Value value)
    {
        this.value = value;
    }

    public Value getValue()
    {
        return value;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        builder.append(" throw ");
        this.value.build(builder);
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Does not descend into the value, so only the value itself can match.
        return finder.apply(value) ? (E) value : null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (finder.apply(value))
            list.add((E) value);
        value.findAll(finder, list);
    }
}
