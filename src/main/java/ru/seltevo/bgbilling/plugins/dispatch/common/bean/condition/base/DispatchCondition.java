package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base;

import org.json.JSONObject;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractGroupCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractLabelCondition;

/**
 * Условие отправки рассылки договору. Хранится как JSON с полем type.
 */
public abstract class DispatchCondition
{
    /**
     * Вид условия в JSON.
     */
    public abstract String getType();

    /**
     * Параметры условия в JSON (поле type добавляет вызывающий).
     */
    public abstract JSONObject toJson();

    /**
     * Условие из JSON по полю type; неизвестный вид - null.
     */
    public static DispatchCondition fromJson( JSONObject json )
    {
        // A missing or unknown type matches no known kind and yields null.
        String type = json.optString( "type" );
        if( DispatchContractGroupCondition.TYPE.equals( type ) )
        {
            return DispatchContractGroupCondition.fromJsonData( json );
        }
        if( DispatchContractLabelCondition.TYPE.equals( type ) )
        {
            return DispatchContractLabelCondition.fromJsonData( json );
        }
        // Callers must handle null. DispatchDao drops such entries, so saving the dispatch again
        // removes them from the column.
        return null;
    }
}
