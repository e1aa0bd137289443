/*
 * Local event describing a calculation over a period for one module and for lists of contract and
 * service ids. The contract id is always CONTRACT_GLOBAL, because the contracts travel in
 * contractIds instead. eventType is a plain int expected to hold one of the TYPE_ constants, and
 * no check enforces this. The id lists bind to XML as wrapper elements holding repeated id
 * elements.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class CalculateEvent extends LocalEvent {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(CalculateEvent.class);

    public static final int TYPE_BEFORE = 0;
    public static final int TYPE_AFTER = 1;
    public static final int TYPE_ERROR = 2;

    /**
     * XML form is <contractIds><id>1</id><id>2</id></contractIds>; serviceIds below follows the
     * same shape.
     */
    @XmlElementWrapper(name = "contractIds")
    @XmlElements(@XmlElement(name = "id"))
    private final List<Integer> contractIds;

    @XmlElementWrapper(name = "serviceIds")
    @XmlElements(@XmlElement(name = "id"))
    private final List<Integer> serviceIds;

    @XmlAttribute
    private final Date start;
    @XmlAttribute
    private final Date stop;
    @XmlAttribute
    private final int eventType;
    private final String comment;

    /**
     * Sets everything to null and eventType to -1, so both list getters then return empty lists.
     */
    protected CalculateEvent() {
        eventType = -1;
        serviceIds = null;
        contractIds = null;
        start = null;
        stop = null;
        comment = null;
    }

    public CalculateEvent(int eventType, int moduleId, int userId, Date timeStart, Date timeStop, List<Integer> serviceIds,
            List<Integer> contractIds, String comment) {
        super(moduleId, CONTRACT_GLOBAL, userId);
        this.eventType = eventType;
        this.serviceIds = serviceIds;
        this.contractIds = contractIds;
        this.start = timeStart;
        this.stop = timeStop;
        this.comment = comment;
    }

    public List<Integer> getContractIds() {
        // A null list becomes an immutable empty list; a non-null one is the caller's own list,
        // not a copy.
        return contractIds != null ? contractIds : Collections.emptyList();
    }

    public List<Integer> getServiceIds() {
        return serviceIds != null ? serviceIds : Collections.emptyList();
    }

    public Date getStart() {
        return start;
    }

    public Date getStop() {
        return stop;
    }

    public int getEventType() {
        return eventType;
    }

    public String getComment() {
        return comment;
    }

}
