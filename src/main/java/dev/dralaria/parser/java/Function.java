/*
 * Models a parsed method: its modifier bits, optional generic, return type, name, parameters and
 * throws list, plus a body of variables and operations kept in one list in the order they were
 * added. build writes these parts back in declaration order, using the return type's position to
 * place a synthetic modifier token just before it. find tries the inherited search, then
 * parameters, then body entries, without descending into them; findAll walks the same parts
 * depth-first. The nested FunctionContainer is the hook through which enclosing types receive
 * methods.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.TokenType;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Function extends Annotation.Annotable implements Variable.VariableContainer, Operation.OperationContainer {

    /**
     * Bit set in java.lang.reflect.Modifier form, turned into words by Modifier.toString in build.
     */
    private int mod;
    /**
     * generic stays null unless one of the longer constructors sets it, and build then leaves it
     * out.
     */
    private Token generic, type, name;
    /**
     * parameters and throwables stay null when the shorter constructors are used, so every loop
     * over them checks for null first.
     */
    private List<Variable> parameters;
    private List<Token> throwables;

    /**
     * addVariable and addOperation both append here, so build and the searches see body entries in
     * the order they were added.
     */
    private List<JavaElement> elements;

    public Function(List<Annotation> annotations, int mod, Token type, Token name) {
        super(annotations);
        this.mod = mod;
        this.type = type;
        this.name = name;

        this.elements = new ArrayList<>();
    }

    public Function(List<Annotation> annotations, int mod, Token generic, Token type, Token name) {
        this(annotations, mod, type, name);
        this.generic = generic;
    }

    public Function(List<Annotation> annotations, int mod, Token generic, Token type, Token name, List<Variable> parameters) {
        this(annotations, mod, generic, type, name);
        this.parameters = parameters;
    }

    public Function(List<Annotation> annotations, int mod, Token generic, Token type, Token name, List<Variable> parameters, List<Token> throwables) {
        this(annotations, mod, generic, type, name, parameters);
        this.throwables = throwables;
    }

    @Override
    public void addVariable(Variable variable) {
        this.elements.add(variable);
    }

    @Override
    public void addOperation(Operation operation) {
        this.elements.add(operation);
    }

    public int getModifier() {
        return this.mod;
    }

    public Token getGeneric() {
        return this.generic;
    }

    public Token getReturnType() {
        return this.type;
    }

    public Token getName() {
        return this.name;
    }

    public List<Variable> getParameters() {
        return this.parameters;
    }

    public List<Token> getThrowables() {
        return this.throwables;
    }

    public List<JavaElement> getElements() {
        return this.elements;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        super.build(builder);

        // The modifier token sits one space before the return type: with mod PUBLIC|STATIC (9) the
        // text is "public static" (13 chars), so a type at column 20 gives column 20 - 14 = 6.
        // With mod 0 the text is empty and the column is one before the type.
        String mod = Modifier.toString(this.mod);
        builder.append(new Token(type.getLineNumber(), type.getCharacterNumber() - (mod.length() + 1), mod, TokenType.GROUP));
        builder.append(" ");

        if (this.generic != null) {
            builder.append(this.generic);
            builder.append(" ");
        }

        builder.append(this.type);
        builder.append(" ");
        builder.append(this.name);
        builder.append("(");

        if (this.parameters != null) {
            for (Variable param : this.parameters) {
                param.build(builder);
            }
        }

        builder.append(")");

        if (this.throwables != null) {
            builder.append("throws");

            for (Token token : this.throwables) {
                builder.append(token);
            }
        }

        builder.append("{");

        if (this.elements != null) {
            for (JavaElement content : this.elements) {
                content.build(builder);
            }
        }

        builder.append("}");
    }

    // /////////////////////////////
    // Elements manager

    @Override
    public <E extends JavaElement> E find(final java.util.function.Function<JavaElement, Boolean> finder) {
        // A hit from the inherited search takes priority; only when it finds nothing are the
        // direct parameters, then the body entries, tested, one level deep.
        E found = super.find(finder);

        if (found != null)
            return found;

        if (this.parameters != null) {
            for (Variable param : this.parameters)
                if (finder.apply(param))
                    return (E) param;
        }

        if (this.elements != null) {
            for (JavaElement content : this.elements)
                if (finder.apply(content))
                    return (E) content;
        }

        return null;
    }

    @Override
    public <E extends JavaElement> void findAll(final java.util.function.Function<JavaElement, Boolean> finder, final List<E> list) {
        // Pre-order walk: each parameter or body entry is tested, then its own children are
        // searched, so a match and its nested matches land in list with the parent first.
        super.findAll(finder, list);

        if (this.parameters != null) {
            for (Variable param : this.parameters) {
                if (finder.apply(param))
                    list.add((E) param);

                param.findAll(finder, list);
            }
        }

        if (this.elements != null) {
            for (JavaElement content : this.elements) {
                if (finder.apply(content))
                    list.add((E) content);

                content.findAll(finder, list);
            }
        }
    }

    /**
     * Implemented by types that hold methods, such as Interface, which appends each one to its
     * element list.
     */
    public interface FunctionContainer {

        void addFunction(Function function);
    }

}
