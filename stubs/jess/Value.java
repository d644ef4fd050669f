// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

/** One slot value: an Integer, a Double, the text of a symbol or string, or a ValueVector. */
public class Value {
    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public int type() {
        if (value instanceof Integer)
            return RU.INTEGER;
        if (value instanceof Double)
            return RU.FLOAT;
        return value instanceof ValueVector ? RU.LIST : RU.SYMBOL;
    }

    public String stringValue(Context c) {
        return toString();
    }

    public String symbolValue(Context c) {
        return toString();
    }

    public double floatValue(Context c) throws JessException {
        return number().doubleValue();
    }

    public int intValue(Context c) throws JessException {
        return number().intValue();
    }

    /** A single value reads as a list of one. */
    public ValueVector listValue(Context c) {
        return value instanceof ValueVector ? (ValueVector) value : new ValueVector().add(this);
    }

    private Number number() throws JessException {
        if (value instanceof Number)
            return (Number) value;
        throw new JessException("Not a number: " + value);
    }

    public String toString() {
        return value.toString();
    }
}
