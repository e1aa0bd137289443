/*
 * Holds servicing staff for one entity and spec attribute as a map from group id to the user ids
 * in that group. For XML binding the getter goes through GroupListAdapter, which turns the map
 * into a GroupList of Group entries on marshal and rebuilds the map from them on unmarshal.
 * toString uses the map's own text form.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Обслуживающий персонал: для каждой группы (ключ) - список id пользователей.
 */
public class EntityAttrServicingPerson
    extends EntityAttr
{
    private HashMap<Integer, List<Integer>> value = new HashMap<>();

    public EntityAttrServicingPerson()
    {
    }

    public EntityAttrServicingPerson( int entityId, int entitySpecAttrId, HashMap<Integer, List<Integer>> value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    @XmlJavaTypeAdapter( GroupListAdapter.class )
    public HashMap<Integer, List<Integer>> getValue()
    {
        return value;
    }

    public void setValue( HashMap<Integer, List<Integer>> value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Prints in HashMap form, e.g. group 1 with users 5 and 7 gives {1=[5, 7]}; a null map
        // prints as "".
        return value != null ? value.toString() : "";
    }

    /**
     * Группа с пользователями для передачи через XML (JAXB не передаёт значения-списки в Map).
     */
    public static class Group
    {
        public int groupId;
        public List<Integer> userIds = new ArrayList<>();
    }

    public static class GroupList
    {
        public List<Group> group = new ArrayList<>();
    }

    public static class GroupListAdapter
        extends XmlAdapter<GroupList, HashMap<Integer, List<Integer>>>
    {
        @Override
        public HashMap<Integer, List<Integer>> unmarshal( GroupList groups )
        {
            HashMap<Integer, List<Integer>> result = new HashMap<>();
            for( Group group : groups.group )
            {
                // A repeated groupId keeps only the last group's users, and each user list is put
                // in the map by reference.
                result.put( group.groupId, group.userIds );
            }
            return result;
        }

        @Override
        public GroupList marshal( HashMap<Integer, List<Integer>> map )
        {
            GroupList result = new GroupList();
            // Groups come out in HashMap iteration order, not sorted by id.
            for( Map.Entry<Integer, List<Integer>> e : map.entrySet() )
            {
                Group group = new Group();
                group.groupId = e.getKey();
                // The map's list is shared with the Group by reference.
                group.userIds = e.getValue();
                result.group.add( group );
            }
            return result;
        }
    }
}
