/*
 * Pairs a service name with an operation name as plain mutable fields; either may be null and
 * nothing checks them.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

public class UserRightRuleService
{
    private String name;
    private String operation;

    public String getName()
    {
        return name;
    }

    public void setName( String name)
    {
        this.name = name;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation( String operation)
    {
        this.operation = operation;
    }
}
