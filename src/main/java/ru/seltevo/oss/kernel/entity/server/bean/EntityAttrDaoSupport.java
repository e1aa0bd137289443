package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

/**
 * Раскладка значений атрибутов по таблицам для сущностей общего вида: таблицы entity_attr_&lt;тип&gt;
 * (с суффиксом dao), столбцы entityId, entitySpecAttrId, value.
 */
public class EntityAttrDaoSupport
{
    /**
     * Столбец таблиц значений со ссылкой на сущность.
     */
    public String idName()
    {
        return "entityId";
    }

    /**
     * Столбец таблицы сущности, на который ссылается idName().
     */
    public String beanIdName()
    {
        return "id";
    }

    /**
     * Столбец таблиц значений с id атрибута спецификации.
     */
    public String typeName()
    {
        return "entitySpecAttrId";
    }

    public String defaultValueName()
    {
        return "value";
    }

    /**
     * Столбец значения адреса со ссылкой на дом.
     */
    public String addressHouseIdName()
    {
        return "houseId";
    }

    /**
     * Таблица названий значений списков (id, title).
     */
    public String listValuesTable( AbstractEntityAttrDao<?> dao )
    {
        return "entity_spec_attr_list_item";
    }

    protected String table( String type, AbstractEntityAttrDao<?> dao )
    {
        return "entity_attr_" + type + dao.getEntityTableSuffix();
    }

    public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrTextDao( con, this, table( "text", dao ) );
    }

    public EntityAttrIntDao newIntDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrIntDao( con, this, table( "int", dao ) );
    }

    public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrBooleanDao( con, this, table( "boolean", dao ) );
    }

    public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrListDao( con, this, table( "list", dao ), listValuesTable( dao ) );
    }

    public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrDateDao( con, this, table( "date", dao ) );
    }

    public EntityAttrHouseDao newHouseDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrHouseDao( con, this, table( "house", dao ) );
    }

    public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrAddressDao( con, this, table( "address", dao ) );
    }

    public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrEmailDao( con, this, table( "email", dao ) );
    }

    public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrContractDao( con, this, table( "contract", dao ) );
    }

    public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrPhoneDao( con, this, table( "phone", dao ), table( "phone_item", dao ) );
    }

    public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrMultiListDao( con, this, table( "multilist_item", dao ), listValuesTable( dao ) );
    }

    public EntityAttrServicingPersonDao newServicingPersonDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return new EntityAttrServicingPersonDao( con, this, table( "servicing_person", dao ) );
    }
}
