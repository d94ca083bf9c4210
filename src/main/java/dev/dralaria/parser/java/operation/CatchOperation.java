/*
 * Holds a catch clause's type tokens and its variable name token, while the clause body is
 * collected through the inherited bag methods.
 */
package dev.dralaria.parser.java.operation;

import dev.dralaria.parser.Token;

import java.util.List;

public class CatchOperation extends OperationBag
{
    private List<Token> types;
    private Token name;

    public CatchOperation(List<Token> types, Token name)
    {
        this.types = types;
        this.name = name;
    }

    public List<Token> getTypes()
    {
        return types;
    }

    public Token getName()
    {
        return name;
    }
}
