/*
 * Models a synchronized block that holds the lock value, with its body in the inherited bag.
 * Searches test the lock value before the body, and findAll also searches inside it. The value is
 * used without a check, so it must be non-null.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class SynchronizedOperation extends OperationBag
{
    private Value value;

    public SynchronizedOperation(Value value)
    {
        this.value = value;
    }

    public Value getValue()
    {
        return value;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (finder.apply(value))
            return (E) value;
        return super.find(finder);
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (finder.apply(value))
            list.add((E) value);
        value.findAll(finder, list);
        super.findAll(finder, list);
    }
}
