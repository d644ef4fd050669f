// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

import java.util.ArrayList;
import java.util.List;

/** The values of a slot that was given several, in order. */
public class ValueVector {
    private final List<Value> values = new ArrayList<Value>();

    public ValueVector add(Value v) {
        values.add(v);
        return this;
    }

    public Value get(int i) {
        return values.get(i);
    }

    public int size() {
        return values.size();
    }

    /** The items' text joined by spaces. */
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (Value v : values)
            str.append(str.length() > 0 ? " " : "").append(v);
        return str.toString();
    }
}
