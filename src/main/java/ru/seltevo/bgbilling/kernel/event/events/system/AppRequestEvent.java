/*
 * Event carrying an application id and a command string, both marked as XML attributes; the empty
 * constructor leaves them at 0 and null until binding or the other constructor fills them.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.event.common.Event;

public class AppRequestEvent extends Event
{
    @XmlAttribute
    private int appId;

    @XmlAttribute
    private String command;

    public AppRequestEvent()
    {
    }

    public AppRequestEvent( int appId, String command )
    {
        this.appId = appId;
        this.command = command;
    }

    public int getAppId()
    {
        return appId;
    }

    public String getCommand()
    {
        return command;
    }
}
