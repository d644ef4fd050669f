/*
 * Builds Results from a small working memory and checks which modules they keep under the Params
 * flags. It also checks what they write to MATLAB, to the CSV, .mat and serialized .rs
 * collections, and how two Results compare by dominance and distance. Params is static, so
 * settings() sets every field the Results read before each test, and all files go under a
 * temporary folder.
 */
package scan.results;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLCell;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scan.Params;
import scan.Resource;
import scan.elements.Architecture;

public class ResultTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void settings() throws Exception {
		Params.input_file = "in/run1.clp";
		Params.path_save_results = folder.getRoot().getPath();
		// The CSV and the .rs file are read at this run folder's path plus .csv and .rs.
		Params.path_save_results_files = folder.newFolder("run1").getPath();
		Params.save_manifest_facts = Params.save_basic_facts = Params.save_scheduler_facts = true;
		// STK facts are not kept, so a Result's STK module below is null rather than empty.
		Params.save_stk_facts = false;
		Params.compute_perf = true;
	}

	private Result result(String id, double benefit, int cost) throws Exception {
		Resource res = new Resource();
		// Asserts one fact in each of the MANIFEST, SCHEDULER and STK modules, plus the
		// architecture, whose id, benefit and cost are the arguments.
		res.getRete().eval("(assert (MANIFEST::SATELLITE (id s1)) (MANIFEST::USER (id u1))"
				+ " (SCHEDULER::SCH-CONTACT (id 0) (tStart 0.0) (tEnd 60.0)) (STK::VISIBILITY-WINDOW (id 1))"
				+ " (MANIFEST::ARCHITECTURE (id " + id + ") (benefit " + benefit + ") (lifecycle-cost " + cost + ")))");
		return new Result(new Architecture(res.getQueryBuilder().makeQuery("MANIFEST::ARCHITECTURE").get(0)), res);
	}

	private void addTwoAndSave(ResultCollection collection) throws Exception {
		collection.addResult(result("a1", 0.8, 100));
		collection.addResult(result("a2", 0.6, 200));
		collection.save();
	}

	@Test
	public void resultKeepsTheFlaggedModulesAndSavesToMATLAB() throws Exception {
		Result r = result("a1", 0.8, 100);
		// The lower-case name still finds the module, DEMAND has no facts and gives an empty list,
		// and STK, switched off, gives null.
		assertEquals(2, r.getModuleElements("manifest").size());
		assertEquals(1, r.getElements("SCHEDULER", "sch-contact").size());
		assertEquals(0, r.getModuleElements("DEMAND").size());
		assertNull(r.getModuleElements("STK"));
		assertEquals(0.8, r.getBenefit(), 0);
		assertEquals(100, r.getCost(), 0);

		r.save2MATLAB();
		// save2MATLAB writes <id>.mat into the run folder as a structure named Result, whose
		// MANIFEST field is a cell of two.
		MLStructure read = (MLStructure) new MatFileReader(Params.path_save_results_files + "/a1.mat").getMLArray("Result");
		assertEquals(0.8, ((MLDouble) read.getField("benefit")).get(0), 0);
		assertEquals(2, ((MLCell) read.getField("MANIFEST")).getN());

		// With compute_perf off, the fact's benefit of 5 is not what getBenefit returns, and the
		// test asks only for a value below 1 that the architecture's benefit variable also holds.
		Params.compute_perf = false;
		r = result("a2", 5, 100);
		assertTrue(r.getBenefit() < 1);
		assertEquals(r.getBenefit(), r.getArch().getVariable("benefit"));
	}

	@Test
	public void csvHasTheHeaderAndOneRowAResult() throws Exception {
		ResultCollection rc = new ResultCollection();
		addTwoAndSave(rc);
		List<String> lines = Files.readAllLines(new File(Params.path_save_results_files + ".csv").toPath());
		// The file has a header and one row for each of the two results, split on semicolons, with
		// the path of the result's .mat file last.
		assertEquals(3, lines.size());
		String[] header = lines.get(0).split(";");
		assertEquals("path", header[header.length - 1]);
		String[] row = lines.get(2).split(";");
		assertEquals("a2", row[Arrays.asList(header).indexOf("id")]);
		assertEquals(Params.path_save_results_files + "/a2.mat", row[row.length - 1]);
	}

	@Test
	public void matlabCollectionHoldsAResultsCell() throws Exception {
		MatlabResultCollection mc = new MatlabResultCollection();
		addTwoAndSave(mc);
		MLStructure read = (MLStructure) new MatFileReader(mc.getFilePath() + ".mat").getMLArray("ResultCollection");
		// The results field is a 1x2 cell, one column for each result.
		assertArrayEquals(new int[] {1, 2}, read.getField("results").getDimensions());
	}

	@Test
	public void javaCollectionReadsBack() throws Exception {
		JavaResultCollection jc = new JavaResultCollection();
		// Saved with no results, the collection must still read back as a ResultCollection with
		// the same stamp and file path.
		jc.save();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(folder.getRoot() + "/run1.rs"))) {
			ResultCollection read = (ResultCollection) in.readObject();
			assertEquals(jc.getStamp(), read.getStamp());
			assertEquals(jc.getFilePath(), read.getFilePath());
		}
	}

	@Test
	public void dominanceAndDistance() throws Exception {
		Result better = result("a1", 0.8, 100);
		Result worse = result("a2", 0.6, 100);
		// At the same cost, higher benefit dominates (1), the reverse gives -1, and equal benefit
		// and cost give 0.
		assertEquals(1, better.dominates(worse));
		assertEquals(-1, worse.dominates(better));
		assertEquals(0, better.dominates(result("a3", 0.8, 100)));
		// A benefit gap of 0.3 and a cost gap of 4000 must give sqrt(0.34).
		assertEquals(Math.sqrt(0.34), result("a4", 0.5, 4000).distance(result("a5", 0.2, 0)), 1e-9);
	}
}
