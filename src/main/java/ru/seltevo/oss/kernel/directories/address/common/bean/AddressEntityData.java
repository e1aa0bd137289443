/*
 * Mutable carrier for one address directory entry: its type, record id, parent id, title parts, a
 * string map of entity fields and a list of extra parameters. The map and the list start empty.
 * `addEntityParameter` and `getEntityParameter` work on whichever map is held at the time of the
 * call, including one passed in through `setEntityParameters`.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Данные элемента адресного справочника для редактора: название с префиксом и суффиксом,
 * поля сущности (для дома - индекс, район, квартал...) и дополнительные параметры.
 */
public class AddressEntityData
{
    private AddressEntityType addressEntityType;
    /**
     * Primitive ids default to 0 until they are set.
     */
    private int recordId;
    private int parentId;
    private String title;
    private String titlePrefix;
    private String titleSuffix;
    /**
     * After `setEntityParameters(null)`, `addEntityParameter` and `getEntityParameter` throw
     * NullPointerException.
     */
    private Map<String, String> entityParameters = new HashMap<>();
    private List<AddressEntityParam> configParams = new ArrayList<>();

    public AddressEntityType getAddressEntityType()
    {
        return addressEntityType;
    }

    public void setAddressEntityType( AddressEntityType addressEntityType )
    {
        this.addressEntityType = addressEntityType;
    }

    public int getRecordId()
    {
        return recordId;
    }

    public void setRecordId( int recordId )
    {
        this.recordId = recordId;
    }

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getTitlePrefix()
    {
        return titlePrefix;
    }

    public void setTitlePrefix( String titlePrefix )
    {
        this.titlePrefix = titlePrefix;
    }

    public String getTitleSuffix()
    {
        return titleSuffix;
    }

    public void setTitleSuffix( String titleSuffix )
    {
        this.titleSuffix = titleSuffix;
    }

    public Map<String, String> getEntityParameters()
    {
        // Returns the held map itself, so changes made by the caller are seen by this object.
        return entityParameters;
    }

    public void setEntityParameters( Map<String, String> entityParameters )
    {
        this.entityParameters = entityParameters;
    }

    public void addEntityParameter( String key, String value )
    {
        // With the default HashMap, a repeated key overwrites the earlier value.
        entityParameters.put( key, value );
    }

    public String getEntityParameter( String key )
    {
        // Returns null both for a missing key and for a key stored with a null value.
        return entityParameters.get( key );
    }

    public List<AddressEntityParam> getConfigParams()
    {
        // Returns the held list itself, not a copy.
        return configParams;
    }

    public void setConfigParams( List<AddressEntityParam> configParams )
    {
        this.configParams = configParams;
    }
}
