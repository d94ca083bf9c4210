/*
 * Represents an expression in the parsed tree. A plain Value wraps either a single token or
 * another element, and build writes whichever is set; the nested subclasses model binary and
 * ternary expressions, method calls, instance creation and lambdas, each overriding build and the
 * searches for its own parts. buildCall is the shared step that writes a call name with its
 * arguments. find looks only at direct children, while findAll tests each child and then descends
 * into it.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.ElementBuilder;
import dev.dralaria.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class Value extends JavaElement {

    /**
     * Each public constructor sets just one of token and content; build uses token when present,
     * otherwise content.
     */
    private Token token;
    private JavaElement content;

    /**
     * Used by the subclasses, which keep their parts in their own fields and override build, so
     * token and content stay null here.
     */
    Value() {
    }

    public Value(Token token) {
        this.token = token;
    }

    public Value(JavaElement content) {
        this.content = content;
    }

    public Token getToken() {
        return this.token;
    }

    public JavaElement getContent() {
        return this.content;
    }

    @Override
    public String toString() {
        return "Value[" + "token=" + token + ", content=" + content + ']';
    }

    @Override
    public void build(ElementBuilder.Builder builder) throws Exception {
        if (this.token != null)
            builder.append(this.token);
        else
            this.content.build(builder);
    }

    /**
     * Writes a call's name token, whose value ends with the "()" read around its arguments, with
     * the arguments back between the parentheses.
     */
    public static void buildCall(ElementBuilder.Builder builder, Token name, List<Value> parameters) throws Exception {
        // Without an argument list the name token is written as it stands.
        if (parameters == null) {
            builder.append(name);
            return;
        }

        // Dropping the last character keeps the opening parenthesis: a name "foo()" becomes "foo("
        // at the same position, and arguments a and b then give foo(a,b). An empty list yields
        // "foo(" followed by ")".
        String value = name.getValue();
        builder.append(new Token(name.getLineNumber(), name.getCharacterNumber(), value.substring(0, value.length() - 1), name.getType()));

        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0)
                builder.append(",");
            parameters.get(i).build(builder);
        }

        builder.append(")");
    }

    // /////////////////////////////
    // Elements manager

    @Override
    public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
        // Only the wrapped content is tested, one level deep; a token-only Value has no child and
        // returns null.
        return this.content != null && finder.apply(this.content) ? (E) this.content : null;
    }

    @Override
    public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
        // A match is added before the content's own children are searched, so results come parent
        // first.
        if (this.content != null) {
            if (finder.apply(this.content)) {
                list.add((E) this.content);
            }

            this.content.findAll(finder, list);
        }
    }

    /**
     * Binary expression: two operands joined by the action text, which build writes between them
     * with nothing added around it.
     */
    public static class BiValue extends Value {

        private Value left;
        private String action;
        private Value right;

        public BiValue(Value left, String action, Value right) {
            this.left = left;
            this.action = action;
            this.right = right;
        }

        public Value left() {
            return this.left;
        }

        public String getAction() {
            return this.action;
        }

        public Value right() {
            return this.right;
        }

        @Override
        public String toString() {
            return this.left + " " + this.action + " " + this.right;
        }

        @Override
        public void build(ElementBuilder.Builder builder) throws Exception {
            this.left.build(builder);
            builder.append(this.action);
            this.right.build(builder);
        }

        // /////////////////////////////
        // Elements manager

        @Override
        public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
            // The left operand is tested before the right; the first match wins and neither is
            // searched inside.
            return finder.apply(this.left) ? (E) this.left : finder.apply(this.right) ? (E) this.right : null;
        }

        @Override
        public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
            // Each side is tested and then descended into, the left subtree fully before the
            // right.
            if (finder.apply(this.left))
                list.add((E) this.left);

            this.left.findAll(finder, list);

            if (finder.apply(this.right))
                list.add((E) this.right);

            this.right.findAll(finder, list);
        }

    }

    /**
     * Conditional expression, rebuilt as check ? success : fail.
     */
    public static class TriValue extends Value {

        private Value check, success, fail;

        public TriValue(Value check, Value success, Value fail) {
            this.check = check;
            this.success = success;
            this.fail = fail;
        }

        public Value getChecker() {
            return this.check;
        }

        public Value success() {
            return this.success;
        }

        public Value fail() {
            return this.fail;
        }

        @Override
        public void build(ElementBuilder.Builder builder) throws Exception {
            this.check.build(builder);
            builder.append("?");
            this.success.build(builder);
            builder.append(":");
            this.fail.build(builder);
        }

        // /////////////////////////////
        // Elements manager

        @Override
        public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
            // Tests check, then success, then fail, returning the first that matches.
            return finder.apply(this.check) ? (E) this.check : finder.apply(this.success) ? (E) this.success : finder.apply(this.fail) ? (E) this.fail : null;
        }

        @Override
        public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
            if (finder.apply(this.check))
                list.add((E) this.check);

            this.check.findAll(finder, list);

            if (finder.apply(this.success))
                list.add((E) this.success);

            this.success.findAll(finder, list);

            if (finder.apply(this.fail))
                list.add((E) this.fail);

            this.fail.findAll(finder, list);
        }

    }

    /**
     * Method call: an optional receiver, an optional generic token, and the called name with its
     * arguments.
     */
    public static class MethodCallValue extends Value {

        private Value base;
        /**
         * token is this class's own field; getToken is overridden so callers get the call name
         * rather than the base class's unset token.
         */
        private Token generic, token;
        private List<Value> parameters;

        public MethodCallValue(Value base, Token generic, Token token, List<Value> parameters) {
            this.base = base;
            this.generic = generic;
            this.token = token;
            this.parameters = parameters;
        }

        public Value base() {
            return this.base;
        }

        public Token getGeneric() {
            return this.generic;
        }

        @Override
        public Token getToken() {
            return this.token;
        }

        public List<Value> getParameters() {
            return this.parameters;
        }

        @Override
        public String toString() {
            return this.base + "." + (this.generic == null ? "" : this.generic.getValue()) + this.token.getValue() + (this.parameters == null ? "" : this.parameters);
        }

        @Override
        public void build(ElementBuilder.Builder builder) throws Exception {
            // With a receiver the output is the receiver, ".", the generic token if set, then the
            // name and arguments through buildCall.
            if (this.base != null) {
                this.base.build(builder);
                builder.append(".");
            }

            if (this.generic != null)
                builder.append(this.generic);

            buildCall(builder, this.token, this.parameters);
        }

        // /////////////////////////////
        // Elements manager

        @Override
        public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
            // The receiver is tested first, then each argument in order; nothing below them is
            // searched.
            if (finder.apply(this.base))
                return (E) this.base;

            if (this.parameters != null) {
                for (Value value : this.parameters)
                    if (finder.apply(value))
                        return (E) value;
            }

            return null;
        }

        @Override
        public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
            // base is null for an unqualified call such as f(x).
            if (this.base != null) {
                if (finder.apply(this.base))
                    list.add((E) this.base);

                this.base.findAll(finder, list);
            }

            if (this.parameters != null) {
                // Each argument is tested, then searched inside, after the receiver's subtree.
                for (Value value : this.parameters) {
                    if (finder.apply(value))
                        list.add((E) value);

                    value.findAll(finder, list);
                }
            }
        }

    }

    /**
     * Instance creation: the newer token is written first, then the type name and its arguments
     * through buildCall.
     */
    public static class InstanceValue extends Value {

        private Token newer, token;
        private List<Value> parameters;

        public InstanceValue(Token newer, Token token, List<Value> parameters) {
            this.newer = newer;
            this.token = token;
            this.parameters = parameters;
        }

        public Token getNewer() {
            return this.newer;
        }

        @Override
        public Token getToken() {
            return this.token;
        }

        public List<Value> getParameters() {
            return this.parameters;
        }

        @Override
        public String toString() {
            return this.newer.getValue() + " " + this.token.getValue() + (this.parameters == null ? "" : this.parameters);
        }

        @Override
        public void build(ElementBuilder.Builder builder) throws Exception {
            builder.append(this.newer);
            buildCall(builder, this.token, this.parameters);
        }

        // /////////////////////////////
        // Elements manager

        @Override
        public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
            // Only the arguments are searched; newer and token are tokens, not elements.
            if (this.parameters != null) {
                for (Value value : this.parameters)
                    if (finder.apply(value))
                        return (E) value;
            }

            return null;
        }

        @Override
        public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {
            if (this.parameters != null) {
                for (Value value : this.parameters) {
                    if (finder.apply(value))
                        list.add((E) value);

                    value.findAll(finder, list);
                }
            }
        }

    }

    /**
     * Lambda: a list of parameter tokens plus a body of elements.
     */
    public static class LambdaValue extends Value implements Operation.OperationContainer, Variable.VariableContainer {

        private List<Token> parameters;
        private List<JavaElement> operations;

        /**
         * The list passed in is kept as is, so later additions land in it.
         */
        public LambdaValue(List<Token> parameters, List<JavaElement> operations) {
            this.parameters = parameters;
            this.operations = operations;
        }

        /**
         * Expression form: the single value becomes the first body entry, so addVariable and
         * addOperation append after it.
         */
        public LambdaValue(List<Token> parameters, Value value) {
            this.parameters = parameters;

            this.operations = new ArrayList<>();
            this.operations.add(value);
        }

        public List<Token> getParameters() {
            return this.parameters;
        }

        public List<JavaElement> getOperations() {
            return this.operations;
        }

        @Override
        public void addVariable(Variable variable) {
            this.operations.add(variable);
        }

        @Override
        public void addOperation(Operation operation) {
            this.operations.add(operation);
        }

        @Override
        public String toString() {
            return "(" + this.parameters + ") -> {" + this.operations + "}";
        }

        @Override
        public void build(ElementBuilder.Builder builder) throws Exception {

        }

        // /////////////////////////////
        // Elements manager

        @Override
        public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
            return null;
        }

        @Override
        public <E extends JavaElement> void findAll(java.util.function.Function<JavaElement, Boolean> finder, List<E> list) {

        }
    }

}
