package scan.elements;

import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

/**
 * Conversion of values to MATLAB arrays.
 */
public class GenericValue {

	/**
	 * A Number becomes a 1x1 double, anything else a char array of its text, null an empty one.
	 */
	public static MLArray cast2MLArray(Variant v) {
		Object o = v.getValue();
		if (o instanceof Number)
			return new MLDouble("value", new double[] {((Number) o).doubleValue()}, 1);
		return new MLChar("value", o == null ? "" : o.toString());
	}
}
