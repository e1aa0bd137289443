/*
 * Abstract tree node for devices: a device extends IdTitle and implements Node over its own
 * concrete subclass, so a tree can be assembled from flat records through parentId and a typed
 * children list. Besides the tree links, it holds a device type id, a text identifier, a comment
 * and the set of group ids the device belongs to. Every member is a plain field with a getter and
 * setter, and no method checks or converts values.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Устройство дерева устройств модуля: тип, родитель, группы.
 *
 * @param <D> класс устройства модуля.
 * @param <T> класс типа устройства.
 */
public abstract class Device<D extends Device<D, T>, T extends DeviceType>
    extends IdTitle
    implements Node<D>
{
    /**
     * Parent link by id, not by reference; it is exposed through the Node getter so generic
     * tree-building code can attach this device under its parent.
     */
    private int parentId;
    private int deviceTypeId;
    private String identifier;
    private String comment;
    /**
     * The set type allows each group id at most once per device; the field stays null until a set
     * is assigned.
     */
    private Set<Integer> deviceGroupIds;
    /**
     * Typed as the concrete subclass D, so getChildren returns that subclass without casts; it
     * stays null until setChildren is called.
     */
    private List<D> children;

    @Override
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public int getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public void setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public Set<Integer> getDeviceGroupIds()
    {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
    {
        this.deviceGroupIds = deviceGroupIds;
    }

    @Override
    public List<D> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<D> children )
    {
        this.children = children;
    }
}
