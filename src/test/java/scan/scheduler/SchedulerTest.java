/*
 * Runs the scheduler over the example run and over windows and paths written as small CSV files
 * for a made-up constellation T. It checks which windows survive the path conditions and which
 * SCH-CONTACT facts schedule() asserts. Each case goes through start(), which evaluates the facts
 * and then calls loadVisibilityWindows and applyPathsConditions, in that order, on a fresh
 * Scheduler; the tests then call schedule. Params is static, so start() resets the STK folder and
 * the constellation list each time.
 */
package scan.scheduler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jess.Fact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scan.Params;
import scan.Resource;

public class SchedulerTest {

	/**
	 * Relay-user antenna A and user antenna B sit on satellite S and both list payload P, which is
	 * on A in band S at 10.0 with one beam and no MA scheme; the STK rows name the antennas by
	 * their copy-from names RA and RB.
	 */
	private static final String MANIFEST = "(assert (MANIFEST::CONSTELLATION (name C)) (MANIFEST::GROUND-STATION (copy-from G))"
			+ " (MANIFEST::USER (copy-from U)) (MANIFEST::USER (copy-from V))"
			+ " (MANIFEST::ANTENNA (id A) (copy-from RA) (satellite S) (constellation C) (constel-name C) (purpose relay-user) (payloads P))"
			+ " (MANIFEST::ANTENNA (id B) (copy-from RB) (satellite S) (constellation C) (constel-name C) (purpose user) (payloads P))"
			+ " (MANIFEST::PAYLOAD (id P) (antenna A) (satellite S) (band S) (data-rate 10.0) (beams 1) (MA-scheme SA)))";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Scheduler scheduler;

	/** Writes the windows and paths of constellation T as CSV rows and starts from them. */
	private Resource load(String facts, String windows, String paths) throws Exception {
		File stk = folder.newFolder();
		// The first line is there because Resource skips one header line.
		Files.write(new File(stk, "T-windows.csv").toPath(), ("header\n" + windows).getBytes());
		Files.write(new File(stk, "T-paths.csv").toPath(), ("header\n" + paths).getBytes());
		return start(stk.getPath(), "T", MANIFEST + facts);
	}

	/** Evals the facts and loads the windows and paths of the constellation under stkPath through the path conditions. */
	private Resource start(String stkPath, String constellation, String facts) throws Exception {
		Params.stk_path = stkPath;
		Params.paths_test.clear();
		Params.paths_test.add(constellation);
		Resource res = new Resource();
		res.getRete().eval(facts);
		// The scheduler is kept in a field so that windows() can read its allWindows after
		// loading.
		scheduler = new Scheduler(res);
		scheduler.loadVisibilityWindows();
		scheduler.applyPathsConditions();
		return res;
	}

