/*
 * Filters a scheduler's visibility windows against the manifest held in a Resource. filterSTK
 * first loads antennas, users, ground stations and constellations through Jess queries, then keeps
 * only windows whose user, antenna and far end appear there. Relay windows must also lie inside a
 * path to a ground station. Surviving windows get their multi-payload flag set and their antenna
 * and constellation renamed to the manifest's ids. The windows are changed in place.
 */
package scan.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jess.Fact;

import scan.Resource;

public class Paths {
    private List<Antenna> antennas;
    private List<Path> paths;
    private List<String> users;
    private List<String> gs;
    private List<String> constellations;
    private List<VisibilityWindow> visWins;

    public Paths() {
        this.antennas = new ArrayList<>();
        this.paths = new ArrayList<>();
        this.users = new ArrayList<>();
        this.gs = new ArrayList<>();
        this.constellations = new ArrayList<>();
        this.visWins = new ArrayList<>();
    }
    /**
     * Shares the scheduler's window and path lists by reference rather than copying them, so the
     * windows that filterSTK changes are the scheduler's own objects. The no-argument constructor
     * leaves both lists empty, so filterSTK then returns an empty list.
     */
    public Paths(Scheduler sch) {
        this.antennas = new ArrayList<>();
        this.users = new ArrayList<>();
        this.gs = new ArrayList<>();
        this.constellations = new ArrayList<>();
        this.visWins = sch.allWindows;
        this.paths = sch.paths;
    }
    /**
     * initializeDataStructures must run first, because every filter below reads the lists it
     * fills; calling it again clears them, so repeated calls do not pile up duplicates.
     */
    public List<VisibilityWindow> filterSTK(Resource resource) throws Exception {
        initializeDataStructures(resource);

       // Replaces the field with a new list rather than editing it, so the scheduler's own path
       // list keeps its entries, while pathExists only sees paths that end at a known ground
       // station.
       paths = paths.stream()
                .filter(p -> gs.contains(p.node2)).collect(Collectors.toList());

        // Nulls are dropped before any field is read. A window survives only if it is a GS window
        // to a listed station or a relay window to a listed constellation; any other node2_type is
        // dropped. applyMultiplePayloads runs before changeAntenna because the lookup needs the
        // original antenna name, which the rename overwrites.
        List<VisibilityWindow> winFilt = visWins.stream()
                .filter(v -> v != null)
                .filter(v -> antennaExists(v.node2_ant,v.node2_cons,antennas))
                .filter(v -> userExists(v.node1,users))
                .filter(v-> pathExists(v,paths))
                .filter(v -> (gsExists(v.node2,gs) && v.node2_type.equals("GS")) || (satelliteExists(v.node2_cons,constellations) && v.node2_type.equals("relay")))
                .map(v->applyMultiplePayloads(v,antennas))
                .map(v-> changeAntenna(v,antennas))
                .collect(Collectors.toList());

        return winFilt;
    }

    // A relay window needs a path to a ground station that fully covers it; ground station windows always pass
    private boolean pathExists(VisibilityWindow w, List<Path> paths) {
        return w.node2_type.equals("GS") || paths.stream()
                .anyMatch(p -> (
                        (p.tStart <= w.tStart && w.tEnd <= p.tEnd) && (w.node2_cons.equals(p.node1_cons) && w.node2_pos.equals(p.node1)&& gs.contains(p.node2))));
    }

    /**
     * Every matching antenna overwrites the fields, so the last match wins. After a match,
     * node2_cons already holds the new value for later comparisons. A window with no match is
     * printed and returned unchanged.
     */
    private VisibilityWindow changeAntenna(VisibilityWindow v, List<Antenna> antennas) {
        boolean changed = false;
        for(Antenna a : antennas) {
            if(v.node2_cons.equals(a.constel_name) && v.node2_ant.equals(a.copy_from) ) {
                v.node2_ant = a.id;
                v.node2_cons = a.constellation;
                changed = true;
            }
        }
        if(!changed) System.out.println(v.node2_cons + " - " + v.node2_ant);
        return v;
    }

    private VisibilityWindow applyMultiplePayloads(VisibilityWindow v, List<Antenna> antennas) {
        v.isMA = isMultiplePayloads(v.node2_ant,antennas);
        return v;
    }

    /**
     * Takes the first antenna whose copy_from or id equals the name, in any constellation. An
     * unknown name gives false.
     */
    private boolean isMultiplePayloads(String node2_ant, List<Antenna> antennas) {
        for (Antenna a : antennas) {
            if (a.copy_from.equals(node2_ant) || (a.id.equals(node2_ant ))) {
                return a.isMultiplePayloads;
            }
        }
        return false;
    }

    private boolean gsExists(String node2, List<String> gs) {
        return gs.contains(node2);
    }

    private boolean satelliteExists(String node2_cons, List<String> constellations) {
        return constellations.contains(node2_cons);
    }

    private boolean userExists(String node1, List<String> users) {
        return users.contains(node1);
    }

    /**
     * Matches on constellation name plus either the template name or the concrete id.
     */
    private boolean antennaExists(String node2_ant, String node2_cons, List<Antenna> antennas) {
        for (Antenna a : antennas) {
            if(node2_cons.equals(a.constel_name) && ( node2_ant.equals(a.copy_from) || node2_ant.equals(a.id)) ) {

                return true;
            }
        }
        return false;
    }

    /**
     * Users and ground stations are stored by their copy-from slot, constellations by their name
     * slot. These are the values the window fields are compared with.
     */
    private void initializeDataStructures(Resource resource) throws Exception {
        antennas.clear();
        users.clear();
        gs.clear();
        constellations.clear();
        List<Fact> antennas_f = resource.getQueryBuilder()
                .makeQuery("MANIFEST::ANTENNA (purpose relay-user)");
        for(Fact f : antennas_f ) {
            antennas.add(new Antenna(f));
        }
        List<Fact> users_f = resource.getQueryBuilder().makeQuery("MANIFEST::USER");
        for(Fact f : users_f ) {
            users.add(f.getSlotValue("copy-from").stringValue(null));
        }
        List<Fact> ground_stations_f = resource.getQueryBuilder().makeQuery("MANIFEST::GROUND-STATION");
        for(Fact f : ground_stations_f ) {
            gs.add(f.getSlotValue("copy-from").stringValue(null));
        }
        List<Fact> constellations_f = resource.getQueryBuilder().makeQuery("MANIFEST::CONSTELLATION");
        for(Fact f : constellations_f ) {
            constellations.add((f.getSlotValue("name").stringValue(null)));
        }
    }

    private class Antenna {
        String id;
        String copy_from;
        String satellite;

        String purpose;
        String constellation;
        String constel_name;
        boolean isMultiplePayloads;

        public Antenna(Fact f) throws Exception {
            this.id = f.getSlotValue("id").stringValue(null);
            this.copy_from = f.getSlotValue("copy-from").stringValue(null);
            this.satellite = f.getSlotValue("satellite").stringValue(null);
            this.constellation = f.getSlotValue("constellation").stringValue(null);
            this.purpose = f.getSlotValue("purpose").stringValue(null);
            this.constel_name = f.getSlotValue("constel-name").stringValue(null);
            // For example, two payloads give true and one gives false.
            this.isMultiplePayloads = f.getSlotValue("payloads").listValue(null).size() > 1;
        }
    }
}
