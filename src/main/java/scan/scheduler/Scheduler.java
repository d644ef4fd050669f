/*
 * Schedules requested contacts onto visibility windows and writes the chosen contacts back to a
 * Jess rule engine as assert commands. schedule drives the flow: getGSTraffic loads per-node
 * traffic limits, initializeDataStructures loads contacts and payloads, then for each
 * highest-priority contact not yet attempted it filters and sorts the viable windows, chains them
 * into trains, and trims the shared window pool so later contacts see the used time as overlapping
 * windows. Scheduled contacts build up in sch_contacts_str and gsTraffic until finalizeScheduling
 * evaluates them in Jess and clears the window lists. allWindows must be filled through
 * loadVisibilityWindows and applyPathsConditions before schedule runs, since schedule never loads
 * it.
 */
package scan.scheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jess.Fact;
import jess.JessException;

import scan.Params;
import scan.Resource;

public class Scheduler {

	/**
	 * Window pool shared by all contacts; selectViableWindows copies matching entries out of it
	 * and trimVisibilityWindows replaces it after each contact.
	 */
	List<VisibilityWindow> allWindows = new ArrayList<VisibilityWindow>();
	/**
	 * Windows viable for the contact being scheduled, sorted by tStart; createTrains consumes it
	 * from the front through deletePassed and trimViableWindows.
	 */
	List<VisibilityWindow> listWindowsStart = new ArrayList<VisibilityWindow>();
	List<VisibilityWindow> listWindowsEnd;
	List<VisibilityWindow> usedWindows = new ArrayList<VisibilityWindow>();
	List<Payload> payloads = new ArrayList<Payload>();
	List<Contact> contacts = new ArrayList<Contact>();
	List<Path> paths = new ArrayList<Path>();
	Resource resource;
	/**
	 * Jess assert commands gathered by createTrains; they are evaluated only in
	 * finalizeScheduling.
	 */
	String sch_contacts_str;

	/**
	 * Size of listWindowsStart right after filtering; createTrains skips the contact when it is
	 * zero.
	 */
	int nWindows;
	int nContacts;
	double contactDuration;
	double simDuration;
	String band;
	String service;
	String user;
	List<String> mandatory_assets;
	double dataRate;
	double minTimeContacts;
	/**
	 * Earliest time the next train may start; set by createTrains and read by addWindowToTrain and
	 * findNextStart.
	 */
	double mintStart;

	public Scheduler(Resource res) {
		// Horizon in seconds, 86400 per day: Params.nDays of 2 gives 172800.
		simDuration = Params.nDays*86400;
		resource = res;
		sch_contacts_str = "";
		// windowCounter only grows during a run, so every window piece created later gets an id
		// not used before.
		windowCounter = 0;
	}
	
	/** Schedule the requested contacts one by one in priority order,
	 * assigning trains of visibility windows to each of them,
	 * and assert the result to Jess.*/
	public void schedule() {
		// Any exception from loading, filtering or building trains skips the remaining contacts
		// and finalizeScheduling, and is only printed.
		try {
			// Traffic has to be loaded before the loop, because createTrains copies gsTraffic into
			// each trial train.
			getGSTraffic();
			initializeDataStructures();
			
			System.out.println(" Num Windows "+allWindows.size()+ " const "+Params.paths_test.toString());
			
			// Each pass marks at least the selected contact as attempted, so the loop runs at most
			// once per contact.
			while(contactsNotAttempted()) {
				Contact c = selectNextContact();

				//Filter windows list (in start times order)
				selectViableWindows(c);
				
				// assign windows to single contact (a train)
				List<VisibilityWindow> ret = createTrains(c);
				// Trimming the pool after each contact is what lets later contacts see used
				// intervals as overlapping windows, with the MA beam count raised.
				trimVisibilityWindows(ret);
				ret.clear();
			}

			// Runs once after the loop, so nothing reaches Jess until every contact has been
			// tried.
			finalizeScheduling();
		} catch (Exception e) {
			System.out.println("There was an error in the scheduling process");
			e.printStackTrace();
		}
	}

	private boolean contactsNotAttempted() {
		return contacts.stream().anyMatch(c -> !c.attempted);
	}

