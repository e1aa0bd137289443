/*
 * Event raised with no module, global contract scope and user id 0, stamped at creation.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
public class ServerStartEvent extends Event {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ServerStartEvent.class);

    public ServerStartEvent() {
        super(NO_MODULE, CONTRACT_GLOBAL, 0);
    }
}
