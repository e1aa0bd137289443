package ru.seltevo.common.function;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Действие клиента: ошибка не выходит наружу, а показывается пользователю.
 */
@FunctionalInterface
public interface TryCall
{
    public void callImpl()
        throws Exception;

    /**
     * Выполняет действие; при ошибке показывает её в диалоге и возвращает false.
     */
    public static boolean call( TryCall tryCall )
    {
        try
        {
            tryCall.callImpl();
            return true;
        }
        catch( Exception ex )
        {
            // Any Exception, runtime ones included, ends here and yields false; an Error is not
            // caught and propagates.
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }
}
