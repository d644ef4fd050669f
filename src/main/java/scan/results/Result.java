/*
 * Result records one evaluated Architecture: its benefit, cost and crowding distance, plus the
 * Jess facts selected by Params flags, converted to Elements and grouped under an upper-case
 * module key. The Resource constructor links the architecture back to this result and pulls each
 * fact group through the query builder. It then reads the benefit and lifecycle-cost from the
 * architecture. dominates and distance compare results on benefit and cost. toMATLABStructure and
 * save2MATLAB export everything, and clearElements drops the fact lists once they are no longer
 * needed.
 */
package scan.results;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLStructure;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jess.Fact;

import scan.Params;
import scan.Resource;
import scan.elements.Architecture;
import scan.elements.Element;
import scan.elements.Variant;

public class Result implements Serializable {

	private static final long serialVersionUID = -4511498591857202099L;
	private Architecture arch;
	private HashMap<String,List<Element>> elements;
	private double benefit;
	private double cost;
	private double crowding_distance;
	public String path;

	public Result() {
		this.arch = null;
		this.elements = new HashMap<String, List<Element>>();
		this.benefit = 0.0;
		this.cost = 0.0;
		this.crowding_distance = 0.0;
		this.path = null;
	}

	/**
	 * Benefit and cost start at -1.0 here, not 0.0. The path joins the results directory with the
	 * architecture's "id" variable, so id 42 gives ".../42.mat".
	 */
	public Result(Architecture arch) {
		this.arch = arch;
		this.elements = new HashMap<String, List<Element>>();
		this.benefit = -1.0;
		this.cost = -1.0;
		this.crowding_distance = 0.0;
		this.path = Params.path_save_results_files + "/" + arch.getVariable("id") + ".mat";
	}

	public Result(Architecture arch, Resource res) throws Exception {
		this.arch = arch;
		// The architecture receives a back-reference to this result before any facts are
		// collected.
		arch.setResult(this);
		this.elements = new HashMap<String, List<Element>>();
		this.path = Params.path_save_results_files + "/" + arch.getVariable("id") + ".mat";

		// Each save method stores its list under one key (MANIFEST, CAPABILITIES, SATISFACTION,
		// DEMAND, SCHEDULER, LINKS or STK), and only the groups enabled in Params appear.
		if (Params.save_manifest_facts)
			saveManifestFacts(res);
		if (Params.save_basic_facts) {
			saveCapabilitiesFacts(res);
			saveSatisfactionFacts(res);
			saveDemandFacts(res);
		}
		if (Params.save_scheduler_facts) {
			saveSchedulerFacts(res);
			saveLinksFacts(res);
		}
		if (Params.save_stk_facts)
			saveSTKFacts(res);

		if (!Params.compute_perf) {
			// When performance is not computed, benefit is a uniform random value in [0,1) and is
			// also written back to the architecture's "benefit" variable.
			Random rand = new Random();
			benefit = rand.nextDouble();
			arch.setVariable("benefit", benefit);
		}
		else {
			Object o = arch.getVariable("benefit");
			// The "benefit" variable must be an Integer or a Double; an Integer 3 becomes 3.0.
			benefit = o instanceof Integer ? 1.0 * (Integer)o : (Double)o;
		}
		// If lifecycle-cost is neither Integer nor Double, cost keeps the field default of 0.0,
		// because this constructor does not set it otherwise.
		if (arch.getVariable("lifecycle-cost") instanceof Integer)
			this.cost = (Integer)arch.getVariable("lifecycle-cost");
		else if (arch.getVariable("lifecycle-cost") instanceof Double)
			this.cost = (Double)arch.getVariable("lifecycle-cost");

		this.crowding_distance = 0.0;
	}

	public Architecture getArch() {
		return arch;
	}

	public Double getBenefit() {
		return benefit;
	}

	public Double getCost() {
		return cost;
	}

	public HashMap<String, List<Element>> getAllElements() {
		return this.elements;
	}

	public Double getCrowdingDistance() {
		return crowding_distance;
	}

	public void setCrowdingDistance(Double crowd_distance) {
		this.crowding_distance = crowd_distance;
	}

	public String[] getKeys() {
		// Key order follows HashMap iteration, not insertion.
		Object[] tmp = elements.keySet().toArray();
		String[] keys = new String[tmp.length];
		for (int i = 0; i<keys.length; i++)
			keys[i] = (String)tmp[i];
		return keys;
	}

	public List<Element> getModuleElements(String module) {
		// Keys are stored in upper case, so the argument is upper-cased first. A missing module
		// prints the available keys and returns null; because each key is prefixed with ", ", the
		// message reads "Try , MANIFEST, STK".
		module = module.toUpperCase();
		List<Element> el = elements.get(module);
		if (el != null)
			return el;
		else {
			String[] keys = elements.keySet().toArray(new String[0]);
			String str = "";
			for (String key : keys)
				str = str + ", " + key;
			System.out.println("Module " + module + " not available. Try " + str);
			return null;
		}
	}

	/**
	 * The module must exist, or tmp is null; templates are matched case-insensitively.
	 */
	public List<Element> getElements(String module, String template) {
		List<Element> els = new ArrayList<Element>();
		List<Element> tmp = elements.get(module.toUpperCase());
		for (int i =0; i<tmp.size(); i++)
			if (tmp.get(i).getTemplate().equalsIgnoreCase(template))
				els.add(tmp.get(i));
		return els;
	}

