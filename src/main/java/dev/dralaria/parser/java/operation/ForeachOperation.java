/*
 * Models an enhanced for loop: the element type token, the variable name token and the iterated
 * value, with the loop body held by the inherited bag. Searches consider the iterated value before
 * the body, and the type and name tokens are not searched.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.Token;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class ForeachOperation extends OperationBag
{
    private Token type;
    private Token name;
    private Value iterator;

    public ForeachOperation(Token type, Token name, Value iterator)
    {
        this.type = type;
        this.name = name;
        this.iterator = iterator;
    }

    public Token getType()
    {
        return type;
    }

    public Token getName()
    {
        return name;
    }

    public Value getIterator()
    {
        return iterator;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (finder.apply(iterator))
            return (E) iterator;
        return super.find(finder);
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (finder.apply(iterator))
            list.add((E) iterator);
        // iterator is searched without a null check, so it must be set.
        iterator.findAll(finder, list);
        super.findAll(finder, list);
    }
}
