/*
 * Default table and column layout for entity attribute values, and the factory that builds one
 * value DAO per attribute type. Each new*Dao names its table through the overridable table(),
 * passes this support to the DAO for column names, and copies the owning DAO's user id through
 * init. ContractDaoSupport and ContractObjectDaoSupport override only names, so every value DAO
 * follows the layout of the support that created it.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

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

    /**
     * Value column for the single-value types: int, boolean, date, house, list and contract, and
     * for multilist item ids.
     */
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
     * Столбец значения адреса с адресом, собранным по формату.
     */
    public String addressTitleName()
    {
        return "title";
    }

    /**
     * Столбец значения адреса с ключом формата.
     */
    public String addressFormatKeyName()
    {
        return "formatKey";
    }

    /**
     * Таблица истории значений атрибута specAttr из таблицы table; null - история не ведётся.
     */
    public String logTable( String table, AbstractSpecAttr specAttr )
    {
        // Among the classes shown, only ContractDaoSupport returns a log table.
        return null;
    }

    /**
     * Таблица названий значений списков (id, title).
     */
    public String listValuesTable( AbstractEntityAttrDao<?> dao )
    {
        return "entity_spec_attr_list_item";
    }

    /**
     * Таблица названий значений мультисписков (id, title).
     */
    public String multiListValuesTable( AbstractEntityAttrDao<?> dao )
    {
        // Falls back to the list table, so list and multilist titles share one table unless a
        // subclass separates them.
        return listValuesTable( dao );
    }

    protected String table( String type, AbstractEntityAttrDao<?> dao )
    {
        // Built from the type name plus the owning DAO's suffix; for example, "phone_item" with
        // suffix S gives entity_attr_phone_itemS.
        return "entity_attr_" + type + dao.getEntityTableSuffix();
    }

    /**
     * The generic bound lets each factory return the concrete DAO type without a cast.
     */
    private <D extends EntityAttrValueDao<?>> D init( D valueDao, AbstractEntityAttrDao<?> dao )
    {
        // The user id is copied once, at creation; if dao.userId is reassigned later, this value
        // DAO does not see the change.
        valueDao.userId = dao.userId;
        return valueDao;
    }

    public EntityAttrTextDao newTextDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrTextDao( con, this, table( "text", dao ) ), dao );
    }

    public EntityAttrIntDao newIntDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrIntDao( con, this, table( "int", dao ) ), dao );
    }

    public EntityAttrBooleanDao newBooleanDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrBooleanDao( con, this, table( "boolean", dao ) ), dao );
    }

    public EntityAttrListDao newListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrListDao( con, this, table( "list", dao ), listValuesTable( dao ) ), dao );
    }

    public EntityAttrDateDao newDateDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrDateDao( con, this, table( "date", dao ) ), dao );
    }

    public EntityAttrHouseDao newHouseDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrHouseDao( con, this, table( "house", dao ) ), dao );
    }

    public EntityAttrAddressDao newAddressDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrAddressDao( con, this, table( "address", dao ) ), dao );
    }

    public EntityAttrEmailDao newEmailDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrEmailDao( con, this, table( "email", dao ) ), dao );
    }

    public EntityAttrContractDao newContractDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrContractDao( con, this, table( "contract", dao ) ), dao );
    }

    public EntityAttrPhoneDao newPhoneDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // Phones need two tables: phone holds the whole list, and phone_item holds one row per
        // number.
        return init( new EntityAttrPhoneDao( con, this, table( "phone", dao ), table( "phone_item", dao ) ), dao );
    }

    public EntityAttrMultiListDao newMultiListDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        // Multilists have only an item table, which the DAO uses both as its table and as its item
        // table.
        return init( new EntityAttrMultiListDao( con, this, table( "multilist_item", dao ), multiListValuesTable( dao ) ), dao );
    }

    public EntityAttrServicingPersonDao newServicingPersonDao( Connection con, AbstractEntityAttrDao<?> dao )
    {
        return init( new EntityAttrServicingPersonDao( con, this, table( "servicing_person", dao ) ), dao );
    }
}
