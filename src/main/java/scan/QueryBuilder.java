package scan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jess.Fact;
import jess.Rete;

/**
 * Finds facts in the working memory by a query such as "MANIFEST::ANTENNA (purpose relay-user)":
 * the facts of that MODULE::TEMPLATE in assertion order, kept when each (slot value) pair matches.
 */
public class QueryBuilder {

	private static final Pattern SLOT = Pattern.compile("\\(\\s*(\\S+)\\s+([^)]*?)\\s*\\)");
	private final Rete rete;

	public QueryBuilder(Rete rete) {
		this.rete = rete;
	}

	public ArrayList<Fact> makeQuery(String query) {
		String name = query.trim().split("[\\s(]", 2)[0];
		Matcher slots = SLOT.matcher(query);
		ArrayList<Fact> facts = new ArrayList<Fact>();
		for (Fact f : rete.listFacts()) {
			boolean match = name.equals(f.getModule() + "::" + f.getDeftemplate().getBaseName());
			slots.reset();
			while (match && slots.find())
				match = f.getSlotValue(slots.group(1)).toString().equals(slots.group(2));
			if (match)
				facts.add(f);
		}
		return facts;
	}
}
