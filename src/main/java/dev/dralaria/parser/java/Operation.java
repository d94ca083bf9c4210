/*
 * Abstract base for statement elements; containers accept them through addOperation.
 */
package dev.dralaria.parser.java;

public abstract class Operation extends JavaElement {

    public interface OperationContainer {

        void addOperation(Operation operation);
    }
}