	/** Populate the contact and payload lists from the Jess facts.*/
	public void initializeDataStructures() throws Exception {
		// Clearing first makes repeated calls replace the lists instead of appending to them.
		payloads.clear();
		contacts.clear();
		List<Fact> contacts_f = resource.getQueryBuilder().makeQuery("SCHEDULER::REQ-CONTACT");
		for(Fact f : contacts_f) { 
			contacts.add(new Contact(f));
		}
		List<Fact> payloads_f = resource.getQueryBuilder().makeQuery("MANIFEST::PAYLOAD");
		for(Fact f : payloads_f) { 
			payloads.add(new Payload(f));
		}
	}

	/** Return the contact with highest priority not attempted yet,
	 *  marking it and the contacts of the same user and service as attempted. */
	public Contact selectNextContact() {
		// With no contacts null is returned; schedule never reaches this case because
		// contactsNotAttempted is then false.
		if(contacts.size() == 0)
			return null;
		// The strict comparison means the first contact in list order wins among equal priorities.
		double max_priority = Double.NEGATIVE_INFINITY;
		Contact ret = contacts.get(0);
		for(Contact c : contacts) {
			if(c.priority > max_priority && !c.attempted) {
				max_priority = c.priority;
				ret = c;
			}
		}
		//add ID
		for(int i=0; i<allWindows.size();i++) {
			VisibilityWindow w = allWindows.get(i);
			w.id=++windowCounter;
			allWindows.set(i, w);
		}

		ret.attempted = true;
		// Every contact with the same user and service is marked too, so only the highest-priority
		// request of each user and service pair gets scheduled.
		for(int i=0;i<contacts.size();i++) {
			Contact c = contacts.get(i);
			if(c.user.equals(ret.user) && c.service.equals(ret.service)) {
				c.attempted = true;
				contacts.set(i, c);
			}
		}
		return ret;
	}



	private Object markAttempted(Contact c) {
		c.attempted = true;
		return c;
	}

	

	/** Filter windows based on user, antenna, payload availability, overlapping windows  */
	public void selectViableWindows(Contact c) {
		if (payloads.size()==0) {
			listWindowsStart.clear();
		}
		// A window passes when node1 is the contact's user, some payload on its node2_ant supports
		// the contact's band and data rate, and checkWindow accepts it. Passing windows are the
		// same objects as in allWindows, so applyMA and applyPayload also change the pool.
		listWindowsStart = allWindows.stream().filter(v -> v.node1.equals(c.user)
				&& checkPayload(v.node2_ant, c)
				&& checkWindow(v, c)
				&& checkMandatoryAssets(v, c)
				)
				.map(v -> applyMA(v))
				.map(v -> applyPayload(v, c))
				.collect(Collectors.toList());
		nWindows = listWindowsStart.size(); 
		if(nWindows>0) {
			synchronized(this) {
				// The tStart order is required: createTrains takes mintStart from index 0 and
				// deletePassed drops windows only from the front.
				Collections.sort(listWindowsStart, new comparetStart());
			}
		}
	}

	/**
	 * Rejects a window only when it is overlapping, it is not multiband or its band equals the
	 * contact's band, and it is not MA or its node2_beam exceeds the payload's beams. With 3
	 * beams, an overlapping MA window at beam 2 is kept and one at beam 4 is rejected.
	 */
	private boolean checkWindow(VisibilityWindow v, Contact c) {
		// windows adding due to multiband change scenario
		if(v.isOverlapping
				&& (!v.isOverlapping || !v.isMultiband ||
				         (v.band != null && v.band.equals(c.band)))
				&& (!v.isMA || v.node2_beam > checkMaxBeams(v,payloads,c))
				){
		//if the first case is TRUE the contact is removed
		//in the scenario multiband auxiliary antennas should not be removed
		
			return false;
		}
		return true;
	}


	/**
	 * Returns the beams of the first MA payload on the window's antenna that matches the contact's
	 * band and rate, or 1 when none matches.
	 */
	private int checkMaxBeams(VisibilityWindow v, List<Payload> payloads2, Contact c) {
		for(Payload p : payloads) {
			if(p.isMA==true && p.antenna.equals(v.node2_ant) 
					&& p.band.equals(c.band) && p.data_rate >= c.contact_data_rate) {
				return p.beams;
			}
		}
		return 1;
	}

