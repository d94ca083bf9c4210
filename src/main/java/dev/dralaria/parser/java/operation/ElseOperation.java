/*
 * A bag of body elements with no extra data; all its behavior is inherited.
 */
package dev.dralaria.parser.java.operation;

public class ElseOperation extends OperationBag
{
    public ElseOperation()
    {

    }
}