	private static List<String> contacts(Resource res) throws Exception {
		List<String> contacts = new ArrayList<String>();
		for (Fact f : res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT"))
			contacts.add(f.getSlotValue("node1") + " " + f.getSlotValue("node2") + " " + f.getSlotValue("node2-pay")
					+ " " + f.getSlotValue("tStart") + "-" + f.getSlotValue("tEnd"));
		return contacts;
	}

	private static String request(String user, int priority) {
		// Each request is one 50 s contact at 10.0, while a window is charged its whole length
		// times 10.0 against a station's traffic cap.
		return " (SCHEDULER::REQ-CONTACT (user " + user + ") (service s) (band S) (priority " + priority
				+ ") (num-contacts 1) (duration 50) (time-between 0) (contact-data-rate 10.0))";
	}

	private List<String> windows() {
		List<String> windows = new ArrayList<String>();
		for (VisibilityWindow w : scheduler.allWindows)
			windows.add(w.node2_ant + " " + w.tStart + "-" + w.tEnd);
		return windows;
	}

	@Test
	public void schedulesTheExampleRequests() throws Exception {
		// Reads examples/run1.clp and the SAT-A files under examples/stk, relative to the working
		// directory.
		Resource res = start("examples/stk", "SAT-A", new String(Files.readAllBytes(new File("examples/run1.clp").toPath())));
		scheduler.schedule();
		assertEquals(Arrays.asList("ISS SAT-A-1 PAY-S 0.0-600.0", "ISS SAT-A-1 PAY-S 2400.0-3000.0",
				"HUBBLE SAT-A-1 PAY-KA 1000.0-1900.0"), contacts(res));
	}

	@Test
	public void pathConditionsKeepCoveredRelayWindowsAndAllGroundStationWindows() throws Exception {
		load("", "U,UA,S,RA,C,S,relay,10,20\nU,UA,S,RA,C,S,relay,25,40\nU,UA,S,RB,C,S,relay,12,18\n",
				"S,C,G,false,10,30\n");
		// Only the RA window 10-20 lies inside the S-to-G path 10-30; 25-40 runs past it and the
		// RB window is dropped too, and the kept window shows the antenna id A.
		assertEquals(Arrays.asList("A 10.0-20.0"), windows());

		load("", "U,UA,S,RA,C,S,relay,10,20\nU,UA,G,RA,C,S,GS,50,60\n", "");
		// With no paths the relay window goes, but the window whose node2 is the ground station G
		// stays.
		assertEquals(Arrays.asList("A 50.0-60.0"), windows());
	}

	@Test
	public void trafficCapRefusesAWindowWhoseVolumeWouldReachIt() throws Exception {
		// The 0-100 window would carry 100 s at 10.0, which is 1000 and reaches the cap of 1000,
		// so only the 200-250 window (500) is used.
		Resource res = load("(assert (SCHEDULER::GS-TRAFFIC (id S) (max-traffic 1000))" + request("U", 1) + ")",
				"U,UA,S,RA,C,S,relay,0,100\nU,UA,S,RA,C,S,relay,200,250\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		assertEquals(Arrays.asList("U S P 200.0-250.0"), contacts(res));

		// The 0-30 train fails and charges nothing, so 100-170 (700) stays below the cap.
		res = load("(assert (SCHEDULER::GS-TRAFFIC (id S) (max-traffic 1000))" + request("U", 1) + ")",
				"U,UA,S,RA,C,S,relay,0,30\nU,UA,S,RA,C,S,relay,100,170\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		assertEquals(Arrays.asList("U S P 100.0-150.0"), contacts(res));
	}

	@Test
	public void windowsOnAScheduledAntennaKeepTheirFreeTime() throws Exception {
		String both = request("U", 1) + request("V", 0);
		String requests = "(assert" + both + ")";
		Resource res = load(requests, "U,UA,S,RA,C,S,relay,100,200\nV,VA,S,RA,C,S,relay,0,100\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		// U (priority 1) and V (priority 0) use the same antenna without overlapping, so each gets
		// the first 50 s of its own window.
		assertEquals(Arrays.asList("U S P 100.0-150.0", "V S P 0.0-50.0"), contacts(res));

		res = load(requests, "U,UA,S,RA,C,S,relay,0,100\nV,VA,S,RA,C,S,relay,0,200\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		// V's 0-200 window shares 0-50 with U's contact, so V starts at 50.
		assertEquals(Arrays.asList("U S P 0.0-50.0", "V S P 50.0-100.0"), contacts(res));

		// The V window trimmed to 50-200 carries 1500, which with U's 1000 stays below 2600.
		res = load("(assert (SCHEDULER::GS-TRAFFIC (id S) (max-traffic 2600))" + both + ")",
				"U,UA,S,RA,C,S,relay,0,100\nV,VA,S,RA,C,S,relay,20,200\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		// The trim is what matters here: untrimmed, V's 20-200 window would carry 180 s at 10.0,
		// which is 1800, and 1000 plus 1800 is 2800, which would reach the cap.
		assertEquals(Arrays.asList("U S P 0.0-50.0", "V S P 50.0-100.0"), contacts(res));
	}

	/**
	 * The timeout fails the test if schedule() has not finished within ten seconds.
	 */
	@Test(timeout = 10000)
	public void contactOfPriorityZeroIsScheduled() throws Exception {
		Resource res = load("(assert" + request("U", 1) + request("V", 0) + ")",
				"U,UA,S,RA,C,S,relay,0,100\nV,VA,S,RA,C,S,relay,200,300\n", "S,C,G,false,0,300\n");
		scheduler.schedule();
		assertEquals(Arrays.asList("U S P 0.0-50.0", "V S P 200.0-250.0"), contacts(res));
	}
}
