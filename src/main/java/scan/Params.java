package scan;

import java.util.ArrayList;

/**
 * The settings every part reads: where the input and the results are, which facts a Result keeps
 * and which constellations' STK files are loaded.
 */
public class Params {

	public static String input_file = "examples/run1.clp";
	public static String input_file_extension = "clp";
	public static String path_save_results = "results";
	public static String path_save_results_files = "results/run1";
	public static String stk_path = "examples/stk";
	public static int nDays = 1;
	public static ArrayList<String> paths_test = new ArrayList<String>();

	public static boolean save_manifest_facts = true;
	public static boolean save_basic_facts = true;
	public static boolean save_scheduler_facts = true;
	public static boolean save_stk_facts = true;
	public static boolean compute_perf = true;
}
