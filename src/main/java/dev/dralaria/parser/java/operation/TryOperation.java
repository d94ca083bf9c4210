/*
 * Models a try block whose body lives in the inherited bag, with an optional single resource
 * variable. When a resource is set, searches test it before turning to the body, and findAll also
 * searches inside it. Without a resource they behave as a plain bag.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Variable;

import java.util.List;
import java.util.function.Function;

public class TryOperation extends OperationBag
{
    private Variable resource;

    public TryOperation()
    {

    }

    public TryOperation(Variable resource)
    {
        // Runs the empty constructor first, so the body list is set up before the resource is
        // stored.
        this();
        this.resource = resource;
    }

    public Variable getResource()
    {
        return resource;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        return resource == null ? super.find(finder) : (finder.apply(resource) ? (E) resource : super.find(finder));
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (resource != null)
        {
            if (finder.apply(resource))
                list.add((E) resource);
            resource.findAll(finder, list);
        }
        super.findAll(finder, list);
    }
}
