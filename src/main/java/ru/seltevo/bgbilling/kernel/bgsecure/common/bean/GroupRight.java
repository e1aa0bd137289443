/*
 * Holds one node of a rights tree: an id inherited from Id, the id of its parent, a title, a right
 * type, the name and id of its module, and a list of child nodes. The @DirectoryItem annotation
 * links the class to GroupRightModifiedEvent and UserService. Every setter except setChildren
 * returns this, so calls can be chained while a node is built.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.event.GroupRightModifiedEvent;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Node;

@DirectoryItem( eventClass=GroupRightModifiedEvent.class, serviceClass=UserService.class)
public class GroupRight extends Id implements Node<GroupRight>
{
    /**
     * Links the node upward by id, while children links it downward by reference; nothing in this
     * class keeps the two in agreement.
     */
    private int parentId;
    private String title = null;
    /**
     * Starts as RightType.SYSTEM, so a node built without setType reports SYSTEM.
     */
    private RightType type = RightType.SYSTEM;
    private String module = null;
    private int moduleId;
    /**
     * Stays null until setChildren is called, because no list is created by default.
     */
    private List<GroupRight> children;

    public List<GroupRight> getChildren()
    {
        return children;
    }

    public String getModule()
    {
        return module;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public RightType getType()
    {
        return type;
    }

    public void setChildren( List<GroupRight> children)
    {
        this.children = children;
    }

    /**
     * Overridden only to narrow the return type to GroupRight, so setId can be chained with the
     * other setters.
     */
    @Override
    public GroupRight setId( int id)
    {
        super.setId( id);
        return this;
    }

    public GroupRight setModule( String module)
    {
        this.module = module;
        return this;
    }

    public GroupRight setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public GroupRight setParentId( int parentId)
    {
        this.parentId = parentId;
        return this;
    }

    public GroupRight setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public GroupRight setType( RightType type)
    {
        this.type = type;
        return this;
    }
}
