/*
 * Binds AbstractContractConfig to the contract plugin config table and a plugin id; this class
 * only picks the table constant and the id it passes up.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;

/**
 * Параметры плагина, привязанные к договору (таблица contract_plugin_config).
 */
public class ContractPluginConfigDao
    extends AbstractContractConfig
{
    public ContractPluginConfigDao( Connection con, int pluginId )
    {
        super( TABLE_CONTRACT_PLUGIN_CONFIG, con, pluginId );
    }
}
