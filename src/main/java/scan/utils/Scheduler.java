package scan.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jess.Fact;
import jess.JessException;

import scan.Params;
import scan.Resource;

public class Scheduler  {
	int nWindows, nContacts;
	double contactDuration, simDuration;
	String band, service, user;
	double dataRate, minTimeContacts, mintStart;

	HashMap<String, trafficGS> gsTraffic;
	ArrayList<VisibilityWindow> listWindowsStart = new ArrayList<VisibilityWindow>();
	ArrayList<VisibilityWindow> listWindowsEnd;



	public Scheduler() {
		// Simulation length in seconds, from the configured day count at 86400 seconds per day;
		// scheduling stops once the search start reaches this value.
		this.simDuration = Params.nDays * 86400;

	}


	/**
	 * Reads every GS-TRAFFIC fact into a fresh map keyed by station id. Each entry starts with
	 * zero traffic and contacts, and its cap stays infinite when the max-traffic slot holds the
	 * symbol nil. This must run before schedule or assertGSTraffic, which both read gsTraffic.
	 */
	public void getGSTraffic(Resource resource) throws JessException {
		List<Fact> gs_traffic = resource.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC");
		gsTraffic=new HashMap<String,trafficGS>();

		for (Fact v : gs_traffic) {
			String str = v.getSlotValue("id").stringValue(null);
			trafficGS tmp = new trafficGS(str);
			String mt = v.getSlotValue("max-traffic").symbolValue(null);
			if(!mt.equalsIgnoreCase("nil")) {
				tmp.maxTraffic=Double.parseDouble(mt);
			}

			gsTraffic.put(str,tmp);		
		}


	}
	
	
	/**
	 * Builds one script with an assert per station, carrying the traffic, contact count and
	 * contact time that schedule committed, then evaluates it in a single eval call.
	 */
	public void assertGSTraffic(Resource resource) throws JessException {
		String str = "";

		for (String node : gsTraffic.keySet()) {
			str += "(assert (SCHEDULER::GS-TRAFFIC (traffic "+gsTraffic.get(node).traffic+") "
					+"(id "+gsTraffic.get(node).name+") (num-contacts "+gsTraffic.get(node).nContacts+")"
					+"(contact-time "+gsTraffic.get(node).timeContacts+") (copied no)))\n";
		}	
		resource.getRete().eval(str);

	}

