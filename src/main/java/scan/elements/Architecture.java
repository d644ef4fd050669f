package scan.elements;

import java.util.HashMap;

import jess.Fact;

import scan.results.Result;

/**
 * The element of an evaluated architecture. Its variables bound to a decision are kept when it is
 * updated from a fact.
 */
public class Architecture extends Element {

	private static final long serialVersionUID = 1L;
	private Result result;

	public Architecture(HashMap<String, Variable> var_map, String module, String template) {
		super(var_map, module, template);
	}

	public Architecture(Fact fact) throws Exception {
		super(fact);
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
