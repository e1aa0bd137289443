/*
 * Describes one recorded request action by module id, service, operation and action id, plus a
 * free-text description. Equality and hash use only the first four fields, so a Set such as
 * RequestRecordLog's actions holds one entry per distinct action, whatever its description.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Objects;

public class RecordAction
{
    private String moduleId;
    private String service;
    private String operation;
    private String actionId;
    private String description;

    public String getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( String moduleId)
    {
        this.moduleId = moduleId;
    }

    public String getService()
    {
        return service;
    }

    public void setService( String service)
    {
        this.service = service;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation( String operation)
    {
        this.operation = operation;
    }

    public String getActionId()
    {
        return actionId;
    }

    public void setActionId( String actionId)
    {
        this.actionId = actionId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description)
    {
        this.description = description;
    }

    @Override
    public boolean equals( Object obj)
    {
        if( this == obj )
        {
            return true;
        }
        // A null obj or an object of another type fails the pattern match and gives false; a
        // subclass instance passes.
        if( !(obj instanceof RecordAction other) )
        {
            return false;
        }
        // description takes no part, so two records that differ only in description are equal;
        // Objects.equals treats two nulls as equal.
        return Objects.equals( moduleId, other.moduleId ) && Objects.equals( service, other.service )
               && Objects.equals( operation, other.operation ) && Objects.equals( actionId, other.actionId );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash( moduleId, service, operation, actionId );
    }
}
