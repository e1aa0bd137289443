/*
 * Server table listing per-contract module configuration entries with contract, key and value
 * columns. getRows builds a SearchResult from the request page and sort, lets
 * ContractModuleConfigDao fill it using the contract title filter and key list from the request,
 * keeps the resulting page for getPage, and turns each entry into a row.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.SearchResult;

/**
 * Параметры модуля в договорах: договор, ключ, значение.
 * Параметры таблицы: moduleId - модуль, contractTitle - фильтр по номеру договора, keys - ключи через запятую.
 */
public class TableContractModuleConfig
    extends BGTableInfoBase
{
    public TableContractModuleConfig()
    {
        // The value column's setWidth(-1) sets all three widths to -1; only key and value are
        // sortable, and the contract column is fixed at 200.
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnTextCenter( "Договор", "contractTitle" ).setWidth( 200 ),
                BGUTableColumn.buildColumnTextLeft( "Ключ", "key" ).setWidth( 300 ).setSortable( true ),
                BGUTableColumn.buildColumnTextLeft( "Значение", "value" ).setWidth( -1 ).setSortable( true ),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        SearchResult<ContractModuleConfig> searchResult = new SearchResult<>( tableParams.getPage() );
        searchResult.setSort( tableParams.getSort() );

        // The module is taken from tableParams.getModuleId(), not from the moduleId argument;
        // get("keys", "") hands an empty string to Utils.toList when the parameter is absent or
        // null.
        new ContractModuleConfigDao( getContext().getConnection(), tableParams.getModuleId() )
            .searchContractModuleConfig( searchResult, tableParams.get( "contractTitle" ), Utils.toList( tableParams.get( "keys", "" ) ) );

        // Stored in the inherited page field, so after this call getPage reports the page the DAO
        // returned.
        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<>();
        for( ContractModuleConfig config : searchResult.getList() )
        {
            // contractId is put into each row although no column shows it.
            rowDatas.add( new BGUTableRowData()
                .addValue( "contractId", config.getContractId() )
                .addValue( "contractTitle", config.getContractTitle() )
                .addValue( "key", config.getKey() )
                .addValue( "value", config.getValue() ) );
        }
        return rowDatas;
    }
}
