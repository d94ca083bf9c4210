/*
 * Represents an interface declaration: a name, an optional extended type and one ordered list
 * holding its functions, variables and nested classes. build writes the inherited part first, then
 * the header and each element in insertion order inside braces. find tries the inherited search
 * and then the direct elements; findAll adds every matching element and descends into each one.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class Interface extends ClassBase {

    /**
     * extend stays null unless the three-argument constructor is used, and build then omits the
     * extends clause.
     */
    private Token name, extend;
    /**
     * Functions, variables and nested classes share this one list, so their relative order is kept
     * when built.
     */
    private List<JavaElement> elements;

    public Interface(List<Annotation> annotations, Token name) {
        super(annotations);
        this.name = name;

        this.elements = new ArrayList<>();
    }

    public Interface(List<Annotation> annotations, Token name, Token extend) {
        this(annotations, name);
        this.extend = extend;
    }

    @Override
    public void addFunction(Function function) {
        this.elements.add(function);
    }

    @Override
    public void addVariable(Variable variable) {
        this.elements.add(variable);
    }

    @Override
    public void addClass(ClassBase clazz) {
        this.elements.add(clazz);
    }

    public Token getName() {
        return this.name;
    }

    public Token getExtension() {
        return this.extend;
    }

    public List<JavaElement> getElements() {
        return this.elements;
    }

    // /////////////////////////////
    // Elements manager

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        super.build(builder);

        builder.append("interface");
        builder.append(this.name);

        if (this.extend != null) {
            builder.append(" extends ");
            builder.append(this.extend);
        }

        builder.append("{");

        if (this.elements != null) {
            for (JavaElement element : this.elements) {
                element.build(builder);
            }
        }

        builder.append("}");
    }

    @Override
    public <E extends JavaElement> E find(final java.util.function.Function<JavaElement, Boolean> finder) {
        // A hit from the inherited search wins; the element checks below it look one level deep
        // only.
        E found = super.find(finder);

        if (found != null)
            return found;

        if (this.elements != null) {
            for (JavaElement element : this.elements)
                if (finder.apply(element))
                    return (E) element;
        }

        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(final java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
        super.findAll(finder, list);

        if (this.elements != null) {
            // Depth-first: an element is tested before its own children are searched, so parents
            // precede their nested matches in list.
            for (JavaElement element : this.elements) {
                if (finder.apply(element))
                    list.add((E) element);

                element.findAll(finder, list);
            }
        }
    }
}
