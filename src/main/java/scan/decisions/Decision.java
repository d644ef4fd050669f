package scan.decisions;

import java.io.Serializable;

/**
 * An architectural decision. A Variable bound to one keeps its value when its Architecture is
 * updated from a fact.
 */
public class Decision implements Serializable {

	private static final long serialVersionUID = 1L;
}