	public boolean isEmpty () {
		return elements.isEmpty();
	}

	private void saveManifestFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::CONSTELLATION"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::SATELLITE"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::ANTENNA"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::PAYLOAD"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::SERVICE"));
		tmp.addAll(res.getQueryBuilder().makeQuery("MANIFEST::USER"));
		elements.put("MANIFEST", facts2elements(tmp));
	}

	private void saveCapabilitiesFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("CAPABILITIES::REQUIREMENT"));
		tmp.addAll(res.getQueryBuilder().makeQuery("CAPABILITIES::CAPABILITY"));
		elements.put("CAPABILITIES", facts2elements(tmp));
	}

	private void saveSatisfactionFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::USER"));
		tmp.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::OBJECTIVE"));
		tmp.addAll(res.getQueryBuilder().makeQuery("SATISFACTION::STAKEHOLDER"));
		elements.put("SATISFACTION", facts2elements(tmp));
	}

	 private void saveSchedulerFacts(Resource res) throws Exception {
	 	ArrayList<Fact> tmp = new ArrayList<Fact>();
	 	tmp.addAll(res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT"));
		tmp.addAll(res.getQueryBuilder().makeQuery("SCHEDULER::REQ-CONTACT"));
	 	elements.put("SCHEDULER", facts2elements(tmp));
	 }

	private void saveDemandFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("DEMAND::PAIR"));
		elements.put("DEMAND", facts2elements(tmp));
	}

	private void saveLinksFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("LINKS::RF-LINK-BUDGET"));
		tmp.addAll(res.getQueryBuilder().makeQuery("LINKS::OPT-LINK-BUDGET"));
		elements.put("LINKS", facts2elements(tmp));
	}

	private void saveSTKFacts(Resource res) throws Exception {
		ArrayList<Fact> tmp = new ArrayList<Fact>();
		tmp.addAll(res.getQueryBuilder().makeQuery("STK::VISIBILITY-WINDOW"));
		tmp.addAll(res.getQueryBuilder().makeQuery("STK::EXPLANATION-WINDOW"));
		elements.put("STK", facts2elements(tmp));
	}

	/**
	 * Each fact becomes an Element through Element(Fact), which copies all its slots.
	 */
	private List facts2elements(List<Fact> facts) throws Exception {
		List els = new ArrayList<Element>();
		for (Fact f : facts) {
			els.add(new Element(f));
		}
		return els;
	}

	/*
	 * This function returns 1 if this result dominates r2, -1 if r2
	 * dominates this result, and 0 otherwise
	 */
	public int dominates(Result r2) {
		// Higher benefit and lower cost win. For example, this (0.8, 100) against r2 (0.6, 120)
		// gives x1=0.2 and x2=-20, so the result is 1. Equal results give 0, and so do results
		// like (0.8, 130) against (0.6, 120), where x1 and x2 are both positive.
		double x1 = this.getBenefit() - r2.getBenefit();
		double x2 = this.getCost() - r2.getCost();
		if (x1 >= 0 && x2 <= 0 && (x1 != 0 || x2 != 0))
			return 1;
		else if (x1 <= 0 && x2 >= 0 && (x1 != 0 || x2 != 0))
			return -1;
		else
			return 0;
	}
	
	/* This function computes the distance between the current result
	 * and Result other.
	 *
	 */
	public double distance(Result other) {
		double normBenefit       = this.benefit;
		// Cost is divided by 8000 while benefit is left as is, then the Euclidean distance is
		// taken. For example, equal benefits with costs 800 and 0 give 0.1.
		double normCost          = this.cost/ 8000;
		double other_normBenefit = other.getBenefit();
		double other_normCost    = other.getCost()/ 8000;

		return Math.sqrt(Math.pow(normBenefit-other_normBenefit, 2) + Math.pow(normCost-other_normCost, 2));
	}

	public String toString () {
		return "Benefit = " + benefit + " || Cost = " + cost;
	}

	public MLStructure toMATLABStructure() {
		int[] dim = {1,1};
		MLStructure ret = new MLStructure("Result",dim);
		ret.setField("benefit",new Variant(benefit).toMATLABValue());
		ret.setField("cost",new Variant(cost).toMATLABValue());
		ret.setField("crowding_distance",new Variant(crowding_distance).toMATLABValue());
		// Each elements key adds a field holding a 1xN cell of element structs; with no elements,
		// only benefit, cost, crowding_distance and architecture are set.
		ret.setField("architecture",arch.toMATLABStructure());
		for (String key : elements.keySet()) {
			int[] dims = {1,elements.get(key).size()};
			MLCell structs = new MLCell(key,dims);
			int i=0;
			for (Element el : elements.get(key))
				structs.set(el.toMATLABStructure(),i++);
			ret.setField(key, structs);
		}
		return ret;
	}

	/**
	 * After this, toMATLABStructure emits no module fields.
	 */
	public void clearElements() {
		this.elements.clear();
	}

	public void save2MATLAB() throws IOException {
		MatFileWriter writer = new MatFileWriter();
		List tmp = new ArrayList();
		tmp.add(this.toMATLABStructure());
		// Writes to the path set at construction; the no-argument constructor leaves path null.
		writer.write(path,tmp);
	}

}
