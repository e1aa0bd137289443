/*
 * Event raised when a plugin's configuration changes, carrying the plugin id and the id of the
 * user who made the change.
 */
package ru.seltevo.bgbilling.kernel.plugin.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие в связи с изменением конфигурации.
 */
@XmlRootElement
public class PluginConfigModifiedEvent extends Event {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PluginConfigModifiedEvent.class);

    /**
     * JAXB needs this no-argument constructor to unmarshal the event.
     */
    public PluginConfigModifiedEvent() {
        // no-op
    }

    public PluginConfigModifiedEvent(final int pluginId, final int userId) {
        // The first and third arguments of the base constructor are fixed at -1.
        super(-1, pluginId, -1, userId);
    }
}
