package scan.scheduler;

import jess.Fact;
import jess.JessException;

/**
 * A payload of a MANIFEST::PAYLOAD fact: the antenna it is on, its band, data rate and, with an MA
 * scheme, how many beams it serves at once.
 */
public class Payload {
    public String id;
    public String antenna;
    public String satellite;
    public String band;
    public double data_rate;
    public int beams;
    public boolean isMA;

    public Payload(Fact f) throws JessException {
        this.id = f.getSlotValue("id").stringValue(null);
        this.antenna = f.getSlotValue("antenna").stringValue(null);
        this.satellite = f.getSlotValue("satellite").stringValue(null);
        this.band = f.getSlotValue("band").stringValue(null);
        this.data_rate = f.getSlotValue("data-rate").floatValue(null);
        this.beams = f.getSlotValue("beams").intValue(null);
        this.isMA = f.getSlotValue("MA-scheme").stringValue(null).equals("MA");
    }
}
