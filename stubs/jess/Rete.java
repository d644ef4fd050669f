// Stand-in for the Jess rule engine, which no registry serves: it keeps asserted facts and runs no rules.
package jess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The working memory: evaluates assert commands and keeps their facts in assertion order. */
public class Rete {
    private static final Pattern TOKEN = Pattern.compile("[()]|\"[^\"]*\"|[^\\s()\"]+");
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
    private static final Pattern FLOAT = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private final List<Fact> facts = new ArrayList<Fact>();
    private final Map<String, Deftemplate> templates = new HashMap<String, Deftemplate>();

    /** Runs every top-level (assert (MODULE::TEMPLATE (slot value ...) ...) ...) form; any other command throws. */
    public void eval(String text) throws JessException {
        List<Object> forms = new ArrayList<Object>();
        List<List<Object>> open = new ArrayList<List<Object>>();
        open.add(forms);
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            List<Object> current = open.get(open.size() - 1);
            if (m.group().equals("(")) {
                List<Object> list = new ArrayList<Object>();
                current.add(list);
                open.add(list);
            } else if (m.group().equals(")")) {
                if (open.size() == 1)
                    throw new JessException("Unbalanced ) in " + text);
                open.remove(open.size() - 1);
            } else
                current.add(m.group());
        }
        if (open.size() > 1)
            throw new JessException("Missing ) in " + text);
        for (Object form : forms) {
            List<?> command = named(form, "command");
            if (!command.get(0).equals("assert"))
                throw new JessException("The stand-in only evaluates (assert ...), not " + form);
            for (Object fact : command.subList(1, command.size()))
                assertFact(fact);
        }
    }

    private void assertFact(Object form) throws JessException {
        List<?> fact = named(form, "fact");
        String name = (String) fact.get(0);
        if (!name.contains("::"))
            name = "MAIN::" + name;
        Deftemplate template = templates.get(name);
        if (template == null) {
            template = new Deftemplate(name.substring(name.indexOf("::") + 2));
            templates.put(name, template);
        }
        Map<String, Value> slots = new LinkedHashMap<String, Value>();
        for (Object s : fact.subList(1, fact.size())) {
            List<?> slot = named(s, "slot");
            ValueVector values = new ValueVector();
            for (Object token : slot.subList(1, slot.size())) {
                if (!(token instanceof String))
                    throw new JessException("Not a value: " + token + " in " + name);
                values.add(toValue((String) token));
            }
            template.addSlot((String) slot.get(0));
            // In Jess the deftemplate decides whether a slot holds a list, but this stub makes one
            // token a plain value and several tokens a list, for any slot.
            slots.put((String) slot.get(0), values.size() == 1 ? values.get(0) : new Value(values));
        }
        facts.add(new Fact(name.substring(0, name.indexOf("::")), template, slots));
    }

    /** A list that starts with a name, as a fact or a slot does. */
    private static List<?> named(Object form, String what) throws JessException {
        if (!(form instanceof List) || ((List<?>) form).isEmpty() || !(((List<?>) form).get(0) instanceof String))
            throw new JessException("Not a " + what + ": " + form);
        return (List<?>) form;
    }

    private static Value toValue(String token) {
        if (token.startsWith("\""))
            return new Value(token.substring(1, token.length() - 1));
        if (INTEGER.matcher(token).matches())
            return new Value(Integer.valueOf(token));
        if (FLOAT.matcher(token).matches())
            return new Value(Double.valueOf(token));
        return new Value(token);
    }

    /** The facts in assertion order. */
    public List<Fact> listFacts() {
        // Jess returns an Iterator here, but this stub returns its own list, which callers walk
        // with for-each.
        return facts;
    }
}
