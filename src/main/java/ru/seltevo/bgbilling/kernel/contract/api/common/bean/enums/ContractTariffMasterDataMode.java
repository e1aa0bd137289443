package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим диалога тарифа договора.
 */
public enum ContractTariffMasterDataMode
{
    /**
     * There is no code field here, so name and ordinal are the only identity. Renaming or
     * reordering the constants changes them.
     */
    NEW,
    EDIT,
    COPY,
    CHANGE
}
