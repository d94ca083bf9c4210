/*
 * Represents a declared variable or parameter: modifier bits, type, name, a varargs flag and an
 * optional initial value. build writes the inherited part, then a modifier token placed just
 * before the type, the type, "..." when varargs, the name, and "=" with the value when one is set.
 * find and findAll try the inherited search first, then the value. VariableContainer is the hook
 * through which functions, interfaces and lambdas collect variables.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;
import dev.dralaria.parser.TokenType;

import java.lang.reflect.Modifier;
import java.util.List;

public class Variable extends Annotation.Annotable {

    /**
     * Modifier bits in java.lang.reflect.Modifier form.
     */
    private int mod;
    private Token type, name;
    /**
     * True for a varargs parameter; build then writes "..." right after the type, as in String...
     * args.
     */
    private boolean elips;
    /**
     * Null when there is no initial value; build, find and findAll then skip it.
     */
    private Value value;

    public Variable(List<Annotation> annotations, int mod, Token type, Token name) {
        super(annotations);
        this.mod = mod;
        this.type = type;
        this.name = name;
    }

    public Variable(List<Annotation> annotations, int mod, Token type, Token name, boolean elips) {
        this(annotations, mod, type, name);
        this.elips = elips;
    }

    public Variable(List<Annotation> annotations, int mod, Token type, Token name, boolean elips, Value value) {
        this(annotations, mod, type, name, elips);
        this.value = value;
    }

    @Override
    public String toString() {
        return "Variable[" + "mod=" + mod + ", type=" + type + ", name=" + name + ", elips=" + elips + ", value=" + value + ']';
    }

    public int getModifier() {
        return this.mod;
    }

    public Token getType() {
        return this.type;
    }

    public Token getName() {
        return this.name;
    }

    public boolean isElipsis() {
        return this.elips;
    }

    public Value getValue() {
        return this.value;
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        super.build(builder);

        // Same placement as for methods: with mod FINAL (16) the text "final" is 5 chars, so a
        // type at column 10 puts the modifier at column 4.
        String mod = Modifier.toString(this.mod);
        builder.append(new Token(type.getLineNumber(), type.getCharacterNumber() - (mod.length() + 1), mod, TokenType.GROUP));
        builder.append(" ");
        builder.append(this.type);

        if (this.elips)
            builder.append("...");

        builder.append(" ");
        builder.append(this.name);

        if (this.value != null) {
            builder.append("=");
            this.value.build(builder);
        }
    }

    // /////////////////////////////
    // Elements manager

    @Override
    public <E extends JavaElement> E find(final java.util.function.Function<JavaElement, Boolean> finder) {
        E found = super.find(finder);

        if (found != null)
            return found;

        // Only the value itself is tested here; what lies inside it is reached through findAll.
        return this.value != null && finder.apply(this.value) ? (E) this.value : null;
    }

    @Override
    public <E extends JavaElement> void findAll(final java.util.function.Function<JavaElement, Boolean> finder, final List<E> list) {
        super.findAll(finder, list);

        if (this.value != null) {
            if (finder.apply(this.value))
                list.add((E) this.value);

            this.value.findAll(finder, list);
        }
    }

    public interface VariableContainer {

        void addVariable(Variable variable);
    }
}