	/**
	 * For each of nContacts requested contacts, builds a train of chained visibility windows whose
	 * span reaches contactDuration, then asserts all resulting contacts at once. The train
	 * parameters come from the first SEL-CONTACT fact, so at least one must exist or get(0)
	 * throws.
	 */
	public void schedule(Resource resource) throws JessException {

		List<Fact> sel_contacts = resource.getQueryBuilder().makeQuery("SCHEDULER::SEL-CONTACT");
		nContacts=sel_contacts.size();
		contactDuration = sel_contacts.get(0).getSlotValue("init-duration").floatValue(null);
		minTimeContacts = sel_contacts.get(0).getSlotValue("time-between").floatValue(null);
		band = sel_contacts.get(0).getSlotValue("band").stringValue(null);
		user = sel_contacts.get(0).getSlotValue("user").stringValue(null);
		service = sel_contacts.get(0).getSlotValue("service").stringValue(null);
		dataRate= sel_contacts.get(0).getSlotValue("nominal-data-rate").floatValue(null);

		List<Fact> via_winds = resource.getQueryBuilder().makeQuery("SCHEDULER::VIABLE-WINDOW");

		for (Fact v : via_winds) {
			double tStart = v.getSlotValue("tStart").floatValue(null);
			double tEnd = v.getSlotValue("tEnd").floatValue(null);
			int id = v.getSlotValue("id").intValue(null);
			boolean isMultiband = "yes".equals(v.getSlotValue("multiple-bands").stringValue(null));
			boolean isOverlapping = "yes".equals(v.getSlotValue("overlapping").stringValue(null));
			String node2 = v.getSlotValue("node2-pos").stringValue(null);

			VisibilityWindow tmp = new VisibilityWindow( id, tStart, tEnd, isMultiband,isOverlapping, node2);
			listWindowsStart.add(tmp);
		}
		nWindows=listWindowsStart.size();

		if(nWindows>0) {
			
			// Sorted by start time, so index 0 gives the earliest start, and deletePassed can stop
			// at the first window that has not yet ended.
			Collections.sort(listWindowsStart, new comparetStart());
			
			
			
			mintStart = listWindowsStart.get(0).tStart;

			String contacts = "";
			for (int i = 0; i < nContacts; i++) {
				TrainWindows train = new TrainWindows(i);
				boolean successSchedule = true;

				// Scratch copy of the traffic map, so a train that fails leaves the committed
				// totals untouched.
				HashMap<String, trafficGS> tmpTraffic = new HashMap<String, trafficGS>();
				tmpTraffic.putAll(gsTraffic);
				
				// The first pick must cover mintStart, and each later pick must cover the current
				// train end. The loop ends once the span is long enough, time runs out or no
				// windows remain.
				while (train.duration < contactDuration && mintStart < simDuration && successSchedule
						&& listWindowsStart.size() > 0) {
					boolean successAppend;
					if (train.ids.size() == 0) {
						successAppend = pickFirstWindow(train, mintStart,tmpTraffic);
					} else {
						successAppend = pickNextWindow(train, mintStart,tmpTraffic);
					}


					// On a failed pick the whole train is discarded. The search then restarts at
					// the next window start after the failed train's end, or after mintStart if
					// the train was empty, and windows ending before that point are pruned.
					if (!successAppend) {
						mintStart = findNextStart(listWindowsStart, train);
						deletePassed(listWindowsStart, mintStart);
						train = new TrainWindows(i);
						
						tmpTraffic = new HashMap<String, trafficGS>();
						tmpTraffic.putAll(gsTraffic);
					
					}
				}
				
				if (train.duration >= contactDuration) {
					successSchedule = true;
					// The next contact may not start before this one's last end plus the required
					// gap between contacts.
					mintStart = train.tEnd.get(train.tEnd.size() - 1) + minTimeContacts;
					contacts += assertNewContact(train, true);
					// The used time ranges are cut out of the windows, and only then are the
					// scratch traffic totals committed to gsTraffic.
					trimViableWindows(train, listWindowsStart);
					gsTraffic.putAll(tmpTraffic);

				} else {
					successSchedule = false;
				}
			}
			// All contacts are asserted together. If no train reached full length, the string is
			// empty.
			resource.getRete().eval(contacts);
		}


	}

	/**
	 * Removes leading windows that end before timeEnd. Because the list is ordered by start, it
	 * stops at the first window that is still open rather than scanning the rest.
	 */
	private void deletePassed(ArrayList<VisibilityWindow> listWindowsStart2, double timeEnd) {
		while (listWindowsStart2.size() > 0)
			if (listWindowsStart2.get(0).tEnd < timeEnd)
				listWindowsStart2.remove(0);
			else
				break;
	}

	/**
	 * Emits one SCH-CONTACT assert per window in the train, all sharing the train's contact id.
	 * For example, a piece from 200 to 500 at data rate 10 gives a data volume of 3000.
	 */
	private String assertNewContact(TrainWindows train, boolean b) {
		String str = "";
		for (int i = 0; i < train.ids.size(); i++) {
			str += "(assert (SCHEDULER::SCH-CONTACT (id "+train.contactID+") (window-id "+train.ids.get(i)+")"
					+"(service "+service+") (band "+band+") (data-rate "+dataRate+")"
					+"(nominal-data-rate "+dataRate+")"

					+"(tStart "+train.tStart.get(i)+")\t(tEnd "+train.tEnd.get(i)+")"
					+"(traffic-accounted no) (data-volume "+dataRate*(train.tEnd.get(i)-train.tStart.get(i))+")))\n";

		}
		return str;
	}

	/**
	 * Each window used by the train is replaced by its unused parts before and after the used
	 * range. For example, window 100 to 1000 used from 200 to 800 becomes the pieces 100 to 200
	 * and 800 to 1000, both inserted at the removed window's index.
	 */
	private void trimViableWindows(TrainWindows train, ArrayList<VisibilityWindow> listWindowsStart2) {
		for (int i = 0; i < train.ids.size(); i++) {
			for (int j = 0; j < listWindowsStart2.size(); j++) {
				if (train.ids.get(i) == listWindowsStart2.get(j).id) {
					VisibilityWindow tmp1 = listWindowsStart2.remove(j);
					if (tmp1.tStart < train.tStart.get(i)) {
						
						VisibilityWindow tmp = new VisibilityWindow(tmp1);
						
						tmp.tEnd=train.tStart.get(i);
						tmp.duration=tmp.tEnd-tmp.tStart;
						listWindowsStart2.add(j, tmp);
					}

					if (tmp1.tEnd > train.tEnd.get(i)) {
						VisibilityWindow tmp = new VisibilityWindow(tmp1);

						tmp.tStart=train.tEnd.get(i);
						tmp.duration=tmp.tEnd-tmp.tStart;
						listWindowsStart2.add(j, tmp);
					}
				}
			}
		}
	}

	
	
