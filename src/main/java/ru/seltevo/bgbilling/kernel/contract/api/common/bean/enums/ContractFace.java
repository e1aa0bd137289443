/*
 * Two constants, each with a fixed int code (0 and 1) and a display title; the code is set
 * explicitly, so it does not depend on declaration order.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums;

/**
 * Лицо договора: значение поля fc таблицы contract.
 */
public enum ContractFace
{
    FIZIC( 0, "Физическое" ),
    URIC( 1, "Юридическое" );

    private final int code;
    private final String title;

    ContractFace( int code, String title )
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
