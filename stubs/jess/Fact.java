// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

import java.util.Map;

/** An asserted fact: its module, its template and the values of the slots it was given. */
public class Fact {
    private final String module;
    private final Deftemplate template;
    private final Map<String, Value> slots;

    Fact(String module, Deftemplate template, Map<String, Value> slots) {
        this.module = module;
        this.template = template;
        this.slots = slots;
    }

    public String getModule() {
        return module;
    }

    public Deftemplate getDeftemplate() {
        return template;
    }

    /** A slot that the fact was not given reads as the symbol nil. */
    public Value getSlotValue(String name) {
        Value v = slots.get(name);
        return v != null ? v : new Value("nil");
    }
}
