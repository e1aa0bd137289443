package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Удаление договора (или его модуля): с check=true - проверка, обработчик может запретить
 * удаление через setError; с check=false - удаление выполняется.
 */
public class ContractDeleteEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractDeleteEvent.class );

    private boolean check;

    protected ContractDeleteEvent()
    {
    }

    /**
     * Argument order is moduleId, userId, contractId, while the super constructor takes moduleId,
     * contractId, userId.
     */
    public ContractDeleteEvent( int moduleId, int userId, int contractId, boolean check )
    {
        // Unlike most events, the module id is passed through rather than set to 0.
        super( moduleId, contractId, userId );
        this.check = check;
    }

    public boolean isCheck()
    {
        return check;
    }
}
