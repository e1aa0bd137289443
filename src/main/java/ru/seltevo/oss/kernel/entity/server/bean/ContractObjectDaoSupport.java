/*
 * Layout for contract object parameters: the type name goes straight into the table name, so
 * "date" gives object_param_value_date. The value, house and format-key columns keep the base
 * names.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

/**
 * Раскладка для параметров объектов договора: таблицы object_param_value_&lt;тип&gt;, столбцы object_id, param_id, value.
 */
public class ContractObjectDaoSupport
    extends EntityAttrDaoSupport
{
    @Override
    public String idName()
    {
        return "object_id";
    }

    @Override
    public String typeName()
    {
        return "param_id";
    }

    @Override
    public String addressTitleName()
    {
        return "address";
    }

    @Override
    protected String table( String type, AbstractEntityAttrDao<?> dao )
    {
        return "object_param_value_" + type;
    }
}
