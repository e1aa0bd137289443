/*
 * Event that carries the old and new value of one directory item. It can be built empty and filled
 * through the setters, or built complete with module and user ids.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.model.Id;

/**
 * Событие изменения элемента справочника: старое значение null - элемент добавлен, новое null - удалён.
 */
public class DirectoryItemModifiedEvent<K extends Id>
    extends Event
{
    private K oldValue;
    private K newValue;

    /**
     * Leaves both values null until the setters are called.
     */
    public DirectoryItemModifiedEvent()
    {
    }

    public DirectoryItemModifiedEvent( int moduleId, int userId, K oldValue, K newValue )
    {
        // Passes -1 as the second Event argument; moduleId and userId go through unchanged.
        super( moduleId, -1, userId );
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public K getOldValue()
    {
        return oldValue;
    }

    public void setOldValue( K oldValue )
    {
        this.oldValue = oldValue;
    }

    public K getNewValue()
    {
        return newValue;
    }

    public void setNewValue( K newValue )
    {
        this.newValue = newValue;
    }
}