	/**
	 * When several payloads share the antenna, the last one in the list decides isMA.
	 */
	private VisibilityWindow applyMA(VisibilityWindow v) {
		for(Payload p : payloads) {
			if(v.node2_ant.equals(p.antenna)) {
				v.isMA = p.isMA;
			}
		}
		return v;
	}
	/**
	 * As in applyMA, the last matching payload sets node2_pay, band and node2.
	 */
	private VisibilityWindow applyPayload(VisibilityWindow v, Contact c) {
		for(Payload p : payloads) {
			if(p.antenna.equals(v.node2_ant) && p.band.equals(c.band)
					&& p.data_rate >= c.contact_data_rate) {
				v.node2_pay = p.id;
				v.band = p.band;
				v.node2 = p.satellite;
			}
		}
		return v;
	}

	private boolean checkMandatoryAssets(VisibilityWindow v, Contact c) {
		
		return true;
	}

	/**
	 * Uses the same match rule as applyPayload, so every window that passes here gets payload data
	 * applied.
	 */
	private boolean checkPayload(String node2_ant, Contact c) {
		for(Payload p : payloads) {
			if(p.antenna.equals(node2_ant) && p.band.equals(c.band)
					&& p.data_rate >= c.contact_data_rate) {
				return true;
			}
		}
		return false;
	}

	/** Build the trains of windows for each of the contacts requested by c and return the windows used*/
	public List<VisibilityWindow> createTrains(Contact c) throws JessException {
		// Builds up to c.nContacts trains in turn, each grown window by window from mintStart
		// until its span reaches the contact duration; a completed train pushes mintStart forward
		// by the gap between contacts.
		List<VisibilityWindow> ret = new ArrayList<VisibilityWindow>();
		// retrive contact info and reset contact structure
		nContacts = c.nContacts;
		contactDuration = c.duration;
		minTimeContacts = c.time_between_contacts;
		band = c.band;
		user = c.user;
		service = c.service;
		dataRate = c.contact_data_rate;

		// When no window passed filtering the contact gets no train and ret stays empty.
		if(nWindows > 0) { 
			// retrieve the first window start time 
			mintStart = listWindowsStart.get(0).tStart;

			for(int i=0; i<nContacts; i++) {
				TrainWindows train = new TrainWindows(i);
				boolean successSchedule = true;
				// Each attempt charges traffic to a copy of gsTraffic; only a completed train
				// merges its copy back.
				HashMap<String,trafficGS> tmpTraffic = new HashMap<String,trafficGS>();
				tmpTraffic.putAll(gsTraffic);
				// Stops when the train is long enough, mintStart reaches the horizon, or no viable
				// windows remain.
				while(train.duration < contactDuration && mintStart < simDuration && successSchedule && listWindowsStart.size()> 0) {
					boolean successAppend;
					if(train.ids.size() == 0) {
						successAppend = pickFirstWindow(train,mintStart, tmpTraffic);
					}else {
						successAppend = pickNextWindow(train,mintStart, tmpTraffic);
					}

					if(!successAppend){
						// A failed append drops the partial train and its traffic and restarts the
						// search at the next window start, after first discarding windows that
						// have already ended.
						mintStart = findNextStart(listWindowsStart, train);
						deletePassed(listWindowsStart, mintStart);
						train = new  TrainWindows(i);
						tmpTraffic = new HashMap<String,trafficGS>();
						tmpTraffic.putAll(gsTraffic);
					}
				}
				// train.duration is measured from the first start to the last end, so a train from
				// 100 to 700 with contactDuration 600 is complete.
				if(train.duration >= contactDuration) {
					successSchedule = true;
					// A train ending at 700 with time_between_contacts 300 makes 1000 the earliest
					// start of the next train.
					mintStart = train.tEnd.get(train.tEnd.size()-1) + minTimeContacts;
					sch_contacts_str += assertNewContact(train,true);
					trimViableWindows(train, listWindowsStart);
					ret.addAll(train.wins);
					gsTraffic.putAll(tmpTraffic);
					deletePassed(listWindowsStart, mintStart);
				}else {
					//possibly not possible schedule all the ideal trains; use what found in the previous train
					successSchedule = false;
				}
			}
		}
		return ret;
	}


