/*
 * Status codes of queued limit changes with display titles; toString returns the title.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

/**
 * Статус задания на автоматическое изменение лимита (поле status таблицы contract_limit_task).
 */
public enum ContractLimitAvtoStatus
{
    /**
     * LimitManager's task search treats this negative code as no status filter.
     */
    ALL( -1, "Все" ),
    ON( 0, "Ожидает" ),
    DONE( 1, "Выполнено" ),
    CANCEL( 2, "Отменено" );

    private final int code;
    private final String title;

    ContractLimitAvtoStatus( int code, String title )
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

    /**
     * Linear scan over values(), null for an unknown code; the receiver constant plays no part, so
     * ON.getStatusByCode(2) gives CANCEL.
     */
    public ContractLimitAvtoStatus getStatusByCode( int code )
    {
        for( ContractLimitAvtoStatus status : values() )
        {
            if( status.code == code )
            {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