	/**
	 * Returns the start of the first window that begins after the train's last end, or after
	 * mintStart when the train is empty. If none exists it returns simDuration, which ends the
	 * scheduling loop.
	 */
	private double findNextStart(ArrayList<VisibilityWindow> listWindowsStart, TrainWindows train) {
		if (train.ids.size() > 0) {
			for (int i = 0; i < listWindowsStart.size(); i++) {
				if (listWindowsStart.get(i).tStart > train.tEnd.get(train.tEnd.size() - 1)) {
					return listWindowsStart.get(i).tStart;
				}
			}
		} else {
			for (int i = 0; i < listWindowsStart.size(); i++) {
				if (listWindowsStart.get(i).tStart > mintStart) {
					return listWindowsStart.get(i).tStart;
				}
			}
		}

		return simDuration;

	}

	/**
	 * Candidates must cover mintStart, must not already be in the train, and must keep the
	 * station's traffic below its cap. A station with no entry in the traffic map is never capped.
	 */
	private boolean pickFirstWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) {
		ArrayList<VisibilityWindow> ViableWindows = new ArrayList<VisibilityWindow>();
		for (int i = 0; i < listWindowsStart.size(); i++) {
			VisibilityWindow vw = listWindowsStart.get(i);
			if ((vw.tStart <= mintStart) && (vw.tEnd > mintStart)) {
				if (!train.ids.contains(listWindowsStart.get(i).id)) {
					if(!tmpTraffic.containsKey(vw.node2) || 
							(vw.duration*dataRate+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic))
					ViableWindows.add(listWindowsStart.get(i));
				}
			}
		}

		
		VisibilityWindow vw = chooseBest(ViableWindows);
		
		return addWindowToTrain(vw, train, tmpTraffic, true);
			
	
	
	}

	/**
	 * Same as pickFirstWindow, except that candidates must cover the train's current end, so the
	 * contact continues without a gap.
	 */
	private boolean pickNextWindow(TrainWindows train, double mintStart, HashMap<String, trafficGS> tmpTraffic) {
		ArrayList<VisibilityWindow> ViableWindows = new ArrayList<VisibilityWindow>();

		for (int i = 0; i < listWindowsStart.size(); i++) {
			VisibilityWindow vw = listWindowsStart.get(i);

			if (vw.tStart <= train.tEnd.get(train.tEnd.size() - 1)
					&& (vw.tEnd > train.tEnd.get(train.tEnd.size() - 1))) {
				if (!train.ids.contains(listWindowsStart.get(i).id)) {
					if(!tmpTraffic.containsKey(vw.node2) || 
							(vw.duration*dataRate+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic))
					ViableWindows.add(listWindowsStart.get(i));
				}
			}
		}

		
		
		
		VisibilityWindow vw = chooseBest(ViableWindows);
		
		return addWindowToTrain(vw, train, tmpTraffic,false);
			
	
	}

	/**
	 * The piece starts at the later of the window start and the required start. It is clipped so
	 * the span from the train's first start never exceeds contactDuration. For example, with
	 * contactDuration 600, a span of 300 from 200 to 500, and a window from 450 to 2000, the piece
	 * runs from 500 to min(2000, 600-300+500) = 800, giving a span of 600.
	 */
	private boolean addWindowToTrain(VisibilityWindow vw, TrainWindows train, HashMap<String, trafficGS> tmpTraffic, boolean isFirst) {
		double start = isFirst?mintStart:train.tEnd.get(train.tEnd.size() - 1);
		if (vw != null) {
			train.ids.add(vw.id);
			train.tStart.add(Math.max(vw.tStart, start));
			train.tEnd.add(Math.min(vw.tEnd, contactDuration - train.duration + Math.max(vw.tStart, start)));
			train.duration = train.tEnd.get(train.tEnd.size() - 1) - train.tStart.get(0);
			train.node2.add(vw.node2);
			if(tmpTraffic.containsKey(vw.node2)) {
				// A copy, so a train that is dropped leaves gsTraffic uncharged.
				trafficGS tmp=new trafficGS(tmpTraffic.get(vw.node2));
				tmp.nContacts++;
				// Station totals are charged with the whole window's length, not just the clipped
				// piece.
				tmp.timeContacts+=vw.tEnd-vw.tStart;
				tmp.traffic+=(vw.tEnd-vw.tStart)*dataRate;
				tmpTraffic.put(vw.node2, tmp);
			}
			return true;
		}
		
		return false;

	}

	// Preference order: overlapping windows, then multiband ones, then the rest; shorter wins within a class
	protected VisibilityWindow chooseBest(ArrayList<VisibilityWindow> windows) {
		// An empty candidate list yields null, which addWindowToTrain reports as a failed pick.
		if (windows.size() == 0)
			return null;	
		
		VisibilityWindow currentBest = windows.get(0);
		for (int i = 1; i < windows.size(); i++) {
			VisibilityWindow testW = windows.get(i);
			if (testW.isOverlapping) {
				// The test is strictly greater, so among equal durations the earlier candidate in
				// list order stays best.
				if (!(currentBest.isOverlapping) || currentBest.duration > testW.duration) {
					currentBest = windows.get(i);
				}
			} else {
				if (testW.isMultiband) {
					if (!currentBest.isOverlapping && (!(currentBest.isMultiband)||currentBest.duration > testW.duration)) {
						currentBest = windows.get(i);
					}
				} else {
					if (!(currentBest.isOverlapping) && !(currentBest.isMultiband)
							&&  currentBest.duration > testW.duration) {
						currentBest = windows.get(i);
					}
				}
			}
		}
		return currentBest;
	}

	/**
	 * One visibility window. duration is kept alongside tStart and tEnd, so any code that changes
	 * the bounds must also update duration.
	 */
	private class VisibilityWindow {
		int id;
		double tStart;
		double tEnd;
		double duration;
		String node2;
		boolean isMultiband;
		boolean isOverlapping;

		public VisibilityWindow(int id, double start, double end,boolean multiband, boolean overlaps, String node2) {
			this.id = id;
			tStart = start;
			tEnd = end;
			duration = end - start;
			isMultiband=multiband;
			isOverlapping=overlaps;
			this.node2=node2;
		}

		public VisibilityWindow(VisibilityWindow vw) {
			this.id = vw.id;
			this.tStart=vw.tStart;
			this.tEnd=vw.tEnd;
			this.duration = vw.duration;
			this.isMultiband=vw.isMultiband;
			this.isOverlapping=vw.isOverlapping;
			this.node2=vw.node2;
		}
	}

	/**
	 * A chain of window pieces with parallel lists, where index i of ids, tStart and tEnd
	 * describes one piece. duration is the last end minus the first start.
	 */
	private class TrainWindows {
		int contactID;
		ArrayList<Double> tStart;
		ArrayList<Double> tEnd;
		ArrayList<String> node2;
		double duration;
		ArrayList<Integer> ids;

		public TrainWindows(int i) {
			this.contactID = i;
			duration = 0;
			tStart = new ArrayList<Double>();
			tEnd = new ArrayList<Double>();
			node2=new ArrayList<String>();
			ids = new ArrayList<Integer>();
		}
	}


	/**
	 * Per-station traffic totals. The copy constructor lets addWindowToTrain change a copy without
	 * touching entries shared with gsTraffic.
	 */
	private class trafficGS {
		public String name;
		public int nContacts;
		public double timeContacts;
		public double traffic;
		public double maxTraffic;
		
		public trafficGS(String name) {
			this.name=name;
			nContacts=0;
			timeContacts=0;
			traffic=0;
			maxTraffic=Double.POSITIVE_INFINITY;
		}

		public trafficGS(trafficGS t) {
			this(t.name);
			nContacts=t.nContacts;
			timeContacts=t.timeContacts;
			traffic=t.traffic;
			maxTraffic=t.maxTraffic;
		}
	}
	
	/**
	 * Orders windows by start time, which schedule needs before picking the earliest start.
	 */
	static class comparetStart implements Comparator<VisibilityWindow> {
		@Override
		public int compare(VisibilityWindow win1, VisibilityWindow win2) 
		{ 
			return Double.compare(win1.tStart,win2.tStart);
		} 
	}
	
	static class comparetEnd implements Comparator<VisibilityWindow> {
		@Override
		public int compare(VisibilityWindow win1, VisibilityWindow win2) 
		{ 
			return Double.compare(win1.tEnd,win2.tEnd);
		} 
	}
}
