package scan.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jmatio.types.MLDouble;

import java.util.HashMap;
import java.util.List;

import jess.Fact;

import org.junit.Test;

import scan.Resource;
import scan.decisions.Decision;

public class ElementTest {

	@Test
	public void factBecomesElementAndAssertsAgain() throws Exception {
		Resource res = new Resource();
		res.getRete().eval("(assert (MANIFEST::ANTENNA (id a1) (purpose relay-user) (payloads p1 p2) (beams 3) (cost 10.5))"
				+ " (MANIFEST::ANTENNA (id a2) (purpose user)))");
		// Only a1 matches, because the query compares the text of each slot value with relay-user.
		List<Fact> facts = res.getQueryBuilder().makeQuery("MANIFEST::ANTENNA (purpose relay-user)");
		assertEquals(1, facts.size());

		Element e = new Element(facts.get(0));
		assertEquals("MANIFEST::ANTENNA", e.getName());
		// The integer 3, the float 10.5 and the two-item list come back as Integer, Double and the
		// space-joined "p1 p2", and a2, given no beams, reads the symbol nil as text.
		assertEquals(3, e.getVariable("beams"));
		assertEquals(10.5, e.getVariable("cost"));
		assertEquals("p1 p2", e.getVariable("payloads"));
		assertEquals("a1", e.getVariable("id"));
		assertEquals("nil", new Element(res.getQueryBuilder().makeQuery("MANIFEST::ANTENNA (id a2)").get(0)).getVariable("beams"));
		assertEquals(10.5, ((MLDouble) e.toMATLABStructure().getField("cost")).get(0), 0);

		Resource again = new Resource();
		// toFactString must give text that assert accepts, and the copy read from a fresh memory
		// must have the same names and values.
		again.getRete().eval("(assert " + e.toFactString() + ")");
		Element copy = new Element(again.getQueryBuilder().makeQuery("MANIFEST::ANTENNA").get(0));
		assertEquals(e.getVarNames(), copy.getVarNames());
		for (String name : e.getVarNames())
			assertEquals(e.getVariable(name), copy.getVariable(name));
	}

	@Test
	public void decisionBoundVariablesAreKept() throws Exception {
		Decision d = new Decision();
		HashMap<String, Variable> vars = new HashMap<String, Variable>();
		vars.put("orbit", new Variable("orbit", d, "LEO"));
		Architecture arch = new Architecture(vars, "MANIFEST", "ARCHITECTURE");

		// setVariable changes the value but keeps the bound decision.
		arch.setVariable("orbit", "MEO");
		assertSame(d, arch.getVarMap().get("orbit").getDecision());

		Resource res = new Resource();
		res.getRete().eval("(assert (MANIFEST::ARCHITECTURE (orbit GEO) (benefit 0.7)))");
		// The fact's GEO does not replace the decision-bound MEO, while benefit, which was absent
		// before, is taken from the fact.
		arch.updateVarMap(res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE").get(0));
		assertEquals("MEO", arch.getVariable("orbit"));
		assertEquals(0.7, arch.getVariable("benefit"));
	}
}
