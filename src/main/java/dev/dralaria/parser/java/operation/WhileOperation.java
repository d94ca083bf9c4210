/*
 * Models a while loop that holds its condition, with the loop body in the inherited bag. Searches
 * test the condition first, and findAll also searches within it, before moving on to the body.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class WhileOperation extends OperationBag
{
    private Value condition;

    public WhileOperation(Value condition)
    {
        this.condition = condition;
    }

    public Value getCondition()
    {
        return condition;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (finder.apply(condition))
            return (E) condition;
        return super.find(finder);
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (finder.apply(condition))
            list.add((E) condition);
        // condition is used without a null check, so it must be set before findAll runs.
        condition.findAll(finder, list);
        super.findAll(finder, list);
    }
}
