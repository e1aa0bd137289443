/*
 * Two constants, CREDIT with code 0 and DEBET with code 1, each with a display title; the codes
 * are explicit, so reordering the constants leaves them unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Режим баланса договора: значение поля mode таблицы contract.
 */
public enum ContractMode
{
    CREDIT( 0, "Кредит" ),
    DEBET( 1, "Дебет" );

    private final int code;
    private final String title;

    ContractMode( int code, String title )
    {
        this.code = code;
        this.title = title;
    }

    public int getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }
}
