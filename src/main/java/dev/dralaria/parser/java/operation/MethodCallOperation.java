/*
 * Represents a method call that is either rooted at a start value or chained onto an earlier call,
 * with a path token and argument values. build writes the chain from its earliest link outward,
 * each link followed by a dot, and delegates the name and argument list to Value.buildCall. The
 * searches visit the start value, then the previous call, then the arguments.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;
import dev.dralaria.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class MethodCallOperation extends Operation
{
    private Value start;
    private MethodCallOperation previous;
    private Token path;
    private List<Value> parameters;

    /**
     * Creates a call on a value. When start is null, build writes no leading dot.
     */
    public MethodCallOperation(Value start, Token path, List<Value> parameters)
    {
        this.start = start;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Creates a chained call in which start stays null, so the previous call alone supplies the
     * prefix. For a.b().c(), the c call holds the b call as previous.
     */
    public MethodCallOperation(MethodCallOperation previous, Token path, List<Value> parameters)
    {
        this((Value) null, path, parameters);
        this.previous = previous;
    }

    public MethodCallOperation getPrevious()
    {
        return previous;
    }

    public Token getPath()
    {
        return path;
    }

    public List<Value> getParameters()
    {
        return parameters;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        // The earlier chain, or else the start value, comes before the dot.
        if (this.previous != null) {
            this.previous.build(builder);
            builder.append(".");
        } else if (this.start != null) {
            this.start.build(builder);
            builder.append(".");
        }

        Value.buildCall(builder, this.path, this.parameters);
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Looks only at direct children and does not descend into them. A null parameters list is
        // skipped.
        if (start != null && finder.apply(start))
            return (E) start;
        if (previous != null && finder.apply(previous))
            return (E) previous;
        if (parameters != null)
            for (Value value : parameters)
            {
                if (finder.apply(value))
                    return (E) value;
            }
        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (start != null)
        {
            if (finder.apply(start))
                list.add((E) start);
            start.findAll(finder, list);
        }
        if (previous != null)
        {
            if (finder.apply(previous))
                list.add((E) previous);
            previous.findAll(finder, list);
        }
        if (parameters != null)
            for (Value value : parameters)
            {
                if (finder.apply(value))
                    list.add((E) value);
                value.findAll(finder, list);
            }
    }
}
