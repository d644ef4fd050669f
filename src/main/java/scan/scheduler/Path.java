/*
 * Holds one timed link from node1, in constellation node1_cons, to node2, with an isl flag and a
 * tStart to tEnd interval; the copy constructor copies every field, so a copy's fields can be
 * reassigned without touching the source.
 */
package scan.scheduler;

public class Path {
    public String node1;
    public String node1_cons;
    public String node2;
    public boolean isl;

    public double tStart;
    public double tEnd;


    public Path(String node1, String node1_cons, String node2, boolean isl, double tStart, double tEnd) {
        this.node1 = node1;
        this.node1_cons = node1_cons;
        this.node2 = node2;
        this.isl = isl;
        this.tStart = tStart;
        this.tEnd = tEnd;
    }
    public Path(Path p) {
        this.node1 = p.node1;
        this.node1_cons = p.node1_cons;
        this.node2 = p.node2;
        this.isl = p.isl;
        this.tStart = p.tStart;
        this.tEnd = p.tEnd;
    }
}
