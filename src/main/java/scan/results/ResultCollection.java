/*
 * ResultCollection writes one semicolon-separated CSV row per added Result and keeps run metadata
 * (time stamp, input file, results file path, STK path) as Variants. The constructor opens the CSV
 * file and derives the results file path from the input file name. The first addResult also writes
 * a header row, and save closes the writer. Any exception during construction is printed and
 * swallowed, leaving the fields after the failing step null.
 */
package scan.results;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import scan.Params;
import scan.elements.Variant;

public class ResultCollection implements Serializable {

	private static final long serialVersionUID = -7325169494329732568L;
	protected Variant stamp;
	protected Variant filePath;
	protected Variant inputFile;
	protected Variant stkPath;
	/**
	 * Transient, so the writer is not serialized and is null in a deserialized copy.
	 */
	private transient CSVWriter writer;
	/**
	 * Counts the rows written so far; the header is written only when it reaches 1.
	 */
	private long n_results;
	
	public ResultCollection() {
		try {
			// Opens the file at the results prefix plus ".csv", with ';' as separator and (char)0
			// passed as the quote character.
			writer = new CSVWriter(new FileWriter(Params.path_save_results_files + ".csv"),';',(char)0);
			n_results=0;

			// Backslashes separate the date parts in the stamp.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy\\MM\\dd HH:mm:ss");
			stamp    = new Variant(dateFormat.format(new Date()));
			inputFile = new Variant(Params.input_file);
			// Find and set the name of the results file
			String tmp = "";
			// With an "INPUTS" extension the whole input_file is used; otherwise the text between
			// the first '/' and the first '.' is used, so "inputs/case1.xls" gives "case1". A name
			// without '.' makes substring throw, and the exception lands in the catch.
			if (Params.input_file_extension.equalsIgnoreCase("INPUTS")) {
				tmp = Params.input_file;
			} else {
				int ind1 = Params.input_file.indexOf("/");
				int ind2 = Params.input_file.indexOf(".");
				tmp = Params.input_file.substring(ind1+1, ind2);
			}
			tmp = Params.path_save_results + "/" + tmp;
			// The regex matches one backslash and the replacement emits two, so "a\b" becomes
			// "a\\b".
			filePath    = new Variant(tmp.replaceAll("\\\\","\\\\\\\\"));
			stkPath    = new Variant(Params.stk_path);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getStamp() {
		return (String)stamp.getValue();
	}

	public String getFilePath() {
		return (String)filePath.getValue();
	}

	public String getInputFile() {
		return (String)inputFile.getValue();
	}

	public String getStkPath() {
		return (String)stkPath.getValue();
	}

	public void addResult(Result result) {
		n_results++;
		Set<String> var_names = result.getArch().getVarNames();
		List<String> var_list = new ArrayList<String>(var_names);

		String[] vars = new String[var_list.size()+1];

		// The header is the first result's architecture variable names in that map's iteration
		// order, followed by "path". Each later row lists its own architecture's variables in its
		// own map's iteration order, with the path last.
		if (n_results == 1) {
			for (int i=0; i<var_list.size(); i++)
				vars[i] = var_list.get(i);
			vars[vars.length-1] = "path";
			writer.writeNext(vars);
		}

		for (int i=0; i<var_list.size(); i++) {
			Object var = result.getArch().getVariable(var_list.get(i));
			// Null variable values are written as empty cells.
			if (var != null)
				vars[i] = var.toString();
			else {
				vars[i] = "";
			}
		}
		vars[vars.length-1] = result.path;
		writer.writeNext(vars);
	}

	public void save()  throws Exception {
		// Closing the writer flushes the buffered rows to the CSV file.
		writer.close();
	}

}
