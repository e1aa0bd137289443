/*
 * Local event through which listeners each contribute their BGModule to a shared list.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос модулей, ведущих свой журнал ошибок: обработчики добавляют свои модули
 */
public class GetErrorLogModulesEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetErrorLogModulesEvent.class );

    private final List<BGModule> modulesList = new ArrayList<>();

    /**
     * Unlike most events here, this no-argument constructor is public and fully sets the event:
     * module 0, CONTRACT_GLOBAL, user 0.
     */
    public GetErrorLogModulesEvent()
    {
        super( 0, CONTRACT_GLOBAL, 0 );
    }

    public void addModule( BGModule module )
    {
        // Appends without checking for duplicates, so a module added twice appears twice.
        modulesList.add( module );
    }

    public List<BGModule> getModulesList()
    {
        return modulesList;
    }
}
