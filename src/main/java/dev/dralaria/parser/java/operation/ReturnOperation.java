/*
 * Models a return statement with an optional value. build writes the keyword followed by a space,
 * then the value if there is one. Both searches treat a null value as having nothing to find.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class ReturnOperation extends Operation
{
    private Value value;

    public ReturnOperation(Value value)
    {
        this.value = value;
    }

    public Value getValue()
    {
        return value;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        builder.append("return ");

        // A null value leaves just "return " in the output, which gives a bare return.
        if (this.value != null)
            this.value.build(builder);
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Only the value itself is tested here; elements nested inside it are reached only through
        // findAll.
        if (this.value != null)
            return finder.apply(this.value) ? (E) this.value : null;
        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (this.value != null)
        {
            if (finder.apply(this.value))
                list.add((E) this.value);
            this.value.findAll(finder, list);
        }
    }
}
