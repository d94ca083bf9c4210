/*
 * Models an assignment as a pair of values. build writes the left value, an equals sign and then
 * the right value into the builder. Both searches look at the two sides, left before right.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class AssignOperation extends Operation
{
    private Value left;
    private Value right;

    public AssignOperation(Value left, Value right)
    {
        this.left = left;
        this.right = right;
    }

    public Value left()
    {
        return left;
    }

    public Value right()
    {
        return right;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        this.left.build(builder);
        builder.append("=");
        this.right.build(builder);
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Tests only the two direct children, left before right, and does not descend into them.
        // Returns null when neither side matches.
        return finder.apply(left) ? (E) left : (finder.apply(right) ? (E) right : null);
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (finder.apply(left))
            list.add((E) left);
        left.findAll(finder, list);
        if (finder.apply(right))
            list.add((E) right);
        right.findAll(finder, list);
    }
}
