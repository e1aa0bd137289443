/*
 * Holds one mask string of a rule action; nothing checks its value.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

public class UserRightRuleAction
{
    private String mask;

    public String getMask()
    {
        return mask;
    }

    public void setMask( String mask)
    {
        this.mask = mask;
    }
}
