/*
 * Holds statements and variable declarations in the order they were added, and serves as the body
 * for the block-like operations that extend it. Added variables and operations share one list, so
 * searches see them interleaved in insertion order.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.java.JavaElement;
import dev.dralaria.parser.java.Operation;
import dev.dralaria.parser.java.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class OperationBag extends Operation implements Variable.VariableContainer, Operation.OperationContainer
{
    /**
     * Created empty in the constructor and never reassigned, so the null checks below do not
     * trigger.
     */
    private List<JavaElement> elements;

    public OperationBag()
    {
        this.elements = new ArrayList<>();
    }

    @Override
    public void addVariable(Variable var)
    {
        elements.add(var);
    }

    @Override
    public void addOperation(Operation operation)
    {
        elements.add(operation);
    }

    /**
     * Writes nothing, so a subclass that keeps this build produces no text for itself or its body.
     */
    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {

    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (elements != null)
            for (JavaElement element : elements)
            {
                if (finder.apply(element))
                    return (E) element;
            }
        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(Function<JavaElement, Boolean> finder, List<E> list) {
        if (elements != null)
            for (JavaElement element : elements)
            {
                if (finder.apply(element))
                    list.add((E) element);
                element.findAll(finder, list);
            }
    }
}
