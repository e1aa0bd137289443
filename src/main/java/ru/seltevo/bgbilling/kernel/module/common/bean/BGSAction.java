package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Действие, на которое выдаётся право: модуль (mid) и код действия в нём.
 */
public class BGSAction
{
    public String mid;
    public String actionID;

    /**
     * Код в виде mid_actionID.
     */
    public String getId()
    {
        // For example, mid "1" and actionID "5" give "1_5". A null field prints as "null".
        return mid + "_" + actionID;
    }
}
