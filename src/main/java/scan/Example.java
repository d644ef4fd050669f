package scan;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jess.Fact;

import scan.elements.Architecture;
import scan.results.JavaResultCollection;
import scan.results.MatlabResultCollection;
import scan.results.Result;
import scan.results.ResultCollection;
import scan.scheduler.Scheduler;

/**
 * Runs the whole chain: the facts file into a Resource, the scheduler over the STK files of the
 * named constellations, then a Result of each MANIFEST::ARCHITECTURE fact saved to the results
 * folder as .mat files and as the CSV, .mat and .rs collections.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: Example <facts file> <STK folder> <results folder> <constellation>...");
			System.exit(1);
		}
		Params.input_file = args[0];
		Params.stk_path = args[1];
		Params.path_save_results = args[2];
		Params.path_save_results_files = args[2] + "/" + new File(args[0]).getName().replaceFirst("\\.[^.]*$", "");
		Params.paths_test.addAll(Arrays.asList(args).subList(3, args.length));
		new File(Params.path_save_results_files).mkdirs();

		Resource res = new Resource();
		res.getRete().eval(new String(Files.readAllBytes(new File(args[0]).toPath())));
		Scheduler scheduler = new Scheduler(res);
		scheduler.loadVisibilityWindows();
		scheduler.applyPathsConditions();
		scheduler.schedule();
		System.out.println(res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT").size() + " contacts scheduled");

		ResultCollection csv = new ResultCollection();
		MatlabResultCollection mat = new MatlabResultCollection();
		JavaResultCollection java = new JavaResultCollection();
		for (Fact f : res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE")) {
			Result result = new Result(new Architecture(f), res);
			result.save2MATLAB();
			csv.addResult(result);
			mat.addResult(result);
			java.addResult(result);
			System.out.println(result.getArch().getVariable("id") + ": " + result);
		}
		csv.save();
		mat.save();
		java.save();
	}
}
