package scan.scheduler;

import jess.Fact;
import jess.JessException;

/**
 * A contact requested by a SCHEDULER::REQ-CONTACT fact: nContacts contacts of the given duration
 * for a user and service, at least time_between_contacts apart.
 */
public class Contact {
    public String user;
    public String service;
    public String band;
    public double priority;
    public int nContacts;
    public double duration;
    public double time_between_contacts;
    public double contact_data_rate;
    public boolean attempted;

    public Contact(Fact f) throws JessException {
        this.user = f.getSlotValue("user").stringValue(null);
        this.service = f.getSlotValue("service").stringValue(null);
        this.band = f.getSlotValue("band").stringValue(null);
        this.priority = f.getSlotValue("priority").floatValue(null);
        this.nContacts = f.getSlotValue("num-contacts").intValue(null);
        this.duration = f.getSlotValue("duration").floatValue(null);
        this.time_between_contacts = f.getSlotValue("time-between").floatValue(null);
        this.contact_data_rate = f.getSlotValue("contact-data-rate").floatValue(null);
        this.attempted = false;
    }
}
