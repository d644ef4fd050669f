/*
 * Drives the Scheduler of scan.utils directly on SEL-CONTACT and VIABLE-WINDOW facts, with no STK
 * files. schedule() asserts a GS-TRAFFIC fact that caps station G at 1000, then calls
 * getGSTraffic, schedule and assertGSTraffic, in that order, on the same Resource. The tests read
 * each SCH-CONTACT back as its id, window id, time span and data volume.
 */
package scan.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jess.Fact;

import org.junit.Test;

import scan.Resource;

public class SchedulerTest {

	/**
	 * Each selected contact lasts 100 at 10.0, so a full contact carries 1000, with 50 between
	 * repeats.
	 */
	private static final String CONTACT = "(SCHEDULER::SEL-CONTACT (user U) (service s) (band S) (init-duration 100)"
			+ " (time-between 50) (nominal-data-rate 10.0))";

	private static String window(int id, int tStart, int tEnd, String overlapping, String node2) {
		return "(SCHEDULER::VIABLE-WINDOW (id " + id + ") (tStart " + tStart + ") (tEnd " + tEnd + ")"
				+ " (multiple-bands no) (overlapping " + overlapping + ") (node2-pos " + node2 + "))";
	}

	private static List<String> contacts(Resource res) {
		List<String> contacts = new ArrayList<String>();
		for (Fact f : res.getQueryBuilder().makeQuery("SCHEDULER::SCH-CONTACT"))
			contacts.add(f.getSlotValue("id") + " " + f.getSlotValue("window-id") + " " + f.getSlotValue("tStart")
					+ "-" + f.getSlotValue("tEnd") + " " + f.getSlotValue("data-volume"));
		return contacts;
	}

	private static Resource schedule(String facts) throws Exception {
		Resource res = new Resource();
		res.getRete().eval("(assert (SCHEDULER::GS-TRAFFIC (id G) (max-traffic 1000))" + facts + ")");
		Scheduler scheduler = new Scheduler();
		scheduler.getGSTraffic(res);
		scheduler.schedule(res);
		scheduler.assertGSTraffic(res);
		return res;
	}

	@Test
	public void schedulesEachSelectedContactInTheRestOfAUsedWindow() throws Exception {
		Resource res = schedule(CONTACT + CONTACT + window(1, 0, 1000, "no", "H"));
		// Both contacts share window 1, and the second starts 50 after the first ends at 100;
		// assertGSTraffic leaves a second GS-TRAFFIC fact beside the one for G.
		assertEquals(Arrays.asList("0 1 0.0-100.0 1000.0", "1 1 150.0-250.0 1000.0"), contacts(res));
		assertEquals(2, res.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC").size());
	}

	@Test
	public void overlappingWindowIsPreferred() throws Exception {
		Resource res = schedule(CONTACT + window(1, 0, 500, "no", "H") + window(2, 0, 1000, "yes", "H"));
		// Window 1 would also fit, but the overlapping window 2 is taken.
		assertEquals(Arrays.asList("0 2 0.0-100.0 1000.0"), contacts(res));
	}

	@Test
	public void trafficCapRefusesAWindowWhoseVolumeWouldReachIt() throws Exception {
		Resource res = schedule(CONTACT + window(1, 0, 100, "no", "G") + window(2, 0, 100, "no", "H"));
		// Window 1 on G would carry 1000 and reach G's cap, so window 2 on H is used.
		assertEquals(Arrays.asList("0 2 0.0-100.0 1000.0"), contacts(res));

		// The 0-40 train on G fails and charges nothing, so 100-170 on G (700) stays below the cap.
		res = schedule(CONTACT + window(1, 0, 40, "no", "G") + window(2, 100, 170, "no", "G") + window(3, 150, 300, "no", "H"));
		// Contact 0 is split: 70 of its 100 fall in window 2 (700), and the other 30 start at 170
		// in window 3 (300).
		assertEquals(Arrays.asList("0 2 100.0-170.0 700.0", "0 3 170.0-200.0 300.0"), contacts(res));
	}
}
