// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

import java.util.ArrayList;
import java.util.List;

/** A template is made on the first assert of its name and gathers slot names in the order first seen. */
public class Deftemplate {
    private final String baseName;
    private final List<String> slotNames = new ArrayList<String>();

    Deftemplate(String baseName) {
        this.baseName = baseName;
    }

    void addSlot(String name) {
        if (!slotNames.contains(name))
            slotNames.add(name);
    }

    /** The name without its module. */
    public String getBaseName() {
        return baseName;
    }

    public String[] getSlotNames() {
        return slotNames.toArray(new String[0]);
    }
}
