/*
 * Carries one visibility window between two antennas as public mutable fields. Resource.getVisWin
 * builds one from each STK row through the first constructor, the scheduler fills in the payload,
 * band, beam and the three flags, and the copy constructor gives a separate window with all
 * seventeen fields carried over.
 */
package scan.scheduler;

/**
 * A time span in which node1's antenna node1_ant sees antenna node2_ant of node2, as STK reports
 * it; the scheduler fills the payload, band, beam and flags.
 */
public class VisibilityWindow {
    public int id;
    public double tStart;
    public double tEnd;
    /**
     * Only the constructors set this, as tEnd minus tStart, so assigning tStart or tEnd later
     * leaves it unchanged.
     */
    public double duration;

    public String node1;
    public String node1_ant;
    public String node2;
    public String node2_ant;
    public String node2_cons;
    public String node2_pos;
    public String node2_pay;
    public String node2_type;
    public int node2_beam;
    public String band;

    public boolean isMA;
    public boolean isOverlapping;
    public boolean isMultiband;

    public VisibilityWindow(String node1, String node1_ant, String node2, String node2_ant, String node2_cons,
            String node2_pos, String node2_type, double tStart, double tEnd) {
        this.node1 = node1;
        this.node1_ant = node1_ant;
        this.node2 = node2;
        this.node2_ant = node2_ant;
        this.node2_cons = node2_cons;
        this.node2_pos = node2_pos;
        this.node2_type = node2_type;
        this.tStart = tStart;
        this.tEnd = tEnd;
        this.duration = tEnd - tStart;
        // Starts at beam 1, while node2_pay and band stay null and the three flags false until the
        // scheduler sets them.
        this.node2_beam = 1;
    }

    public VisibilityWindow(VisibilityWindow w) {
        this.id = w.id;
        this.tStart = w.tStart;
        this.tEnd = w.tEnd;
        this.duration = w.duration;
        this.node1 = w.node1;
        this.node1_ant = w.node1_ant;
        this.node2 = w.node2;
        this.node2_ant = w.node2_ant;
        this.node2_cons = w.node2_cons;
        this.node2_pos = w.node2_pos;
        this.node2_pay = w.node2_pay;
        this.node2_type = w.node2_type;
        this.node2_beam = w.node2_beam;
        this.band = w.band;
        this.isMA = w.isMA;
        this.isOverlapping = w.isOverlapping;
        this.isMultiband = w.isMultiband;
    }
}