	/**
	 * Stops at the first window that ends at or after timeEnd, so a later window that has already
	 * ended stays in the list.
	 */
	private void deletePassed(List<VisibilityWindow> listWindowsStart2, double timeEnd) {
		while(listWindowsStart2.size()>0 && listWindowsStart2.get(0).tEnd < timeEnd) {
			listWindowsStart2.remove(0);
		}
	}

	/**
	 * Emits one SCH-CONTACT assert per window of the train, all sharing train.contactID, the
	 * train's index within the contact; data-volume is dataRate times the used span, so rate 10
	 * over 100 to 400 gives 3000.
	 */
	private String assertNewContact(TrainWindows train, boolean b) {
		String str = "";
		for(int i=0;i<train.ids.size();i++) {

			str += "(assert (SCHEDULER::SCH-CONTACT (id " + train.contactID + ") (window-id "
					+ train.ids.get(i) + ") (node1 " + this.user + ") (node2 "+train.wins.get(i).node2
					+") ( node2-ant "+train.wins.get(i).node2_ant
					+ ") (node1-ant "+train.wins.get(i).node1_ant+") (node2-pos "+train.wins.get(i).node2_pos
					+") (node2-pay "+train.wins.get(i).node2_pay+")"
					+" (service "+this.service+") (band "+this.band+") (data-rate "+this.dataRate
					+") (contact-data-rate "+this.dataRate+")(tStart "+train.tStart.get(i)
					+")\t(tEnd "+train.tEnd.get(i)+") (traffic-accounted no)"
					+" (MA-scheme "+(train.isMA.get(i)?"MA":"SA")+")"
					+" (data-volume "+(this.dataRate * (train.tEnd.get(i)-train.tStart.get(i)))
					+")))\n";
		}
		return str;
	}

	/**
	 * Each train window, found by id, is replaced by its unused piece before the used start and
	 * its unused piece after the used end, and both pieces keep the window's id; a fully used
	 * window is simply removed.
	 */
	private void trimViableWindows(TrainWindows train, List<VisibilityWindow> listWindowsStart2) {
		for(int i=0; i<train.ids.size(); i++) {
			for(int j=0;j<listWindowsStart2.size();j++) {
				if(train.ids.get(i) == listWindowsStart2.get(j).id) {
					VisibilityWindow tmp1 = listWindowsStart2.remove(j);
					if(tmp1.tStart < train.tStart.get(i)) {
						VisibilityWindow tmp = new VisibilityWindow(tmp1);
						tmp.tEnd = train.tStart.get(i);
						tmp.duration = tmp.tEnd - tmp.tStart;
						listWindowsStart2.add(j,tmp);
					}if(tmp1.tEnd > train.tEnd.get(i)) {
						VisibilityWindow tmp = new VisibilityWindow(tmp1);
						tmp.tStart = train.tEnd.get(i);
						tmp.duration = tmp.tEnd - tmp.tStart;
						listWindowsStart2.add(j,tmp);
					}
				}
			}
		}
	}

	/**
	 * The list is sorted by tStart, so the first match is the earliest start after the train's
	 * last end, or after mintStart for an empty train; simDuration is returned when there is none,
	 * which ends the train loop.
	 */
	private double findNextStart(List<VisibilityWindow> listWindowsStart, TrainWindows train) {
		//To verify
		if(train.ids.size()>0) {
			for(int i=0;i<listWindowsStart.size();i++) {
				if(listWindowsStart.get(i).tStart > train.tEnd.get(train.tEnd.size()-1)) {
					return listWindowsStart.get(i).tStart;
				}
			}
		}else {
			for(int i=0;i<listWindowsStart.size();i++) {
				if(listWindowsStart.get(i).tStart > mintStart) {
					return listWindowsStart.get(i).tStart;
				}
			}
		}
		return simDuration;
	}

