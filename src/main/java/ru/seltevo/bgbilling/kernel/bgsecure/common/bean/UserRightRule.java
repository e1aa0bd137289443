/*
 * A right rule with a group id, title, module id, right type, active flag and rule text, and with
 * chained setters. A new instance is RightType.SYSTEM and active until it is set otherwise.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.Id;

public class UserRightRule extends Id
{
    private int rightGroupId;
    private String title;
    private int moduleId;
    /**
     * SYSTEM is also what RightType.getRightTypeByCode gives for an unknown code.
     */
    private RightType rightType = RightType.SYSTEM;
    /**
     * Defaults to true, so a rule built without setActive counts as active.
     */
    private boolean active = true;
    private String rule;

    public int getRightGroupId()
    {
        return rightGroupId;
    }

    public UserRightRule setRightGroupId( int rightGroupId)
    {
        this.rightGroupId = rightGroupId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public UserRightRule setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public UserRightRule setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public RightType getRightType()
    {
        return rightType;
    }

    /**
     * Takes the value as given, null included; nothing restores the SYSTEM default.
     */
    public UserRightRule setRightType( RightType rightType)
    {
        this.rightType = rightType;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public UserRightRule setActive( boolean active)
    {
        this.active = active;
        return this;
    }

    public String getRule()
    {
        return rule;
    }

    public UserRightRule setRule( String rule)
    {
        this.rule = rule;
        return this;
    }

    /**
     * Overridden only for the narrower return type, so setId chains.
     */
    @Override
    public UserRightRule setId( int id)
    {
        super.setId( id);
        return this;
    }
}
