/*
 * Carries the state of one traversal of an old-style tariff tree: callers put inputs into the
 * request map, and the code handling it writes found values into the response map, sets the
 * accepted flag and relevance, and appends history and errors. Every field is mutable and the
 * class does no checks or merging, so anything holding the same instance sees earlier changes.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Запрос обхода тарифного дерева старого образца: входные параметры, найденные узлами значения,
 * признак принятия запроса узлом, релевантность совпадения и журнал обхода.
 */
public class TariffRequest
{
    private final Map<String, Object> requestParams = new HashMap<>();
    private final Map<String, Object> responseParams = new HashMap<>();
    private final List<String> history = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Starts false; setAccepted and setNoAccepted switch it either way, so a later handler can
     * undo an earlier acceptance.
     */
    private boolean accepted = false;
    private int relevance = 0;

    public Object getRequestParam( String name )
    {
        // Null means either that the name is absent or that it was stored with a null value, since
        // HashMap keeps null values.
        return requestParams.get( name );
    }

    public void setRequestParam( String name, Object value )
    {
        requestParams.put( name, value );
    }

    public void dropRequestParam( String name )
    {
        requestParams.remove( name );
    }

    public Object getResponseParam( String name )
    {
        return responseParams.get( name );
    }

    public void setResponseParam( String name, Object value )
    {
        responseParams.put( name, value );
    }

    public void dropResponseParam( String name )
    {
        responseParams.remove( name );
    }

    public boolean wasAccepted()
    {
        return accepted;
    }

    public void setAccepted()
    {
        accepted = true;
    }

    public void setNoAccepted()
    {
        accepted = false;
    }

    public int getRelevance()
    {
        return relevance;
    }

    public void setRelevance( int relevance )
    {
        this.relevance = relevance;
    }

    public void addHistoryMsg( String msg )
    {
        history.add( msg );
    }

    public void clearHistory()
    {
        history.clear();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the request's own
     * journal.
     */
    public List<String> getHistory()
    {
        return history;
    }

    public void addError( String error )
    {
        errors.add( error );
    }

    public List<String> getErrors()
    {
        return errors;
    }

    @Override
    public String toString()
    {
        // History and errors are left out of this text.
        return "request=" + requestParams + "; response=" + responseParams + "; accepted=" + accepted + "; relevance=" + relevance;
    }
}