	/** Choose the first visibility window of a train:
	 *  among the windows open at mintStart and within the traffic limits, the best one is added.
	 */
	private boolean pickFirstWindow(TrainWindows train, double mintStart, HashMap<String,trafficGS> tmpTraffic) {
		// A candidate must be open at mintStart and not in the train already, and its full
		// duration times dataRate plus the node's traffic must stay below the limit: 600 s at rate
		// 10 with traffic 2000 and limit 9000 passes. Nodes absent from tmpTraffic have no limit.
		ArrayList<VisibilityWindow> ViableWindows = new ArrayList<VisibilityWindow>();
		for(int i=0; i< listWindowsStart.size(); i++) {
			VisibilityWindow vw = listWindowsStart.get(i);
			if( vw.tStart<= mintStart  && vw.tEnd > mintStart
					&& !train.ids.contains(listWindowsStart.get(i).id)
					&& (!tmpTraffic.containsKey(vw.node2) 
							|| (vw.duration*dataRate)+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic)) {
				ViableWindows.add(listWindowsStart.get(i));
			}
		}
		// chooseBest uses tRem to prefer a window that covers the time the train still needs.
		double tRem = contactDuration-train.duration;
		VisibilityWindow vw = chooseBest(ViableWindows,tRem);
		return addWindowToTrain(vw,train,tmpTraffic,true);
	}

	/** Choose the next visibility window of a train:
	 *  among the windows open at the end of the train and within the traffic limits, the best one is added.
	 */
	private boolean pickNextWindow(TrainWindows train, double mintStart, HashMap<String,trafficGS> tmpTraffic) {
		ArrayList<VisibilityWindow> ViableWindows = new ArrayList<VisibilityWindow>();
		for(int i=0; i< listWindowsStart.size(); i++) {
			VisibilityWindow vw = listWindowsStart.get(i);
			// A candidate must be open at the train's current end, so windows are chained without
			// gaps.
			if( vw.tStart <= train.tEnd.get(train.tEnd.size()-1)
					&& vw.tEnd > train.tEnd.get(train.tEnd.size()-1) 
					&& !train.ids.contains(listWindowsStart.get(i).id)
					&& (!tmpTraffic.containsKey(vw.node2) 
					|| (vw.duration*dataRate)+tmpTraffic.get(vw.node2).traffic<tmpTraffic.get(vw.node2).maxTraffic)) {
				ViableWindows.add(listWindowsStart.get(i));
			}
		}
		double tRem = contactDuration-train.duration;
		VisibilityWindow vw = chooseBest(ViableWindows,tRem);
		return addWindowToTrain(vw,train,tmpTraffic,false);
	}

