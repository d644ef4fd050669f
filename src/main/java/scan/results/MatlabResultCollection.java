/*
 * Converts each added Result straight into a MATLAB structure and keeps only that structure. The
 * collection's stamp, file path, input file and STK path are written alongside into a single .mat
 * file. The superclass constructor runs first, so those Variants are already set when this
 * constructor copies them into the top-level struct.
 */
package scan.results;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import scan.elements.GenericValue;

public class MatlabResultCollection extends ResultCollection implements Serializable {

	private MLStructure struct;
	private List<MLStructure> results = new ArrayList<MLStructure>();

	public MatlabResultCollection() {
		int[] dim = {1,1};
		struct = new MLStructure("ResultCollection",dim);
		struct.setField("stamp",GenericValue.cast2MLArray(stamp));
		struct.setField("filePath",GenericValue.cast2MLArray(filePath));
		struct.setField("inputFile",GenericValue.cast2MLArray(inputFile));
		struct.setField("stkPath",GenericValue.cast2MLArray(stkPath));
	}

	@Override
	public void addResult(Result result) {
		// The conversion must happen before clearElements, because the structure includes the
		// element lists that the clear discards.
		MLStructure struct = result.toMATLABStructure();
		results.add(struct);
		result.clearElements();
	}

	@Override
	public void save() throws Exception {
		// Every save rebuilds a 1xN cell from all structures gathered so far and overwrites the
		// "results" field; with no results the cell is 1x0.
		int[] dims = {1,results.size()};
		MLCell structs = new MLCell("results", dims);
		int i = 0;
		for (MLStructure result : results)
			structs.set(result, i++);
		struct.setField("results",structs);
		MatFileWriter writer = new MatFileWriter();
		List tmp = new ArrayList();
		tmp.add(struct);
		writer.write(filePath+".mat",tmp);
	}

}
