/*
 * Web service contract for binding handler classes or scripts to event types. It lists event types
 * and scripts, reads, saves and deletes EventScriptLink records by id or by script, and returns
 * interface and superclass names. Every data method may throw BGException; getInterfaceName and
 * getSuperclassName declare no exception.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface EventScriptService
{
    /**
     * Значение выбора класса обработчика "не выбран".
     */
    public static final String NO_SELECT = "---";

    public List<EventType> getEventTypeList( @WebParam(name = "mode") int mode, @WebParam(name = "onlyNew") boolean onlyNew ) throws BGException;

    public List<IdTitle> getScriptList() throws BGException;

    public List<EventScriptLink> getEventLinksByScript( @WebParam(name = "scriptId") int scriptId ) throws BGException;

    public void updateEventScriptLink( @WebParam(name = "link") EventScriptLink link ) throws BGException;

    public EventScriptLink getEventScriptLink( @WebParam(name = "id") int id ) throws BGException;

    public void deleteEventScriptLink( @WebParam(name = "id") int id ) throws BGException;

    public List<EventType> getEventTypesByEventId( @WebParam(name = "eventId") String eventId ) throws BGException;

    public List<EventScriptLink> getEventLinks() throws BGException;

    public String getInterfaceName();

    public String getSuperclassName();

    public void deleteFunction( @WebParam(name = "id") int id ) throws BGException;
}