	private boolean addWindowToTrain(VisibilityWindow vw,TrainWindows train, HashMap<String,trafficGS> tmpTraffic,boolean isFirst) {
		double start;
		if(isFirst) {
			start = mintStart;
		}else {
			start = train.tEnd.get(train.tEnd.size()-1);
		}
		if(vw != null) {
			train.ids.add(vw.id);
			// The used part starts at the later of window start and chain point and is capped so
			// the train does not exceed contactDuration: with contactDuration 600, train.duration
			// 200, start 500 and a window from 450 to 1200, 500 to 900 is used.
			double tStart = max(vw.tStart,start);
			double tEnd = min(vw.tEnd,(contactDuration-train.duration)+max(vw.tStart,start) );
			train.tStart.add(tStart);
			train.tEnd.add(tEnd);
			train.duration = train.tEnd.get(train.tEnd.size()-1) - train.tStart.get(0);
			train.node2.add(vw.node2);
			train.isMA.add(vw.isMA);
			// The train keeps a copy cut to the used interval, so the window in listWindowsStart
			// is unchanged.
			VisibilityWindow n_vw = new VisibilityWindow(vw);
			n_vw.tStart = tStart;
			n_vw.tEnd = tEnd;
			n_vw.duration = tEnd-tStart;
			train.wins.add(n_vw);
			if(tmpTraffic.containsKey(vw.node2)) {
				// A copy, so a train that is discarded leaves gsTraffic uncharged.
				trafficGS tmp = new trafficGS(tmpTraffic.get(vw.node2));
				tmp.nContacts++;
				// Time and traffic are charged for the whole window span, not just the part used.
				tmp.timeContacts+=vw.tEnd-vw.tStart;
				tmp.traffic+=(vw.tEnd-vw.tStart)*dataRate;
				tmpTraffic.put(vw.node2, tmp);
			}
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Ranks windows in three classes, overlapping above multiband above plain, and a lower class
	 * never replaces a higher one. Within a class a candidate longer than tRem beats a best that
	 * is shorter than tRem, or a longer best if it fits tighter; otherwise it wins only by ending
	 * later. With tRem 300 and a best of 200, a 500 candidate wins, then a 400 one.
	 */
	protected VisibilityWindow chooseBest(ArrayList<VisibilityWindow> windows, double tRem) {
		if (windows.size()==0) {
			return null;
		}
		VisibilityWindow currentBest = windows.get(0);
		for(int i=1;i<windows.size();i++) {
			VisibilityWindow testW = windows.get(i);
			if(testW.isOverlapping){
				if(!currentBest.isOverlapping) {
					currentBest = windows.get(i);
				}
				else {
					if(testW.duration > tRem) {
						if(currentBest.duration < tRem) {
							currentBest = windows.get(i);
						}
						else {
							if(testW.duration < currentBest.duration)
								currentBest = windows.get(i);
						}
					}
					else {
						if(currentBest.tEnd < testW.tEnd)
							currentBest = windows.get(i);
					}
				}
			}
			else if(testW.isMultiband) {
				if(!currentBest.isOverlapping) {
					if(!currentBest.isMultiband) {
						currentBest = windows.get(i);
					}
					else {
						if(testW.duration > tRem) {
							if(currentBest.duration < tRem) {
								currentBest = windows.get(i);
							}
							else {
								if(testW.duration < currentBest.duration)
									currentBest = windows.get(i);
							}
						}
						else {
							if(currentBest.tEnd < testW.tEnd)
								currentBest = windows.get(i);
						}
					}

				}
			}
			else {
				if(!currentBest.isOverlapping && !currentBest.isMultiband) {
					if(testW.duration > tRem) {
						if(currentBest.duration < tRem) {
							currentBest = windows.get(i);
						}
						else {
							if(testW.duration < currentBest.duration)
								currentBest = windows.get(i);
						}
					}
					else {
						if(currentBest.tEnd < testW.tEnd)
							currentBest = windows.get(i);
					}
				}
			}
		}
		return currentBest;
	}

	/**
	 * Traffic totals keyed by the GS-TRAFFIC fact id and looked up by each window's node2.
	 */
	HashMap<String,trafficGS> gsTraffic;

	public void getGSTraffic() throws JessException {
		List<Fact> gs_traffic = resource.getQueryBuilder().makeQuery("SCHEDULER::GS-TRAFFIC");
		gsTraffic = new HashMap<String,trafficGS>();
		for(Fact v : gs_traffic) {
			String str = v.getSlotValue("id").stringValue(null);
			trafficGS tmp = new trafficGS(str);
			// A nil max-traffic leaves the limit at positive infinity, so that node is never
			// excluded for traffic.
			String mt = v.getSlotValue("max-traffic").symbolValue(null);
			if(!mt.equalsIgnoreCase("nil")) {
				tmp.maxTraffic = Double.parseDouble(mt);
			}
			gsTraffic.put(str, tmp);
		}
	}

	/**
	 * Asserts the totals of every node in gsTraffic, including nodes that got no contacts.
	 */
	private void assertGSTraffic() throws JessException {
		String str = "";
		for(String node : gsTraffic.keySet()) {
			str += "(assert (SCHEDULER::GS-TRAFFIC (traffic "+gsTraffic.get(node).traffic+") (id "+gsTraffic.get(node).name
					+") (num-contacts "+gsTraffic.get(node).nContacts+")"
					+"(contact-time "+gsTraffic.get(node).timeContacts+")"
					+" (copied no)))\n";
		}
		resource.getRete().eval(str);
	}

	/** Scheduled Contact*/
	private class TrainWindows {
		/**
		 * The lists below are parallel: index i of tStart, tEnd, node2, ids, isMA and wins all
		 * describe the same window.
		 */
		int contactID;
		ArrayList<Double> tStart;
		ArrayList<Double> tEnd;
		ArrayList<String> node2;
		double duration;
		ArrayList<Integer> ids;
		ArrayList<Boolean> isMA;
		ArrayList<VisibilityWindow> wins;
		public TrainWindows(int i){
			contactID = i;
			duration = 0;
			tStart = new ArrayList<Double>();
			tEnd = new ArrayList<Double>();
			node2 = new ArrayList<String>();
			ids = new ArrayList<Integer>();
			isMA = new ArrayList<Boolean>();
			wins = new ArrayList<VisibilityWindow>();
		}
	}

	/**
	 * Traffic totals for one node; the copy constructor lets trial trains change a copy without
	 * touching shared entries.
	 */
	private class trafficGS{
		public String name;
		public int nContacts;
		public double timeContacts;
		public double traffic;
		public double maxTraffic;
		public trafficGS(String name){
			this.name= name;
			nContacts = 0;
			timeContacts = 0;
			traffic = 0;
			// No limit until a max-traffic value is read.
			maxTraffic = Double.POSITIVE_INFINITY;
		}
		public trafficGS(trafficGS t){
			this(t.name);
			nContacts = t.nContacts;
			timeContacts = t.timeContacts;
			traffic = t.traffic;
			maxTraffic = t.maxTraffic;
		}
	}

	

	class comparetStart implements Comparator<VisibilityWindow>{
		public int compare(VisibilityWindow win1,VisibilityWindow win2) {
			return compare_double(win1.tStart,win2.tStart);
		}
	}

	class comparetEnd implements Comparator<VisibilityWindow>{
		public int compare(VisibilityWindow win1,VisibilityWindow win2) {
			return compare_double(win1.tEnd,win2.tEnd);
		}
	}

	/** Remove or trim the windows that clash with the scheduled ones */
	public void trimVisibilityWindows(List<VisibilityWindow> vw_sch) {
		// First drops pool windows on the same node2_ant and node2_pos that lie wholly inside a
		// scheduled window with a different id, then splits the rest with trimVW; durations are
		// recomputed because trimVW changes tStart and tEnd without updating duration.
		allWindows = allWindows.stream().filter(w -> !isDeleted(w,vw_sch)).collect(Collectors.toList());

		List<VisibilityWindow> tmpAllWindows = new ArrayList<VisibilityWindow>();
		for(VisibilityWindow w : allWindows) {
			tmpAllWindows.addAll(trimVW(w,vw_sch));
		}
		tmpAllWindows.forEach(w -> w.duration = w.tEnd - w.tStart);
		allWindows = tmpAllWindows;
	}

	/**
	 * Only scheduled windows overlapping w in time count. The window the train itself used becomes
	 * an overlapping copy of just the scheduled interval, with node2_beam raised when MA so a
	 * later contact may share it; for example beam 1 becomes 2. Another window on the same antenna
	 * and position is cut around the scheduled interval, and when the scheduled one is MA it also
	 * yields an overlapping copy of the shared interval.
	 */
	private ArrayList<VisibilityWindow> trimVW(VisibilityWindow w, List<VisibilityWindow> vw_sch) {
		ArrayList<VisibilityWindow> ret = new ArrayList<VisibilityWindow>();
		boolean trimmed = false;
		
		List<VisibilityWindow> vw_sch2 = vw_sch.stream()
			.filter(v_sc->(!(w.tStart >= v_sc.tEnd || w.tEnd <= v_sc.tStart)))
			.collect(Collectors.toList());
		
		for(VisibilityWindow w_sc: vw_sch2) {
			if (w.id == w_sc.id ) {
				VisibilityWindow w0 = new VisibilityWindow(w);
				// Fresh ids come from windowCounter so they cannot clash with the renumbered pool.
				w0.id = windowCounter + 1;
				windowCounter++;
				w0.tStart = w_sc.tStart;
				w0.tEnd = w_sc.tEnd;
				w0.isOverlapping = true;
				w0.isMA = w_sc.isMA;
				if (w_sc.isMA) {
					w0.node2_beam = w_sc.node2_beam + 1;
				}
				ret.add(w0);
				return ret;
			} else 
			if(w.id != w_sc.id &&  w.node2_ant.equals(w_sc.node2_ant) && w.node2_pos.equals(w_sc.node2_pos)) {
				trimmed=true;
				if (w_sc.isMA) {
					VisibilityWindow w0 = new VisibilityWindow(w);
					w0.id = windowCounter+1;
					windowCounter++;
					w0.tStart = max(w_sc.tStart,w0.tStart);
					w0.tEnd = min(w_sc.tEnd,w0.tEnd);
					w0.node2_beam = w_sc.node2_beam+1;
					w0.isOverlapping=true;
					w0.isMA = true;
					ret.add(w0);
				}
				// A window ending inside the scheduled interval keeps its head and one starting
				// inside keeps its tail; one straddling it, such as 0 to 1000 against 300 to 500,
				// yields 500 to 1000 and 0 to 300.
				if(w.tStart < w_sc.tStart && w.tEnd <= w_sc.tEnd && w.tEnd > w_sc.tStart) {
					w.tEnd = w_sc.tStart;
					ret.add(w);
				} if (w.tEnd > w_sc.tEnd && w.tStart <= w_sc.tEnd && w.tStart >= w_sc.tStart) {
					w.tStart = w_sc.tEnd;
					ret.add(w);
				}
				if(w.tEnd > w_sc.tEnd && w.tStart < w_sc.tStart ) {
					VisibilityWindow w2 = new VisibilityWindow(w);
					w.tStart = w_sc.tEnd;
					ret.add(w);
					w2.id = windowCounter+1;
					w2.tEnd = w_sc.tStart;
					ret.add(w2);
				}
			}
		}
		// Windows that clash with no scheduled window on the same antenna and position are kept
		// unchanged.
		if(!trimmed) {
			ret.add(w);
		}
		return ret;
	}

	/**
	 * True when another window on the same antenna and position fully contains w, as in w from 200
	 * to 300 inside 100 to 400.
	 */
	private boolean isDeleted(VisibilityWindow w, List<VisibilityWindow> vw_sch) {
		for(VisibilityWindow w_sc: vw_sch) {
			if(w.node2_ant.equals(w_sc.node2_ant) &&  w.id != w_sc.id 
					&& w.node2_pos.equals(w_sc.node2_pos)
					// consider first the planned window 
					&& w.tStart >= w_sc.tStart && w.tEnd <= w_sc.tEnd) { 
				return true;
			}
		}
		return false;
	}


	public void finalizeScheduling() {
		try {
			// If evaluating the contacts fails the traffic assert is skipped, but the lists below
			// are still cleared.
			resource.getRete().eval(sch_contacts_str);
			assertGSTraffic();
		} catch (JessException e) {
			System.out.println("Error in the scheduler script when asserting scheduled contacts to Jess");
			e.printStackTrace();
		}
		// With paths_test cleared, loadVisibilityWindows loads nothing until new paths are set.
		Params.paths_test.clear();
		allWindows.clear();
		listWindowsStart.clear();
	}

	public void loadVisibilityWindows() throws IOException {
		for(String s : Params.paths_test) {
			allWindows.addAll(resource.getVisWin(s));
			paths.addAll(resource.getPaths(s));
		}
	}
	
	/** Remove all the windows NOT satisfying the conditions Ant(gs), Pos(gs-sat), sat */
	public void applyPathsConditions() {
		// If filterSTK throws, allWindows keeps its earlier contents.
		Paths p = new Paths(this);
		try {
			allWindows = p.filterSTK(resource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	int windowCounter;
	private double max(double tStart, double start) {
		return tStart > start? tStart: start;
	}

	private double min(double a, double b) {
		return a < b ? a : b;
	}


	/** Return -1 if a < b
	 * Return 1 if a > b
	 * Return 0 otherwise
	 * */
	private int compare_double(double a, double b) {
		if (a < b) {
			return -1;
		} else
			if(a > b) {
				return 1;
			} else return 0;
	}
}
