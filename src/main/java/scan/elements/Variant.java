package scan.elements;

import com.jmatio.types.MLArray;

import java.io.Serializable;

/**
 * A value of any type that can be exported to MATLAB.
 */
public class Variant implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}

	public MLArray toMATLABValue() {
		return GenericValue.cast2MLArray(this);
	}
}
