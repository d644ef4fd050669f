package scan.elements;

import java.io.Serializable;

import jess.JessException;
import jess.RU;
import jess.Value;
import jess.ValueVector;

import scan.decisions.Decision;

/**
 * One named value of an Element, possibly bound to the Decision that sets it.
 */
public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
	private final Decision decision;
	private final Object value;

	/**
	 * An integer becomes an Integer, a float a Double, a list its items' text joined by spaces and
	 * anything else its text, so nil stays "nil".
	 */
	public Variable(String name, Value v) throws JessException {
		this.name = name;
		this.decision = null;
		if (v.type() == RU.INTEGER)
			value = v.intValue(null);
		else if (v.type() == RU.FLOAT)
			value = v.floatValue(null);
		else if (v.type() == RU.LIST) {
			ValueVector list = v.listValue(null);
			String str = "";
			for (int i = 0; i < list.size(); i++)
				str += (i == 0 ? "" : " ") + list.get(i).stringValue(null);
			value = str;
		}
		else
			value = v.stringValue(null);
	}

	public Variable(String name, Decision decision, Object value) {
		this.name = name;
		this.decision = decision;
		this.value = value;
	}

	public Decision getDecision() {
		return decision;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * The slot as it is written in a fact, e.g. (lifecycle-cost 100.5).
	 */
	public String toJessString() {
		return "(" + name + " " + value + ")";
	}

	/**
	 * A Double with two decimals, anything else as toString.
	 */
	public String toFormattedString() {
		return value instanceof Double ? String.format("%.2f", value) : toString();
	}
}
