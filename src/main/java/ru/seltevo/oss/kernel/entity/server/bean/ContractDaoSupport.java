/*
 * Maps entity attribute storage onto contract parameter tables. Column names differ from the base
 * layout (cid, pid, val; hid, address and format_key for addresses), and table() swaps known type
 * names for numeric suffixes. Every value DAO built by the inherited factories therefore reads and
 * writes contract_parameter_type_* tables with no change to the DAOs.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

/**
 * Раскладка для параметров договора: таблицы contract_parameter_type_&lt;тип&gt;, столбцы cid, pid, val.
 */
public class ContractDaoSupport
    extends EntityAttrDaoSupport
{
    /**
     * Type names missing here, such as phone or multilist_item, pass through table() unchanged.
     */
    private static final Map<String, String> TYPES = Map.of( "text", "1", "address", "2", "email", "3", "servicing_person", "4",
                                                             "boolean", "5", "date", "6", "list", "7", "contract", "8" );

    @Override
    public String idName()
    {
        return "cid";
    }

    @Override
    public String typeName()
    {
        return "pid";
    }

    @Override
    public String defaultValueName()
    {
        return "val";
    }

    @Override
    public String addressHouseIdName()
    {
        return "hid";
    }

    @Override
    public String addressTitleName()
    {
        return "address";
    }

    @Override
    public String addressFormatKeyName()
    {
        return "format_key";
    }

    /**
     * История ведётся для параметров с флагом истории: таблица &lt;таблица значений&gt;_log
     * (у мультисписка - contract_parameter_type_multilist_log).
     */
    @Override
    public String logTable( String table, AbstractSpecAttr specAttr )
    {
        // Returns null unless the attribute is a ContractParameterGroupAttr with history on; for
        // example, contract_parameter_type_6 becomes contract_parameter_type_6_log.
        return specAttr instanceof ContractParameterGroupAttr attr && attr.isHistory() ? StringUtils.removeEnd( table, "_item" ) + "_log" : null;
    }

    @Override
    public String listValuesTable( AbstractEntityAttrDao<?> dao )
    {
        return "contract_parameter_type_7_values";
    }

    @Override
    public String multiListValuesTable( AbstractEntityAttrDao<?> dao )
    {
        return "contract_parameter_type_multilist_values";
    }

    @Override
    protected String table( String type, AbstractEntityAttrDao<?> dao )
    {
        // The owning DAO's table suffix is not used. Example: "date" gives
        // contract_parameter_type_6, while "multilist_item" gives
        // contract_parameter_type_multilist_item.
        return "contract_parameter_type_" + TYPES.getOrDefault( type, type );
    }
}
