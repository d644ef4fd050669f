// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

/** The types that Value.type() answers. */
public class RU {
    public static final int SYMBOL = 1;
    public static final int INTEGER = 2;
    public static final int FLOAT = 3;
    public static final int LIST = 4;
}
