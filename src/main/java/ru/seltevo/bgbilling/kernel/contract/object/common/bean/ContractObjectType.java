/*
 * Bean for a contract object type: it extends IdTitle and adds a title macro string, a comment, a
 * hidden flag and a set of module ids. setId and setTitle are overridden only to return
 * ContractObjectType, so all setters can be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Set;
import ru.seltevo.common.model.IdTitle;

public class ContractObjectType extends IdTitle
{
    private String entityTitleMacros;
    private String comment;
    private boolean hidden;
    /**
     * The setter stores the given set itself with no default, so this stays null until it is set.
     */
    private Set<Integer> moduleIds;

    public ContractObjectType()
    {
    }

    @Override
    public ContractObjectType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractObjectType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getEntityTitleMacros()
    {
        return entityTitleMacros;
    }

    public ContractObjectType setEntityTitleMacros( String entityTitleMacros )
    {
        this.entityTitleMacros = entityTitleMacros;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractObjectType setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public ContractObjectType setHidden( boolean hidden )
    {
        this.hidden = hidden;
        return this;
    }

    public Set<Integer> getModuleIds()
    {
        return moduleIds;
    }

    public ContractObjectType setModuleIds( Set<Integer> moduleIds )
    {
        this.moduleIds = moduleIds;
        return this;
    }

}
