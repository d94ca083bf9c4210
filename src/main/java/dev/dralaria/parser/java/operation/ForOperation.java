/*
 * Models a for loop header (initial variables, initial values, condition and update values), with
 * the loop body held by the inherited bag. Both searches visit the header parts in that order and
 * then hand off to the bag for the body. As a result, header matches always come before body
 * matches.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Value;
import dev.dralaria.parser.java.Variable;

import java.util.List;
import java.util.function.Function;

public class ForOperation extends OperationBag
{
    private List<Variable> init_vars;
    private List<Value> init_values;
    private Value condition;
    private List<Value> updates;

    public ForOperation(List<Variable> init_vars, List<Value> init_values, Value condition, List<Value> updates)
    {
        this.init_vars = init_vars;
        this.init_values = init_values;
        this.condition = condition;
        this.updates = updates;
    }

    public List<Variable> initVars()
    {
        return init_vars;
    }

    public List<Value> initValues()
    {
        return init_values;
    }

    public Value getCondition()
    {
        return condition;
    }

    public List<Value> getUpdates()
    {
        return updates;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder)
    {
        // Only the two init lists may be null. condition and updates are read without a check, so
        // they must be set before either search runs.
        if (init_vars != null)
            for (Variable var : init_vars)
            {
                if (finder.apply(var))
                    return (E) var;
            }
        if (init_values != null)
            for (Value value : init_values)
            {
                if (finder.apply(value))
                    return (E) value;
            }
        if (finder.apply(condition))
            return (E) condition;
        for (Value value : updates)
        {
            if (finder.apply(value))
                return (E) value;
        }
        return super.find(finder);
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        // Unlike find, each part is tested and then searched recursively. Matches nested inside an
        // init value are therefore added right after that value and before the next one.
        if (init_vars != null)
            for (Variable var : init_vars)
            {
                if (finder.apply(var))
                    list.add((E) var);
                var.findAll(finder, list);
            }
        if (init_values != null)
            for (Value value : init_values)
            {
                if (finder.apply(value))
                    list.add((E) value);
                value.findAll(finder, list);
            }
        if (finder.apply(condition))
            list.add((E) condition);
        condition.findAll(finder, list);
        for (Value value : updates)
        {
            if (finder.apply(value))
                list.add((E) value);
            value.findAll(finder, list);
        }
        // Body elements are appended last, after every header match.
        super.findAll(finder, list);
    }
}
