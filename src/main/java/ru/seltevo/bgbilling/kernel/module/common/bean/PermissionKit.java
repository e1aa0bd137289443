/*
 * Bean that adds lists of contract labels, domain ids, actions, action groups, contract objects
 * and parameter codes, plus a description, to IdTitle's id and title. Every list is stored by
 * reference as given and stays null until its setter is called.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор разрешений: действия, группы действий, параметры договора, объекты, метки договоров и домены,
 * на которые он распространяется.
 */
public class PermissionKit
    extends IdTitle
{
    /**
     * Each of the list fields below is null until set, so readers must handle null as well as
     * empty.
     */
    private List<Integer> contractLabels;
    private List<Integer> domenIds;
    private List<BGSAction> actions;
    private List<BGSActionGroup> actionGroups;
    private List<String> contractObjects;
    private List<String> pids;
    private String description;

    /**
     * Leaves id, title and every list at their defaults.
     */
    public PermissionKit()
    {
    }

    /**
     * Id and title go to IdTitle; the lists stay null.
     */
    public PermissionKit(int id, String title)
    {
        super(id, title);
    }

    public List<Integer> getContractLabels()
    {
        return contractLabels;
    }

    /**
     * Stores the given list without copying, so later changes to it show here.
     */
    public void setContractLabels(List<Integer> contractLabels)
    {
        this.contractLabels = contractLabels;
    }

    public List<Integer> getDomenIds()
    {
        return domenIds;
    }

    public void setDomenIds(List<Integer> domenIds)
    {
        this.domenIds = domenIds;
    }

    public List<BGSAction> getActions()
    {
        return actions;
    }

    public void setActions(List<BGSAction> actions)
    {
        this.actions = actions;
    }

    public List<BGSActionGroup> getActionGroups()
    {
        return actionGroups;
    }

    public void setActionGroups(List<BGSActionGroup> actionGroups)
    {
        this.actionGroups = actionGroups;
    }

    public List<String> getContractObjects()
    {
        return contractObjects;
    }

    public void setContractObjects(List<String> contractObjects)
    {
        this.contractObjects = contractObjects;
    }

    /**
     * Параметры договора (коды; с суффиксом C - только чтение не разрешено, см. PermissionKitDao).
     */
    public List<String> getPids()
    {
        return pids;
    }

    public void setPids(List<String> pids)
    {
        this.pids = pids;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Plain text with no checks; null is allowed.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
}
