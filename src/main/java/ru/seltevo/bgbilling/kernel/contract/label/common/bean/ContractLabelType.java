package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

/**
 * Тип узла дерева групп и меток; в таблице contract_label хранится порядковый номер.
 */
public enum ContractLabelType
{
    /**
     * Stored in contract_label by ordinal, so reordering or inserting constants changes what
     * existing rows mean.
     */
    GROUP,
    GROUP_ITEM,
    LABEL,
    LABEL_ITEM;

    /**
     * Codes outside 0..3, such as -1 or 4, give null instead of throwing.
     */
    public static ContractLabelType getType( int code )
    {
        ContractLabelType[] values = values();
        return code >= 0 && code < values.length ? values[code] : null;
    }
}
