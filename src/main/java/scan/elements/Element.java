/*
 * Element is a named bag of Variables keyed by slot name and tagged with the module and template
 * it came from. Built from a Jess Fact, it copies every deftemplate slot into the map. It can be
 * rendered back as a Jess fact string or exported as a MATLAB struct. When an Architecture is
 * refreshed from a fact, any variable already bound to a Decision is left untouched.
 */
package scan.elements;

import com.jmatio.types.MLStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jess.Fact;

import scan.decisions.Decision;

public class Element implements Serializable {

	private static final long serialVersionUID = 7779397852734767052L;
	protected final HashMap<String, Variable> var_map;
	protected final String module;
	protected final String template;

	public Element() {
		var_map = new HashMap<String, Variable>();
		module = "";
		template = "";
	}

	/**
	 * Fills the map from every slot of the fact before recording the fact's module and the
	 * template's base name; updateVarMap does not read module or template, so this order is
	 * harmless.
	 */
	public Element(Fact fact) throws Exception {
		var_map = new HashMap<String, Variable>();
		updateVarMap(fact);
		module = fact.getModule();
		template = fact.getDeftemplate().getBaseName();
	}

	public Element(HashMap<String, Variable> var_map, String module, String template) {
		// The map is copied, so later puts on this element leave the caller's map unchanged; the
		// Variable objects themselves are shared.
		this.var_map = new HashMap<String, Variable>(var_map);
		this.module = module;
		this.template = template;
	}

	public String getModule() {
		return module;
	}

	public String getTemplate() {
		return template;
	}

	public String getName() {
		return module + "::" + template;
	}

	/**
	 * Returns the live map, so changes made through it change this element.
	 */
	public HashMap<String, Variable> getVarMap() {
		return var_map;
	}
	
	public Set<String> getVarNames() {
		return var_map.keySet();
	}
	
	public List<Variable> listVariables() {
		return new ArrayList<Variable>(var_map.values());
	}

	/**
	 * The key must already be present, since its current Decision is read before the Variable is
	 * replaced by a new one holding o with that same Decision; an absent key makes get return null
	 * and the call throws a NullPointerException.
	 */
	public void setVariable(String key, Object o) throws Exception {
		Decision d = var_map.get(key).getDecision();
		var_map.put(key, new Variable(key, d, o));
	}

	public Object getVariable(String key) {
		return var_map.get(key).getValue();
	}

	public String getVariableAsString(String key) {
		return var_map.get(key).toString();
	}

	public String getVariableAsJessString(String key) {
		return var_map.get(key).toJessString();
	}

	public String getVariableAsFormattedString(String key) {
		return var_map.get(key).toFormattedString();
	}

	public void updateVarMap(Fact fact) throws Exception {
		// Get fact slot names
		String[] slot_names = fact.getDeftemplate().getSlotNames();
		// Fill variables
		for (String slot_name : slot_names) {
			// For an Architecture, a slot whose existing variable carries a non-null Decision is
			// skipped so the fact's value cannot overwrite it; every other slot, including one not
			// yet in the map, gets a fresh Variable from the fact.
			if (this instanceof Architecture && var_map.get(slot_name) != null && var_map.get(slot_name).getDecision() != null)
				// Architecture variables bound to a decision are kept
				;
			else
				var_map.put(slot_name, new Variable(slot_name, fact.getSlotValue(slot_name)));
		}
	}

	public String toFactString() {
		// Produces "(MODULE::TEMPLATE v1 v2 ...)", with each variable's Jess string separated by
		// spaces in HashMap iteration order; with no variables, module M and template T give
		// "(M::T)".
		String str_fact = "(" + module + "::" + template;
		for (String key : var_map.keySet())
			str_fact = str_fact + " " + var_map.get(key).toJessString();
		str_fact = str_fact + ")";
		return str_fact;
	}

	public String toString() {
		return toFactString();
	}

	/**
	 * Builds a 1x1 struct with template and module fields plus one field per variable. Hyphens
	 * become underscores because MATLAB field names cannot contain them, so "lifecycle-cost"
	 * becomes lifecycle_cost.
	 */
	public MLStructure toMATLABStructure() {
		int[] dims = {1, 1};
		MLStructure struct = new MLStructure("Element", dims);

		// Template
		struct.setField("template", new Variant(template).toMATLABValue());

		// Module
		struct.setField("module", new Variant(module).toMATLABValue());

		// Variables
		for (String key : var_map.keySet())
			struct.setField(key.replace("-", "_"), new Variant(getVariable(key)).toMATLABValue());

		return struct;
	}
}
