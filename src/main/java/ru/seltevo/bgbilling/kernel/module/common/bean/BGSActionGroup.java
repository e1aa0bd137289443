/*
 * Bean that adds a list of actions to IdTitle's id and title.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа действий (bgs_group_action).
 */
public class BGSActionGroup
    extends IdTitle
{
    /**
     * Null until setActions is called; the setter stores the given list without copying.
     */
    private List<BGSAction> actions;

    public List<BGSAction> getActions()
    {
        return actions;
    }

    public void setActions(List<BGSAction> actions)
    {
        this.actions = actions;
    }
}
