/*
 * Holds one import: the imported name token and whether it is static; JavaFile.build writes both
 * back.
 */
package dev.dralaria.parser.java;

import dev.dralaria.parser.Token;

public class Import {

    private boolean isStatic;
    private Token value;

    public Import(boolean isStatic, Token value) {
        this.isStatic = isStatic;
        this.value = value;
    }

    public boolean isStatic() {
        return this.isStatic;
    }

    public Token getValue() {
        return this.value;
    }

}
